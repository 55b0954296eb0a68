/*
 * Each test starts a fake device on a fixed local port in a background thread and drives a client
 * session against it. The telnet peer first sends option negotiation and a prompt, then answers
 * every line with that line uppercased, followed by the prompt. The RouterOS peer reads
 * length-prefixed words ended by a zero byte and accepts two connections in turn: first a login
 * with the right password, then one with a wrong password.
 */
package seltevo.billing.server.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

import ru.seltevo.bgbilling.common.BGException;
import seltevo.billing.server.util.mikrotik.MikrotikApiSession;
import seltevo.billing.server.util.telnet.old.TelnetSessionOld;

/**
 * A command run over a telnet session and over a RouterOS API session; peers are sockets of the test on 127.0.0.1.
 */
public class DeviceSessionsTest
{
	@Test
	public void telnetCommand()
		throws Exception
	{
		// Fixed port 22023 with backlog 1; the test fails if another process holds the port.
		final ServerSocket server = new ServerSocket( 22023, 1, InetAddress.getByName( "127.0.0.1" ) );
		new Thread( () -> {
			try( Socket s = server.accept() )
			{
				OutputStream out = s.getOutputStream();
				// option negotiation (IAC DO ECHO) before the prompt
				out.write( new byte[] { (byte)255, (byte)253, 1 } );
				out.write( "router>".getBytes() );
				BufferedReader in = new BufferedReader( new InputStreamReader( s.getInputStream() ) );
				String line;
				while( (line = in.readLine()) != null )
				{
					// Characters outside space to tilde, such as leftover option bytes, are
					// removed before uppercasing. "show users" becomes "\r\nSHOW
					// USERS\r\nrouter>", which doCommand must return whole.
					out.write( ("\r\n" + line.replaceAll( "[^ -~]", "" ).toUpperCase() + "\r\nrouter>").getBytes() );
				}
			}
			catch( IOException e )
			{
			}
		} ).start();

		TelnetSessionOld session = new TelnetSessionOld( "127.0.0.1", 22023 );
		session.setTimeout( 5000 );
		session.connect();
		assertEquals( "\r\nSHOW USERS\r\nrouter>", session.doCommand( "show users" ) );
		session.disconnect();
		server.close();
	}

	/**
	 * Writes one sentence: each word preceded by its length as a single byte (write keeps the low
	 * eight bits), which suffices for the short words here, and then a zero byte that ends the
	 * sentence.
	 */
	static void sentence( OutputStream out, String... words )
		throws IOException
	{
		for( String w : words )
		{
			out.write( w.length() );
			out.write( w.getBytes() );
		}
		out.write( 0 );
		out.flush();
	}

	@Test
	public void routerOsCommandAndBadPassword()
		throws Exception
	{
		final ServerSocket server = new ServerSocket( 22028, 2, InetAddress.getByName( "127.0.0.1" ) );
		new Thread( () -> {
			// Exactly two connections are served: the good session, then the wrong-password one.
			for( int n = 0; n < 2; n++ )
			{
				try( Socket s = server.accept() )
				{
					DataInputStream in = new DataInputStream( s.getInputStream() );
					OutputStream out = s.getOutputStream();
					while( true )
					{
						List<String> words = new ArrayList<String>();
						int len;
						// A positive length byte starts a word and zero ends the sentence; -1
						// means the stream ended and leads to the break below.
						while( (len = in.read()) > 0 )
						{
							byte[] w = new byte[len];
							in.readFully( w );
							words.add( new String( w ) );
						}
						if( len < 0 ) break;
						if( words.get( 0 ).equals( "/login" ) )
						{
							// A wrong password gets a trap before the done reply.
							if( !words.contains( "=password=secret" ) )
								sentence( out, "!trap", "=message=invalid user name or password" );
							sentence( out, "!done" );
						}
						else if( words.get( 0 ).equals( "/system/identity/print" ) )
						{
							sentence( out, "!re", "=name=test-router" );
							sentence( out, "!done" );
						}
					}
				}
				catch( IOException e )
				{
				}
			}
		} ).start();

		MikrotikApiSession session = new MikrotikApiSession( "127.0.0.1", 22028, "admin", "secret" );
		session.setTimeout( 5000 );
		assertEquals( "success", session.connect() );
		String answer = session.doCommand( "/system/identity/print" );
		assertTrue( answer, answer.startsWith( "!re\n=name=test-router\n" ) && answer.contains( "!done" ) );
		session.disconnect();

		MikrotikApiSession wrong = new MikrotikApiSession( "127.0.0.1", 22028, "admin", "wrong" );
		try
		{
			wrong.connect();
			fail( "login with a wrong password" );
		}
		catch( BGException e )
		{
			// String.valueOf keeps the check from failing on a null message.
			assertTrue( e.getMessage(), String.valueOf( e.getMessage() ).contains( "Bad login/password" ) );
		}
		server.close();
	}
}
