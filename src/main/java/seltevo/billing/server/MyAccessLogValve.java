package seltevo.billing.server;

import java.io.File;

import org.apache.catalina.valves.AccessLogValve;

/**
 * Access log of the server's web context: files access_log.&lt;date&gt;.log in the log directory
 * (system property "log.dir.path" when set, else "log" under the working directory).
 */
public class MyAccessLogValve
	extends AccessLogValve
{
	public MyAccessLogValve()
	{
		super();
		String logDir = System.getProperty( "log.dir.path" );
		if( logDir == null || logDir.length() == 0 )
		{
			logDir = "log";
		}
		// A relative directory is resolved against the working directory when the valve is
		// created.
		setDirectory( new File( logDir ).getAbsolutePath() );
		setPrefix( "access_log." );
		setSuffix( ".log" );
		// "combined" is the Apache combined log format.
		setPattern( "combined" );
		setRotatable( true );
		// Entries are written in batches, so the file can lag behind the requests.
		setBuffered( true );
	}
}
