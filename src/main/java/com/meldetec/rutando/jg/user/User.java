/*
 * Holds one user's account fields, favourite guide ids, and purchase and subscription lists, built
 * from a database row and later refreshed from a server response. The constructor reads the row
 * and parses both stored XML lists. loadFromServer overwrites the fields the response provides and
 * reparses both lists, recording in the validity flags whether each list changed. save writes the
 * account fields and both lists' XML back to the users table, inserting or updating by id.
 */
package com.meldetec.rutando.jg.user;

import android.content.ContentValues;

import com.meldetec.library.extensions.database.CursorReader;
import com.meldetec.library.extensions.database.JGDatabase;
import com.meldetec.library.extensions.plist.SettingsManager;
import com.meldetec.rutando.jg.download.HttpResponse;

import java.util.ArrayList;
import java.util.Date;

public class User {
	private long idUser;
	private String login, pass, installCode;
	private PurchaseList purchases;
	/**
	 * The validity flags start true; loadLists sets each to whether its parseXml call replaced the
	 * list, and invalidate clears both.
	 */
	private boolean subscriptionValid, purchasesValid, synced;
	private SubscriptionList subscriptions;
	private ArrayList<Integer> favoriteGuides;
	private UserListener listener;
	private Date lastLogin;
    private String guestPass;
	
	User(CursorReader cr) {
		this.synced = false;
		this.installCode = null;
		this.login = cr.getStringOrEmpty("login");
		this.lastLogin = cr.getDate("lastLogin");
		this.pass = cr.getStringOrEmpty("pass");
		this.idUser = cr.getLong("idUser");
		this.purchases = new PurchaseList(cr.getStringOrDefault("purchases",""));
		// Stored subscriptions are parsed with the all-programs flag off, so their own dates are
		// kept.
		this.subscriptions = new SubscriptionList(cr.getStringOrDefault("suscription",""),false);
		this.subscriptionValid = true;
		this.purchasesValid = true;
        // Only a login equal to the configured guest login (default "invitado") gets the
        // configured guest password; any other login gets an empty string.
        this.guestPass = (this.login.equals(SettingsManager.getInstance().getString("invitadoLogin", "invitado"))) ? SettingsManager.getInstance().getString("invitadoPass",
                "anonimo"):"";
		this.parseFavorites(cr.getStringOrEmpty("favGuides"));
	}
	//favGuides;id_guia1;id_guia2;...;id_guiaN
	private void parseFavorites(String favGuides) {
		// "4;9;12" gives [4, 9, 12], and an empty string gives an empty list. A non-numeric piece
		// throws NumberFormatException.
		if (favGuides.length() > 0) {
			String guides[] = favGuides.split(";");
			this.favoriteGuides = new ArrayList<Integer>(guides.length);
			for (String guide: guides) {
				this.favoriteGuides.add(Integer.parseInt(guide));
			}
		} else {
			this.favoriteGuides = new ArrayList<Integer>();
		}
	}
	
	private void loadLists(String purchasesXml, String subscriptionsXml) {
		// Purchases are parsed before subscriptions because Java evaluates arguments left to
		// right. A null XML leaves that list unchanged and sets its flag false.
		this.setValidity(this.purchases.parseXml(purchasesXml),
				this.subscriptions.parseXml(subscriptionsXml,false));
	}
	
	private void setValidity(boolean purchases, boolean subscription) {
		this.purchasesValid = purchases;
		this.subscriptionValid = subscription;
	}
	
	public long getIdUser() {
		return idUser;
	}
	
	public void save(JGDatabase dataBase) {
		// Nothing is written when dataBase is null or fails to open.
		if (dataBase != null && dataBase.open()) {
			String id = String.valueOf(this.idUser);
			// The lookup decides between insert and update, and the cursor is closed before
			// writing.
			CursorReader cr = dataBase.selectRaw("SELECT * FROM users WHERE idUser = " + id);
			boolean insert = !cr.hasRows();
			cr.close();
			ContentValues cv = new ContentValues();
			cv.put("login", this.login);
			cv.put("pass",this.pass);
			cv.put("suscription",this.subscriptions.getXml());
			cv.put("purchases",this.purchases.getXml());
			// lastLogin is stored in seconds, so 1500 ms becomes 1.5.
			cv.put("lastLogin", lastLogin.getTime() * 0.001D);
			if (insert) {
				// idUser is written only on insert; an update addresses the row by it instead.
				cv.put("idUser",this.idUser);
				dataBase.insert("users", cv);
			} else {
				dataBase.update("users", cv, "idUser = " + id);
			}
			dataBase.release();
		}
		
	}

	public void loadFromServer(HttpResponse data) {
		// Each getter is given the current value as its default, so fields absent from the
		// response are kept.
		this.idUser = data.getLong("idUser",this.idUser);
		this.synced = true;
		this.pass = data.getString("cod",this.pass);
		this.installCode = data.getString("install_code", this.installCode);
		this.lastLogin = new Date();
		// A missing list arrives as null, which keeps the stored list and sets its flag false.
		this.loadLists(data.getString("purchases", null), data.getString("suscripciones",null));
	}

	public void setListener(UserListener userListener) {
		this.listener = userListener;
	}
	
	public boolean addFavorite(int idGuide) {
		boolean newGuide = false;
		// indexOf boxes idGuide and compares by value, so a duplicate is not added and the method
		// returns false.
		if (this.favoriteGuides.indexOf(idGuide) == -1) {
			this.favoriteGuides.add(idGuide);
			newGuide = true;
		}
		return newGuide;
	}

    public String getLogin() {
        return this.login;
    }
	
	public boolean removeFavorite(int idGuide) {
		int idx = this.favoriteGuides.indexOf(idGuide);
		if (idx != -1) {
			// idx is an int, so this removes by position, not by value.
			this.favoriteGuides.remove(idx);
		}
		return (idx != -1);
	}

    public String getGuestPass() {
        return this.guestPass;
    }
	
	public boolean isSynced() {
		return this.synced;
	}
	
	public String getInstallCode() {
		return this.installCode;
	}
	
	public String getPass() {
		return this.pass;
	}
	
	public int[] getFavoriteGuides() {
		// Unboxes into a new array, so changing it does not affect the stored favourites.
		int favs[] = new int[this.favoriteGuides.size()];
		if (favs.length > 0) {
			for (int i=0; i<favs.length; ++i) {
				favs[i] = this.favoriteGuides.get(i);
			}
		}
		return favs;
	}
	
	public boolean isSubscriptionValid() {
		return this.subscriptionValid;
	}
	
	public boolean isPurchasesValid() {
		return this.purchasesValid;
	}
	
	public void invalidate() {
		this.purchasesValid = false;
		this.subscriptionValid = false;
	}
	
	public SubscriptionList getSubscriptions() {
		return this.subscriptions;
	}
	
	public PurchaseList getPurchases() {
		return this.purchases;
	}

	public UserListener getListener() {
		return this.listener;
	}
}
