package seltevo.billing.server.radius;

import seltevo.billing.server.radius.login.LoginRadiusProcessor;

import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;

import ru.seltevo.bgbilling.kernel.network.radius.RadiusListener;
import ru.seltevo.bgbilling.kernel.network.radius.RadiusProcessor;
import ru.seltevo.bgbilling.kernel.network.radius.datalog.hourly.RadiusHourlyDataLogger;
import ru.seltevo.bgbilling.kernel.network.radius.nas.Nas;

/**
 * The RADIUS server program (radius.sh): <code>Radius start [setup]</code> runs the server with the
 * setup bundle (default "radius", i.e. radius.properties on the class path); any other command is
 * sent to the running server through its admin port (see {@link RadiusManager#showHelp()}).
 * <p>Setup keys: processor.mid (or moduleId) - the module, processor.class - the module's
 * {@link RadiusProcessor} (public constructor (RadiusSetup, int)), radius.host, radius.auth.port
 * (1812), radius.acct.port (1813; 0 - not listened), radius.recv.buffer, radius.socket.rcvbuf,
 * admin.port (1899, TCP), admin.udp.port (1855, UDP, 0 - off), datalog.radius.dir (hourly log of the packets, when set).</p>
 */
public class Radius
{
	private static final Logger log = Logger.getLogger( Radius.class );

	private final RadiusSetup setup;
	private final RadiusProcessor<?, Nas<?, ?, ?>, ?> processor;
	private final List<RadiusListener<Nas<?, ?, ?>>> listeners = new ArrayList<RadiusListener<Nas<?, ?, ?>>>();

	public static void main( String[] args )
	{
		if( args.length == 0 )
		{
			RadiusManager.showHelp();
		}
		else if( "start".equals( args[0] ) )
		{
			try
			{
				// "start" on its own uses the setup bundle "radius".
				new Radius( args.length > 1 ? args[1] : "radius" );
			}
			catch( Throwable e )
			{
				log.error( "RADIUS server not started: " + e.getMessage(), e );
				// Any failure here, Error included, ends the JVM with status 1, even if some
				// listener threads have already started.
				System.exit( 1 );
			}
		}
		else
		{
			RadiusManager.parseParams( args );
		}
	}

	@SuppressWarnings( "unchecked" )
	public Radius( String setupName )
		throws Exception
	{
		log.info( "Starting RADIUS server, setup " + setupName );

		setup = new RadiusSetup( setupName );
		RadiusSetup.setSetup( setup );
		// Reads processor.module, which defaults to "dialup" when unset.
		setup.setModule( setup.get( "processor.module", "dialup" ) );

		// dictionary.xml of the working directory: the old attribute API and the antispam use it
		RadiusAttributes.init();
		Antispam.initAntispam( setup );

		// asSubclass throws ClassCastException for a class that is not a RadiusProcessor, so
		// startup fails before any port is opened.
		Class<? extends RadiusProcessor> processorClass = Class.forName(
			setup.get( "processor.class", LoginRadiusProcessor.class.getName() ) ).asSubclass( RadiusProcessor.class );
		processor = RadiusProcessor.newInstance( processorClass, setup, setup.getModuleId() );

		RadiusHourlyDataLogger dataLogger = null;
		// The packet logger exists only when datalog.radius.dir is set; otherwise the listeners
		// get null.
		if( setup.get( "datalog.radius.dir", null ) != null )
		{
			dataLogger = new RadiusHourlyDataLogger( setup, setup.getScheduledExecutorService() );
		}

		String host = setup.get( "radius.host", null );
		int recvBuffer = setup.getInt( "radius.recv.buffer", 0 );
		int socketRcvBuf = setup.getInt( "radius.socket.rcvbuf", 0 );

		int authPort = setup.getInt( "radius.auth.port", 1812 );
		int acctPort = setup.getInt( "radius.acct.port", 1813 );
		// When both ports are equal, one listener runs in both modes, because two sockets cannot
		// bind the same port (e.g. 1812/1812 gives one listener). When both ports are 0, no
		// listener starts.
		if( authPort > 0 && authPort == acctPort )
		{
			startListener( host, authPort, recvBuffer, socketRcvBuf, RadiusListener.Mode.both, dataLogger );
		}
		else
		{
			if( authPort > 0 )
			{
				startListener( host, authPort, recvBuffer, socketRcvBuf, RadiusListener.Mode.authentication, dataLogger );
			}
			if( acctPort > 0 )
			{
				startListener( host, acctPort, recvBuffer, socketRcvBuf, RadiusListener.Mode.accounting, dataLogger );
			}
		}

		RadiusManager manager = new RadiusManager( setup, this );
		// The manager is built after the listeners, so admin commands always find the processor in
		// place.
		new AdminPortListener( setup, setup.getInt( "admin.port", 1899 ), manager );
		// UDP command port for the billing server's ExecuteRadiusCommand (module setup radius.location)
		int udpPort = setup.getInt( "admin.udp.port", 1855 );
		// A value of 0 or below turns off the UDP command port.
		if( udpPort > 0 )
		{
			new UdpCommandListener( setup.get( "admin.udp.host", "127.0.0.1" ), udpPort, manager );
		}

		log.info( "RADIUS server started" );
	}

	private void startListener( String host, int port, int recvBuffer, int socketRcvBuf, RadiusListener.Mode mode,
								RadiusHourlyDataLogger dataLogger )
	{
		RadiusListener<Nas<?, ?, ?>> listener = new RadiusListener<Nas<?, ?, ?>>( host, port, recvBuffer, socketRcvBuf, processor, mode, setup,
																				 dataLogger, 0, 0, Boolean.FALSE );
		// init() runs before startListener(), and the listener is added to the list only when both
		// return.
		listener.init();
		listener.startListener();
		listeners.add( listener );
		log.info( "RADIUS " + mode + " listener on " + ( host != null ? host : "*" ) + ":" + port );
	}

	public RadiusProcessor<?, Nas<?, ?, ?>, ?> getProcessor()
	{
		return processor;
	}
}
