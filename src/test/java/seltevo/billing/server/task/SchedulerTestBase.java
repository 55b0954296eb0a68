package seltevo.billing.server.task;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Properties;

import javax.mail.Multipart;
import javax.mail.Part;
import javax.mail.Session;
import javax.mail.internet.MimeMessage;

import org.junit.BeforeClass;

import seltevo.billing.server.ServerTestBase;

/**
 * The server of ServerTestBase plus the scheduler started from ./scheduler.sh (stopped when the test JVM ends), a
 * local SMTP sink whose address is put into the kernel configuration, and helpers for SOAP calls and one-off runs.
 */
public abstract class SchedulerTestBase
	extends ServerTestBase
{
	/**
	 * SOAP namespaces of the task, script and dynamic services, for subclasses.
	 */
	protected static final String TASK_NS = "http://common.task.kernel.bgbilling.seltevo.ru/";
	protected static final String SCRIPT_NS = "http://common.script.kernel.bgbilling.seltevo.ru/";
	protected static final String DYNAMIC_NS = "http://common.dynamic.kernel.bgbilling.seltevo.ru/";

	/** Mails received by the sink: the raw message text, "X-Rcpt: <recipients>" first. */
	protected static final List<String> mails = new ArrayList<String>();
	private static int smtpPort = 0;
	private static boolean schedulerStarted = false;

	@BeforeClass
	public static void startScheduler()
		throws Exception
	{
		// The server must be up before the admin action below.
		startServer();
		if( smtpPort == 0 )
		{
			smtpPort = startSmtpSink();
			// kernel configuration: the sink as SMTP server and the log of event scripts; applied by both programs
			// through ModuleConfigModifiedEvent
			String config = "mail.smtp.host=127.0.0.1\nmail.smtp.port=" + smtpPort
				+ "\nmail.from.email=billing@localhost\nlog.function.process=1\n";
			int id;
			try( Connection con = db() )
			{
				// The newest active kernel configuration is kept, and the test keys are appended
				// after it.
				try( ResultSet rs = con.createStatement().executeQuery( "SELECT config FROM module_config WHERE mid=0 AND active=1 ORDER BY id DESC LIMIT 1" ) )
				{
					if( rs.next() && rs.getString( 1 ) != null )
					{
						config = rs.getString( 1 ) + "\n" + config;
					}
				}
				// Inserted inactive. It becomes active only through the admin action below.
				PreparedStatement ps = con.prepareStatement( "INSERT INTO module_config (mid, dt, title, uid, config, active) VALUES (0, NOW(), 'scheduler tests', 1, ?, 0)",
					Statement.RETURN_GENERATED_KEYS );
				ps.setString( 1, config );
				ps.executeUpdate();
				ResultSet keys = ps.getGeneratedKeys();
				keys.next();
				id = keys.getInt( 1 );
			}
			admin( "module=service&action=SetModuleConfig&mid=0&config_id=" + id );
		}
		if( !schedulerStarted )
		{
			// A scheduler already running is reused. Then no stop hook is added, so it is left
			// running.
			if( !sh( "./scheduler.sh -estatus" ).contains( "TaskExecuter" ) )
			{
				sh( "./scheduler.sh -estart" );
				Runtime.getRuntime().addShutdownHook( new Thread( () -> {
					// Errors are ignored because the JVM is already ending.
					try { sh( "./scheduler.sh -estop" ); } catch( Exception e ) { }
				} ) );
				// Polls every 500 ms for up to 60 s.
				long until = System.currentTimeMillis() + 60000;
				while( !sh( "./scheduler.sh -estatus" ).contains( "TaskExecuter working" ) )
				{
					if( System.currentTimeMillis() > until )
					{
						throw new IllegalStateException( "scheduler did not start: see log/scheduler.out and log/scheduler.log" );
					}
					Thread.sleep( 500 );
				}
			}
			schedulerStarted = true;
		}
	}

	/** A SOAP call to executer/<path> as admin; the answer's body. */
	protected static String soap( String path, String ns, String body )
		throws Exception
	{
		HttpURLConnection c = (HttpURLConnection)new URL( BASE + "executer/" + path ).openConnection();
		c.setDoOutput( true );
		c.setReadTimeout( 60000 );
		c.setRequestProperty( "Content-Type", "text/xml; charset=utf-8" );
		c.setRequestProperty( "Authorization", "Basic " + Base64.getEncoder().encodeToString( "admin:admin".getBytes( StandardCharsets.UTF_8 ) ) );
		String envelope = "<?xml version=\"1.0\" encoding=\"UTF-8\"?><soapenv:Envelope xmlns:soapenv=\"http://schemas.xmlsoap.org/soap/envelope/\" xmlns:ns=\""
			+ ns + "\"><soapenv:Body>" + body + "</soapenv:Body></soapenv:Envelope>";
		try( OutputStream out = c.getOutputStream() )
		{
			out.write( envelope.getBytes( StandardCharsets.UTF_8 ) );
		}
		// For status 400 and above the error stream is read, so a SOAP fault comes back as text
		// instead of an exception. A missing stream gives "".
		java.io.InputStream in = c.getResponseCode() < 400 ? c.getInputStream() : c.getErrorStream();
		return in == null ? "" : new String( in.readAllBytes(), StandardCharsets.UTF_8 );
	}

	/** The task description of SchedulerService (masks 0 = any). */
	protected static String task( int id, String className, String params, int status )
	{
		// Id 0 together with masks 0 means a new task that runs at any minute, hour, day and
		// month.
		return "<task id=\"" + id + "\"><className>" + className + "</className><comment>test</comment><day>0</day><dayOfWeek>0</dayOfWeek><hour>0</hour>"
			+ "<min>0</min><moduleId>0</moduleId><month>0</month><params>" + xml( params ) + "</params><period/><priority>0</priority><status>"
			+ status + "</status></task>";
	}

	/** Queues a one-off run of the task class through SchedulerService.immediateRun; the scheduler runs it within seconds. */
	protected static String runNow( String className, String params )
		throws Exception
	{
		return soap( "kernel.task/SchedulerService", TASK_NS, "<ns:immediateRun>" + task( 0, className, params, 1 ) + "</ns:immediateRun>" );
	}

	protected static String xml( String s )
	{
		// "&" is replaced first so the entities added after it are not escaped again: "a<b&c"
		// gives "a&lt;b&amp;c". Quotes are kept, which is enough for element content.
		return s.replace( "&", "&amp;" ).replace( "<", "&lt;" ).replace( ">", "&gt;" );
	}

	/** Runs the SQL statements (separated by ";\n"). */
	protected static void sql( String statements )
		throws Exception
	{
		try( Connection con = db(); Statement st = con.createStatement() )
		{
			// Split only on ";\n". A ";" elsewhere stays inside its statement. Empty pieces, such
			// as after a final ";\n", are skipped.
			for( String s : statements.split( ";\n" ) )
			{
				if( s.trim().length() > 0 )
				{
					st.executeUpdate( s );
				}
			}
		}
	}

	/** The first column of the first row, or null. */
	protected static String value( String query )
		throws Exception
	{
		try( Connection con = db(); ResultSet rs = con.createStatement().executeQuery( query ) )
		{
			// A SQL NULL in the first column also gives null.
			return rs.next() ? rs.getString( 1 ) : null;
		}
	}

	/** Waits up to the given seconds until the query gives a row whose first column is not null; that value, or null. */
	protected static String await( String query, int seconds )
		throws Exception
	{
		// 1000L keeps the product in long arithmetic.
		long until = System.currentTimeMillis() + seconds * 1000L;
		while( true )
		{
			String v;
			try
			{
				v = value( query );
			}
			catch( java.sql.SQLException e )
			{
				v = null; // e.g. a monthly table not made yet
			}
			// The query runs at least once even when seconds is 0.
			if( v != null || System.currentTimeMillis() > until )
			{
				return v;
			}
			Thread.sleep( 500 );
		}
	}

	/** Waits up to the given seconds until the query gives no row; whether it came to that. */
	protected static boolean gone( String query, int seconds )
		throws Exception
	{
		long until = System.currentTimeMillis() + seconds * 1000L;
		// Unlike await, SQL errors are thrown. A row whose first column is NULL counts as gone.
		while( value( query ) != null )
		{
			if( System.currentTimeMillis() > until )
			{
				return false;
			}
			Thread.sleep( 500 );
		}
		return true;
	}

	/** Waits up to the given seconds for a mail to the recipient; its decoded text parts, or null. */
	protected static String awaitMail( String recipient, int seconds )
		throws Exception
	{
		long until = System.currentTimeMillis() + seconds * 1000L;
		while( System.currentTimeMillis() < until )
		{
			synchronized( mails )
			{
				for( String m : mails )
				{
					// The first mail of the recipient wins. Mails are never removed, so each test
					// uses its own address.
					if( m.startsWith( "X-Rcpt: " ) && m.substring( 0, m.indexOf( '\n' ) ).contains( recipient ) )
					{
						// The X-Rcpt line is cut off before parsing.
						MimeMessage message = new MimeMessage( Session.getInstance( new Properties() ),
							new ByteArrayInputStream( m.substring( m.indexOf( '\n' ) + 1 ).getBytes( StandardCharsets.UTF_8 ) ) );
						// Subject first, so startsWith checks in the tests match the subject.
						return message.getSubject() + "\n" + text( message );
					}
				}
			}
			Thread.sleep( 500 );
		}
		return null;
	}

	private static String text( Part part )
		throws Exception
	{
		Object content = part.getContent();
		// Multipart content is walked recursively. Its text parts are appended with nothing
		// between them.
		if( content instanceof Multipart )
		{
			StringBuilder sb = new StringBuilder();
			Multipart mp = (Multipart)content;
			for( int i = 0; i < mp.getCount(); i++ )
			{
				sb.append( text( mp.getBodyPart( i ) ) );
			}
			return sb.toString();
		}
		return String.valueOf( content );
	}

	/** A minimal SMTP server on 127.0.0.1 (any free port) that keeps every message; the port. */
	private static int startSmtpSink()
		throws Exception
	{
		// Any free port, a backlog of 50, and loopback only.
		final ServerSocket server = new ServerSocket( 0, 50, java.net.InetAddress.getByName( "127.0.0.1" ) );
		// One connection at a time. A broken connection ends only its own session, and the loop
		// accepts the next.
		Thread t = new Thread( () -> {
			while( true )
			{
				try( Socket s = server.accept() )
				{
					BufferedReader in = new BufferedReader( new InputStreamReader( s.getInputStream(), StandardCharsets.UTF_8 ) );
					OutputStream out = s.getOutputStream();
					// EHLO, MAIL and any other command not handled below are answered with 250.
					out.write( "220 sink\r\n".getBytes() );
					StringBuilder rcpt = new StringBuilder();
					String line;
					while( ( line = in.readLine() ) != null )
					{
						String cmd = line.toUpperCase();
						if( cmd.startsWith( "DATA" ) )
						{
							out.write( "354 go\r\n".getBytes() );
							// The X-Rcpt line ends with "\n", which awaitMail splits on, while
							// data lines end with "\r\n".
							StringBuilder data = new StringBuilder( "X-Rcpt: " + rcpt + "\n" );
							while( ( line = in.readLine() ) != null && !line.equals( "." ) )
							{
								// Undoes dot-stuffing: a line starting ".." loses its first dot.
								data.append( line.startsWith( ".." ) ? line.substring( 1 ) : line ).append( "\r\n" );
							}
							synchronized( mails )
							{
								mails.add( data.toString() );
							}
							// Recipients are reset so a second message on the same connection
							// starts empty.
							rcpt.setLength( 0 );
							out.write( "250 ok\r\n".getBytes() );
						}
						else if( cmd.startsWith( "RCPT" ) )
						{
							// Keeps the text after ":". For example, "RCPT TO:<a@b>" adds "<a@b>
							// ".
							rcpt.append( line.substring( line.indexOf( ':' ) + 1 ).trim() ).append( ' ' );
							out.write( "250 ok\r\n".getBytes() );
						}
						else if( cmd.startsWith( "QUIT" ) )
						{
							out.write( "221 bye\r\n".getBytes() );
							break;
						}
						else
						{
							out.write( "250 ok\r\n".getBytes() );
						}
						out.flush();
					}
				}
				catch( Exception e )
				{
				}
			}
		}, "smtp-sink" );
		// Daemon, so the sink does not keep the test JVM alive.
		t.setDaemon( true );
		t.start();
		return server.getLocalPort();
	}
}
