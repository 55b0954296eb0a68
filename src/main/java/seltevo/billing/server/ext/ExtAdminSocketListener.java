/*
 * Runs a TCP admin server. The constructor binds the port at once, and run() accepts connections
 * forever, handing each socket and the logger to a factory that starts the handler thread.
 * ExtAdminSocketThread is a base for such handlers that opens the socket's streams up front.
 */
package seltevo.billing.server.ext;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;

import org.apache.log4j.Logger;

/**
 * СОкет сервер для кошмандной строки с параметрами
 *
 */
public class ExtAdminSocketListener extends Thread
{
    protected final Logger log;
    protected final int port;
    
    protected final ExtSetup setup;
    protected final ExtAdminSocketThreadFactory factory;
    protected ServerSocket server;

    /**
     * Implementations take over the accepted socket; the listener keeps no reference to it.
     */
    public static interface ExtAdminSocketThreadFactory
    {
        void startNewAdminSocketThread( Socket socket, Logger log );
    }
    
    public static class ExtAdminSocketThread extends Thread
    {
        protected final InputStream in;
        protected final OutputStream out;
        protected final Socket socket;
        protected final Logger log;

        /**
         * The streams are taken in the constructor, so a socket that is already closed fails here
         * with IOException rather than in run().
         */
        public ExtAdminSocketThread( Socket socket, Logger log )
                throws IOException
        {
            this.socket = socket;
            this.in = socket.getInputStream();
            this.out = socket.getOutputStream();
            this.log = log;
        }

        /**
         * @return the in
         */
        public InputStream getIn()
        {
            return in;
        }

        /**
         * @return the out
         */
        public OutputStream getOut()
        {
            return out;
        }

        /**
         * @return the socket
         */
        public Socket getSocket()
        {
            return socket;
        }
    }
    
    public ExtAdminSocketListener( Logger log, int port, ExtSetup setup, ExtAdminSocketThreadFactory factory )
    {
        this.log = log;
        this.port = port;
        
        this.setup = setup;
        this.factory = factory;
        // Binding happens during construction, before start(), so a busy port is detected as soon
        // as the object is built.
        initSocket();
        log.info( "AdminSocketListener on port="+port+" init ok." );
    }
   
    protected void initSocket()
    {
        try
        {
            server = new ServerSocket( port );
        }
        catch ( Exception ex )
        {
            log.error( "Port "+port+" is busy!!! [" +ex.getMessage() +"]");
            // A failed bind ends the whole JVM with exit status 0.
            System.exit( 0 );
        }
    }
    
    @Override
    public void run()
    {
        log.info( "AdminSocketListener listen." );
        while ( true )
        {
            try 
            {
                // accept() blocks; errors from it or from the factory are logged, and the loop
                // continues with no stop condition.
                Socket socket = server.accept();
                factory.startNewAdminSocketThread( socket, log );
            }
            catch ( Exception ex )
            {
                log.error( ex.getMessage() );
                ex.printStackTrace();
            }
        }
    }

}
