/*
 * Runs a loopback-only admin port. The constructor binds the socket and starts the accept loop.
 * Each connection gets a daemon AdminPortThread, which reads one command, passes it to
 * RadiusManager.executeCommand and writes the reply back line by line. The "stop" command ends the
 * process after its reply is sent.
 */
package seltevo.billing.server.radius;

import java.io.BufferedReader;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.StringTokenizer;

import org.apache.log4j.Logger;

import ru.seltevo.bgbilling.server.util.ServerUtils;
import ru.seltevo.common.Utils;

public class AdminPortListener extends Thread
{
	private Logger log = Logger.getLogger(AdminPortListener.class);

	private RadiusManager manager;
	private int port = 0;	
	private ServerSocket server;
	
	public AdminPortListener(RadiusSetup setup, int port, RadiusManager manager)
	{
		this.port = port;
		this.manager = manager;
		initSocket();
		start();
	}
	
	private void initSocket()
	{
		try
		{
			// Binds only to the loopback address; a backlog of 0 leaves the queue length to the
			// default. If the port cannot be bound, the whole process exits.
			server = new ServerSocket(port, 0, InetAddress.getLoopbackAddress());
		}
		catch (Exception ex)
		{
			log.error("Port "+port+" is busy!!! ["+ex.getMessage()+"]");
			System.exit(0);
		}
	}
		
	private final class AdminPortThread extends Thread
	{
		private final Socket socket;
		private final BufferedReader br;
		private final PrintWriter out; 
		
		public AdminPortThread(Socket socket)
			throws Exception
		{
			this.socket = socket;
			br = ServerUtils.getSocketIn(socket);
			out = ServerUtils.getSocketOut(socket);
			setDaemon(true);
			start();			
		}
		
		private void doCommand(String cmd)
		{
			String command = cmd;
			String params = "";
			// Splits at the first space: "set_level a b" gives command "set_level" and params "a
			// b". Without a space, params stays empty.
			int pos = cmd.indexOf(" ");
			if (pos > 0)
			{
				command = cmd.substring(0, pos);
				params = cmd.substring(pos+1, cmd.length());
			}
			String result = manager.executeCommand(command, params);
			// StringTokenizer skips empty tokens, so blank lines of the reply are not sent.
			StringTokenizer st = new StringTokenizer(result, "\n");
			while (st.hasMoreTokens())
			{
				out.println(st.nextToken());
			}
		}
		
		@Override
		public void run()
		{
			try
			{
				StringBuilder command = new StringBuilder();
				String line = br.readLine();
				command.append(line);
				command.append("\n");
				// Only set_levels spans several lines. Further lines are read until a blank one
				// and joined with newlines, so they reach executeCommand as params.
				if ("set_levels".equals(line))
				{
					while (true)
					{
						line = br.readLine();
						
						if (Utils.isBlankString(line))
						{
							break;
						}
						command.append(line);
						command.append("\n");
					}
				}
				
				String cmd = command.toString().trim();
				doCommand(cmd);
				// The socket is closed before the exit, so the stop reply has already been
				// written.
				socket.close();
				if (cmd.equals("stop"))
					System.exit(0);
			}
			catch (Exception ex)
			{
				log.error(ex.getMessage());
				ex.printStackTrace();
			}
		}
		
	}
	
	@Override
	public void run()
	{
		log.info("Starting AdminPortListener on "+ port);
		while (true)
		{
			try
			{
				// A failing accept is logged and the loop goes on.
				Socket socket = server.accept();
				new AdminPortThread(socket);
			}
			catch (Exception ex)
			{
				log.error(ex.getMessage());
				ex.printStackTrace();
			}
		}
	}
}
