/*
 * Runs the shell scripts configured in GlobalConfig for the portal: an init script, a login script
 * given the client IP and extra attributes, a logout script given the IP, and a counter script
 * whose output is parsed into per-IP byte counts. Each run method blocks until its script exits
 * and logs any failure instead of throwing it. getIpCountInfo is the only method that reports
 * errors to its caller, as BGException.
 */
package ru.seltevo.bgbilling.kernel.wifi.util;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;

import org.apache.log4j.Logger;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.kernel.wifi.GlobalConfig;
import ru.seltevo.common.Utils;
import ru.seltevo.common.model.Pair;

public class ScriptUtil
{
    private static Logger log = Logger.getLogger( ScriptUtil.class );

    /**
     * The configuration is looked up once per instance, when this field initializer runs before
     * the constructor body.
     */
    GlobalConfig cfg = GlobalConfig.getGlobalConfig();

    public ScriptUtil()
    {
        init();
    }

    public void init()
    {
    }

    /**
     * The arguments are the IP followed by each non-null, non-blank attribute in list order. A
     * null atrList throws inside the try and is only logged.
     */
    public void runStartScript( String ip, List<String> atrList )
    {
        try
        {
            List<String> args = new ArrayList<String>();
            args.add( ip );
            for( String attr : atrList )
            {
                if( attr != null && attr.trim().length() > 0 )
                    args.add( attr );
            }
            runScript( cfg.getLoginScript(), args );
        }
        catch( Exception ex )
        {
            log.error( "", ex );
        }
    }

    /**
     * Unlike runScript, the whole command is one string that Runtime.exec splits on whitespace.
     */
    private void runCommand( String command ) throws IOException
    {
        log.info( "script command: "+ command );
        CommandUtil.runCommand( command );
    }

    /**
     * The configured script may carry its own arguments. It is split on whitespace, and the given
     * args are then appended as separate array elements, so an argument containing spaces reaches
     * the script intact. Example: script "sh login.sh" with args [ip, "a b"] runs sh with three
     * arguments.
     */
    private void runScript( String script, List<String> args ) throws IOException
    {
        List<String> cmd = new ArrayList<String>();
        // String.valueOf keeps a null script from throwing here; the null becomes the single word
        // "null".
        StringTokenizer st = new StringTokenizer( String.valueOf( script ) );
        while( st.hasMoreTokens() )
            cmd.add( st.nextToken() );
        cmd.addAll( args );

        log.info( "script command: " + cmd );
        Process proc = Runtime.getRuntime().exec( cmd.toArray( new String[cmd.size()] ) );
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

    public void runStopScript( String ip )
    {
        try
        {
            List<String> args = new ArrayList<String>();
            args.add( ip );
            runScript( cfg.getLogoutScript(), args );
        }
        catch( Exception ex )
        {
            log.error( "", ex );
        }
    }

    public void runInitScript()
    {
        try
        {
            String command = cfg.getInitScript();
            runCommand( command );
        }
        catch( Exception ex )
        {
            log.error( "", ex );
        }
    }

    /**
     * Runs the ip-count script and maps each IP to a pair of input and output bytes. Any text on
     * standard error, a line without exactly three tab-separated fields, or a negative or unparsed
     * count throws BGException. An I/O error is only logged, and the map built so far is returned.
     * A later line for the same IP replaces the earlier one.
     */
    public Map<String, Pair<Long, Long>> getIpCountInfo() throws BGException
    {
        try
        {
            Map<String, Pair<Long, Long>> result = new HashMap<String, Pair<Long, Long>>();

            InputStream input = null, errors = null;
            Process proc = null;
            BufferedReader inBufReader = null;

            try
            {
                String command = cfg.getIpCountScript();
                proc = Runtime.getRuntime().exec( command );

                errors = proc.getErrorStream();
                input = proc.getInputStream();

                InputStreamReader inReader = new InputStreamReader( input );
                inBufReader = new BufferedReader( inReader );

                String str = null;

                List<String> lines = new ArrayList<String>();
                // Standard output is read to its end before standard error is read, and both are
                // read before waitFor.
                while( (str = inBufReader.readLine()) != null )
                    lines.add( str );

                InputStreamReader errReader = new InputStreamReader( errors );
                BufferedReader errBufReader = new BufferedReader( errReader );

                StringBuffer errorBuf = new StringBuffer();

                while( (str = errBufReader.readLine()) != null )
                    errorBuf.append( str );

                proc.waitFor();

                // Any output on standard error counts as failure, whatever the exit status, which
                // is never checked.
                if( errorBuf.length() > 0 )
                {
                    log.error( "Eror while geting ip info:"+ errorBuf );
                    throw new BGException( "Eror in "+ cfg.getIpCountScript() );
                }

                // each line: ip<TAB>input bytes<TAB>output bytes
                for( String line : lines )
                {
                    // Example: the line ip<TAB>1500<TAB>300 yields the pair (1500, 300). trim
                    // removes only outer whitespace, so any spaces inside fields stay.
                    String[] subStrs = line.trim().split( "\\t" );

                    if( subStrs.length != 3 )
                        throw new BGException( "Bad result format for " + cfg.getIpCountScript() );

                    String ip = subStrs[0];
                    // -1 is the fallback passed to parseLong, and any negative value is rejected
                    // below.
                    long inputBytes = Utils.parseLong( subStrs[1], -1 ), outputBytes = Utils.parseLong( subStrs[2], -1 );

                    if( ip.matches( "\\d{1,3}\\.d{1,3}\\.d{1,3}\\.d{1,3}\\." ) )
                        throw new BGException( "Bad ip format in " + cfg.getIpCountScript() );

                    if( inputBytes < 0 || outputBytes < 0 )
                        throw new BGException( "Bad byte format in " + cfg.getIpCountScript() );

                    Pair<Long, Long> pair = new Pair<Long, Long>( inputBytes, outputBytes );
                    result.put( ip, pair );
                }

                log.debug( "ips:" );
                for( Map.Entry<String, Pair<Long, Long>> entry : result.entrySet() )
                {
                    log.debug( entry.getKey() + ":" + entry.getValue().getFirst() + ":" + entry.getValue().getSecond() );
                }
            }
            catch( IOException e )
            {
                log.error( "", e );
            }
            finally
            {
                try
                {
                    if( proc != null )
                        proc.destroy();
                    if( inBufReader != null )
                        inBufReader.close();
                }
                catch( IOException ioe )
                {
                    log.error( "", ioe );
                }
            }

            return result;
        }
        catch( InterruptedException e )
        {
            // An interrupt during waitFor is rethrown as BGException.
            throw new BGException( e );
        }
    }

}
