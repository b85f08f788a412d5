/*
 * Stand-in for Google Play services location: GooglePlayServicesUtil (shrunk name common.d).
 * The stand-in location API needs no Play services app, so it is always available.
 */
package com.google.android.gms.common;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;

public class d {

	/** isGooglePlayServicesAvailable: 0 is SUCCESS. */
	public static int a(Context context) {
		return 0;
	}

	/** isUserRecoverableError: only SUCCESS is ever returned, so no error is recoverable. */
	public static boolean b(int errorCode) {
		return false;
	}

	/** getErrorDialog */
	public static Dialog a(int errorCode, Activity activity, int requestCode) {
		return new AlertDialog.Builder(activity)
				.setMessage("Google Play services error " + errorCode)
				.create();
	}
}
