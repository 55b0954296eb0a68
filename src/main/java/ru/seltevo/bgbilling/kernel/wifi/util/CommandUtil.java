/*
 * Runs one external command line, blocks until it exits, then destroys the process.
 */
package ru.seltevo.bgbilling.kernel.wifi.util;

import java.io.IOException;

import org.apache.log4j.Logger;

public class CommandUtil
{
    private static Logger log = Logger.getLogger( CommandUtil.class );

    public static void runCommand( String command ) throws IOException
    {
        // Runtime.exec splits the single string on whitespace, so no argument can contain a space.
        // The exit status is not returned, and an interrupt while waiting is logged while the
        // method returns normally.
        Process proc  = Runtime.getRuntime().exec( command.toString() );
        try
        {
            proc.waitFor();
        }
        catch( InterruptedException e )
        {
            log.error( "", e );
        }
        finally
        {
            proc.destroy();
        }
    }
}
