/*
 * Gates request dispatch on network state. It listens to its own ConnectivityMonitor, stores the
 * latest level and roaming flag, and holds requests that can't run yet in pendingRequests until a
 * later connectivity change lets them start. Server URLs come from a named settings dictionary
 * holding a host for the http base URL, a path, and text and binary endpoints. The pendingRequests
 * lock guards the queue, and the object lock guards started and the connectivity fields read by
 * the synchronized getters. Until start is called with a context, the level stays 0 and the
 * reported state is 0.
 */
package com.meldetec.rutando.jg.download;

import android.content.Context;
import android.util.Log;

import com.meldetec.library.extensions.plist.PlistDict;
import com.meldetec.library.extensions.plist.SettingsManager;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Iterator;

public class ServerConnection implements ConnectivityListener
{

	private ConnectivityMonitor monitor;
	private ServerListener listener  = null;
	private volatile int connectivity = 0;
	private final ArrayList<DownloadRequest> pendingRequests = new ArrayList<DownloadRequest>();
	private boolean started;
	private String idApp;
	private String serverUrl;
	private URL baseUrl;
	private String textUrl;
	private String binUrl;
	private volatile boolean roaming;
	
	public ServerConnection( String configName )
	{
		started = false;
		monitor = new ConnectivityMonitor();
		monitor.setListener( this );
		loadConfig( configName );
	}

	private void notifyListener()
	{
		if( listener!=null )
			listener.onStatusChanged( this,getConnectionState() );
	}
	
	private URL buildUrl( String url )
	{
		URL obj = null;
		if( url!=null )
		{
			if( url.length()==0 ) return null;
	        try { obj = new URL( baseUrl,url );	} catch( MalformedURLException e) {	}						
		}
		return obj;
	}
	
	private String checkUrl( String url )
	{
		return ( buildUrl( url )!=null )?url:null;
	}
	
	private void loadConfig( String configName )
	{
        PlistDict config = SettingsManager.getInstance().getDict( configName );
		if( config==null )
		{
			Log.e( "AppLog","Invalid server config id: "+configName );
			return;
		}
		idApp = config.getString( "idApp","APP_ID" );
	    String server = config.getString( "hostName","" );
        // serverUrl always ends with "/". For example, url "svc" and text_url "t.php" give textUrl
        // "svc/t.php", which is kept only if it resolves against baseUrl.
        serverUrl = config.getString( "url","" )+"/";
        try { 
        	baseUrl = new URL( "http",server,"" );
        	textUrl = checkUrl( serverUrl+config.getString( "text_url","" ) ); 
        	binUrl = checkUrl( serverUrl+config.getString( "bin_url","" ) );        		
        } 
        catch (MalformedURLException e) 
        {
        	baseUrl = null;
        	binUrl = null;
        	textUrl = null;
        }		
	}
	
	/**
	 * Requests that can't run now are queued if retryable and cancelled otherwise; only the cancel
	 * case returns false.
	 */
	private boolean dispatch( DownloadRequest request )
	{
		synchronized( pendingRequests )
		{
			if( !request.canRetry( connectivity,roaming ) )
			{
				if( request.isRetryable() )
				{
			    	pendingRequests.add( request );
				}
				else
				{
					request.cancel();
					return false;				
				}
			}
			else
				request.start();
		}
		return true;
	}
	
	public String getAppId()
	{
		return idApp;
	}

	public String resolveUrl( String url )
	{
		// A leading ~ stands for the server path: "~img/a.png" becomes "svc/img/a.png" when url is
		// "svc".
		if( url!=null && url.startsWith( "~" ) ) url = serverUrl+url.substring( 1 );
		return url;
	}
	
	URL getUrl( int mode )
	{
		if( baseUrl==null ) return null;
		return buildUrl( ( mode==0 )?textUrl:binUrl );
	}
	
	
	@Override
	public void onConnectivityChanged( int connectivity,boolean roaming )
	{
		// Stored under the object lock so the synchronized getters see the new values.
		synchronized( this )
		{
			this.connectivity = connectivity;
			this.roaming = roaming;
		}			
		synchronized( pendingRequests )
		{
			// Only requests whose canRetry now passes are started and removed; the rest stay
			// queued. A drop to 0 retries nothing.
			if( connectivity > 0 && pendingRequests.size( )>0 )
		    { // Reintenta las peticiones que han sido bloqueadas por falta de conexion
			     Iterator<DownloadRequest> iter = pendingRequests.iterator( );
			     while( iter.hasNext( ) )
			     {
			    	 DownloadRequest request = iter.next( );
				     if( request.canRetry( connectivity,roaming ) )
				     {
				    	 request.start( );
				    	 iter.remove( );
				     }
			     }
            } 
        }
		// Runs on every callback, including the one fired from inside start.
		notifyListener();
		Log.i( "AppLog","Changed Connectivity: "+connectivity+" Roaming "+roaming );
	}
		

	public synchronized void start( Context context )
	{
		if( ( monitor!=null ) && (!started) && (context!=null) )
		{
			// monitor.start reports its first reading synchronously, and that callback still sees
			// started as false, so it reports state 0. The notify after setting started reports
			// the real state.
			monitor.start( context );
			started = true;
			notifyListener();
		}
	}
	
	public void setListener( ServerListener listener )
	{
		this.listener = listener;
	}

	/**
	 * Returns false without dispatching when tryClaim fails. Otherwise it returns whatever
	 * awaitResult gives, even if dispatch cancelled the request.
	 */
	boolean processRequest( DownloadRequest request )
	{		
		if( request.tryClaim( this ) )
		{
			request.prepareSemaphore();
			dispatch( request );
			return request.awaitResult();	
		}
		return false;
	}
	
	void dropPending( DownloadRequest request )
	{
		synchronized( pendingRequests ) { pendingRequests.remove( request ); }
	}
	
	public boolean enqueue( DownloadRequest request )
	{
		// Dispatches only after a successful claim. False means either a failed claim or a
		// cancelled request.
		return request.tryClaim( this ) && dispatch( request );
	}

	public synchronized int getConnectionState()
	{
		return 	( started )?( ( connectivity!=0 )?1:0 ):0;
	}
	
	public synchronized int getConnectivity()
	{
		return connectivity;
	}
	
	synchronized boolean submitRequest( DownloadRequest request ) 
	{	
		// The attempt counter works this way: 1 means no attempts are left and returns false, 0
		// starts without counting down, and 3 becomes 2 before starting. Requests that can't run
		// now are queued whether or not they are retryable, unlike in dispatch.
		if( request.canRetry( connectivity,roaming ) )
		{
			int count = request.getAttempt();
			if( count==1 ) return false;
			if( count!=0 ) request.setAttempt( count-1 );
			request.start( );		
		}
		else
		{
		  synchronized( pendingRequests )
		  {
			  pendingRequests.add( request );
		  }			
		}
		
		return true;
	}
	
}
