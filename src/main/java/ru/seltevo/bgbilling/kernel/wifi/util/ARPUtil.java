/*
 * Wraps the system arp command, whose path is read from GlobalConfig once at class load, to add
 * and delete static entries and to read the current IP-to-MAC table. addRecord and deleteRecord
 * run through CommandUtil and wait for the command to end. getMACs starts arp -n itself and parses
 * its standard output into a map. getMACForIp runs a full listing on every call, and getMAC
 * formats raw MAC bytes as colon-separated upper-case hex.
 */
package ru.seltevo.bgbilling.kernel.wifi.util;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Logger;

import ru.seltevo.bgbilling.kernel.wifi.GlobalConfig;

public class ARPUtil
{
    private static Logger log = Logger.getLogger( ARPUtil.class );

    private static String arpCommand = null;

    /**
     * Runs once when the class is first used, so every method uses the arp command value read at
     * that moment.
     */
    static
    {
        GlobalConfig cfg = GlobalConfig.getGlobalConfig();
        arpCommand = cfg.getArpCommand();
    }

    /**
     * Builds "arp -s ip mac"; the doubled spaces do no harm because Runtime.exec splits the string
     * on whitespace. An IOException from launching is logged and swallowed, so callers cannot tell
     * whether the entry was added.
     */
    public static void addRecord( String ip, String mac )
    {
        StringBuffer command  = new StringBuffer();
        command.append( arpCommand );
        command.append( " -s " );
        command.append( " " + ip );
        command.append( " " + mac );

        log.debug( command );
        try
        {
            CommandUtil.runCommand( command.toString() );
        }
        catch( IOException e )
        {
            log.error( "error while ading new entry for arp tables (ip=" + ip + ", mac = " + mac +")", e );
        }
    }

    /**
     * Follows the same pattern as addRecord with "arp -d ip"; failures are only logged.
     */
    public static void deleteRecord( String ip )
    {
        StringBuffer command = new StringBuffer();
        command.append( arpCommand );
        command.append( " -d " );
        command.append( " " + ip );
        log.debug( command  );
        try
        {
            CommandUtil.runCommand( command.toString() );
        }
        catch( IOException e )
        {
            log.error( "error while deleting new entry for arp tables (ip=" + ip +")", e );
        }
    }

    public static Map<String, String> getMACs()
    {
        Map<String, String> result = new HashMap<String, String>();

        Process proc = null;
        InputStreamReader reader = null;

        try
        {
            // -n asks arp for numeric output, so the first column holds the IP rather than a host
            // name.
            String command = arpCommand + " -n ";
            proc = Runtime.getRuntime().exec( command );

            InputStream input = proc.getInputStream();
            reader = new InputStreamReader( input );

            int bufferSize = 1000;
            char[] buffer = new char[bufferSize];

            int count = 1;
            StringBuffer stringBuffer = new StringBuffer();
            // Reads until read returns -1 at end of stream; the whole output is buffered before
            // any parsing.
            while( count > 0 )
            {
                count = reader.read( buffer, 0, bufferSize );
                if( count > 0 )
                    stringBuffer.append( buffer, 0, count );
            }

            String str = stringBuffer.toString();
            String[] strs = str.split( "\\n" );
            // the first line is the table header
            for (int i=1; i < strs.length; i++)
            {
                // Example: a row "ip ether mac C iface" splits into five tokens, giving token 0 as
                // the key and token 2 as the value; rows with fewer than three tokens are skipped.
                String[] subStrs = strs[i].trim().split( "\\s+" );

                if( subStrs.length >= 3 )
                {
                    if( subStrs.length >= 3 )
                    {
                        String ip = subStrs[0];
                        String mac = subStrs[2];

                        // Rows whose third column reads incomplete have no resolved MAC and are
                        // left out; when an IP appears twice, the last row wins.
                        if( mac.indexOf( "incom" ) < 0 )
                            result.put( ip, mac );
                    }
                }
            }

            input.close();
        }
        catch( IOException e)
        {
            // An I/O failure is logged at debug level only, and the map built so far is returned,
            // which is often empty.
            log.debug( "", e );
        }
        finally
        {
            try
            {
                if( proc != null )
                    proc.destroy();
                if( reader != null )
                    reader.close();
            }
            catch( IOException ioe )
            {
                log.error( "", ioe );
            }

        }

        return result;
    }

    /**
     * Spawns a full arp listing on each call; returns null when the IP is absent or the listing
     * failed.
     */
    public static String getMACForIp( String ip )
    {
        return getMACs().get( ip );
    }

    /**
     * Example: bytes 0x0A, 0xFF with len 2 give "0A:FF". The masks split each signed byte into two
     * nibbles from 0 to 15, which index HEX. A null array gives an empty string, and len must not
     * exceed bMAC.length.
     */
    public static String getMAC( byte [] bMAC, int len )
    {

        StringBuilder sb = new StringBuilder();

        if (bMAC != null)
            for (int i = 0 ; i < len ; i++)
            {
                sb.append(HEX[((bMAC[i] & 0xF0) >> 4)]);

                sb.append(HEX[(bMAC[i] & 0x0F)]);

                if (i < (len - 1))
                    sb.append(":");
            }

        return sb.toString();
    }

    public static final char[] HEX =
            { '0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'A', 'B', 'C', 'D', 'E', 'F' };

}
