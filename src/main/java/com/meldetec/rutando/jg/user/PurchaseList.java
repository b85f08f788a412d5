/*
 * Keeps a user's purchases parsed from an XML string. Each child element of the root becomes a
 * Purchase; expired ones are dropped and the rest are indexed by guide id without regard to case.
 * parseXml builds a fresh map, compares it with the current one, and swaps it in only when they
 * differ. It then recomputes which purchases are active at the parse time. The id map and the
 * active list are the shared state that getActivePurchases, isPurchased, sameActive and isEmpty
 * read, so they reflect the latest parse that reported a change.
 */
package com.meldetec.rutando.jg.user;

import android.util.Log;
import android.util.Xml;

import com.meldetec.library.extensions.CaseInsensitiveMap;
import com.meldetec.library.extensions.XmlAttributeReader;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Date;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class PurchaseList {
	private String xml;
	/**
	 * Not final because parseXml replaces the whole map when the incoming purchases differ.
	 */
	private CaseInsensitiveMap<Purchase> purchasesById;
	/**
	 * Subset of purchasesById that was active at the last refresh; it is rebuilt in place and
	 * never replaced.
	 */
	private final ArrayList<Purchase> activePurchases;
	
	public static class Purchase {
		private long endTime, startTime, timestamp;
		private String guideId;
		private boolean active;
		
		/**
		 * Attribute times are read in seconds and stored in milliseconds, so desde="1.5" becomes
		 * 1500. A missing desde gives 0 and a missing id gives an empty key.
		 */
		private Purchase(XmlAttributeReader attr) {
			this.startTime = Math.round(attr.getDouble("desde", 0) * 1000.0);
			this.endTime = Math.round(attr.getDouble("hasta", 2.533759704E11) * 1000.0); //10000year default
			this.guideId = attr.getString("id", "");
			this.active = false;
			this.timestamp = Math.round(attr.getDouble("timestamp", 0) * 1000.0);
		}
		
		public long getTimestamp() {
			return this.timestamp;
		}
		
		public boolean isExpired(long currentTime) {
			// A purchase is expired only once currentTime passes endTime; at exactly endTime it is
			// neither expired nor active.
			return (this.endTime - currentTime < 0); 
		}
		
		/**
		 * Guide ids are not compared here because callers look the match up by id first.
		 */
		boolean sameAs(Purchase other) {
			return (this.active == other.active &&
					this.startTime == other.startTime &&
					this.endTime == other.endTime);
		}
		public String getGuideId() {
			return this.guideId;
		}
		/**
		 * Updates the active state.
		 * 
		 * @param currentTime reference time to use (milliseconds since 1970)
		 * @return whether the purchase is active at that time
		 */
		public boolean updateActive(long currentTime) {
			// Both bounds are strict: with start 1000 and end 5000, times 1000 and 5000 give false
			// and 1001 gives true.
			this.active = ((currentTime - this.startTime > 0) && ((this.endTime - currentTime) > 0));
			return this.active;
		}
		
	}
	
	PurchaseList(String xml) {
		this.activePurchases = new ArrayList<Purchase>();
		this.purchasesById = new CaseInsensitiveMap<Purchase>();
		this.parseXml(xml);
	}
	
	private void refreshActive(long currentTime) {
		// Clearing the same list object lets the field stay final. Capacity is reserved for the
		// case where every purchase is active.
		this.activePurchases.clear();
		this.activePurchases.ensureCapacity(this.purchasesById.size());
		for (Purchase purchases: this.purchasesById.values()) {
			if (purchases.updateActive(currentTime)) {
				this.activePurchases.add(purchases);
			}
		}
	}
	
	/**
	 * True only when map has as many entries as the current one and each entry finds an equal
	 * purchase under the same id. A null map counts as different.
	 */
	private boolean sameEntries(CaseInsensitiveMap<Purchase> map) {
		if (map != null) {
			if (map.size() != this.purchasesById.size()) {
				return false;
			}
			for(Purchase purchase: map.values()) {
				if (!this.updateEntry(purchase)) {
					return false;
				}
			}
		} else {
			return false;
		}
		return true;
	}
	
	private boolean updateEntry(Purchase purchase) {
		Purchase knownPurchase = this.purchasesById.get(purchase.guideId);
		return (knownPurchase != null && knownPurchase.sameAs(purchase));
	}

	public ArrayList<Purchase> getActivePurchases() {
		// Returns a copy so callers cannot alter the internal active list.
		return new ArrayList<Purchase>(this.activePurchases);
	}
	
	public boolean isPurchased(String guideId) {
		Purchase purchase = this.purchasesById.get(guideId);
		// An unknown id and a stored but inactive purchase both give false.
		return (purchase != null && purchase.active);
	}
	
	/**
	 * Checks list's size against the active count but looks each entry up among all stored
	 * purchases by id.
	 */
	public boolean sameActive(ArrayList<Purchase> list) {
		if (list != null) {
			if (list.size() != this.activePurchases.size()) {
				return false;
			}
			for(Purchase purchases: list) {
				if (!this.updateEntry(purchases)) {
					return false;
				}
			}
		} else {
			return false;
		}
		return true;
	}

	String getXml() {
		return ((this.xml != null)? this.xml : "");
	}
	
	boolean parseXml(String xml) {
		if (xml == null) {
			return false;
		}
		// One timestamp is used both to drop expired entries and to set the active flags, so the
		// two agree.
		long currentTime = new Date().getTime();
		CaseInsensitiveMap<Purchase> incomingPurchases = new CaseInsensitiveMap<Purchase>();
		// The raw text is stored before parsing, so getXml returns the newest non-null input even
		// when this method reports no change.
		this.xml = xml;
		if (this.xml.length() > 0) {
			XmlPullParser parser = Xml.newPullParser();
			try {
				parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
				XmlAttributeReader atributeReader = new XmlAttributeReader(parser);
                parser.setInput(new StringReader(this.xml));
				if (parser.nextTag() == XmlPullParser.START_TAG) {
					int type;
					Purchase purchase;
					
					// The first END_TAG returned by next() ends the loop, so the loop relies on
					// skip() after each child to move past that child's own content and end tag.
					while ((type = parser.next()) != XmlPullParser.END_TAG) {
						if (type != XmlPullParser.START_TAG) {
				               continue;
				         }
						purchase = new Purchase(atributeReader);
						if (!purchase.isExpired(currentTime)) {
							incomingPurchases.putIgnoreCase(purchase.guideId, purchase);
						}
						atributeReader.skip();
					}
				}
			} catch (XmlPullParserException e) {
				Log.e("JGUserPurchaseList", "error parsing document: " + e.getMessage());
			} catch (IOException ioe) {
				Log.e("JGUserPurchaseList", "error parsing document:" + ioe.getMessage());
			}
		}
		// An empty string yields an empty map, which replaces a non-empty set of purchases and
		// returns true.
		boolean sameList = this.sameEntries(incomingPurchases);
		if (!sameList) {
			this.purchasesById = incomingPurchases;
			this.refreshActive(currentTime);
			return true;
		} else {
			return false;
		}
	}

	public boolean isEmpty() {
		// Counts only active purchases, so a list whose stored purchases have not yet started
		// reports empty.
		return this.activePurchases.size() == 0;
	}

}
