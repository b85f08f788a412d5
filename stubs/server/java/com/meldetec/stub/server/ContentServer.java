/*
 * Stand-in for the content server, which cannot be had here. It speaks the protocol of
 * the app's jg.download and jg.project code on 127.0.0.1: POST <url>/servicio and <url>/descarga
 * (url-encoded or multipart forms) dispatched on "tipo", text replies
 * <respuesta value="1|0"><param id value/></respuesta> (failures carry "cod"), binary replies that
 * honour "posicion" with the cr-response-* headers, and GET <url>/tiles/<map>/<z>/<x>/<y>.png.
 * Everything it answers is computed from the content folder (ContentStore) and the requests:
 * install ids, guest users and install codes, sizes, versions and download codes. Tests drive it
 * through the public methods (including the failures a network or server shows: HTTP errors and
 * dropped connections); main() runs it alone.
 */
package com.meldetec.stub.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class ContentServer
{
	public static final int DEFAULT_PORT = 18765;
	/** Path of the plist "url"; text_url and bin_url are "servicio" and "descarga" below it. */
	public static final String BASE_PATH = "/rutando";
	private static final String GUEST_LOGIN = "invitado";
	private static final String GUEST_PASS = "anonimo";
	private static final Pattern TILE_PATH = Pattern.compile( BASE_PATH + "/tiles/(-?\\d+)/(\\d+)/(\\d+)/(\\d+)\\.png" );

	// Failure codes the app handles (ProjectManager).
	private static final int COD_NO_UPDATE = 3;       // project/news data: nothing to fetch, ends the cycle
	private static final int COD_LOGIN_STOP = 11;     // login and pass unknown: the app stops trying
	private static final int COD_LOGIN_AGAIN = 14;    // user and cod unknown: the app logs in as guest
	private static final int COD_RELOGIN = 15;        // idUser/install_code not valid: the app logs in again
	private static final int COD_GUIDE = 21;          // guide not available to this user, or unknown download
	private static final int COD_CODE_INVALID = 43;
	private static final int COD_CODE_USED = 44;
	private static final int COD_CODE_NEEDLESS = 46;
	private static final int COD_UNKNOWN = 1;

	private static final class User
	{
		final long id;
		final String cod;
		final List<String> subscriptions = new ArrayList<>();

		User( long id, String cod )
		{
			this.id = id;
			this.cod = cod;
		}
	}

	private static final class RedeemCode
	{
		final int guideId;
		long usedBy;

		RedeemCode( int guideId )
		{
			this.guideId = guideId;
		}
	}

	private final ContentStore store;
	private final SecureRandom random = new SecureRandom();
	private int port;
	private HttpServer http;
	private ExecutorService executor;
	private int nextInstall = 5001;
	private long nextUser = 1001;
	private final List<String> installs = new ArrayList<>();
	private final Map<Long, User> users = new LinkedHashMap<>();
	private final Map<String, Long> installCodes = new HashMap<>();
	private final Map<String, RedeemCode> redeemCodes = new HashMap<>();
	private final List<String> acknowledgements = Collections.synchronizedList( new ArrayList<String>() );
	private final List<String> receivedLogs = Collections.synchronizedList( new ArrayList<String>() );
	private final List<String> requests = Collections.synchronizedList( new ArrayList<String>() );
	private final List<String> resumes = Collections.synchronizedList( new ArrayList<String>() );
	private final Map<String, List<Integer>> failures = new HashMap<>();
	private final Map<String, Long> drops = new HashMap<>();

	/** Ends a reply mid-body: the connection closes without the end of the chunked body. */
	private static final class ConnectionDrop extends RuntimeException
	{
		ConnectionDrop()
		{
			super( "connection dropped" );
		}
	}

	private ContentServer( ContentStore store, int port )
	{
		this.store = store;
		this.port = port;
	}

	// ============================================================================================
	// API for tests and main
	// ============================================================================================

	/** Starts on 127.0.0.1:port (0 picks a free port) with the content of stubs/server/content. */
	public static ContentServer start( int port ) throws IOException
	{
		return start( port, new File( System.getProperty( "contentserver.content", "stubs/server/content" ) ) );
	}

	public static ContentServer start( int port, File contentDir ) throws IOException
	{
		if( !new File( contentDir, "catalog.sql" ).isFile() )
			throw new IOException( "no content in " + contentDir.getAbsolutePath() );
		ContentServer server = new ContentServer( new ContentStore( contentDir ), port );
		server.setReachable( true );
		return server;
	}

	/** Closes the port (requests then fail to connect) or opens it again; the state is kept. */
	public synchronized void setReachable( boolean reachable ) throws IOException
	{
		if( reachable && http == null )
		{
			executor = Executors.newCachedThreadPool( task -> {
				Thread thread = new Thread( task, "content-server" );
				thread.setDaemon( true );
				return thread;
			} );
			http = HttpServer.create( new InetSocketAddress( "127.0.0.1", port ), 0 );
			http.createContext( "/", this::handle );
			http.setExecutor( executor );
			http.start();
			port = http.getAddress().getPort();
		}
		else if( !reachable && http != null )
		{
			http.stop( 0 );
			executor.shutdownNow();
			http = null;
		}
	}

	public synchronized boolean isReachable()
	{
		return http != null;
	}

	/** Closes the port for good and deletes the built databases. */
	public void stop()
	{
		try
		{
			setReachable( false );
		}
		catch( IOException e )
		{
			// closing does not throw
		}
		store.delete();
	}

	public synchronized int getPort()
	{
		return port;
	}

	/** The plist "url" for this server, e.g. http://127.0.0.1:18765/rutando. */
	public synchronized String getUrl()
	{
		return "http://127.0.0.1:" + port + BASE_PATH;
	}

	/** "tipo codDescarga" of each downloadedGuide, downloadedPurchasesGuide, downloadedExtraGuide and downloadOkNews received. */
	public List<String> getAcknowledgements()
	{
		return copy( acknowledgements );
	}

	/** The "data" (log export) of each checkServerData that carried one, as sent. */
	public List<String> getReceivedLogs()
	{
		return copy( receivedLogs );
	}

	/** The tipo of every request in arrival order ("tile" for tile requests). */
	public List<String> getRequests()
	{
		return copy( requests );
	}

	/** "tipo posicion" of each binary request that asked for the rest of a file (posicion above 0). */
	public List<String> getResumes()
	{
		return copy( resumes );
	}

	private static List<String> copy( List<String> list )
	{
		synchronized( list )
		{
			return new ArrayList<>( list );
		}
	}

	/** Ids of the users issued so far, oldest first. */
	public synchronized List<Long> getUsers()
	{
		return new ArrayList<>( users.keySet() );
	}

	public int getCatalogVersion()
	{
		return store.catalogVersion();
	}

	public long getNewsTimestamp()
	{
		return store.newsTimestamp();
	}

	/** Publishes the next catalog version: the current one with sql (may be null) applied. */
	public int publishCatalog( String sql ) throws IOException, SQLException
	{
		return store.publishCatalog( sql );
	}

	/** Publishes the next news version (timestamp + 1 s): the current one with sql (may be null) applied. */
	public long publishNews( String sql ) throws IOException, SQLException
	{
		return store.publishNews( sql );
	}

	/** For tests only: gives the user a one-year subscription to the guide, sent at its next login. */
	public synchronized void grantSubscription( long idUser, int guideId )
	{
		User user = users.get( idUser );
		if( user == null )
			throw new IllegalArgumentException( "unknown user " + idUser );
		long now = System.currentTimeMillis() / 1000;
		user.subscriptions.add( String.format( Locale.ENGLISH,
				"<suscripcion desde=\"%d\" hasta=\"%d\" prioridad=\"0\" locked=\"0\" action=\"0\" guia=\"%d\"/>",
				now - 60, now + 365L * 24 * 3600, guideId ) );
	}

	/** For tests only: a redeem code that, used once, subscribes its user to the guide. */
	public synchronized void addRedeemCode( String code, int guideId )
	{
		redeemCodes.put( code, new RedeemCode( guideId ) );
	}

	/** For tests only: the server forgets the install codes it issued; guide requests then ask for a new login. */
	public synchronized void forgetInstallCodes()
	{
		installCodes.clear();
	}

	/** For tests only: the next request of the tipo ("tile" for tiles) gets the HTTP status and no body; calls queue up. */
	public synchronized void failNext( String tipo, int status )
	{
		failures.computeIfAbsent( tipo, k -> new ArrayList<>() ).add( status );
	}

	/** For tests only: the next binary reply of the tipo stops after that many bytes and its connection drops. */
	public synchronized void dropNext( String tipo, long bytes )
	{
		drops.put( tipo, bytes );
	}

	private synchronized Integer takeFailure( String tipo )
	{
		List<Integer> statuses = failures.get( tipo );
		return statuses == null || statuses.isEmpty() ? null : statuses.remove( 0 );
	}

	private synchronized Long takeDrop( String tipo )
	{
		return drops.remove( tipo );
	}

	/** Runs the stand-in alone: [port [content folder]], until the process is ended. */
	public static void main( String[] args ) throws Exception
	{
		int port = args.length > 0 ? Integer.parseInt( args[0] ) : DEFAULT_PORT;
		final ContentServer server = args.length > 1 ? start( port, new File( args[1] ) ) : start( port );
		Runtime.getRuntime().addShutdownHook( new Thread( server::stop ) );
		System.out.println( "Content server stand-in at " + server.getUrl() );
		Thread.currentThread().join();
	}

	// ============================================================================================
	// HTTP
	// ============================================================================================

	private void handle( HttpExchange exchange ) throws IOException
	{
		boolean dropped = false;
		try
		{
			String path = exchange.getRequestURI().getPath();
			Matcher tile = TILE_PATH.matcher( path );
			Integer failure;
			if( exchange.getRequestMethod().equals( "GET" ) && tile.matches() )
			{
				requests.add( "tile" );
				if( ( failure = takeFailure( "tile" ) ) != null )
				{
					exchange.sendResponseHeaders( failure, -1 );
					return;
				}
				byte[] image = store.tile( Integer.parseInt( tile.group( 1 ) ), Integer.parseInt( tile.group( 2 ) ),
						Integer.parseInt( tile.group( 3 ) ), Integer.parseInt( tile.group( 4 ) ) );
				if( image == null )
					exchange.sendResponseHeaders( 404, -1 );
				else
				{
					exchange.getResponseHeaders().set( "Content-Type", "image/png" );
					exchange.sendResponseHeaders( 200, image.length );
					exchange.getResponseBody().write( image );
				}
			}
			else if( exchange.getRequestMethod().equals( "POST" )
					&& ( path.equals( BASE_PATH + "/servicio" ) || path.equals( BASE_PATH + "/descarga" ) ) )
			{
				Map<String, String> params = readForm( exchange );
				String tipo = params.getOrDefault( "tipo", "" );
				requests.add( tipo );
				if( ( failure = takeFailure( tipo ) ) != null )
					exchange.sendResponseHeaders( failure, -1 );
				else
					dispatch( tipo, params, exchange );
			}
			else
				exchange.sendResponseHeaders( 404, -1 );
		}
		catch( ConnectionDrop e )
		{
			// Thrown on to the HTTP server, which then closes the connection as it is.
			dropped = true;
			throw e;
		}
		catch( Exception e )
		{
			e.printStackTrace();
			exchange.sendResponseHeaders( 500, -1 );
		}
		finally
		{
			if( !dropped )
				exchange.close();
		}
	}

	/** The form fields of a POST, url-encoded or multipart (the app's boundary --1238238467). */
	private static Map<String, String> readForm( HttpExchange exchange ) throws IOException
	{
		ByteArrayOutputStream buffer = new ByteArrayOutputStream();
		try( InputStream in = exchange.getRequestBody() )
		{
			byte[] chunk = new byte[8192];
			for( int n; ( n = in.read( chunk ) ) > 0; )
				buffer.write( chunk, 0, n );
		}
		String body = new String( buffer.toByteArray(), StandardCharsets.UTF_8 );
		String type = exchange.getRequestHeaders().getFirst( "Content-Type" );
		Map<String, String> params = new HashMap<>();
		if( type != null && type.startsWith( "multipart/form-data" ) )
		{
			String boundary = type.substring( type.indexOf( "boundary=" ) + 9 ).trim().replace( "\"", "" );
			String[] parts = body.split( Pattern.quote( "--" + boundary ) );
			for( int i = 1; i < parts.length && !parts[i].startsWith( "--" ); i++ )
			{
				int split = parts[i].indexOf( "\r\n\r\n" );
				Matcher name = Pattern.compile( "name=\"([^\"]*)\"" ).matcher( parts[i] );
				if( split < 0 || !name.find() || name.start() > split )
					continue;
				String value = parts[i].substring( split + 4 );
				params.put( name.group( 1 ), value.endsWith( "\r\n" ) ? value.substring( 0, value.length() - 2 ) : value );
			}
		}
		else
			for( String pair : body.split( "&" ) )
			{
				int split = pair.indexOf( '=' );
				if( split > 0 )
					params.put( pair.substring( 0, split ), URLDecoder.decode( pair.substring( split + 1 ), "UTF-8" ) );
			}
		return params;
	}

	private static void sendText( HttpExchange exchange, boolean success, Map<String, String> params ) throws IOException
	{
		StringBuilder xml = new StringBuilder( "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<respuesta value=\"" )
				.append( success ? 1 : 0 ).append( "\">\n" );
		for( Map.Entry<String, String> param : params.entrySet() )
			xml.append( "  <param id=\"" ).append( escape( param.getKey() ) ).append( "\" value=\"" )
					.append( escape( param.getValue() ) ).append( "\"/>\n" );
		byte[] body = xml.append( "</respuesta>\n" ).toString().getBytes( StandardCharsets.UTF_8 );
		exchange.getResponseHeaders().set( "Content-Type", "text/xml; charset=utf-8" );
		exchange.sendResponseHeaders( 200, body.length );
		exchange.getResponseBody().write( body );
	}

	private static String escape( String value )
	{
		return value.replace( "&", "&amp;" ).replace( "<", "&lt;" ).replace( ">", "&gt;" ).replace( "\"", "&quot;" )
				.replace( "\n", "&#10;" ).replace( "\r", "&#13;" );
	}

	private static Map<String, String> reply( Object... keysAndValues )
	{
		Map<String, String> params = new LinkedHashMap<>();
		for( int i = 0; i + 1 < keysAndValues.length; i += 2 )
			params.put( (String)keysAndValues[i], String.valueOf( keysAndValues[i + 1] ) );
		return params;
	}

	private static void fail( HttpExchange exchange, int cod, Object... more ) throws IOException
	{
		Map<String, String> params = reply( more );
		params.put( "cod", String.valueOf( cod ) );
		sendText( exchange, false, params );
	}

	/**
	 * Sends the file from byte "posicion" on; the app appends it to what it holds. A drop set for
	 * the tipo sends the body chunked and ends it early.
	 */
	private void sendFile( HttpExchange exchange, String tipo, File file, String position ) throws IOException
	{
		long size = file.length(), offset = position == null ? 0 : Long.parseLong( position );
		if( offset > 0 )
			resumes.add( tipo + " " + offset );
		Long drop = takeDrop( tipo );
		if( offset < 0 || offset > size )
		{
			exchange.getResponseHeaders().set( "cr-response-valid", "0" );
			exchange.sendResponseHeaders( 200, -1 );
			return;
		}
		exchange.getResponseHeaders().set( "Content-Type", "application/octet-stream" );
		exchange.getResponseHeaders().set( "cr-response-error", "0" );
		exchange.getResponseHeaders().set( "cr-response-valid", "1" );
		exchange.getResponseHeaders().set( "cr-response-offset", String.valueOf( offset ) );
		exchange.getResponseHeaders().set( "cr-response-size", String.valueOf( size - offset ) );
		exchange.sendResponseHeaders( 200, drop != null ? 0 : size == offset ? -1 : size - offset );
		try( RandomAccessFile in = new RandomAccessFile( file, "r" ) )
		{
			in.seek( offset );
			OutputStream out = exchange.getResponseBody();
			byte[] chunk = new byte[16384];
			long left = drop != null ? drop : size - offset;
			for( int n; left > 0 && ( n = in.read( chunk, 0, (int)Math.min( chunk.length, left ) ) ) > 0; left -= n )
				out.write( chunk, 0, n );
			if( drop != null )
			{
				out.flush();
				throw new ConnectionDrop();
			}
		}
	}

	/** A binary failure: no body, the code in cr-response-error. */
	private static void sendBinaryError( HttpExchange exchange, int cod ) throws IOException
	{
		exchange.getResponseHeaders().set( "cr-response-error", String.valueOf( cod ) );
		exchange.sendResponseHeaders( 200, -1 );
	}

	// ============================================================================================
	// Services
	// ============================================================================================

	private void dispatch( String tipo, Map<String, String> p, HttpExchange exchange ) throws IOException, SQLException
	{
		switch( tipo )
		{
			case "getApp":
				sendText( exchange, true, reply( "id", register( p.get( "id" ) ), "version", "1.0" ) );
				break;
			case "loginUser":
				login( p, exchange );
				break;
			case "checkServerData":
				checkServerData( p, exchange );
				break;
			case "updateInfoData":
			{
				ContentStore.Download update = store.catalogUpdate( integer( p.get( "fromDataVersion" ) ), "1".equals( p.get( "compatible" ) ) );
				if( update == null )
					fail( exchange, COD_NO_UPDATE );
				else
					sendText( exchange, true, reply( "codDescarga", update.code, "tamDescarga", update.file.length(), "isFullVersion", update.full ? 1 : 0 ) );
				break;
			}
			case "updateInfoNews":
			{
				ContentStore.Download update = store.newsUpdate( Math.round( decimal( p.get( "fromTimeStamp" ) ) ) );
				if( update == null )
					fail( exchange, COD_NO_UPDATE );
				else
					sendText( exchange, true, reply( "codDescarga", update.code, "tamDescarga", update.file.length(), "isFullVersion", update.full ? 1 : 0 ) );
				break;
			}
			case "downloadData":
			case "downloadNews":
			{
				ContentStore.Download download = store.download( p.get( "codDescarga" ) );
				if( download == null || download.guideId >= 0 )
					sendBinaryError( exchange, COD_NO_UPDATE );
				else
					sendFile( exchange, tipo, download.file, p.get( "posicion" ) );
				break;
			}
			case "downloadOkNews":
				acknowledgements.add( tipo + " " + p.get( "codDescarga" ) );
				sendText( exchange, true, reply() );
				break;
			case "getDownloadInfoGuide":
				downloadInfoGuide( p, exchange );
				break;
			case "downloadGuide":
			{
				ContentStore.Download download = store.download( p.get( "codDescarga" ) );
				User user = user( p );
				if( user == null )
					sendBinaryError( exchange, COD_RELOGIN );
				else if( download == null || download.guideId < 0 || !entitled( user, download.guideId ) )
					sendBinaryError( exchange, COD_GUIDE );
				else
					sendFile( exchange, tipo, download.file, p.get( "posicion" ) );
				break;
			}
			case "downloadedGuide":
			case "downloadedPurchasesGuide":
			case "downloadedExtraGuide":
			{
				ContentStore.Download download = store.download( p.get( "codDescarga" ) );
				User user = user( p );
				if( user == null )
					fail( exchange, COD_RELOGIN );
				else if( download == null || download.guideId < 0 || !entitled( user, download.guideId ) )
					fail( exchange, COD_GUIDE );
				else
				{
					acknowledgements.add( tipo + " " + download.code );
					sendText( exchange, true, reply() );
				}
				break;
			}
			case "urlMapDownload":
			{
				int mapId = integer( p.get( "idMap" ) );
				if( store.hasMap( mapId ) )
					sendText( exchange, true, reply( "urlMap", "~tiles/" + mapId + "/$z/$x/$y.png" ) );
				else
					fail( exchange, COD_GUIDE );
				break;
			}
			case "consumeRedeemCode":
				redeem( p, exchange );
				break;
			default:
				fail( exchange, COD_UNKNOWN );
				break;
		}
	}

	private static int integer( String value )
	{
		try
		{
			return value == null ? 0 : Integer.parseInt( value.trim() );
		}
		catch( NumberFormatException e )
		{
			return 0;
		}
	}

	private static double decimal( String value )
	{
		try
		{
			return value == null ? 0 : Double.parseDouble( value.trim() );
		}
		catch( NumberFormatException e )
		{
			return 0;
		}
	}

	private String newCode()
	{
		return String.format( "%016x", random.nextLong() );
	}

	/** A known install id stays; "0" or an id this server did not issue gets a new one. */
	private synchronized String register( String id )
	{
		if( id == null || !installs.contains( id ) )
		{
			id = String.valueOf( nextInstall++ );
			installs.add( id );
		}
		return id;
	}

	private synchronized void login( Map<String, String> p, HttpExchange exchange ) throws IOException
	{
		User user;
		if( p.containsKey( "user" ) )
		{
			user = users.get( (long)integer( p.get( "user" ) ) );
			if( user == null || !user.cod.equals( p.get( "cod" ) ) )
			{
				fail( exchange, COD_LOGIN_AGAIN );
				return;
			}
		}
		else if( GUEST_LOGIN.equals( p.get( "login" ) ) && GUEST_PASS.equals( p.get( "pass" ) ) )
		{
			user = new User( nextUser++, newCode() );
			users.put( user.id, user );
		}
		else
		{
			fail( exchange, COD_LOGIN_STOP );
			return;
		}
		String installCode = newCode();
		installCodes.put( installCode, user.id );
		sendText( exchange, true, userReply( user, installCode ) );
	}

	private Map<String, String> userReply( User user, String installCode )
	{
		return reply( "idUser", user.id, "cod", user.cod, "install_code", installCode, "purchases", "<compras></compras>",
				"suscripciones", "<suscripciones>" + freeGuides() + String.join( "", user.subscriptions ) + "</suscripciones>" );
	}

	/** Every user may download the guides no package sells: a subscription to them, first in every login reply. */
	private String freeGuides()
	{
		List<String> ids = new ArrayList<>();
		try
		{
			for( int guideId : store.guideIds() )
				if( !store.isSold( guideId ) )
					ids.add( String.valueOf( guideId ) );
		}
		catch( SQLException e )
		{
			throw new IllegalStateException( e );
		}
		return ids.isEmpty() ? "" : "<suscripcion prioridad=\"0\" locked=\"0\" action=\"0\" guia=\"" + String.join( "|", ids ) + "\"/>";
	}

	/** The user of a guide request, when its idUser and install_code were issued together. */
	private synchronized User user( Map<String, String> p )
	{
		User user = users.get( (long)integer( p.get( "idUser" ) ) );
		Long owner = installCodes.get( p.get( "install_code" ) );
		return user != null && owner != null && owner == user.id ? user : null;
	}

	private boolean entitled( User user, int guideId ) throws SQLException
	{
		String subscriptions;
		synchronized( this )
		{
			subscriptions = "<suscripciones>" + String.join( "", user.subscriptions ) + "</suscripciones>";
		}
		return !store.isSold( guideId ) || store.covers( subscriptions, guideId );
	}

	private void checkServerData( Map<String, String> p, HttpExchange exchange ) throws IOException
	{
		String logs = p.get( "data" );
		boolean received = logs != null && !logs.isEmpty();
		if( received )
			receivedLogs.add( logs );
		sendText( exchange, true, reply( "data", received ? 1 : 0, "versionData", store.catalogVersion(),
				"compatibleData", store.hasCatalog( integer( p.get( "versionData" ) ) ) ? 1 : 0,
				"timestampNews", store.newsTimestamp() ) );
	}

	private void downloadInfoGuide( Map<String, String> p, HttpExchange exchange ) throws IOException, SQLException
	{
		User user = user( p );
		int guideId = integer( p.get( "idItem" ) );
		File guide = store.guide( guideId );
		if( user == null )
			fail( exchange, COD_RELOGIN );
		else if( guide == null || !entitled( user, guideId ) )
			fail( exchange, COD_GUIDE );
		else
		{
			ContentStore.Download download = store.guideDownload( guideId );
			int mapId = store.mapOf( guideId );
			sendText( exchange, true, reply( "codDescarga", download.code, "tamDescarga", guide.length(),
					"tamDescargaExtra", store.hasMap( mapId ) ? store.tilesSize( mapId ) : -1,
					"tamDescargaCompras", 0, "compras", "", "isFullVersion", 1 ) );
		}
	}

	private void redeem( Map<String, String> p, HttpExchange exchange ) throws IOException, SQLException
	{
		User user = user( p );
		if( user == null )
		{
			fail( exchange, COD_RELOGIN );
			return;
		}
		RedeemCode code;
		synchronized( this )
		{
			code = redeemCodes.get( p.get( "redeem_code" ) );
		}
		if( code == null )
		{
			fail( exchange, COD_CODE_INVALID );
			return;
		}
		String title = store.guideTitle( code.guideId );
		synchronized( this )
		{
			if( code.usedBy != 0 )
			{
				fail( exchange, COD_CODE_USED );
				return;
			}
		}
		if( entitled( user, code.guideId ) )
		{
			fail( exchange, COD_CODE_NEEDLESS, "message", title );
			return;
		}
		synchronized( this )
		{
			code.usedBy = user.id;
			grantSubscription( user.id, code.guideId );
			Map<String, String> params = userReply( user, p.get( "install_code" ) );
			params.put( "message", title );
			sendText( exchange, true, params );
		}
	}
}
