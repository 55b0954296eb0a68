/*
 * Plays the server side of SMTP so tests can read the mail the billing server sends. The
 * constructor binds a loopback socket on a port the system picks and starts a daemon thread
 * running run(). run() serves one connection at a time and answers every command with success.
 * Each message ended by a lone '.' line is added to mails as its RCPT lines followed by its DATA
 * lines, and a test takes it from the queue.
 */
package seltevo.billing.server.container;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * A local SMTP sink on 127.0.0.1 (free port): accepts every mail and keeps its envelope and text
 * ("RCPT TO:&lt;..&gt;" lines, then the DATA part) in {@link #mails}.
 */
public class SmtpSink
	implements Runnable
{
	public final BlockingQueue<String> mails = new LinkedBlockingQueue<String>();
	private final ServerSocket server;

	public SmtpSink()
		throws Exception
	{
		// Port 0 lets the system choose a free port, which getPort() reads back; the backlog is
		// 10.
		server = new ServerSocket( 0, 10, InetAddress.getByName( "127.0.0.1" ) );
		Thread thread = new Thread( this, "smtp-sink" );
		// A daemon thread, so the sink never keeps the test JVM alive.
		thread.setDaemon( true );
		thread.start();
	}

	public int getPort()
	{
		return server.getLocalPort();
	}

	@Override
	public void run()
	{
		while( !server.isClosed() )
		{
			try( Socket socket = server.accept() )
			{
				// ISO-8859-1 maps every byte to one char, so any mail bytes are read without
				// decoding errors.
				BufferedReader in = new BufferedReader( new InputStreamReader( socket.getInputStream(), StandardCharsets.ISO_8859_1 ) );
				OutputStream out = socket.getOutputStream();
				reply( out, "220 sink" );
				StringBuilder mail = new StringBuilder();
				boolean data = false;
				String line;
				while( (line = in.readLine()) != null )
				{
					if( data )
					{
						if( ".".equals( line ) )
						{
							data = false;
							mails.add( mail.toString() );
							// Clearing the buffer lets the next mail on the same connection start
							// without the previous RCPT lines.
							mail.setLength( 0 );
							reply( out, "250 ok" );
						}
						else
						{
							mail.append( line ).append( '\n' );
						}
						continue;
					}
					// Commands are compared upper-cased, so clients that send lowercase commands
					// get the same answers.
					String cmd = line.toUpperCase();
					if( cmd.startsWith( "DATA" ) )
					{
						data = true;
						reply( out, "354 go on" );
					}
					else if( cmd.startsWith( "QUIT" ) )
					{
						reply( out, "221 bye" );
						break;
					}
					else
					{
						if( cmd.startsWith( "RCPT" ) )
						{
							mail.append( line ).append( '\n' );
						}
						reply( out, "250 ok" );
					}
				}
			}
			catch( Exception e )
			{
				// next connection
			}
		}
	}

	private static void reply( OutputStream out, String line )
		throws Exception
	{
		out.write( (line + "\r\n").getBytes( StandardCharsets.ISO_8859_1 ) );
		out.flush();
	}
}
