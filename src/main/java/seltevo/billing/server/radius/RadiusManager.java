package seltevo.billing.server.radius;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.Socket;

import ru.seltevo.bgbilling.kernel.network.radius.RadiusUtils;
import ru.seltevo.bgbilling.server.util.DefaultServerSetup;
import ru.seltevo.common.Utils;

public class RadiusManager
{

	private Radius radius;
	private RadiusSetup setup;

	public RadiusManager(RadiusSetup setup, Radius radius)
	{
		this.radius = radius;
		this.setup = setup;
	}

	public static void sendCommand( String args[])
	{
		Socket socket = null;
		try
		{
			StringBuffer command = new StringBuffer();
			for (int i = 0; i < args.length; i++)
				command.append((new StringBuilder(String.valueOf(args[i]))).append(" ").toString());

			DefaultServerSetup sd = new DefaultServerSetup("radius");
			int adm_port = sd.getInt("admin.port", 1899);
			socket = new Socket(InetAddress.getByName("127.0.0.1"), adm_port);
			PrintWriter out = new PrintWriter(socket.getOutputStream(), true);
			BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream()));

			// trim drops the trailing space the join leaves, so arguments stop and now become the
			// line "stop now".
			out.println(command.toString().trim());

			String line = null;
			// Reads until the server closes its side; a server that keeps the socket open blocks
			// this loop.
			while ((line = in.readLine()) != null)
				System.out.println(line);

		} catch (Exception ex)
		{
			// Connection and I/O errors are reported on stdout, not rethrown.
			System.out.println((new StringBuilder("Error: ")).append(ex.getLocalizedMessage()).toString());
		} finally
		{
			try
			{
				socket.close();
			} catch (Exception e)
			{
			}
		}
		return;
	}

	public static void showHelp()
	{
		StringBuffer sb = new StringBuffer();
		sb.append("\nUsage: [start|stop|help|status|ps|kill|flush_script_cache|sysvar|javavar|conpool]");
		sb.append("\nParametrs:");
		sb.append("\n\t help|?                      - show this help");
		sb.append("\n\t start                       - starting RADIUS server");
		sb.append("\n\t stop                        - stopping RADIUS server");
		sb.append("\n\t status                      - current RADIUS status");
		sb.append("\n\t sysvar                      - show system variables");
		sb.append("\n\t javavar                     - show java properties");
		sb.append("\n\t conpool                     - show connection pool trace, need option db.trace=1 in radius.properties");
		sb.append("\n######## Only for BGRadiusDialup #########");
		sb.append("\n\t banlist   - show antispam list");
		sb.append("\n\t ps        - active connections list");
		sb.append("\n\t kill [-nas <NAS identifier>] [-login <#login>]");
		sb.append("\n\t           - kill connections by filter");
		sb.append("\n\t kill doesn't work with empty params list");
		sb.append("\n\nExample: radius.sh start");
		sb.append("\n\nExample: radius.sh kill -nas nas1.example -login 11");
		System.out.println(sb.toString());
	}

	public static void parseParams( String args[])
	{
		// args must hold at least one element; an empty array throws
		// ArrayIndexOutOfBoundsException.
		if (args[0].equals("help") || args[0].equals("?"))
			showHelp();
		else
			sendCommand(args);
	}

	public String executeCommand(String command,String params)
	{
		String result = "UNKNOWN COMMAND!";
		// Only the acknowledgement is produced; no shutdown happens in this method.
		if (command.equals("stop"))
			result = "OK Stopping...";
		else if (command.equals("gc"))
		{
			result = "OK GarbageCollector forsed..";
			System.gc();
		} else if (command.equals("enable_radius_log"))
		{
			result = "OK RADIUS log enable...";
			// A static flag on RadiusUtils, so the change applies to the whole process.
			RadiusUtils.logEnable = true;
		} else if (command.equals("disable_radius_log"))
		{
			result = "OK RADIUS log disable...";
			RadiusUtils.logEnable = false;
		} else if (command.equals("status"))
			result = radius.getProcessor().getStatus();
		else if (command.equals("conpool"))
			result = setup.getPoolStackTrace();
		else if (command.equals("sysvar"))
			result = Utils.getSystemVariables();
		else if (command.equals("javavar"))
			result = Utils.getJavaProperties();
		 else
		{
			// A null result from the processor keeps the UNKNOWN COMMAND! reply.
			String cmdResult = radius.getProcessor().executeCommand(command, params);
			if(cmdResult != null){
				result = cmdResult;
			}
		}
		return result;
	}
}
