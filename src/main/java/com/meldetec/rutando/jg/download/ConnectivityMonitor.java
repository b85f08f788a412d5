/*
 * Watches Android connectivity broadcasts and reduces the active network to a single level plus a
 * roaming flag. The receiver re-reads the active network on each broadcast, checkNetwork
 * classifies it, and setConnectionType passes the result to the listener only when the level
 * differs from the last one. start registers the receiver and takes one reading at once; stop
 * unregisters it and drops the context. No callbacks arrive before start.
 */
package com.meldetec.rutando.jg.download;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;

public class ConnectivityMonitor 
{
	
	/**
	 * checkNetwork never produces -1, so after start resets this field the first reading always
	 * differs and notifies the listener.
	 */
	private int connectionType = -1;
	private boolean roaming;
	private Context context;
	private ConnectivityReceiver receiver;	
	private ConnectivityListener listener = null;

	public class ConnectivityReceiver extends BroadcastReceiver
	{
	        @Override
	        public void onReceive( Context context,Intent intent ) 
	        {
	        	// The intent is never read, which is why start can call this with null to take an
	        	// initial reading.
	        	ConnectivityManager connectivityManager = (ConnectivityManager)
	        			context.getSystemService( Context.CONNECTIVITY_SERVICE );
		        if( connectivityManager!=null )
		    	  checkNetwork( connectivityManager );
	        }
	 };
	
    ConnectivityMonitor()
    {
    }
	
	/**
	 * A roaming change on its own does not notify; roaming is only reported together with a level
	 * change.
	 */
	private void setConnectionType( int type )
	{
		if( type!=connectionType )
		{
			connectionType = type;
			if( listener!=null )
				listener.onConnectivityChanged( connectionType,roaming );			
		}		
	}
	
	// 0 sin conexion, 1 conexion lenta, 2 movil rapida, 3 wifi
	private void checkNetwork( ConnectivityManager connectivityManager )
	{
		// Roaming is cleared first and only set for non-wifi connections, so wifi and no
		// connection both report false.
		roaming = false;
		NetworkInfo activeNetwork = connectivityManager.getActiveNetworkInfo();
		if( ( activeNetwork!=null ) && activeNetwork.isConnected() ) 
		{
			int type = activeNetwork.getType();
			// Any connected type other than wifi or a fast mobile subtype keeps this level.
			int connection = 1;
			if( type==ConnectivityManager.TYPE_WIFI )
				connection = 3;
		    else
		    {
		    	roaming = activeNetwork.isRoaming();
		    	if( type==ConnectivityManager.TYPE_MOBILE )
		    	{
		    		// The listed subtypes, unknown included, break out with level 1; any other
		    		// mobile subtype, such as LTE, reaches default and becomes 2.
		    		switch( activeNetwork.getSubtype() )
		    		{
		                case TelephonyManager.NETWORK_TYPE_UNKNOWN:
		                case TelephonyManager.NETWORK_TYPE_GPRS:
		                case TelephonyManager.NETWORK_TYPE_EDGE:
		                case TelephonyManager.NETWORK_TYPE_CDMA:
		                case TelephonyManager.NETWORK_TYPE_1xRTT:
		                case TelephonyManager.NETWORK_TYPE_IDEN:
		                break;
		                default:
		                	connection = 2;
		                break;		                
		    		}
		    	}   		    	
		    }
			setConnectionType( connection );
		}
		else
		   setConnectionType( 0 );	
	}
	
	public void stop()
	{
		if( receiver!=null )
		{	  
			context.unregisterReceiver( receiver );
			receiver = null;
		}
		context = null;
	}
	
	public void start( Context context )
	{
		// Unregisters any earlier receiver first, so repeated starts do not leave two receivers
		// registered.
		stop();
		connectionType = -1;
		this.context = context;
		receiver = new ConnectivityReceiver();
		this.context.registerReceiver( receiver,new IntentFilter( ConnectivityManager.CONNECTIVITY_ACTION ) );
		// Takes the first reading synchronously, so the listener can be called before start
		// returns.
		receiver.onReceive( this.context,null );
	}

	public void setListener( ConnectivityListener listener )
	{
		this.listener = listener;
	}

}
