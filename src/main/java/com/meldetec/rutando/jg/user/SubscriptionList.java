/*
 * Parses a user's subscriptions from an XML string into Subscription objects. Each one holds a
 * validity window, priority, lock flag, action and an optional SQL query that selects the guide
 * ids it covers. parseXml reads one Subscription per child of the root, drops expired ones, and
 * sorts the rest by priority, with locked entries first within a priority. It replaces the stored
 * list only when sameSubscriptions finds a difference. That comparison searches block by block of
 * equal priority and lock state, so it relies on both lists being sorted the same way.
 */
package com.meldetec.rutando.jg.user;

import android.util.Log;
import android.util.Xml;

import com.meldetec.library.extensions.XmlAttributeReader;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class SubscriptionList{
	private String xml;
	/**
	 * Kept in the order set by parseXml's comparator; sameSubscriptions depends on that order.
	 */
	private ArrayList<Subscription> subscriptions;

	public static class Subscription {
		/**
		 * Turns a pipe-separated id list into a SQL condition on ref. "3|5|7" gives "ref IN
		 * (3,5,7)", and a list with a wildcard such as "*|-4|-9" gives "ref != 4 AND ref != 9". An
		 * empty value or a lone "*" gives null, meaning no restriction. A non-numeric id makes
		 * parseInt throw NumberFormatException, which parseXml does not catch.
		 */
		private String buildFilter(String rawQuery, String ref) {
			String filter = null;
			if (rawQuery.length() > 0 && !rawQuery.equals("*")) {
				if (rawQuery.contains("*")) {
					StringBuilder result = new StringBuilder();
					String[] numbers = rawQuery.split("\\|");
					int value;
					boolean first= true;
				    for (String query: numbers) {
				        if (!query.contains("*")) {
				            value = Integer.parseInt(query);
				            //with a wildcard rule only the listed ids are excluded
				            value = -value;
						    if (first) {
								first = false;
							} else {
								result.append(" AND ");
							}
							result.append(ref);
							result.append(" != "); 
						    result.append(String.valueOf(value));
				         }
				    }
				    filter = result.toString();
				} else {
					StringBuilder ids = new StringBuilder();
					for (String query: rawQuery.split("\\|")) {
						if (ids.length() > 0) {
							ids.append(",");
						}
						ids.append(Integer.parseInt(query.trim()));
					}
					filter = String.format("%s IN (%s)", ref, ids.toString());
				}
			}
			return filter;
		}
		/**
		 * Null-safe equality of the two filter queries, so two subscriptions that both have no
		 * filter match.
		 */
		private boolean matchesQuery(String query) {
			if (this.filterQuery == null) {
				return (query == null);
			} else {
				return (query != null && this.filterQuery.equals(query));
			}
			
		}
		
		private long endTime, startTime;
		private String filterQuery;
		private int priority, action;
		private boolean locked;
		
		/**
		 * When allPrograms is true, the stored dates are ignored and the window runs from 0 to a
		 * fixed end equal to the default used for a missing hasta. Otherwise times are read in
		 * seconds and stored in milliseconds.
		 */
		private Subscription(XmlAttributeReader attr, boolean allPrograms) {
			this.startTime = ((allPrograms)? 0 : Math.round(attr.getDouble("desde", 0) * 1000.0));
			this.endTime = ((allPrograms)?253375970400000L : Math.round(attr.getDouble("hasta", 2.533759704E11) * 1000.0)); //10000year default
			this.priority = attr.getInt("prioridad",0);
			this.locked = attr.getBoolean("locked",false);
			this.action = attr.getInt("action",0);
			String prog_filter = this.buildFilter(attr.getString("programa",""),"id_program");
			String area_filter = this.buildFilter(attr.getString("area",""), "id_area");
            String guia_filter = this.buildFilter(attr.getString("guia",""), "id_senda");
			// Conditions are joined with AND in the order guide, area, program. For example,
			// guia="2|3" and programa="5" give "SELECT DISTINCT id_senda FROM Area_Senda WHERE
			// id_senda IN (2,3) AND id_area IN (SELECT DISTINCT id_area FROM Program_Area WHERE
			// id_program IN (5))".
			if (guia_filter != null || prog_filter != null || area_filter != null) {
                StringBuilder filterBuilder = new StringBuilder("SELECT DISTINCT id_senda FROM Area_Senda WHERE ");
                if(guia_filter != null) {
                    filterBuilder.append(guia_filter);
                    if(area_filter != null || prog_filter != null)
                        filterBuilder.append(" AND ");
                }
                if(area_filter != null) {
                    filterBuilder.append(area_filter);
                    if(prog_filter != null)
                        filterBuilder.append(" AND ");
                }
                if(prog_filter != null) {
                    // Program ids are applied through a subquery that turns them into area ids
                    // from Program_Area.
                    filterBuilder.append("id_area IN (SELECT DISTINCT id_area FROM Program_Area WHERE ");
                    filterBuilder.append(prog_filter);
                    filterBuilder.append(")");
                }
                this.filterQuery = filterBuilder.toString();
			} else {
				// A null query means no attribute restricted the subscription, which isAllPrograms
				// reports as true.
				this.filterQuery = null;
			}
		}
		public String getFilterQuery() {
			return this.filterQuery;
		}
		
		boolean isExpired(long currentTime) {
			return (this.endTime - currentTime < 0); 
		}
		
		/**
		 * Priority and lock state are left out because sameSubscriptions only compares entries
		 * inside the same priority and lock block.
		 */
		boolean sameAs(Subscription other) {
			return (this.matchesQuery(other.filterQuery) &&
					this.action == other.action &&
					this.startTime == other.startTime &&
					this.endTime == other.endTime);
		}

		public boolean isAllPrograms() {
			return (this.filterQuery == null);
		}
		
		public boolean isActiveAt(long time) {
			// Both bounds are strict, as in updateActive of purchases: a subscription is active
			// neither at startTime nor at endTime.
			return ((time - this.startTime > 0) && ((this.endTime - time) > 0));
		}

		public boolean isLocked() {
			return this.locked;
		}
	}
	private SubscriptionList() {
		this.xml = null;
		this.subscriptions = new ArrayList<Subscription>();
	}
	
	/**
	 * Both lists must have the same size. For each stored subscription, the method notes where its
	 * block of equal priority and lock state starts. It then scans the incoming list from that
	 * same index until it finds a match or reaches an entry from another block. Reusing a stored
	 * index on the incoming list works because both lists are sorted alike and are the same size,
	 * so matching blocks start at the same position.
	 */
	private boolean sameSubscriptions(ArrayList<Subscription> array) {
		if (array.size() != this.subscriptions.size()) {
			return false;
		} else {
			if (this.subscriptions.size() > 0) {
				ArrayList<Subscription> local = this.subscriptions;
				boolean found;
				Subscription subscription, mySubscription;
				mySubscription = local.get(0);
				int index = 0;
				int priorityBlockIndex = 0;
				for (int i=0; i<local.size(); i++) {
					subscription = local.get(i);
					
					if (subscription.priority != mySubscription.priority || subscription.locked != mySubscription.locked) {
						mySubscription = local.get(i);
						priorityBlockIndex = i;
					}
					found = false;
					
					for (index=priorityBlockIndex; index<array.size(); index++) {
						Subscription incoming = array.get(index);
						if (subscription.sameAs(incoming)) {
							found = true;
							break;
						}
						// Leaving the block ends the search because the sort keeps every entry of
						// a block together.
						if (subscription.priority != incoming.priority || subscription.locked != incoming.locked) {
							break;
						}
					}
					
					if (!found) {
						return false;
					}
				}
			}
		}
		return true;
	}
	
	public SubscriptionList(String xml, boolean allProgramsSupported) {
		this();
		this.parseXml(xml, allProgramsSupported);
	}

	/**
	 * Returns the live list rather than a copy. Reordering it would break the sorted order that
	 * sameSubscriptions relies on.
	 */
	public ArrayList<Subscription> getSubscriptions() {
		return this.subscriptions;
	}


	boolean parseXml(String xml, boolean allProgramsSupported) {
		// A null input keeps the current list and reports no change.
		if (xml == null) {
			return false;
		}
		ArrayList<Subscription> incomingSubscriptions = new ArrayList<Subscription>();
		this.xml = xml;
		// An empty string skips parsing and sorting, so an empty list is compared and replaces any
		// stored subscriptions.
		if (this.xml.length() > 0) {
			XmlPullParser parser = Xml.newPullParser();
			long currentTime = new Date().getTime();
			try {
				parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
				XmlAttributeReader atributeReader = new XmlAttributeReader(parser);
				parser.setInput(new StringReader(this.xml));
				if (parser.nextTag() == XmlPullParser.START_TAG) {
					int type;
					Subscription subscription;
					
					while ((type = parser.next()) != XmlPullParser.END_TAG) {
						if (type != XmlPullParser.START_TAG) {
				               continue;
				         }
						subscription = new Subscription(atributeReader, allProgramsSupported);
						if (!subscription.isExpired(currentTime)) {
							incomingSubscriptions.add(subscription);
						}
						atributeReader.skip();
					}
				}
			} catch (XmlPullParserException e) {
				Log.e("JGUserSubscription", "error parsing document: " + e.getMessage());
			} catch (IOException ioe) {
				Log.e("JGUserSubscription", "error parsing document:" + ioe.getMessage());
			}

			// Sorts by ascending priority, with locked subscriptions first within one priority.
			// Collections.sort is stable, so otherwise equal entries keep their document order.
			Collections.sort(incomingSubscriptions, new Comparator<Subscription>() {

				@Override
				public int compare(Subscription lhs, Subscription rhs) {
					if (lhs.priority != rhs.priority)
						return lhs.priority - rhs.priority;
					else if (lhs.locked == rhs.locked)
						return 0;
					else
						return (lhs.locked)? -1 : 1;
				}
				
			});
		}
		if (!this.sameSubscriptions(incomingSubscriptions)) {
			this.subscriptions = incomingSubscriptions;
			return true;
		}
		return false;
	}

	/**
	 * Returns the last non-null input, or an empty string before any was stored.
	 */
	String getXml() {
		return ((this.xml != null)? this.xml : "");
	}
}
