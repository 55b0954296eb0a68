package seltevo.billing.server.radius;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;

import org.apache.log4j.Logger;

/**
 * Command port of the RADIUS server on UDP (module setup radius.location of the billing server,
 * action ExecuteRadiusCommand): one datagram "command [params]" in, the answer of
 * {@link RadiusManager#executeCommand(String, String)} back to the sender. "stop" is not taken here,
 * only on the TCP admin port.
 */
public class UdpCommandListener
	extends Thread
{
	private static final Logger log = Logger.getLogger( UdpCommandListener.class );

	private final DatagramSocket socket;
	private final RadiusManager manager;

	public UdpCommandListener( String host, int port, RadiusManager manager )
		throws Exception
	{
		super( "radius-udp-command" );
		this.socket = new DatagramSocket( port, InetAddress.getByName( host ) );
		this.manager = manager;
		// As a daemon thread, it does not keep the JVM alive on its own.
		setDaemon( true );
		start();
	}

	@Override
	public void run()
	{
		log.info( "Starting UDP command listener on " + socket.getLocalSocketAddress() );
		// The buffer is reused for every datagram, and a longer datagram is cut to 4096 bytes.
		byte[] buf = new byte[4096];
		while( !socket.isClosed() )
		{
			try
			{
				DatagramPacket packet = new DatagramPacket( buf, buf.length );
				socket.receive( packet );
				String cmd = new String( packet.getData(), 0, packet.getLength(), StandardCharsets.UTF_8 ).trim();
				String command = cmd;
				String params = "";
				int pos = cmd.indexOf( ' ' );
				// The text is split at the first space, e.g. "status a b" gives command "status"
				// and params "a b". With no space, params stay "".
				if( pos > 0 )
				{
					command = cmd.substring( 0, pos );
					params = cmd.substring( pos + 1 );
				}
				String result = "stop".equals( command ) ? "stop is taken on the admin port only" : manager.executeCommand( command, params );
				byte[] answer = result.getBytes( StandardCharsets.UTF_8 );
				// The answer is cut to 10000 bytes; e.g. a 12000-byte answer sends only the first
				// 10000.
				socket.send( new DatagramPacket( answer, Math.min( answer.length, 10000 ), packet.getSocketAddress() ) );
			}
			catch( Exception e )
			{
				// The error is only logged; the loop goes on until the socket is closed.
				log.error( e.getMessage(), e );
			}
		}
	}
}
