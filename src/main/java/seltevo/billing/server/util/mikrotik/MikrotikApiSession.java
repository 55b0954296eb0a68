/*
 * Wraps an ApiConn connection as a session. connect opens the connection and logs in. doCommand
 * sends one command and collects reply chunks until one contains "!done". disconnect closes the
 * connection. connect must run first, because it is the only place conn is assigned, and every
 * failure reaches the caller as a BGException.
 */
package seltevo.billing.server.util.mikrotik;

import seltevo.billing.server.util.AbstractSession;

import java.io.IOException;
import java.util.concurrent.TimeoutException;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.common.Utils;

public class MikrotikApiSession extends AbstractSession
{
    private static final String END_STRING = "!done";

    private ApiConn conn;
    private String login;
    private String pswd;

    public MikrotikApiSession(String host, int port,String login,String pswd)
    {
        super(host,port);
        this.login=login;
        this.pswd=pswd;
    }

    @Override
    public String connect() throws Exception
    {
        conn= new ApiConn(host,port);
        try
        {
            conn.connect();
            if (!conn.isConnected())
            {
                throw new BGException("not connected");
            }
            if (!conn.login(login,pswd.toCharArray()))
            {
                throw new BGException("Bad login/password");
            }
            return "success";
        }
        catch(Exception ex)
        {
            // This also wraps the BGExceptions thrown just above, so the caller gets the original
            // error as the cause.
            throw new BGException(ex);
        }
    }

    @Override
    public String doCommand(String command) throws Exception
    {
        conn.sendCommand(command);
        return readFromInput();
    }

    @Override
    public void disconnect() throws BGException
    {
        try
        {
            conn.disconnect();
        }
        catch(IOException e)
        {
            throw new BGException(e);
        }
    }

    private String readFromInput() throws BGException
    {
        StringBuffer buffer = new StringBuffer();
        try {
            // The timeout counts silence since the last non-empty chunk, not total time: with a
            // timeout of 5000, chunks arriving every 3 s never time out, but 5 s with no data
            // throws.
            long start = System.currentTimeMillis();
            while(true) {

                String data=conn.getData();
                if (!Utils.isEmptyString(data)) {
                    start = System.currentTimeMillis();
                    buffer.append(data);
                    // This is a substring search, so the marker may sit anywhere in the chunk, and
                    // text after it in that chunk stays in the result.
                    if (data.indexOf(END_STRING)>=0)
                        break;
                }

                // A timeout of zero or less disables the limit, so the loop waits until the marker
                // arrives.
                if (timeout > 0 && System.currentTimeMillis() - start > timeout)
                    throw new TimeoutException();
            }
        }
        catch(Exception e) {
            throw new BGException(e);
        }
        return buffer.toString();
    }

}
