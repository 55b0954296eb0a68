/*
 * Base for a text command session with a remote host and port: subclasses supply connect,
 * doCommand and disconnect, while the timeout starts at 0.
 */
package seltevo.billing.server.util;

import java.net.SocketException;

import ru.seltevo.bgbilling.common.BGException;

public abstract class AbstractSession
{

    protected String host;
    protected int port;

    protected int timeout;

    public AbstractSession(String host, int port)
    {
        this.timeout = 0;
        this.host = host;
        this.port = port;
    }

    public abstract String doCommand(String s)
        throws Exception;

    public abstract String connect()
        throws Exception;

    public abstract void disconnect()
        throws BGException;

    public int getTimeout()
    {
        return timeout;
    }

    public void setTimeout(int timeout)
        throws SocketException
    {
        // Only stores the value; nothing here applies it to a connection.
        this.timeout = timeout;
    }
}
