/*
 * Stand-in for Google Play services location: GoogleApiClient (shrunk name common.api.d), with its
 * Builder (d.a), ConnectionCallbacks (d.b) and OnConnectionFailedListener (d.c). The Play services
 * app cannot run here, so the client has nothing to connect to: it connects at once and calls back.
 */
package com.google.android.gms.common.api;

import android.content.Context;
import android.os.Bundle;

import java.util.ArrayList;

public class d {

	/** An API the client is built with (LocationServices.API is the only one). */
	public static final class Api {
	}

	/** ConnectionCallbacks: a(Bundle) is onConnected, a(int) is onConnectionSuspended. */
	public interface b {
		void a(Bundle connectionHint);
		void a(int cause);
	}

	/** OnConnectionFailedListener: a(ConnectionResult) is onConnectionFailed. */
	public interface c {
		void a(com.google.android.gms.common.a result);
	}

	/** Builder: a(...) adds an API or a listener, b() builds the client. */
	public static class a {
		private final d client;

		public a(Context context) {
			client = new d(context);
		}

		public a a(Api api) {
			return this;
		}

		public a a(b callbacks) {
			client.callbacks.add(callbacks);
			return this;
		}

		public a a(c listener) {
			return this;
		}

		public d b() {
			return client;
		}
	}

	private final Context context;
	private final ArrayList<b> callbacks = new ArrayList<b>();
	private boolean connected;

	private d(Context context) {
		this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
	}

	public Context getContext() {
		return context;
	}

	/** connect(): connects at once and calls onConnected. */
	public void b() {
		if (!connected) {
			connected = true;
			for (b callback : new ArrayList<b>(callbacks)) {
				callback.a((Bundle) null);
			}
		}
	}

	/** disconnect() */
	public void c() {
		connected = false;
	}
}
