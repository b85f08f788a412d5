/*
 * Collects one HTTP reply. readResponse checks the status code and, in binary mode, the
 * cr-response headers, then opens an in-memory buffer or appends to the target file. writeData
 * pushes received chunks and tracks progress. parseResponse turns a text reply into a ParamMap or
 * keeps the raw bytes, then closes the stream. The typed getters read that map and fall back to
 * the default before parsing or after release. release, reached through discard, dispose or
 * finalization, drops parsed data and deletes a binary file unless keepFile is set and the release
 * isn't forced.
 */
package com.meldetec.rutando.jg.download;

import android.util.Log;
import android.util.Xml;

import com.meldetec.library.extensions.ParamMap;
import com.meldetec.library.extensions.XmlAttributeReader;
import com.meldetec.rutando.help.JGUtilManager.MemoryManager;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class HttpResponse 
{
	
	private int 				mode;              // 0 respuesta de texto, 1 respuesta binaria
	private int 				responseCode;      // Codigo de respuesta de la conexion
	private int 				errorCode; 		   // Codigo de respuesta del servicio
	private int 				bytesReceived;     // Bytes recibidos
	private int 				totalSize;  	   // Tamaño del Bloque
	private boolean 			success;           // Si la conexion ha sido exitosa
	private boolean 			keepFile; 		   // Si se conserva el fichero al liberar la respuesta
	private OutputStream 		output;            // Flujo de salida de los datos recibidos
	private File 				file;              // Fichero si se descarga binario
	private ParamMap 			params;            // Parametros de respuesta
	private byte[] 				body;              // Array de bytes con los datos.
	
	HttpResponse( int mode,File file )
	{
		this.mode       = mode;
		this.file       = file;
		this.responseCode    = -1;
		this.errorCode  = -1;
		this.success	= false;
		this.keepFile   = false;
		this.body       = null;
		this.params     = null;
    }
	
    public double getDouble( String name,double defaultValue )
    { 
    	return ( params!=null )?params.getDouble( name,defaultValue ):defaultValue;
    }
    
    public float getFloat( String name,float defaultValue )
    { 
    	return ( params!=null )?params.getFloat( name,defaultValue ):defaultValue;
    }
    
    int getResponseCode()
    {
    	return responseCode;    	
    }
    
    public int getInt( String name,int defaultValue )
    {
    	return ( params!=null )?params.getInt( name,defaultValue ):defaultValue; 
    }

    public long getLong( String name,long defaultValue )
    {
    	return ( params!=null )?params.getLong( name,defaultValue ):defaultValue;
    }
    
    public String getString( String name,String defaultValue )
    {
    	return ( params!=null )?params.getStringOr( name,defaultValue ):defaultValue;
    }

    void readResponse( HttpURLConnection conn ) throws IOException
    {
    	responseCode  = conn.getResponseCode();
    	bytesReceived = 0;
		// Any status below 400 counts as success at this stage. For other codes no stream is
		// opened.
		success = responseCode<HttpURLConnection.HTTP_BAD_REQUEST;
		if( success ) // Codigo de respuesta correcto
		{
			totalSize = conn.getContentLength();
			if( mode==1 )
			{ // Comprueba cabeceras especiales en las respuestas binarias
				// In binary mode the server reports failures in headers. A nonzero
				// cr-response-error fails the reply with that code, and cr-response-valid 0 fails
				// it with -1; missing headers count as error 0 and valid.
				errorCode = conn.getHeaderFieldInt( "cr-response-error",0 ); 
				if( errorCode==0 )
				{
					success = conn.getHeaderFieldInt( "cr-response-valid",1 )!=0;
					if( !success ) errorCode = -1;
				}
				else success = false;
				// For resumed downloads the offset header seeds bytesReceived and the total spans
				// the whole file. An offset of 4000 and a size of 6000 give totalSize 10000, so
				// progress starts at 0.4.
				bytesReceived = conn.getHeaderFieldInt( "cr-response-offset",bytesReceived );
				totalSize     = bytesReceived+conn.getHeaderFieldInt( "cr-response-size",totalSize );				
			}
			// getContentLength gives -1 when the length is unknown. Clamping to 0 keeps
			// ByteArrayOutputStream from rejecting a negative size and makes getProgress return 0.
			if( totalSize<0 ) totalSize = 0;			
		    // A failed binary reply with a file returns here with no stream open. Text replies,
		    // and binary ones without a file, are buffered in memory.
		    if( (mode!=0) && (file!=null))
		    {
		    	if( !success ) return;
		    	output = new FileOutputStream( file,true );
		    }
		    else
		    	output = new ByteArrayOutputStream( totalSize );
		}
    }

    public void setKeepFile( boolean keep )
    {
    	keepFile = keep;
    }
    
    public boolean getBoolean( String name,boolean defaultValue )
    { 
    	return ( params!=null )?params.getBoolean( name,defaultValue ):defaultValue; 
    }

    /**
     * Needs the stream opened by readResponse. Receiving more bytes than announced raises
     * totalSize, so progress never passes 1; a failed write returns false instead of throwing.
     */
    boolean writeData( byte[] buffer,int count )
    {
    	bytesReceived += count;
    	if( bytesReceived>totalSize )
    		totalSize = bytesReceived;
        try 
    	{
        	output.write( buffer,0,count );
    	}
        catch (IOException e) 
    	{
    		return false;
    	}
    	return true;
    }
    
    boolean isSuccess()
    {
    	return success;
    }

    int getTotalSize()
    {
    	return totalSize;
    }
    
   public float getProgress() 
	{
		if( totalSize<=0 ) return 0f;
		return (float)bytesReceived/(float)totalSize;
    }
    
    byte[] getBody()
    {
    	return body;
    }

    int getError()
    {
    	return errorCode;
    }

    /**
     * Garbage collection runs a non-forced release, so a binary file that isn't kept is deleted
     * even if dispose or discard was never called.
     */
    @Override
    protected void finalize() throws Throwable 
    {          
    	release( false );
        super.finalize();
    }
    
    public ParamMap getParams()
    {
    	return params;
    }
    
    void parseResponse()
    {
    	if( mode==0 ) try 
    	{
    		String stResponse = ((ByteArrayOutputStream)output).toString( "UTF-8" );
    		XmlPullParser parser = Xml.newPullParser();
    		XmlAttributeReader reader = new XmlAttributeReader( parser );
    		parser.setFeature( XmlPullParser.FEATURE_PROCESS_NAMESPACES,false );
    		parser.setInput( new StringReader( stResponse ) );
    		parser.nextTag();
    		// A text reply must have a respuesta root whose value attribute gives success and
    		// whose param children carry id and value pairs. Keys are lowercased, and a param
    		// missing either attribute is dropped.
    		parser.require( XmlPullParser.START_TAG,null,"respuesta" ); 
    		success = reader.getBoolean( "value",false );
    		params = new ParamMap();
    		while( parser.next()!=XmlPullParser.END_TAG )
    		{
    			if( parser.getEventType()!=XmlPullParser.START_TAG ) continue;
    			if( parser.getName().equals( "param" ) )
    			{ 
    				String key = reader.getString( "id",null );
    				if( key!=null )
    				{
    					key = key.toLowerCase();
    					String value = reader.getString( "value",null );
    					if( value!=null )
    				    	params.putIgnoreCase( key,value );
    				}
    			}
    			reader.skip();
    		}
    		// A failed reply takes its error from the cod param, or -1 when it is missing; params
    		// is already filled, so getInt can read it.
    		errorCode = ( success )?0:getInt( "cod",-1 );
    	}
    	catch( UnsupportedEncodingException e )
    	{
    		success = false;
    		Log.e( "AppLog","Can\u00b4t read response ByteArray" );
    	}
    	catch( XmlPullParserException e )
    	{
    		success = false;
    		Log.e( "AppLog","Can\u00b4t parse text response" );
    	}
    	catch (IOException e) 
    	{
			e.printStackTrace();
		}
    	else
    	{
    	    // With a file, the data is already on disk and body stays null. Without one, the
    	    // buffer becomes body; if that copy runs out of memory, body stays null and
    	    // MemoryManager is asked to reclaim twice the buffer size.
    	    if( file==null )
	    	{
	    		try
	    		{
	    			body = ((ByteArrayOutputStream)output).toByteArray();
	    		}
	    		catch( OutOfMemoryError e )
	    		{
	    			int lastStreamSize =((ByteArrayOutputStream)output).size(); 
	    			MemoryManager.getInstance().reclaim( 2*lastStreamSize );
	    		}
	    	}
    	}
	    // Both modes close the stream here, which ends the write phase.
	    closeStream();
    }   

	public void closeStream( )
	{
		if( output!=null ) try
		{
			output.close();
		}
		catch( IOException e ) { Log.e( "AppLog","Can\u00b4t close response stream" ); }
		output = null;
	}
	
	void discard()
	{
		release( false );
	}
	
	public void dispose( )
	{
		closeStream();
		release( true );
	}
	
	/**
	 * Only binary-mode files are deleted. force overrides keepFile, which is how dispose removes a
	 * file that was kept.
	 */
	private void release( boolean force )
	{
		if( (file!=null) && (mode==1) && ( force || ( !keepFile ) ) )
		{
		    if( file.exists() ) if( !file.delete() )
		    	Log.e( "AppLog","Can\u00b4t delete binary file "+file );
		}
		body = null;
		params = null;
	}	
	
}
