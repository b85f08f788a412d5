/*
 * Callback contract through which ConnectivityMonitor reports a new connection level and roaming
 * flag.
 */
package com.meldetec.rutando.jg.download;

public interface ConnectivityListener 
{
	void onConnectivityChanged( int type,boolean roaming );
}
