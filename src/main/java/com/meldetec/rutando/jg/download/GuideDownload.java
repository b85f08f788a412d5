/*
 * Tracks one guide download for a user and item and mirrors its state in the download table of
 * database 0. create inserts a new row, and the cursor constructor rebuilds an object from a
 * stored row and derives its result code from the flags. Each request builder that returns a
 * request also keeps it in currentRequest, so cancel can stop it. updateFromResponse stores the
 * server's download code and sizes, the mark methods record finished parts, and computeState turns
 * those flags into a result code. Status and result changes reach the listener on the main thread,
 * while progress changes reach it on the caller's thread.
 */
package com.meldetec.rutando.jg.download;

import android.content.ContentValues;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.meldetec.library.extensions.database.CursorReader;
import com.meldetec.library.extensions.database.DatabaseManager;
import com.meldetec.library.extensions.database.JGDatabase;
import com.meldetec.rutando.jg.map.Route;
import com.meldetec.rutando.jg.user.User;

import java.io.File;
import java.util.Date;
import java.util.HashMap;

public class GuideDownload 
{
	
    /**
     * Static and bound to the main looper, so posted status, result and progress work runs on the
     * UI thread whichever thread triggers it.
     */
    private final static Handler mainHandler = new Handler( Looper.getMainLooper() );
	
	private float progress;
	private float extraProgress;
	private float purchasesProgress;
	private Runnable onFinished = null;
	private DownloadRequest currentRequest; 
	private GuideDownloadListener listener = null;
	private GuideMapDownloader mapDownload;
	private String codDownload;
	/**
	 * Stays -1 until setStatus first changes it.
	 */
	private int status;
	private int resultCode;             // Estado del resultado (-1 cancelada)
	private boolean hasExtra;
	private boolean extraUnknown;
	private int extraSize;
	private boolean downloadedData;
	private boolean downloadedExtra;
	private boolean downloadedPurchases;
	private boolean retainedExtra;
	private String downloadId;
	private long userId;
	private int itemId;
	private int type;
	private int priority;
	private Date created;
	private File file;
	private int fromVersion;
	private int toVersion;
	private int size;
	private int purchasesSize;
	private int totalSize;
	private int connection;

	/**
	 * Only create uses this constructor. The new download has no server code yet, so computeState
	 * gives 0 until updateFromResponse fills codDownload.
	 */
	private GuideDownload( Route route,User user )
	{
		this.file = null;
	    this.resultCode = 0;
	    this.currentRequest = null;
        this.status = -1;
		this.type = 0;	
		this.created = new Date();
	    this.userId = user.getIdUser();
	    this.itemId = route.getItem();
	    this.fromVersion = route.getDataVersion();
	    this.toVersion = route.getCompatibleVersion();
	    this.codDownload = "";
	    this.hasExtra = false;
	    this.downloadedData = false;
	    this.downloadedExtra = false;
	    this.downloadedPurchases = false;
	    this.retainedExtra = false;
	    this.connection =  1;
	    mapDownload = null;
	}

	/**
	 * Opens database 0 for a single statement and then releases it. If the database is missing or
	 * won't open, the statement is skipped without notice, while the in-memory fields have already
	 * changed.
	 */
	private void execSql( String ins,Object[] args )
	{
		DatabaseManager databaseManager = DatabaseManager.getInstance();
		JGDatabase sqldb = databaseManager.getDatabase( 0 );
		if( ( sqldb!=null ) && sqldb.open() )
		{
		  sqldb.execute( ins,args );
		  sqldb.release();
		}  
	}

	
	/**
	 * Returns null when database 0 can't be opened. Otherwise it inserts the row and hands the
	 * download to the route; if insert returns -1, downloadId stays null.
	 */
	public static GuideDownload create( Route route,User user,int connection )
	{	
		DatabaseManager databaseManager = DatabaseManager.getInstance();
		JGDatabase sqldb = databaseManager.getDatabase( 0 );
		if( ( sqldb==null ) || !sqldb.open() ) return null;
		GuideDownload download = new GuideDownload( route,user );
		
		// New downloads go after every existing one: priorities 0, 1 and 4 give 5, and an empty
		// table gives 0 through COALESCE.
		CursorReader cursor = sqldb.selectRaw( "SELECT COALESCE(MAX(priority) + 1,0) from Download" );
		download.priority = ( cursor.moveToNext() )?cursor.getIntAt( 0 ):0;	
	    download.connection = connection;
		
		cursor.close();		

		ContentValues values = new ContentValues(12);
	    values.put( "idUser",download.userId );
	    values.put( "idItem",download.itemId );
	    values.put( "type",download.type );
	    values.put( "priority",download.priority );
	    // Stored in seconds with a fraction, e.g. 12345 ms becomes 12.345; the cursor constructor
	    // multiplies it back by 1000.
	    values.put( "created",download.created.getTime()*0.001 );
	    values.put( "fromVersion",download.fromVersion );
	    values.put( "toVersion",download.toVersion );
	    values.put( "downloadedData",download.downloadedData?1:0 );
	    values.put( "downloadedExtra",download.downloadedExtra?1:0 );
	    values.put( "downloadedPurchases",download.downloadedPurchases?1:0 );
	    values.put( "retainedExtra",download.retainedExtra?1:0 );
	    values.put( "canceled",(download.resultCode==-1)?1:0 );
	    values.put( "connection",download.connection );
		long id = sqldb.insert( "download",values );
		if( id>-1 )
		  download.downloadId = String.valueOf( id );		
		sqldb.release();
		route.setActiveRoute( download );
		return download;
	}
	
	
	/**
	 * Rebuilds a download from a stored row. The listener is still null here, but setResultCode
	 * posts its callback and reads the listener only when it runs. A listener set before the main
	 * thread handles that post therefore still receives this first onFinished.
	 */
	public GuideDownload( CursorReader reader )
	{
		this.status = -1;
		this.codDownload = reader.getStringOrEmpty( "codDownload" );
		// extraSize doubles as a marker: -1 means no extra part and -2 means an extra part of
		// unknown size. For example, -2 gives hasExtra true, extraUnknown true and, after
		// clamping, extraSize 0, so totalSize counts only data and purchases.
		this.extraSize  = reader.getIntOrDefault( "extraSize",0 );
		this.hasExtra = this.extraSize!=-1;
		this.extraUnknown = this.extraSize==-2;
		this.extraSize = Math.max(this.extraSize,0);
		this.size = reader.getIntOrDefault( "size",0 );
		this.purchasesSize = reader.getIntOrDefault( "purchasesSize",0 );
		this.totalSize = this.size+this.extraSize+this.purchasesSize;
 		this.downloadId = reader.getStringOrEmpty( "id" );
	    this.userId = reader.getLong("idUser" );
	    this.itemId = reader.getInt( "idItem" );
	    this.type = reader.getIntOrDefault( "type",0 );
	    // Converts the stored seconds back to milliseconds, dropping anything below one
	    // millisecond.
	    this.created = new Date( (long)(( reader.getDouble( "created" )*1000 )) );
	    this.fromVersion = reader.getIntOrDefault( "fromVersion",-1 );
	    this.toVersion = reader.getInt( "toVersion" );
	    this.downloadedData = reader.getBoolean( "downloadedData" );
	    this.downloadedExtra = reader.getBoolean( "downloadedExtra" );
	    this.downloadedPurchases = reader.getBoolean( "downloadedPurchases" );
	    this.retainedExtra = reader.getBoolean( "retainedExtra" );
	    this.connection  = reader.getInt( "connection" );
	    this.file  = null;
	    this.mapDownload = null;
	    // A canceled row keeps result -1 whatever its download flags say.
	    if( reader.getBoolean( "canceled" ) )		    
	    	this.setResultCode( -1 );
	    else
	    	this.setResultCode( this.computeState() );
	}
	
	/**
	 * The three confirmation builders share this method and differ only in tipo. It sends
	 * codDownload as codDescarga, which is empty until updateFromResponse stores a value.
	 */
	private DownloadRequest buildRequest( String tipo,String id,User user )
	{
		HashMap<String,String> values = DownloadRequest.createParams( new String[]{
                "tipo",tipo,
                "id",id,
                "idUser",String.valueOf( user.getIdUser() ),
                "install_code",user.getInstallCode(),
                "codDescarga",codDownload
			} );	
		currentRequest = new DownloadRequest( 0,1,values );
		currentRequest.setAttempt( 0 );			
		return currentRequest; 		
	}
		
	// Una conexion -1 se trata como 3
	private int resolveConnection()
	{
		return (connection==-1)?3:connection;
	}

	
	public DownloadRequest getDownloadedGuideRequest( String id,User user )
	{
		return buildRequest( "downloadedGuide",id,user ); 		
	}

	public DownloadRequest getDownloadedExtraRequest( String id,User user )
	{
		return buildRequest( "downloadedExtraGuide",id,user ); 		
	}

	public DownloadRequest getDownloadedPurchasesRequest( String id,User user )
	{
		return buildRequest( "downloadedPurchasesGuide",id,user ); 		
	}
	
	/**
	 * Unlike the other builders, it sends no codDescarga. It sends the item and version range
	 * instead, with fullVersion fixed to "0".
	 */
	public DownloadRequest getDownloadInfoRequest( String id,User user )
	{
		HashMap<String,String> values = DownloadRequest.createParams( new String[]{
                "tipo","getDownloadInfoGuide",
                "id",id,
                "idItem",String.valueOf( itemId ),
                "idUser",String.valueOf( user.getIdUser() ),
                "install_code",user.getInstallCode(),
                "fullVersion","0",
                "fromDataVersion",String.valueOf( fromVersion ),
                "toDataVersion",String.valueOf( toVersion )
			} );
		currentRequest = new DownloadRequest( 0,1,values );
		currentRequest.setAttempt( 0 );
		return currentRequest; 		
	}

	/**
	 * The only builder that sets a target file. It passes the download's connection through
	 * resolveConnection instead of 1 and enables resume.
	 */
	public DownloadRequest getDownloadRequest( String id,User user,File file )
	{	
		HashMap<String,String> values = DownloadRequest.createParams( new String[]{
						"tipo","downloadGuide",
						"id",id,
						"idUser",String.valueOf( user.getIdUser() ),
						"install_code",user.getInstallCode(),
						"codDescarga",codDownload
			} );	
		currentRequest = new DownloadRequest( 1,resolveConnection(),values ); 
		currentRequest.setAttempt( 0 );
		currentRequest.setFile( file );
		currentRequest.setResume( true );
		return currentRequest;
	}

	/**
	 * Returns null, leaving currentRequest unchanged, until setMapDownload has supplied a map
	 * downloader.
	 */
	public DownloadRequest getMapUrlRequest( String id )
	{
		if( mapDownload==null ) return null;
		HashMap<String,String> values = DownloadRequest.createParams( new String[]{
						"tipo","urlMapDownload",
						"id",id,
						"idMap",String.valueOf( mapDownload.getMapId() )
		} );
		currentRequest = new DownloadRequest( 0,1,values );
		currentRequest.setAttempt( 0 );
		return currentRequest;
	}

	public void setListener( GuideDownloadListener listener )
	{
		this.listener = listener;		
	}
	
	public void setFile( File file )
	{
		this.file = file;
	}
	
	public void setOnFinished( Runnable runnable )
	{
		onFinished = runnable;		
	}
	
	public void setMapDownload( GuideMapDownloader download )
	{
		this.mapDownload = download;
	}
	
	/**
	 * Notifies only on a real change. The posted runnable captures the new status but reads
	 * listener only when it runs.
	 */
	public void setStatus( int status )
	{
		if( this.status != status )
		{
		  this.status = status;	
		  Runnable runnable = new Runnable() 
		  {
              @Override
              public void run() 
              {
                if( listener!=null ) listener.onStatusChanged( GuideDownload.this,status );	
              }
          };      
          mainHandler.post( runnable );
		}		
	}

	/**
	 * Unlike status and result, the progress setters call the listener directly on the calling
	 * thread, on every call, even when the value is unchanged.
	 */
	public void setProgress( float progress )
	{
		this.progress = progress;
		if( listener!=null ) listener.onProgressChanged( this );		
	}
	
	public void setExtraProgress( float progress )
	{
		this.extraProgress = progress;
		if( listener!=null ) listener.onProgressChanged( this );		
	}

	public void setPurchasesProgress( float progress )
	{
		purchasesProgress = progress;
		if( listener!=null ) listener.onProgressChanged( this );		
	}
	
	/**
	 * Has no change check: every call, including a repeat of the same code, posts one onFinished
	 * to the main thread.
	 */
	public void setResultCode( int result )
	{
		resultCode = result;
		if( mainHandler!=null )
		{
		  Runnable runnable = new Runnable() 
          {
              @Override
              public void run() 
              {
        		  if( listener!=null ) listener.onFinished( GuideDownload.this,result );
              }
          };      
          mainHandler.post( runnable );
		}
		else
		{
		  if( listener!=null ) listener.onFinished( this,result );
		}
	}
	
	/**
	 * Writes to the database only when the value changes, but runs the onFinished runnable on
	 * every call.
	 */
	public void setConnection( int connection )
	{
		if( this.connection!=connection )
		{		
	      this.connection = connection;
	      execSql( "UPDATE download SET connection = ? WHERE id = ?",new Object[]{ Integer.valueOf( connection ),downloadId } );
		}
		if( onFinished!=null ) onFinished.run();
	}

	public void updateFromResponse( HttpResponse response )
	{  /* Actualiza la descarga con los datos de la respuesta del servidor */
        // compras is written unchanged to both purchases and pendingPurchases;
        // markPurchasesDownloaded later clears pendingPurchases.
        String purchases = response.getString("compras","");
        this.codDownload = response.getString( "codDescarga","" );
        this.size = response.getInt( "tamDescarga",0 );
        this.extraSize = response.getInt( "tamDescargaExtra",0 );
        this.purchasesSize = response.getInt( "tamDescargaCompras",0 );
        // The flags are taken from the raw server value before scaling, so -1 and -2 are still
        // recognized.
        this.hasExtra = this.extraSize!=-1;
        this.extraUnknown = this.extraSize==-2;
        // A positive extra size is inflated by half, and an extra size of 0 is replaced by the
        // data size. For example, size 1000, extra 200 and purchases 50 give extraSize 300 and
        // totalSize 1350; with extra 0 the total is 2050.
        if( this.extraSize>0 )
        	this.extraSize = Math.round( this.extraSize*1.5f );
        else if( this.extraSize==0 )
        	this.extraSize = this.size;
        this.totalSize = this.size+this.extraSize+this.purchasesSize;
        this.progress = 0;
        this.extraProgress = 0;
        this.purchasesProgress = 0;
        // A missing isFullVersion counts as true and sets fromVersion to -1, which isFullVersion
        // reads as a full download.
        if( response.getBoolean("isFullVersion",true) ) this.fromVersion = -1;
		// The row keeps the scaled extraSize, and the cursor constructor uses it as read without
		// scaling it again.
		execSql( "UPDATE download SET codDownload = ?, size = ?, extraSize = ?,"+
			     "purchasesSize = ?, purchases= ?, pendingPurchases=?, fromVersion = ?"+ 
				 "  WHERE id = ?",
				 new Object[]{ this.codDownload,
						 Integer.valueOf( this.size ),
						 Integer.valueOf( this.extraSize ),
						 Integer.valueOf( this.purchasesSize ),
				         purchases,
				         purchases,
				         this.fromVersion,
				         this.downloadId } );
        // Reports 3, the code computeState uses when data is still to be downloaded, once the code
        // and sizes are stored.
        setResultCode( 3 );
	}
	
	void setRetainedExtra( boolean retained )
	{
		this.retainedExtra = retained;
	}

	public boolean isFullVersion()
	{
		return fromVersion ==-1;
	}
	
	/**
	 * Progress is raised to 1 through the main thread, so that callback runs there. The flag and
	 * the row update happen right away, before the post runs.
	 */
	public void markDownloaded()
	{
	    if( progress<1 )
	    {
	    	Runnable runnable = new Runnable() 
	        {
	              @Override
	              public void run() 
	              {
	              	GuideDownload.this.setProgress( 1 );
	              }
	        };      
	        mainHandler.post( runnable );
	    }	
	    downloadedData = true;
	    execSql( "UPDATE download SET downloadedData = 1 WHERE id = ?",new Object[]{ downloadId } );
		setResultCode( computeState() );
	}
	
	/**
	 * Sets the purchases progress field directly, with no progress callback, and clears
	 * pendingPurchases in the row. onFinished still follows through setResultCode.
	 */
	public void markPurchasesDownloaded()
	{
	    purchasesProgress = 1;
	    downloadedPurchases = true;
	    execSql( "UPDATE download SET downloadedPurchases = 1, pendingPurchases = '' WHERE id = ?",new Object[]{ downloadId } );
		setResultCode( computeState() );		
	}

	public void markExtraDownloaded()
	{
	    extraProgress = 1;
	    downloadedExtra = true;
	    execSql( "UPDATE download SET downloadedExtra = 1 WHERE id = ?",new Object[]{ downloadId } );
		setResultCode( computeState() );		
	}
	
	public boolean isAvailable()
	{
		return true;
	}
	
	/**
	 * Later calls skip the result and database step, because resultCode is already -1, but they
	 * still delete the file and cancel the current request and the map download. A download that
	 * already has a server code keeps its row, marked canceled; one without a code has its row
	 * deleted.
	 */
	public void cancel()
	{
	   if( resultCode != -1 )
	   {
		 setResultCode( -1 );
		 execSql( ( hasCodDownload() )?"UPDATE download SET canceled = 1 WHERE id = ?":"DELETE FROM download WHERE id = ?",new Object[]{ downloadId } );
		}	   
	   if( (file !=null) && file.exists( ) )
	   {
		 if( !file.delete() ) Log.e( "JGGuideDownload","unable to delete file "+file );
		 file = null;
	   }	   
	   if( currentRequest!=null ) currentRequest.cancel();
	   if( mapDownload!=null ) mapDownload.cancel();
	} 
	
	public boolean isDownloadedData()
	{
		return downloadedData;		
	}

	public boolean isExtraDownloaded()
	{
		return downloadedExtra;		
	}

	public boolean isRetainedExtra()
	{
		return retainedExtra;		
	}
	
	public boolean hasExtra()
	{
		return hasExtra;		
	}

	public boolean isExtraUnknown()
	{
		return extraUnknown;		
	}
	
    public int getTotalSize()
	{
	  return totalSize;
    }

    public int getSize()
	{
	  return size;
    }

	public int getConnection()
	{
		return connection;
	}
	
	/**
	 * Weights each part's size by its progress: size 1000 at 0.5, extra 300 at 0 and purchases 50
	 * at 1 give 550. The cast drops any fraction.
	 */
	public int getDownloadedBytes()
	{
	  return (int)( size*progress+extraSize*extraProgress+purchasesSize*purchasesProgress );
	}
	
	// 0 sin codigo, 3 faltan datos, 4 faltan compras, 5 falta extra, 6 completa
	public int computeState()
	{
		// The checks run in a fixed order, data, then purchases, then extra, so the first missing
		// part decides. Data and extra done with purchases pending gives 4.
		int state = 0;
		if( codDownload.length() == 0 )
			state = 0;
	    else if( !downloadedData )
	    	state = 3;
		else if( !downloadedPurchases )
		    state = 4;
	    else if( !downloadedExtra )
	    	state = 5;
        else
        	state = 6;		
		return state;				
	}

	public String getId()
	{
		return downloadId;		
	}
	
	public int getItemId()
	{
		return itemId;				
	}

	public long getUserId()
	{
		return userId;
	}
	
	public int getStatus()
	{
		return status;				
	}
	
	public String getCodDownload()
	{
		return codDownload;		
	}
	
	public int getToVersion()
	{
		return toVersion;				
	}
	
	public int getResultCode()
	{
		return resultCode;				
	}
	
	/**
	 * Returns seconds with a fraction, the same unit stored in the created column.
	 */
	public double getCreatedTime()
	{
		return 		  ( created.getTime()*0.001 );			
	}

	public boolean hasCodDownload()
	{
		return codDownload.length() != 0;		
	}
	
	public GuideMapDownloader getMapDownload()
	{
		return mapDownload;		
	}
	
	public File getFile()
	{
		return file;		
	}		

}
