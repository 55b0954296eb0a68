/*
 * Holds the current set of RADIUS NAS objects, indexed by id, IP address and identifier, as a
 * single process-wide instance. load() reads the NAS records through NasManager and passes each to
 * setNas(). setNas() builds a subclass-specific NAS via newNas(), carries over the old NAS's
 * connection map, and hands pending work from the old inspector to a new one. Lookups and the
 * connections() view read the concurrent maps without locking, while load and setNas are
 * synchronized against each other.
 */
package ru.seltevo.bgbilling.kernel.network.radius.nas;

import seltevo.billing.server.call.bean.NAS;
import seltevo.billing.server.call.bean.NasManager;

import java.net.InetAddress;
import java.sql.Connection;
import java.util.Collections;
import java.util.GregorianCalendar;
import java.util.Iterator;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import org.apache.log4j.Logger;

import ru.seltevo.bgbilling.kernel.network.radius.RadiusProcessor;
import ru.seltevo.bgbilling.server.util.DefaultServerSetup;
import ru.seltevo.common.ParameterMap;
import ru.seltevo.common.Preferences;
import ru.seltevo.common.Utils;

public abstract class NasList<C extends NasConnection<?>, N extends Nas<C, ?, ?>>
{
	private final static Logger logger = Logger.getLogger( NasList.class );

	final ConcurrentMap<Integer, N> nasID = new ConcurrentHashMap<>();
	private final ConcurrentMap<InetAddress, N> nasIP = new ConcurrentHashMap<>();
	private final ConcurrentMap<String, N> nasIdentifier = new ConcurrentHashMap<>();

	/**
	 * Set by the first constructor call; getInstance() returns null until a subclass has been
	 * constructed.
	 */
	private static NasList<? extends NasConnection<?>, ? extends Nas<? extends NasConnection<?>, ?, ?>> instance = null;

	protected NasList()
	{
		// A second construction fails, so getInstance() keeps referring to the first list created.
		if (instance != null)
		{
			throw new IllegalStateException( "Current implementation doesn't support many nas list" );
		}

		instance = this;
	}

	@SuppressWarnings( "unchecked" )
	public static NasList<NasConnection<?>, Nas<NasConnection<?>, ?, ?>> getInstance()
	{
		return (NasList<NasConnection<?>, Nas<NasConnection<?>, ?, ?>>)instance;
	}

	protected abstract N newNas( DefaultServerSetup setup, RadiusProcessor<C, N, ?> processor, int id, N oldNas,
		InetAddress nasIPAddress, String nasIdentifier, int vendor, ParameterMap config, byte[] secret,
		ConcurrentMap<Object, C> connections, String script, NasConnectionInspector inspector,
		Object... params );

	public synchronized void load( DefaultServerSetup setup, RadiusProcessor<C, N, ?> processor, Connection con, int mid )
	{
		logger.info( "Loading NAS list..." );

		try
		{
			NasManager nasManager = new NasManager( con, mid );

			for( NAS n : nasManager.getNasList( new GregorianCalendar() ) )
			{
				// Errors are caught per record, so one bad NAS is logged and the rest still load.
				try
				{
					nasManager.setNasConfig( n );

					int id = n.getId();
					// The NAS address is stored as a long; its low 32 bits are split big-endian
					// into four bytes, e.g. 0xC0A80001 gives 192, 168, 0, 1.
					byte[] nasIP = new byte[4];
					long nasIPLong = n.getIpAddress();
					nasIP[0] = (byte)((nasIPLong >> 24) & 0xFF);
					nasIP[1] = (byte)((nasIPLong >> 16) & 0xFF);
					nasIP[2] = (byte)((nasIPLong >> 8) & 0xFF);
					nasIP[3] = (byte)((nasIPLong) & 0xFF);
					String nasIdentifier = n.getIdentifier();
					byte[] secret = n.getSecret().getBytes();
					int vendor = n.getVendor();
					String script = n.getScript();

					InetAddress nasIPAddress = InetAddress.getByAddress( nasIP );

					setNas( setup, processor, id, nasIPAddress, nasIdentifier, secret, vendor, n.getConfigString(), script );
				}
				catch( Exception e )
				{
					logger.error( e.getMessage(), e );
				}
			}
		}
		catch( Exception e )
		{
			logger.error( e.getMessage(), e );
		}
	}

	public synchronized void setNas( DefaultServerSetup setup, RadiusProcessor<C, N, ?> processor, int id, InetAddress nasIPAddress,
		String nasIdentifier, byte[] secret, int vendor, String configString, String script, Object... params )
	{
		setNas( setup, processor, id, nasIPAddress, nasIdentifier, secret, vendor, new Preferences( configString, "\r\n" ), script,
			params );
	}

	public synchronized void setNas( final DefaultServerSetup setup, RadiusProcessor<C, N, ?> processor, int id, InetAddress nasIPAddress,
		String nasIdentifier, byte[] secret, int vendor, ParameterMap _config, String script, Object... params )
	{
		ParameterMap config = setup.inherit( _config );

		// The old NAS is sought by id first, then by identifier, so a NAS whose id changed but
		// kept its identifier is still treated as a reload.
		N oldNas = nasID.get( id );
		if( oldNas == null )
			oldNas = this.nasIdentifier.get( nasIdentifier );

		NasConnectionInspector oldInspector = oldNas != null ? oldNas.inspector : null;

		// Reusing the old connection map keeps connections already tracked across a reload; a new
		// NAS starts with an empty map of initial capacity 256.
		ConcurrentMap<Object, C> connections = oldNas != null ? oldNas.connections : new ConcurrentHashMap<Object, C>( 256 );

		String inspectorClassName = config.get( "nas.inspector.class", null );
		NasConnectionInspector inspector;
		if( Utils.notBlankString( inspectorClassName ) )
		{
			NasConnectionInspector insp;
			try
			{
				// The inspector gets a read-only view of the connections and the old inspector;
				// any failure while creating it leaves the NAS without an inspector rather than
				// aborting setNas.
				insp = NasConnectionInspector.newInstance( inspectorClassName, setup, nasIPAddress, secret,
					Collections.<Object, NasConnection<?>> unmodifiableMap( connections ), config, oldInspector );
			}
			catch( Throwable e )
			{
				insp = null;
				logger.error( e.getMessage(), e );
			}
			inspector = insp;
		}
		else
		{
			inspector = null;
		}

		N nas = newNas( setup, processor, id, oldNas, nasIPAddress, nasIdentifier, vendor, config, secret, connections, script,
			inspector, params );

		// IP and identifier entries are put, never removed, so a NAS whose IP or identifier changed
		// stays reachable under its old key too; an entry under an old id is dropped.
		nasID.put( nas.getId(), nas );
		// remove(key, value) drops the old id entry only if it still maps to the old NAS object.
		if( oldNas != null && oldNas.getId() != id )
			nasID.remove( oldNas.getId(), oldNas );
		this.nasIdentifier.put( nas.getNasIdentifier(), nas );

		if( nas.getNasIPAddress() != null )
			nasIP.put( nas.getNasIPAddress(), nas );

		// connections the old inspector failed to kill or modify are handed to the new one
		if( oldInspector != null )
		{
			if( inspector != null )
			{
				oldInspector.addListener( new NasConnectionListener()
				{
					@Override
					public void notKilled( NasConnection<?> con )
					{
						inspector.kill( con );
					}

					@Override
					public void notModified( NasConnection<?> con )
					{
						inspector.modify( con );
					}
				} );
			}

			// The old inspector is destroyed only after the forwarding listener is attached, so
			// connections it reports as not killed or not modified reach the new inspector.
			oldInspector.destroy();
		}

		// The new inspector is initialised only after the maps already point to the new NAS.
		if( inspector != null )
			inspector.init( nas );

		// The old NAS is destroyed last, once lookups already return its replacement.
		if( oldNas != null )
			oldNas.destroy();

		// The log shows the configuration as passed in, not the one returned by setup.inherit.
		logger.info( new StringBuilder( "LOADED NAS: " )
			.append( nas.toString() )
			.append( "\nCONFIG:\n" )
			.append( _config )
			.toString() );
	}

	public N get( String nasIdentifier )
	{
		return this.nasIdentifier.get( nasIdentifier );
	}

	public N get( InetAddress ip )
	{
		return nasIP.get( ip );
	}

	public N get( int id )
	{
		return nasID.get( id );
	}

	public Iterable<N> nases()
	{
		return nasID.values();
	}

	/**
	 * Each call to iterator() starts a fresh NasConnectionIterator over the current NAS map; it
	 * does not support remove().
	 */
	public Iterable<C> connections()
	{
		return new Iterable<C>()
		{
			@Override
			public Iterator<C> iterator()
			{
				return new NasConnectionIterator( NasList.this );
			}
		};
	}
}
