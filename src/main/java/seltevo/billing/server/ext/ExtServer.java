package seltevo.billing.server.ext;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.Socket;

public abstract class ExtServer 
{
    
    protected abstract ExtSetup newSetup();
    
    protected abstract void showHelp();
    
    
	public void sendCommand( String[] args )
	{
	    StringBuilder command = new StringBuilder();
        for( int i = 0; i < args.length; i++ )
        {
            command.append( args[i] + " " );
        }
        sendCommand( command.toString() );
	}
	
	public void sendCommand( String args )
	{
    	Socket socket = null;
        try
        {
            ExtSetup setup = newSetup();
            
            // The admin port comes from the setup and defaults to 1899.
            int adm_port = setup.getInt( "admin.port", 1899 );
            
            socket = new Socket( InetAddress.getByName( "127.0.0.1" ), adm_port );
            PrintWriter out = new PrintWriter( socket.getOutputStream(), true );
            BufferedReader in = new BufferedReader( new InputStreamReader( socket.getInputStream() ) );
            
            String line = null;
            // trim() removes the trailing space left by joining the arguments.
            out.println( args.trim() );
            while ( ( line = in.readLine() ) != null )
            {
                System.out.println( line );
            }
        }
        catch ( Exception ex )
        {
            System.out.println( "Error: " + ex.getLocalizedMessage() );
        }
        finally
        {
            try
            {
                // socket is null when setup or connecting failed; the resulting exception is
                // swallowed like any close error.
                socket.close();
            }
            catch ( Exception e )
            {
            }
        }
	}
	
	public void parseParams( String[] args )
	{
	    // At least one argument is required; an empty array throws ArrayIndexOutOfBoundsException.
	    if ( args[0].equals( "help" ) || args[0].equals( "?" ) ) 
        {
            showHelp();
        }
        else
        {
            sendCommand( args );
        }
	}

}
