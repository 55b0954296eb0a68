/*
 * Starts the DHCP gate or sends it a command from the command line. main takes the setup name from
 * the dhcp.setup property, then either starts a DHCP listener and a TCP admin listener sharing one
 * processor, or turns the arguments into XML through toXmlCommand and passes it to the inherited
 * sendCommand.
 */
package seltevo.billing.server.ext.dhcp;

import java.io.IOException;
import java.net.Socket;

import org.apache.log4j.Logger;

import seltevo.billing.server.ext.ExtAdminSocketListener;
import seltevo.billing.server.ext.ExtServer;
import seltevo.billing.server.ext.ExtSetup;

/**
 * Программа DHCP шлюза для IPN (BGDhcpIPN).
 * <pre>
 * DHCPServer start              - запуск: DHCP порт dhcp.port (67), адрес dhcp.host, админ порт admin.port (TCP)
 * DHCPServer stop|status        - команды запущенному шлюзу
 * DHCPServer listGates          - список шлюзов
 * DHCPServer list &lt;gateId&gt;      - порты и адреса шлюза
 * DHCPServer &lt;xml&gt;              - XML команда как есть (например &lt;command&gt;&lt;gates&gt;...&lt;/gates&gt;&lt;/command&gt;)
 * </pre>
 * Настройки: dhcp.properties (имя задается -Ddhcp.setup=...).
 */
public class DHCPServer
    extends ExtServer
{
    private static final Logger log = Logger.getLogger( "dhcp" );

    private final String setupName;

    public DHCPServer( String setupName )
    {
        this.setupName = setupName;
    }

    @Override
    protected ExtSetup newSetup()
    {
        return new DHCPSetup( setupName );
    }

    @Override
    protected void showHelp()
    {
        System.out.println( "Usage: DHCPServer start | stop | status | listGates | list <gateId> | <xml command> | help" );
    }

    /**
     * Запуск шлюза: слушатель DHCP и админ порт.
     */
    @SuppressWarnings( "unchecked" )
    public DHCPSocketListener start()
        throws Exception
    {
        final DHCPSetup setup = new DHCPSetup( setupName );
        setup.initLogging();

        final int port = setup.getInt( "dhcp.port", 67 );
        final String host = setup.get( "dhcp.host", null );
        final int threads = setup.getInt( "dhcp.thread.count", 10 );
        // Any value above 0 enables it; 0 or a negative value disables it.
        final boolean multiThread = setup.getInt( "dhcp.multiThread", 1 ) > 0;
        final String processorClass = setup.get( "dhcp.processor.class", DHCPRelayProcessor.class.getName() );

        // A class that is not a DHCPProcessor makes asSubclass throw, and an unknown name makes
        // forName throw, so start fails before any socket is opened.
        Class<? extends DHCPProcessor> clazz = (Class<? extends DHCPProcessor>)Class.forName( processorClass ).asSubclass( DHCPProcessor.class );

        final DHCPSocketListener listener = new DHCPSocketListener( setup, port, host, threads, multiThread, clazz );
        // Being non-daemon, the DHCP listener keeps the JVM alive after main returns; the daemon
        // admin listener does not.
        listener.setDaemon( false );
        listener.start();

        // The admin connections all use the listener's own processor instance, taken after the
        // listener has started.
        final DHCPProcessor processor = listener.getProcessor();
        ExtAdminSocketListener admin = new ExtAdminSocketListener( log, setup.getInt( "admin.port", 1899 ), setup,
            new ExtAdminSocketListener.ExtAdminSocketThreadFactory()
            {
                @Override
                public void startNewAdminSocketThread( Socket socket, Logger log )
                {
                    try
                    {
                        // Each admin connection gets its own thread, and a failure to create it is
                        // logged rather than thrown.
                        new DHCPAdminSocketThread( socket, log, processor ).start();
                    }
                    catch( IOException e )
                    {
                        log.error( e.getMessage(), e );
                    }
                }
            } );
        admin.setDaemon( true );
        admin.start();

        log.info( "DHCP gate started" );
        return listener;
    }

    /**
     * Команда строкой запуска в XML команду админ порта.
     */
    static String toXmlCommand( String[] args )
    {
        final String command = args[0];
        if( command.startsWith( "<" ) )
        {
            // Raw XML: arguments are joined with single spaces, so {"<command>", "<listGates/>",
            // "</command>"} becomes "<command> <listGates/> </command>".
            StringBuilder sb = new StringBuilder();
            for( String arg : args )
            {
                sb.append( arg ).append( ' ' );
            }
            return sb.toString().trim();
        }
        if( "stop".equals( command ) || "status".equals( command ) )
        {
            return "<" + command + "/>";
        }
        if( "listGates".equals( command ) )
        {
            return "<command><listGates/></command>";
        }
        if( "list".equals( command ) && args.length > 1 )
        {
            // Quotes, '<' and '&' are removed before the id goes into the attribute; "list 5"
            // gives a gateId of "5". Without an id the call falls through to null.
            return "<command><list gateId=\"" + args[1].replace( "\"", "" ).replace( "<", "" ).replace( "&", "" ) + "\"/></command>";
        }
        // On null, main prints usage and sends nothing.
        return null;
    }

    public static void main( String[] args )
        throws Exception
    {
        DHCPServer server = new DHCPServer( System.getProperty( "dhcp.setup", "dhcp" ) );
        if( args.length == 0 || "help".equals( args[0] ) || "?".equals( args[0] ) )
        {
            server.showHelp();
            return;
        }
        if( "start".equals( args[0] ) )
        {
            server.start();
            return;
        }
        String xml = toXmlCommand( args );
        if( xml == null )
        {
            System.out.println( "Unknown command: " + args[0] );
            server.showHelp();
            return;
        }
        server.sendCommand( xml );
    }
}
