/*
 * Listens on a UDP port for short text commands and answers each one with a single datagram sent
 * back to the sender's address and port. Either constructor binds the socket and ends the JVM if
 * binding fails. The two-argument constructor also starts the receive thread, while the
 * no-argument one leaves that to start(). run() loops on the shared socket and dispatches each
 * trimmed command. stop, sysvar and javavar are acted on only from loopback addresses, and other
 * senders get the unknown-command reply. setup feeds the status and conpool replies and can be
 * supplied later through setSetupData.
 */
package seltevo.billing.server;

import seltevo.billing.common.VersionInfo;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.util.Date;

import org.apache.log4j.Logger;

import ru.seltevo.bgbilling.server.util.ServerUtils;
import ru.seltevo.bgbilling.server.util.Setup;
import ru.seltevo.common.Utils;
import ru.seltevo.common.bootstrap.Shutdown;

/**
 * Порт для доступа к административным командам биллинга
 * 
 */
public class AdminPortListener implements Runnable
{
    private Logger logger = Logger.getLogger(AdminPortListener.class);

    private Date startTime = new Date();

    private Setup setup;

    private DatagramSocket socket;

    public AdminPortListener()
    {
        // An unset or unparsable property yields 0, which makes DatagramSocket bind an ephemeral
        // port.
        int port = Utils.parseInt(System.getProperty("ru.seltevo.common.bootstrap.adminPort"), 0);
        logger.info("Starting listen admin port " + port);
        try
        {
            socket = new DatagramSocket(port);
        }
        catch(Exception ex)
        {
            logger.error("Port " + port + " is busy!!! [" + ex.getMessage() + "]");
            System.exit(1);
        }
    }

    public AdminPortListener(Setup x_setup, int port)
    {
        setup = x_setup;
        // Port precedence is the argument, then the system property, then "port.admin" from setup
        // with 2005 as its default. For example, argument 0 with no property and a non-null setup
        // gives 2005; with setup null the port stays 0.
        if(port <= 0)
            port = Utils.parseInt(System.getProperty("ru.seltevo.common.bootstrap.adminPort"), 0);
        if(port <= 0 && setup != null)
            port = setup.getInt("port.admin", 2005);
        logger.info("Starting listen admin port " + port);
        try
        {
            socket = new DatagramSocket(port);
        }
        catch(Exception ex)
        {
            logger.error("Port " + port + " is busy!!! [" + ex.getMessage() + "]");
            System.exit(1);
        }

        start();
    }

    public void setSetupData(Setup x_setup)
    {
        setup = x_setup;
    }

    @Override
    public void run()
    {
        // One 100-byte buffer is reused for every datagram, so longer commands are cut to their
        // first 100 bytes.
        byte[] buffer = new byte[100];
        byte[] data = null;

        while(true)
        {
            try
            {
                // The packet is rebuilt each pass because receive shrinks its length to the last
                // datagram's size.
                DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
                socket.receive(packet);
                data = packet.getData();
                // Only packet.getLength() bytes are decoded, so bytes left in the buffer by an
                // earlier, longer command are ignored.
                String command = new String(data, 0, packet.getLength(), "ISO-8859-1").trim();
                logger.info("Admin command: " + command);

                if(command.equals("stop") && packet.getAddress().isLoopbackAddress())
                {
                    // The reply is sent from a shutdown callback, so it goes out while the JVM is
                    // already stopping after System.exit(0).
                    Shutdown.addOnShutdown(new Shutdown.OnShutdown()
                    {
                        // останавливаемся корректно
                        @Override
                        public void onShutdown()
                        {
                            try
                            {
                                sendResponse("OK stopping..", packet);
                            }
                            catch(Exception e)
                            {
                                e.printStackTrace();
                            }
                        }
                    });
                    System.exit(0);
                }
                else if(command.equals("status"))
                {
                    sendResponse(getStatus(), packet);
                }
                else if(command.equals("conpool"))
                {
                    // получим отладочную информацию о текущем состоянии пулов соединений
                    sendResponse(setup.getPoolStackTrace(), packet);
                }
                else if(command.equals("gc"))
                {
                    System.gc();
                    sendResponse("GC called", packet);
                }
                else if(command.equals("sysvar") && packet.getAddress().isLoopbackAddress())
                {
                    sendResponse(Utils.getSystemVariables(), packet);
                }
                else if(command.equals("javavar") && packet.getAddress().isLoopbackAddress())
                {
                    sendResponse(Utils.getJavaProperties(), packet);
                }
                else
                {
                    sendResponse("Unknown admin command: " + command, packet);
                }
            }
            catch(Exception ex)
            {
                // Any failure in one command is logged and the loop goes on to the next datagram.
                logger.error("AdminPortListener error " + ex.getMessage());
            }
        }
    }

    private void sendResponse(String responseStr, DatagramPacket inPacket) throws Exception
    {
        // 65533 characters map to at most 65533 bytes, because ISO-8859-1 encodes each character
        // in one byte; characters outside that charset become '?'.
        int MAX_SIZE = 65533;
        if(responseStr.length() > MAX_SIZE)
            responseStr = responseStr.substring(0, MAX_SIZE);

        byte[] responseBytes = responseStr.getBytes("ISO-8859-1");
        DatagramPacket response = new DatagramPacket(responseBytes, responseBytes.length,
            inPacket.getAddress(), inPacket.getPort());

        socket.send(response);
    }

    /**
     * Builds newline-separated lines: version, uptime since this object was created, memory, and
     * pool status only when setup is set.
     */
    private String getStatus()
    {
        StringBuffer status = new StringBuffer();
        VersionInfo vi = VersionInfo.getVersionInfo("server");
        status.append("BGBillingServer v ");
        status.append(vi.getVersionString());
        status.append("\n");
        status.append(ServerUtils.uptimeStatus(startTime));
        status.append("\n");
        status.append(Utils.memoryStatus());
        if(setup != null)
        {
            status.append("\n");
            status.append(setup.getPoolStatus());
        }
        return status.toString();
    }

    public void start()
    {
        // Each call starts another thread reading the same socket.
        new Thread(this, "AdminPortListener").start();
    }
}
