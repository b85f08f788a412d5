/*
 * Receives ServerConnection's state, which is 1 only when it has started and connectivity is
 * nonzero.
 */
package com.meldetec.rutando.jg.download;

public interface ServerListener 
{
	void onStatusChanged( ServerConnection server,int status );
}
