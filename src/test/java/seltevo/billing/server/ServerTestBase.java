package seltevo.billing.server;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DriverManager;

import org.junit.BeforeClass;

/**
 * Runs the tests against the real server: on the first use it makes the database "billing" anew from
 * data/schema.sql and starts the server with ./server.sh start (unless one already answers), then
 * stops it with ./server.sh stop when the test JVM ends.
 */
public abstract class ServerTestBase
{
	protected static final String BASE = "http://127.0.0.1:8080/bgbilling/";
	/**
	 * Static, so it holds for every test class in one JVM. The database is rebuilt only on the
	 * first start.
	 */
	private static boolean started = false;

	@BeforeClass
	public static void startServer()
		throws Exception
	{
		// Started by this JVM and still answering: nothing to do.
		if( started && isUp() )
		{
			return;
		}
		// A server that already answers is used as it is, with no database reset.
		if( !isUp() )
		{
			if( !started )
			{
				// Drops and recreates "billing", then loads the schema. This runs once per JVM,
				// before the first start.
				sh( "mariadb -h127.0.0.1 -uroot -e 'DROP DATABASE IF EXISTS billing; CREATE DATABASE billing'"
					+ " && mariadb -h127.0.0.1 -uroot billing < data/schema.sql" );
				// Stops the server when the JVM exits. Failures are ignored so that exit goes on.
				Runtime.getRuntime().addShutdownHook( new Thread( () -> {
					try { sh( "./server.sh stop" ); } catch( Exception e ) { }
				} ) );
			}
			sh( "./server.sh start" );
			// Allows up to 180 s for the start, polled every 500 ms.
			long until = System.currentTimeMillis() + 180000;
			while( !isUp() )
			{
				if( System.currentTimeMillis() > until )
				{
					throw new IllegalStateException( "server did not start: see log/server.out and log/server.log" );
				}
				Thread.sleep( 500 );
			}
		}
		// Also set when a server already answered, so a later restart in this JVM skips the
		// database reset.
		started = true;
	}

	protected static boolean isUp()
	{
		try
		{
			HttpURLConnection c = (HttpURLConnection)new URL( BASE + "executer" ).openConnection();
			c.setConnectTimeout( 1000 );
			c.setReadTimeout( 10000 );
			// Any HTTP status, even an error, counts as up. Only a connection failure or timeout
			// counts as down.
			return c.getResponseCode() > 0;
		}
		catch( Exception e )
		{
			return false;
		}
	}

	/** GET BASE + path; the answer's body whatever its status. */
	protected static String get( String path )
		throws Exception
	{
		HttpURLConnection c = (HttpURLConnection)new URL( BASE + path ).openConnection();
		c.setReadTimeout( 60000 );
		// For status 400 and above the body is read from the error stream. A null stream gives "".
		InputStream in = c.getResponseCode() < 400 ? c.getInputStream() : c.getErrorStream();
		return in == null ? "" : new String( in.readAllBytes(), StandardCharsets.UTF_8 );
	}

	/** An operator request as admin: "module=..&action=..". */
	protected static String admin( String query )
		throws Exception
	{
		return get( "executer?user=admin&pswd=admin&" + query );
	}

	/** Runs a shell command in the project's root; its output (stdout and stderr). */
	protected static String sh( String command )
		throws Exception
	{
		Process p = new ProcessBuilder( "sh", "-c", command ).redirectErrorStream( true ).start();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// The output is drained before waitFor, so a command with a lot of output cannot block on
		// a full pipe.
		p.getInputStream().transferTo( out );
		p.waitFor();
		return out.toString( StandardCharsets.UTF_8 );
	}

	protected static Connection db()
		throws Exception
	{
		return DriverManager.getConnection( "jdbc:mariadb://127.0.0.1:3306/billing", "root", "" );
	}
}
