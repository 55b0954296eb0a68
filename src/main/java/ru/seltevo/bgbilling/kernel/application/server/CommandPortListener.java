/*
 * Serves a text command console on a TCP port: the constructor binds the socket and starts this
 * thread, which accepts connections and gives each one to a daemon AdminPortThread. That thread
 * reads one request, splits off the command word and offers it to every registered
 * CommandListener, printing each non-blank reply; sendCommand is the matching client.
 */
package ru.seltevo.bgbilling.kernel.application.server;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.log4j.Logger;

import ru.seltevo.bgbilling.server.util.ServerUtils;
import ru.seltevo.common.Utils;
import ru.seltevo.common.bootstrap.Shutdown;

public class CommandPortListener extends Thread implements CommandListener
{
	private static final Logger log = Logger.getLogger( CommandPortListener.class );

	/**
	 * Copy-on-write, so handler threads can iterate over the list while listeners are added or
	 * removed.
	 */
	private CopyOnWriteArrayList<CommandListener> listeners = new CopyOnWriteArrayList<CommandListener>();

	private String host;
	private int port = 0;
	private ServerSocket server;

	public CommandPortListener(String host, int port) throws IOException
	{
		super();

		this.host = host;
		this.port = port;

		addListener( this );

		// Binding before start() means a busy port throws out of the constructor and no accept
		// thread runs.
		initSocket();
		start();
	}

	public void addListener(CommandListener l)
	{
		if( listeners.contains( l ) )
		{
			log.error( "Listener " + l + " already addeded!" );
			return;
		}

		listeners.add( l );
	}

	public void removeListener(CommandListener l)
	{
		listeners.remove( l );
	}

	private void initSocket() throws IOException
	{
		try
		{
			if( host != null && host.trim().length() != 0 )
				server = new ServerSocket( port, 50, InetAddress.getByName( host ) );
			else
				server = new ServerSocket( port );
		}
		catch (IOException ex)
		{
			System.err.println( "Admin port " + port + " is busy!!! [" + ex.getMessage() + "]" );
			throw ex;
		}
	}

	private final class AdminPortThread extends Thread
	{
		private final Socket socket;
		private final BufferedReader br;
		private final PrintWriter out;

		public AdminPortThread(Socket socket) throws Exception
		{
			this.socket = socket;
			br = ServerUtils.getSocketIn( socket );
			out = ServerUtils.getSocketOut( socket );

			setDaemon( true );
			start();
		}

		private void doCommand(String line)
		{
			String command = line;
			String params = "";
			// Splits at the first space: "cmd a b" gives command "cmd" and params "a b"; a leading
			// space (pos 0) leaves the whole line as the command.
			int pos = line.indexOf( " " );
			if( pos > 0 )
			{
				command = line.substring( 0, pos );
				params = line.substring( pos + 1, line.length() );
			}

			// An empty request becomes help.
			if( Utils.isBlankString( command ) )
				command = "help";

			boolean commandExecuted = false;

			// No listener stops the loop: every listener whose reply is non-blank prints it, and
			// the not-found message appears only when none answered.
			for( CommandListener l: listeners )
			{
				String result = l.executeCommand( command, params );
				if( Utils.notBlankString( result ) )
				{
					commandExecuted = true;
					out.println( result );
				}
			}

			if( !commandExecuted )
				out.println( "Command '" + command + "' not found." );

		}

		@Override
		public void run()
		{
			try
			{
				StringBuilder buf = new StringBuilder();

				String line = null;
				// Lines are read up to a blank line or the end of the stream and joined without
				// separators, so "a" then "b" becomes "ab".
				while( (line = br.readLine()) != null && !Utils.isBlankString( line ) )
					buf.append( line );

				String command = buf.toString();
				// For stop, the reply and the socket close wait in a Shutdown callback instead of
				// happening here, and the process then exits below.
				if( command.equals( "stop" ) )
				{
					// ответить и закрыть соединение при завершении остановки
					Shutdown.addOnShutdown( new Shutdown.OnShutdown()
					{
						@Override
						public void onShutdown()
						{
							try
							{
								out.println( "Stopped." );
								out.flush();
								socket.close();
							}
							catch(IOException e)
							{
								e.printStackTrace();
							}
						}
					} );
				}
				else
					doCommand( command );

				if( command.equals( "stop" ) )
					System.exit( 0 );
				else
					socket.close();
			}
			catch (Exception ex)
			{
				ex.printStackTrace();
			}
		}
	}

	@Override
	public void run()
	{
		System.out.println( "Starting CommandPortListener on port " + port );
		// Accept errors are printed and the loop keeps listening; it has no exit path.
		while( true )
		{
			try
			{
				Socket socket = server.accept();
				new AdminPortThread( socket );
			}
			catch (Exception ex)
			{
				ex.printStackTrace();
			}
		}
	}

	public static void sendCommand(String host, int port, String[] args)
	{
		Socket socket = null;
		try
		{
			StringBuffer command = new StringBuffer();
			for( int i = 0; i < args.length; i++ )
			{
				// Arguments containing a space are wrapped in quotes: {"set", "a b"} becomes set
				// "a b" once the trailing space is trimmed.
				if( args[i].contains( " " ) )
					command.append( "\"" ).append( args[i] ).append( "\"" ).append( " " );
				else
					command.append( args[i] ).append( " " );
			}
			socket = new Socket( InetAddress.getByName( host ), port );

			PrintWriter out = new PrintWriter( socket.getOutputStream(), true );
			BufferedReader in = new BufferedReader( new InputStreamReader( socket.getInputStream() ) );

			String trimCommand = command.toString().trim();

			out.println( trimCommand );
			// The empty line ends the request for the server's read loop.
			out.println();

			String line = null;
			// Prints reply lines until the server closes the connection.
			while( (line = in.readLine()) != null )
				System.out.println( line );
		}
		catch (Exception ex)
		{
			System.out.println( "Error: " + ex.getLocalizedMessage() );
			ex.printStackTrace();
		}
		finally
		{
			try
			{
				socket.close();
			}
			catch (Exception e)
			{
			}
		}
	}

	@Override
	public String getCommandsHelp()
	{
		return "help - show Help\n";
	}

	@Override
	public String executeCommand(String command, String param)
	{
		StringBuilder result = new StringBuilder();
		if( "help".equals( command ) )
		{
			result.append( "Help:\n" );
			for( CommandListener l: listeners )
			{
				result.append( l.getCommandsHelp() );
			}
		}
		// Empty for any other command, which doCommand treats as not handled.
		return result.toString();
	}
}
