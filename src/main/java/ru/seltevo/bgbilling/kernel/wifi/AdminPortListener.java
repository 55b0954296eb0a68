/*
 * Runs a UDP admin channel for the agent. The constructor binds a DatagramSocket on the given port
 * and starts this thread at once. run then loops forever, reading one short text command per
 * datagram and answering the sender through sendResponse. A "stop" from a loopback address halts
 * the WiFiManager and exits the process, "status" returns the text built by getStatus, and
 * anything else gets an error reply.
 */
package ru.seltevo.bgbilling.kernel.wifi;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.util.Date;

import org.apache.log4j.Logger;

import ru.seltevo.bgbilling.server.util.ServerUtils;
import ru.seltevo.common.Utils;
import ru.seltevo.common.bootstrap.Shutdown;

public class AdminPortListener
    extends Thread
{
    private static Logger logger = Logger.getLogger(AdminPortListener.class);
    
    private DatagramSocket socket;
    
    WiFiManager manager = null;
    
    /**
     * Set when the listener is constructed; getStatus reports uptime measured from this moment.
     */
    private Date startTime = new Date();
    
    public AdminPortListener(int port, WiFiManager manager)
    {
        this.manager = manager;
        
        // A busy port means another instance is running, so exit.
        try
        {
            // Create admin port and listen for commands
            socket = new DatagramSocket(port);
        }
        catch (Exception ex)
        {
            logger.error("Port " + port + " is busy!!! [" + ex.getMessage() + "]");
            // Exits with status 1 so the process does not run without its admin port; start below
            // is not reached after a failed bind.
            System.exit(1);
        }
        
        // Starting from the constructor makes the listener live as soon as it is created, with no
        // separate start call.
        start();
    }
    
    @Override
    public void run()
    {
        // One buffer is reused for every packet, and receive cuts longer datagrams to its 100
        // bytes, so only the first 100 bytes of a command are read.
        byte[] buffer = new byte[100];
        byte[] data = null;
        DatagramPacket packet;
        while (true)
        {
            try
            {
                packet = new DatagramPacket(buffer, buffer.length);
                socket.receive(packet);
                data = packet.getData();

                // Only packet.getLength() bytes are decoded, so leftovers from an earlier, longer
                // command in the shared buffer are ignored; trim drops a trailing newline.
                String command = new String(data, 0, packet.getLength(), "ISO-8859-1").trim();
                logger.info("Admin command: " + command);
                
                // A stop from a non-loopback address fails this test and falls through to the last
                // branch, e.g. a remote "stop" gets "Unknown admin command: stop".
                if (command.equals("stop") && packet.getAddress().isLoopbackAddress())
                {
                    final DatagramPacket dpcket = packet;
                    // The reply is handed to Shutdown as a callback instead of being sent before
                    // System.exit below; the final copy dpcket lets the anonymous class reach the
                    // packet.
                    Shutdown.addOnShutdown(new Shutdown.OnShutdown()
                    {
                        @Override
                        public void onShutdown()
                        {
                            try
                            {
                                sendResponse("OK stopping..", dpcket);
                            }
                            catch( Exception e )
                            {
                                e.printStackTrace();
                            }
                        }
                    });
                    // stop all sessions
                    manager.halt();
                    // then stop the application
                    System.exit(0);
                }
                else if (command.equals("status"))
                {
                    sendResponse(getStatus(), packet);
                }
                else
                {
                    sendResponse("Unknown admin command: " + command, packet);
                }
            }
            catch (Exception ex)
            {
                // A failure in one round is only logged, and the loop goes on to the next
                // datagram.
                logger.error("AdminPortListener error " + ex.getMessage());
            }
        }
    }
    
    /**
     * Replies to the request's address and port over the same socket that receives commands.
     * MAX_SIZE is 65533 chars, and ISO-8859-1 gives one byte per char, so a 70000-char text is
     * sent as 65533 bytes.
     */
    private void sendResponse(String responseStr, DatagramPacket inPacket) throws Exception
    {
        // truncate overly long responses to fit into one udp packet
        int MAX_SIZE = 65536 - 3;
        
        if (responseStr.length() > MAX_SIZE)
        {
            responseStr = responseStr.substring(0, MAX_SIZE);
        }
        byte[] responseBytes = responseStr.getBytes("ISO-8859-1");
        DatagramPacket response = new DatagramPacket(responseBytes, responseBytes.length,
                                    inPacket.getAddress(), inPacket.getPort());
        socket.send(response);
    }
    
    private String getStatus()
    {
        // Builds three lines: the agent name, the uptime since startTime and the memory report.
        StringBuffer status = new StringBuffer();
        status.append("WiFiAgent");
        status.append("\n");
        status.append(ServerUtils.uptimeStatus(startTime));
        status.append("\n");
        status.append(Utils.memoryStatus());
        return status.toString();
    }
    
}
