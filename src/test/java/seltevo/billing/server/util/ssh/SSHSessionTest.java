/*
 * Runs an Apache MINA sshd on port 22022 whose shell imitates a router: it sends a prompt wrapped
 * in ANSI bold and reset codes, then answers each line with that line uppercased, followed by the
 * plain prompt. The test logs in with a password and checks the prompt returned by connect and the
 * echo returned by doCommand.
 */
package seltevo.billing.server.util.ssh;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.apache.sshd.server.Environment;
import org.apache.sshd.server.ExitCallback;
import org.apache.sshd.server.SshServer;
import org.apache.sshd.server.channel.ChannelSession;
import org.apache.sshd.server.command.Command;
import org.apache.sshd.server.keyprovider.SimpleGeneratorHostKeyProvider;
import org.junit.Test;

/**
 * A command over an SSH session to an Apache MINA sshd on 127.0.0.1 acting as a router CLI (prompt "router# ",
 * ANSI colour codes, commands ended by CR).
 */
public class SSHSessionTest
{
	@Test
	public void commandOverSsh()
		throws Exception
	{
		// Keeps sshd from enabling its BouncyCastle provider.
		System.setProperty( "org.apache.sshd.security.provider.BC.enabled", "false" );
		SshServer sshd = SshServer.setUpDefaultServer();
		sshd.setHost( "127.0.0.1" );
		sshd.setPort( 22022 );
		// The host key is generated into target on the first run and reused afterwards.
		sshd.setKeyPairProvider( new SimpleGeneratorHostKeyProvider( new File( "target/traffic-ssh-hostkey.ser" ).toPath() ) );
		sshd.setPasswordAuthenticator( ( user, password, session ) -> "admin".equals( user ) && "secret".equals( password ) );
		sshd.setShellFactory( channel -> new Command()
		{
			InputStream in;
			OutputStream out;
			ExitCallback exit;

			public void setInputStream( InputStream in ) { this.in = in; }
			public void setOutputStream( OutputStream out ) { this.out = out; }
			public void setErrorStream( OutputStream err ) { }
			public void setExitCallback( ExitCallback exit ) { this.exit = exit; }
			public void destroy( ChannelSession channel ) { }

			public void start( ChannelSession channel, Environment env )
			{
				new Thread( () -> {
					try
					{
						// connect must still return the bare "router# ", so the session has to
						// remove the colour codes.
						out.write( "\u001b[1mrouter# \u001b[0m".getBytes() );
						out.flush();
						StringBuilder line = new StringBuilder();
						int c;
						while( (c = in.read()) >= 0 )
						{
							// CR or LF ends a line, and empty lines are skipped, so a CRLF pair
							// yields one reply.
							if( c != '\r' && c != '\n' ) { line.append( (char)c ); continue; }
							if( line.length() == 0 ) continue;
							out.write( ("\r\n" + line.toString().toUpperCase() + "\r\nrouter# ").getBytes() );
							out.flush();
							line.setLength( 0 );
						}
					}
					catch( IOException e )
					{
					}
					// Closes the channel once the client's input ends.
					exit.onExit( 0 );
				} ).start();
			}
		} );
		sshd.start();
		try
		{
			SSHSession session = new SSHSession( "127.0.0.1", 22022, "admin", "secret" );
			session.setTimeout( 10000 );
			assertEquals( "router# ", session.connect() );
			assertEquals( "\r\nSHOW CLOCK\r\nrouter# ", session.doCommand( "show clock" ) );
			session.disconnect();
		}
		finally
		{
			// Stops the server even when an assertion fails, freeing port 22022.
			sshd.stop();
		}
	}
}
