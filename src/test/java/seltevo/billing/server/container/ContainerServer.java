/*
 * Starts and controls a separate billing server process for the container tests, and gives them
 * helpers to reach it. start() builds the work folder and data.properties, recreates the database
 * from data/schema.sql and registers the demo plugin and module by SQL. It then launches the
 * server JVM and polls isUp() until the server answers; the mail port in the properties comes from
 * the SmtpSink it creates first. The static process and sink are shared, so later start() calls
 * return the same sink, and a shutdown hook calls stop() when the test JVM exits. admin(), http()
 * and db() reach the server and its database; run() and classPath() start other programs of the
 * project.
 */
package seltevo.billing.server.container;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;
import java.util.stream.Stream;

/**
 * A second server for the container's jobs, run as its user runs it, on the container's own ports
 * (http 8182, admin 2106, broker tcp 61702) and database billing_container, from a work folder
 * /tmp/container-test made anew: data/data.properties with closed-period checking on, mail to a
 * local {@link SmtpSink}, a slave base that cannot be reached (for the alarms); the project's
 * web.xml, log4j.xml and actions/; lib/app with one jar; target/test-classes on the class path
 * (the demo plugin and the demo module). Started once per test JVM, stopped at its end.
 */
public class ContainerServer
{
	public static final String BASE = "http://127.0.0.1:8182/bgbilling/";
	public static final String MQ = "tcp://127.0.0.1:61702";
	public static final String DB = "billing_container";
	public static final File DIR = new File( "/tmp/container-test" );
	public static final File ROOT = new File( "." ).getAbsoluteFile();

	private static SmtpSink sink;
	private static Process process;

	public static synchronized SmtpSink start()
		throws Exception
	{
		// Once a server is started, the call returns at once with the existing sink, so every test
		// class can call start().
		if( process != null )
		{
			return sink;
		}
		sink = new SmtpSink();
		if( DIR.exists() )
		{
			try( Stream<Path> walk = Files.walk( DIR.toPath() ) )
			{
				// Reverse order puts every path before its parent folder, so files go before the
				// folders that hold them; File.delete cannot remove a non-empty folder.
				walk.sorted( ( a, b ) -> b.compareTo( a ) ).map( Path::toFile ).forEach( File::delete );
			}
		}
		new File( DIR, "webroot/WEB-INF" ).mkdirs();
		new File( DIR, "data" ).mkdirs();
		new File( DIR, "lib/app" ).mkdirs();
		new File( DIR, "actions" ).mkdirs();
		new File( DIR, "dyn" ).mkdirs();
		Files.copy( new File( ROOT, "webroot/WEB-INF/web.xml" ).toPath(), new File( DIR, "webroot/WEB-INF/web.xml" ).toPath() );
		Files.copy( new File( ROOT, "log4j.xml" ).toPath(), new File( DIR, "log4j.xml" ).toPath() );
		File actions = new File( ROOT, "actions" );
		if( actions.isDirectory() )
		{
			for( File f : actions.listFiles() )
			{
				Files.copy( f.toPath(), new File( DIR, "actions/" + f.getName() ).toPath(), StandardCopyOption.REPLACE_EXISTING );
			}
		}
		// Plain text bytes under a .jar name put one file into lib/app.
		Files.write( new File( DIR, "lib/app/demo-client.jar" ).toPath(), "demo client jar".getBytes( StandardCharsets.UTF_8 ) );
		// The mail port comes from the sink made above, so the sink must exist before this file is
		// written.
		Files.write( new File( DIR, "data/data.properties" ).toPath(), String.join( "\n",
			"db.driver=org.mariadb.jdbc.Driver",
			"db.url=jdbc:mariadb://127.0.0.1:3306/" + DB + "?useUnicode=true&characterEncoding=UTF-8&allowMultiQueries=true",
			"db.user=root", "db.pswd=",
			"mq.url=vm:(broker:(" + MQ + ")?persistent=false&useJmx=false)",
			"connector.http=127.0.0.1:8182", "port.admin=2106", "context.path=/bgbilling", "server.host.name=localhost",
			"web.auth.modes=0:1", "dynamic.src.dir=dyn",
			"closed.date.enabled=1",
			"mail.smtp.host=127.0.0.1", "mail.smtp.port=" + sink.getPort(),
			"mail.from.email=billing@localhost", "mail.to.email=alarm@localhost",
			"db.slave.1.url=jdbc:mariadb://127.0.0.1:1/" + DB, "db.slave.1.user=root", "db.slave.1.pswd=",
			"slave.alarm.second.behind.master=0", "" ).getBytes( StandardCharsets.UTF_8 ) );

		// The command runs in ROOT, so data/schema.sql is the project's file. The database is
		// dropped and recreated, so each start begins from the schema alone.
		sh( "mariadb -h127.0.0.1 -uroot -e 'DROP DATABASE IF EXISTS " + DB + "; CREATE DATABASE " + DB + "'"
			+ " && mariadb -h127.0.0.1 -uroot " + DB + " < data/schema.sql" );
		try( Connection con = db(); Statement st = con.createStatement() )
		{
			// the demo plugin (src/test/resources/ru/seltevo/bgbilling/plugins/demo/plugin.xml) and its configuration
			st.executeUpdate( "INSERT INTO installed_modules (id, enabled, type, name, title, version, pack_client, pack_server)"
				+ " VALUES (901, 1, 'plugin', 'ru.seltevo.bgbilling.plugins.demo', 'Demo', '1.0', '', 'ru.seltevo.bgbilling.plugins.demo')" );
			// the demo module (src/test/java/ru/seltevo/bgbilling/modules/demo/server, module.xml in src/test/resources), one instance
			st.executeUpdate( "INSERT INTO installed_modules (id, enabled, type, name, title, version, pack_client, pack_server)"
				+ " VALUES (902, 1, 'module', 'demo', 'Demo module', '1.0', '', 'ru.seltevo.bgbilling.modules.demo.server')" );
			st.executeUpdate( "INSERT INTO module (id, config_id, name, title) VALUES (31, 0, 'demo', 'Demo one')" );
			// The marker.file setting points into the work folder, which the next start() empties.
			st.executeUpdate( "INSERT INTO plugin_config (pid, config) VALUES (901, 'greeting=hello from plugin_config\nmarker.file="
				+ new File( DIR, "plugin-demo.txt" ).getPath() + "')" );
		}

		// A colon-separated path of the compiled classes, the dependency list from
		// target/classpath.txt, the test classes and '.'. The '.' is the work folder, since the
		// process runs there.
		String cp = new File( ROOT, "target/classes" ) + ":" + new String( Files.readAllBytes( new File( ROOT, "target/classpath.txt" ).toPath() ),
			StandardCharsets.UTF_8 ).trim() + ":" + new File( ROOT, "target/test-classes" ) + ":.";
		// Standard error joins standard output in server.out, the file the start failure message
		// points to.
		process = new ProcessBuilder( "java", "-Xmx512m", "-cp", cp, "seltevo.billing.server.Server", "start" ).directory( DIR )
			.redirectErrorStream( true ).redirectOutput( new File( DIR, "server.out" ) ).start();
		// The hook makes a server left running end together with the test JVM.
		Runtime.getRuntime().addShutdownHook( new Thread( ContainerServer::stop ) );
		// Polls every half second for up to 180000 ms (3 minutes). A process that has already
		// exited fails at once instead of waiting the full time.
		long until = System.currentTimeMillis() + 180000;
		while( !isUp() )
		{
			if( System.currentTimeMillis() > until || !process.isAlive() )
			{
				throw new IllegalStateException( "container test server did not start: see " + DIR + "/server.out" );
			}
			Thread.sleep( 500 );
		}
		return sink;
	}

	/** Ends the server as a signal does (its shutdown hooks run) and waits for it. */
	public static synchronized void stop()
	{
		if( process != null && process.isAlive() )
		{
			process.destroy();
			// An interrupt during the wait is swallowed, and the method then returns without
			// waiting further.
			try
			{
				process.waitFor();
			}
			catch( InterruptedException e )
			{
			}
		}
	}

	/**
	 * Any HTTP status counts as up, even an error status, because only a listening server can send
	 * one. A refused or timed-out connection throws and gives false.
	 */
	static boolean isUp()
	{
		try
		{
			HttpURLConnection c = (HttpURLConnection)new URL( BASE + "executer" ).openConnection();
			c.setConnectTimeout( 1000 );
			c.setReadTimeout( 10000 );
			// getResponseCode returns -1 for an answer that is not valid HTTP, which also counts
			// as not up.
			return c.getResponseCode() > 0;
		}
		catch( Exception e )
		{
			return false;
		}
	}

	/**
	 * basic is user:password text sent as a Basic Authorization header; null sends no header.
	 */
	public static String get( String path, String basic )
		throws Exception
	{
		return http( path, null, basic );
	}

	/** GET (body null) or POST text/xml to BASE + path; the body of the answer whatever its status. */
	public static String http( String path, String body, String basic )
		throws Exception
	{
		HttpURLConnection c = (HttpURLConnection)new URL( BASE + path ).openConnection();
		c.setReadTimeout( 60000 );
		if( basic != null )
		{
			// Encodes the given text as it stands, so callers pass it already in user:password
			// form.
			c.setRequestProperty( "Authorization", "Basic " + java.util.Base64.getEncoder().encodeToString( basic.getBytes( StandardCharsets.UTF_8 ) ) );
		}
		if( body != null )
		{
			c.setDoOutput( true );
			c.setRequestMethod( "POST" );
			c.setRequestProperty( "Content-Type", "text/xml; charset=utf-8" );
			c.getOutputStream().write( body.getBytes( StandardCharsets.UTF_8 ) );
		}
		// From status 400 on, the body is read from the error stream, so error answers come back
		// as text rather than as an IOException. A missing stream gives an empty string.
		java.io.InputStream in = c.getResponseCode() < 400 ? c.getInputStream() : c.getErrorStream();
		return in == null ? "" : new String( in.readAllBytes(), StandardCharsets.UTF_8 );
	}

	public static String admin( String query )
		throws Exception
	{
		// The credentials travel as query parameters, not as a Basic header.
		return get( "executer?user=admin&pswd=admin&" + query, null );
	}

	public static Connection db()
		throws Exception
	{
		// Opens a new connection on each call; the caller closes it, as the tests do with
		// try-with-resources.
		return DriverManager.getConnection( "jdbc:mariadb://127.0.0.1:3306/" + DB, "root", "" );
	}

	/** The class path of the server, for the other programs a test starts. */
	public static String classPath()
		throws Exception
	{
		// The same path as the server launch in start(), without the trailing '.'; run() appends
		// '.' for its own folder.
		return new File( ROOT, "target/classes" ) + ":" + new String( Files.readAllBytes( new File( ROOT, "target/classpath.txt" ).toPath() ),
			StandardCharsets.UTF_8 ).trim() + ":" + new File( ROOT, "target/test-classes" );
	}

	/** Runs a program of the project (java -cp ... main args) in the folder dir, at most 90 s; its output. */
	public static String run( File dir, String... mainAndArgs )
		throws Exception
	{
		// Arguments that start with -D go before -cp so the JVM takes them as system properties.
		// The rest keep their order, the first being the main class. Example: ("-Dx=1", "Main",
		// "a") gives java -Dx=1 -cp <path>:. Main a.
		java.util.List<String> cmd = new java.util.ArrayList<String>();
		cmd.add( "java" );
		for( String a : mainAndArgs )
		{
			if( a.startsWith( "-D" ) )
			{
				cmd.add( a );
			}
		}
		cmd.add( "-cp" );
		cmd.add( classPath() + ":." );
		for( String a : mainAndArgs )
		{
			if( !a.startsWith( "-D" ) )
			{
				cmd.add( a );
			}
		}
		Process p = new ProcessBuilder( cmd ).directory( dir ).redirectErrorStream( true ).redirectInput( ProcessBuilder.Redirect.PIPE ).start();
		// Closing standard input at once gives a program that reads it an immediate end of input.
		p.getOutputStream().close();
		java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
		// A separate thread drains the output while waitFor runs, so a program with much output
		// cannot block on a full pipe.
		Thread reader = new Thread( () -> {
			try
			{
				p.getInputStream().transferTo( out );
			}
			catch( Exception e )
			{
			}
		} );
		reader.start();
		// After 90 s the program is killed; the join then waits up to 5 s more for the reader to
		// finish copying.
		if( !p.waitFor( 90, java.util.concurrent.TimeUnit.SECONDS ) )
		{
			p.destroyForcibly();
		}
		reader.join( 5000 );
		// The result ends with the exit code, or with "running" when the process is still alive
		// after the forced kill.
		return out.toString( StandardCharsets.UTF_8 ) + "\nexit=" + (p.isAlive() ? "running" : String.valueOf( p.exitValue() ));
	}

	static String sh( String command )
		throws Exception
	{
		// Runs through sh -c in ROOT, so the command may use redirection and &&. The output is
		// read to its end before the wait.
		Process p = new ProcessBuilder( "sh", "-c", command ).directory( ROOT ).redirectErrorStream( true ).start();
		java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
		p.getInputStream().transferTo( out );
		p.waitFor();
		return out.toString( StandardCharsets.UTF_8 );
	}
}
