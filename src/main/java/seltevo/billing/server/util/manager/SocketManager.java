package seltevo.billing.server.util.manager;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.HashMap;
import java.util.Map;

import ru.seltevo.bgbilling.common.BGException;

public abstract class SocketManager
{
    protected String host = "127.0.0.1";
    protected int port = 0;

    public void executeCommand(String[] args)
    {
        // Parsing only fills a map. analizeArgs then decides what to do, so any parse error is
        // reported before any action is taken.
        analizeArgs(parseParams(args));

    }

    /**
     * Each token is matched by prefix, and its value is the rest of the same token. For example,
     * -p2005 gives port 2005 and -estop gives command stop. The first unknown token ends parsing
     * with an error entry. A repeated option keeps its last value.
     */
    private Map<String, String> parseParams(String[] args)
    {
        Map<String, String> result = new HashMap<String, String>();
        String param = null;
        if (args != null && args.length > 0)
        {
            try
            {
                for (int i = 0; i < args.length; i++)
                {
                    param = args[i];
                    // The -help test must come before -h, or -help would set host to elp.
                    if (param.startsWith("-help") || param.startsWith("-?"))
                        result.put("help", "");
                    else if (param.startsWith("-h"))
                        result.put("host", param.substring(2, param.length()));
                    else if (param.startsWith("-p"))
                        result.put("port", param.substring(2, param.length()));
                    else if (param.startsWith("-e"))
                    {
                        String command = param.substring(2, param.length());
                        result.put("command", command);
                    }
                    else
                    {
                        result.put("error", new StringBuilder("unknown parameter: ").append(param).toString());
                        return result;
                    }
                }
            }
            catch (Exception ex)
            {
                result.put("error", ex.getLocalizedMessage());
                ex.printStackTrace();
            }
        }
        return result;
    }

    /**
     * An empty map, meaning no arguments, prints help. An error entry wins over help, and help
     * wins over any command. A -p value that is not a number throws NumberFormatException, which
     * is caught below and printed as ERROR.
     */
    private void analizeArgs(Map<String, String> args)
    {
        try
        {
            if (args.size() == 0)
                System.out.println(getHelpMessage());
            else if (args.containsKey("error"))
                System.out.println(new StringBuilder("Params parse ERROR: ").append(args.get("error")).toString());
            else if (args.containsKey("help"))
                System.out.println(getHelpMessage());
            else
            {
                if (args.containsKey("host"))
                    host = args.get("host");
                if (args.containsKey("port"))
                    port = Integer.parseInt(args.get("port"));
                if (args.containsKey("command"))
                {
                    String command = args.get("command");
                    // start is handled locally and never sent. Any other command, stop included,
                    // goes over the socket.
                    if (command.equals("start"))
                    {
                        if (checkPort())
                            startApplication();
                    }
                    else
                    {
                        System.out.println(new StringBuilder("Sending '").append(command).append("' on ").append(host)
                                .append(":").append(port).toString());
                        String result = sendCommand(command);
                        System.out.println(new StringBuilder("Result: ").append(result).toString());
                    }
                }
            }
        }
        catch (Exception ex)
        {
            System.out.println(new StringBuilder("ERROR: ").append(ex.getLocalizedMessage()).toString());
            ex.printStackTrace();
        }
    }

    /**
     * Tests the port by binding and closing a ServerSocket on it, so any bind failure is reported
     * as busy. With the default port 0 the bind takes any free port, and the check passes.
     */
    private boolean checkPort()
    {
        boolean result = true;
        System.out.println(new StringBuilder("Checking port ").append(port).append("...").toString());
        try
        {
            ServerSocket s = new ServerSocket(port);
            s.close();
        }
        catch (Exception ex)
        {
            result = false;
        }
        if (!result)
            System.out.println("Port is already busy.");
        else
            System.out.println("Port is free starting the applicalion...");
        return result;
    }

    /**
     * Sends the command as one line and reads one line back, turning $ into newlines as
     * ProcessManager encodes them. A refused connection lands in the catch and yields Port N is
     * empty. So does a server that closes without answering, because readLine then gives null.
     */
    private String sendCommand(String command)
    {
        String result = "";
        Socket socket = null;
        try
        {
            socket = new Socket(InetAddress.getByName(host), port);

            BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream()));
            PrintWriter out = new PrintWriter(new BufferedWriter(
                    new OutputStreamWriter(socket.getOutputStream())), true);

            out.println(command);
            result = in.readLine().replace('$', '\n');
            socket.close();
        }
        catch (Exception ex)
        {
            result = new StringBuilder("Port ").append(port).append(" is empty.").toString();
        }
        return result;
    }

    /**
     * Text printed for -help, -? or an empty argument list.
     */
    protected abstract String getHelpMessage();
    
    /**
     * Called for -estart only after checkPort found the port free.
     */
    protected abstract void startApplication()
        throws BGException;
}
