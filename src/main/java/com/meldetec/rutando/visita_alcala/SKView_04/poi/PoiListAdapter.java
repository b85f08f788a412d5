/*
 * Adapts a list of Poi for a ListView, inserting a group header row before each run of Poi sharing
 * the same PoiInfo, and filters or sorts the rows through a Filter. Rows are built once in the
 * constructor; the PoiFilter keeps one FilterEntry per row holding its accent-stripped title, row
 * index and distance. Text queries and location updates both go through Filter.filter, which
 * builds the matching row list in performFiltering and hands it to publishResults as visibleRows
 * before notifying the list. Created row views are kept in holders so reset can detach and clear
 * them.
 */
package com.meldetec.rutando.visita_alcala.SKView_04.poi;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;

import com.meldetec.library.extensions.JGTextManager;
import com.meldetec.library.extensions.geo.LatLng;
import com.meldetec.library.extensions.geo.Point;
import com.meldetec.rutando.jg.map.Poi;
import com.meldetec.rutando.jg.map.PoiInfo;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class PoiListAdapter extends BaseAdapter implements Filterable {
	/**
	 * Common view of a list row: PoiRow has view type 0 and GroupRow type 1, matching the cases in
	 * getView.
	 */
	interface Row {
		boolean isHighlighted();
		String getTitle();
		Point getLocation();
		int getViewType();
	}
	interface Bindable {
		void bind(LatLng userLocation, String distanceFormat);
		void clear();
	}
	public interface PoiHolder extends Bindable {
		Poi getItem();
	}
	interface Holder extends Bindable {
	}
	public class PoiRow implements Row {
		private final Poi poi;
		PoiRow(Poi poi) {
			this.poi = poi;
		}
		@Override
		public boolean isHighlighted() {
			// Only GPS-enabled Poi get a location in their FilterEntry, so only they can be sorted
			// by distance.
			return poi.isGpsEnabled();
		}
		@Override
		public String getTitle() {
			return poi.getDescription();
		}
		@Override
		public Point getLocation() {
			return poi.getPosition();
		}
		@Override
		public int getViewType() {
			return 0;
		}
		public Poi getPoi(){
			return poi;
		}
	}
	public class GroupRow implements Row {
		private final PoiInfo group;
		GroupRow(PoiInfo group){
			this.group = group;
		}
		@Override
		public boolean isHighlighted() {
			return false;
		}
		@Override
		public String getTitle() {
			// Header rows have an empty title, so any search term excludes them.
			return "";
		}
		@Override
		public Point getLocation() {
			return null;
		}
		@Override
		public int getViewType() {
			return 1;
		}
		public PoiInfo getGroup(){
			return group;
		}
	}
	public interface ItemSelectListener {
		void onItemSelected(PoiListAdapter adapter, Poi item);
	}

	protected ItemSelectListener listener;
	/**
	 * Only PoiItemView rows get this listener in getView, which is what makes the cast to
	 * PoiHolder hold.
	 */
	protected View.OnClickListener itemClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View view) {
			if (view!=null) {
				if (listener != null) {
					listener.onItemSelected(PoiListAdapter.this, ((PoiHolder) view).getItem());
				}
			}
		}
	};

	protected String distanceFormat;
	protected Context context;
	protected LatLng userLocation;
	protected boolean sortByDistance;
	private List<Poi> sourceItems;
	private List<Row> rows;
	/**
	 * The rows currently shown; null when a filter finds no match, which getCount reports as zero.
	 */
	private List<Row> visibleRows;
	private final PoiFilter poiFilter;
	protected ArrayDeque<Bindable> holders;
	private boolean hasGroups;

	/**
	 * Search and sort data for one row; index points back into rows and is the tie-breaker that
	 * keeps the original order.
	 */
	private static class FilterEntry implements Comparable {
		private String text;
		private LatLng location;
		private float distance;
		private int index;
		private FilterEntry(Row row, int index){
			this.index = index;
			this.text = JGTextManager.stripAccents(row.getTitle());
			// Headers and non-GPS Poi get no location, so their distance stays -1, meaning
			// unknown.
			this.location = row.isHighlighted() ? row.getLocation().toLatLng() : null;
			this.distance = -1;
		}
		private FilterEntry(String term){
			this.text = JGTextManager.stripAccents(term);
		}
		private void updateDistance(LatLng userLocation){
			this.distance = (this.location==null) || (userLocation==null) ? -1 : (float) this.location.distanceTo(userLocation);
		}
		private boolean matchesAllTerms(ArrayList<FilterEntry> terms){
			for (FilterEntry term:terms){
				if (!containsTerm(term)){
					return false;
				}
			}
			return true;
		}
		private boolean hasText(LatLng location){
			// Without a location the entry passes; with one it needs a non-empty title, which
			// drops header rows.
			return (location==null) || (!this.text.isEmpty());
		}
		private boolean containsTerm(FilterEntry term){
			return this.text.contains(term.text);
		}
		/**
		 * Known distances come first in ascending order and unknown (-1) ones last; ties fall back
		 * to the row index. E.g. distances 50, -1, 20 at indices 0, 1, 2 sort as indices 2, 0, 1.
		 */
		public int compareByDistance(FilterEntry other) {
			if((this.distance<0) && (other.distance<0)){
				return 	this.index - other.index;
			} else if (this.distance<0) {
				return 1;
			} else if (other.distance<0) {
				return -1;
			} else if (this.distance < other.distance) {
				return -1;
			} else if (this.distance > other.distance) {
				return 1;
			} else {
				return this.index - other.index;
			}
		}
		@Override
		public int compareTo(Object other){
			final FilterEntry another = (FilterEntry)other;
			return compareByDistance(another);
		}
	}
	/**
	 * Holds the entries and the last query; the entry list is reordered in place by distance, and
	 * every access goes through this filter's monitor because performFiltering and the other
	 * methods can run on different threads.
	 */
	private class PoiFilter extends Filter {
		private ArrayList<FilterEntry> entries;
		private CharSequence query;
		private LatLng location;
		private boolean locationChanged;

		PoiFilter(List<Row> rows){
			this.locationChanged = false;
			this.query = null;
			this.location = null;
			if (rows!=null){
				this.entries = new ArrayList<>(rows.size());

				int i = 0;
				for (Row row:rows){
					this.entries.add(new FilterEntry(row, i++));
				}

			} else {
				this.entries = new ArrayList<>(1);
			}
		}

		List<FilterEntry> snapshotEntries(){
			synchronized (this){
				return new ArrayList<>(this.entries);
			}
		}

		void updateLocation(LatLng userLocation){
			synchronized (this) {
				// The flag makes the next filtering pass recompute distances and resort;
				// filter(null) keeps the previous query.
				this.location = userLocation;
				this.locationChanged = true;
			}
			filter(null);
		}

		@Override
		protected FilterResults performFiltering(CharSequence constraint) {

			LatLng location;
			boolean locationChanged;

			synchronized (this) {
				location = this.location;
				// Location and flag are taken and reset together, so each update resorts once and
				// later query-only passes see a null location.
				this.location = null;

				locationChanged = this.locationChanged;
				this.locationChanged = false;
			}

			Filter.FilterResults results = new Filter.FilterResults();

			ArrayList<FilterEntry> entries;

			synchronized (this){
				if (locationChanged){
					for (FilterEntry entry:this.entries){
						entry.updateDistance(location);
					}
					Collections.sort(this.entries);
				}
				// A null constraint, as sent by updateLocation, reuses the stored query.
				if (constraint!=null){
					this.query = constraint;
				}
				if (this.query!=null){
					// Terms are split on single spaces and empty pieces are skipped, so e.g.
					// "plaza  mayor" yields two terms that must both appear in a title.
					String[] queryTerms = this.query.toString().toLowerCase().trim().split(" ");
					ArrayList<FilterEntry> terms = new ArrayList<>(queryTerms.length);
					for (String term:queryTerms){
						term = term.trim();
						if (term.length()>0){
							terms.add(new FilterEntry(term));
						}
					}
					ArrayList<FilterEntry> filteredEntries = new ArrayList<>();
					for (FilterEntry entry:this.entries){
						if (entry.hasText(location) && entry.matchesAllTerms(terms)){
							filteredEntries.add(entry);
						}
					}
					entries = filteredEntries;
				} else {
					entries = this.entries;
				}
			}
			// With no match results.values stays null and publishResults shows no rows.
			results.count = entries.size();

			if (results.count>0){
				ArrayList<Row> filtered = new ArrayList<>(entries.size());

				for (FilterEntry entry:entries){
					filtered.add(rows.get(entry.index));
				}
				results.values = filtered;
			}
			return results;
		}

		@Override
		@SuppressWarnings("unchecked")
		protected void publishResults(CharSequence constraint, FilterResults results) {
			visibleRows = results!=null && results.count>0 ?
				(List<Row>)results.values :
				null;
			notifyDataSetChanged();
		}
	};

	/**
	 * A header is added whenever a Poi's PoiInfo differs by identity from the last grouped Poi;
	 * Poi without info get no header and keep the current group. E.g. infos A, A, null, A, B give
	 * header A, four Poi rows, header B, one Poi row.
	 */
	private List<Row> buildRows(List<Poi> poiList){
		List<Row> result = null;

		PoiInfo group = null;
		hasGroups = false;

		if (poiList!=null){
			result = new ArrayList<>(poiList.size());

			for (Poi poi: poiList){
				if (poi.getInfo()!=null) {
					if (poi.getInfo() != group){
						group = poi.getInfo();

						result.add(new GroupRow(group));
						hasGroups = true;
					}
				}
				result.add(new PoiRow(poi));
			}
		}
		return result;
	}
	/**
	 * Searches the original list, not the filtered or sorted rows.
	 */
	protected int indexOfItem(Poi item){
		return this.sourceItems!=null ? this.sourceItems.indexOf(item) : -1;
	}

	public List<Poi> getPoiItems(){
		if (this.rows!=null){
			List<Poi> result = new ArrayList<>(this.rows.size());
			// In distance mode the Poi follow the filter's current sorted order, ignoring the text
			// query; headers are left out in both modes.
			if (this.sortByDistance){
				for (FilterEntry entry:this.poiFilter.snapshotEntries()){
					Row row = this.rows.get(entry.index);
					if (row.getViewType() == 0) {
						result.add(((PoiRow)row).getPoi());
					}
				}
			} else {
				for (Row row : this.rows) {
					if (row.getViewType() == 0) {
						result.add(((PoiRow)row).getPoi());
					}
				}
			}
			return result;
		}
		return null;
	}
	public void setUserLocation(LatLng userLocation){
		// Location updates are ignored unless distance sorting is on.
		if (this.sortByDistance){
			this.userLocation.set(userLocation.lng, userLocation.lat);
			this.poiFilter.updateLocation(userLocation);
		}
	}
	public void setItemClickListener(ItemSelectListener listener){
		this.listener = listener;
	}
	public void bindDistance(PoiHolder holder){
		if (holder!=null){
			// A null location makes the row hide its distance label.
			holder.bind(this.sortByDistance && this.userLocation!=null ? this.userLocation : null, this.distanceFormat);
		}
	}
	public void setSortByDistance(boolean sortByDistance){
		if (sortByDistance!=this.sortByDistance){
			this.sortByDistance = sortByDistance;
			if (!this.sortByDistance){
				// Turning sorting off sends a null location, so every distance becomes -1 and the
				// entries return to their original index order.
				this.poiFilter.updateLocation(null);
			}
		}
	}
	public void recycleHolders(){
		// Every created row view loses its click listener and its item.
		for (Bindable h:this.holders){
			View v = (View)h;
			v.setOnClickListener(null);
			h.clear();
		}
	}
	public void reset(){
		recycleHolders();
		this.holders.clear();
	}

	public PoiListAdapter(List<Poi> items, Context aContext){
		super();
		this.distanceFormat = JGTextManager.getInstance().getTranslation("gps_list_distance","%s");
		this.context = aContext;
		this.userLocation = new LatLng(0,0);

		List<Row> rows = buildRows(items);
		this.sourceItems = items;
		this.rows = rows;
		this.sortByDistance = false;
		this.visibleRows = this.rows;
		// The filter indexes this same rows list, so rows must not change after this point.
		this.poiFilter = new PoiFilter(this.rows);
		this.holders = new ArrayDeque<>();
	}

	@Override
	public Filter getFilter() {
		return this.poiFilter;
	}

	@Override
	public int getCount() {
		if (visibleRows!=null){
			return this.visibleRows.size();
		} else {
			return 0;
		}
	}

	@Override
	public Object getItem(int i) {
		if (this.visibleRows!=null){
			return this.visibleRows.get(i);
		} else {
			return null;
		}
	}

	@Override
	public long getItemId(int i) {
		return i;
	}

	@Override
	public int getItemViewType(int position) {
		Row row = (Row) getItem(position);
		return row.getViewType();
	}

	@Override
	public View getView(int i, View view, ViewGroup viewGroup) {
		View result = view;
		switch (getItemViewType(i)){
			case 0:
				final PoiItemView viewPoi;
				// New views are remembered in holders so recycleHolders can later clear them;
				// recycled views only get new data.
				if (view==null) {
					viewPoi = new PoiItemView(this.context);
					viewPoi.setOnClickListener(this.itemClickListener);
					this.holders.add(viewPoi);
				} else {
					viewPoi = (PoiItemView) view;
				}
				viewPoi.setItem(((PoiRow)getItem(i)).getPoi());
				viewPoi.bind(this.sortByDistance && this.userLocation!=null ? this.userLocation : null, this.distanceFormat);
				result = viewPoi;
				break;
			case 1:
				final PoiGroupItemView viewPoiGroup;
				if (view==null) {
					viewPoiGroup = new PoiGroupItemView(this.context);
					this.holders.add(viewPoiGroup);
				} else {
					viewPoiGroup = (PoiGroupItemView) view;
				}
				viewPoiGroup.setItem(((GroupRow)getItem(i)).getGroup());
				result = viewPoiGroup;
				break;
		}
		return result;
	}

	@Override
	public int getViewTypeCount() {
		return 2;
	}

}
