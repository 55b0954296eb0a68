/*
 * Runs as a thread that listens on port and answers one text command per connection. It reads a
 * single line, passes it to the subclass's executeCommand, writes the answer back as one line and
 * closes the socket. The loop continues while run is true and the server socket exists. Clearing
 * run ends it only after the current accept returns. Subclasses set port before the thread starts.
 */
package seltevo.billing.server.util.manager;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.ServerSocket;
import java.net.Socket;

public abstract class ProcessManager extends Thread
{
    private boolean debug = true;
    protected int port = 0;
    protected ServerSocket s = null;
    protected boolean run = true;

    public void run()
    {
        try
        {
            // If binding fails, the stack trace is printed and s stays null, so the loop below is
            // skipped and the thread ends.
            s = new ServerSocket(port);
            System.out.println(new StringBuilder("Creating socket on ").append(port).toString());
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
        while (run && s != null)
        {
            Socket socket = null;
            try
            {
                socket = s.accept();
                try
                {
                    BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream()));
                    PrintWriter out = new PrintWriter(new BufferedWriter(new OutputStreamWriter(
                            socket.getOutputStream())), true);
                    // Only the first line is read. A client that closes without sending anything
                    // gives null, which still reaches executeCommand.
                    String line = in.readLine();
                    // stop, sysvar and javavar only from the local host; the client's -h<host> reaches the rest
                    if (!socket.getInetAddress().isLoopbackAddress() && ("stop".equals(line) || "sysvar".equals(line) || "javavar".equals(line)))
                        line = "not from " + socket.getInetAddress().getHostAddress() + ": " + line;

                    System.out.println(new StringBuilder("Executing ").append(line).toString());
                    String result = executeCommand(line);
                    // Newlines in the answer become $ so the whole answer fits on one line, and
                    // SocketManager.sendCommand turns them back.
                    if (result != null)
                        out.println(result.replace('\n', '$'));
                    // closed also with no answer, so that the command-line client does not wait for ever
                    socket.close();
                }
                catch (Exception ex)
                {
                    // A failure while serving one client closes only that socket, and the loop
                    // goes on to the next connection.
                    if (debug)
                        System.out.println("closing...");
                    ex.printStackTrace();
                    socket.close();
                }
            }
            catch (Exception ex)
            {
                ex.printStackTrace();
            }
        }
        try
        {
            if (s != null)
                s.close();
        }
        catch (Exception e)
        {
        }
    }

    protected abstract String executeCommand(String line);
}
