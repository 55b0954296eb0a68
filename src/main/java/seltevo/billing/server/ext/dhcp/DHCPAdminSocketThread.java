/*
 * Serves one admin-port connection by handing this thread to the processor's adminCommand,
 * flushing the reply, then closing the socket whatever happened. getIn limits the input to one
 * line, so XML parsing finishes when the newline arrives.
 */
package seltevo.billing.server.ext.dhcp;

import java.io.IOException;
import java.io.InputStream;
import java.net.Socket;

import org.apache.log4j.Logger;

import seltevo.billing.server.ext.ExtAdminSocketListener.ExtAdminSocketThread;

/**
 * Соединение с админ портом DHCP шлюза: команда (XML) передается процессору, после ответа
 * соединение закрывается.
 */
public class DHCPAdminSocketThread
    extends ExtAdminSocketThread
{
    private final DHCPProcessor processor;

    public DHCPAdminSocketThread( Socket socket, Logger log, DHCPProcessor processor )
        throws IOException
    {
        super( socket, log );
        this.processor = processor;
    }

    /**
     * Команда - одна строка: поток кончается на переводе строки, чтобы разбор XML завершался
     * без ожидания закрытия соединения клиентом.
     */
    @Override
    public InputStream getIn()
    {
        // Each call builds a new wrapper with its own end flag; after a newline or end of stream
        // has been returned, later reads give -1 without touching the socket.
        return new InputStream()
        {
            private boolean end = false;

            @Override
            public int read()
                throws IOException
            {
                if( end )
                {
                    return -1;
                }
                int c = in.read();
                if( c == '\n' || c < 0 )
                {
                    end = true;
                }
                return c;
            }
        };
    }

    @Override
    public void run()
    {
        try
        {
            processor.adminCommand( this );
            out.flush();
        }
        catch( Exception e )
        {
            // Command failures are only logged; the finally block still closes the socket.
            log.error( e.getMessage(), e );
        }
        finally
        {
            try
            {
                socket.close();
            }
            catch( IOException e )
            {
                log.debug( e.getMessage() );
            }
        }
    }
}
