/*
 * Base RADIUS processor for a module. It finds the NAS a packet came from and runs access requests
 * through per-NAS pre- and post-processing scripts. Multi-round exchanges reuse an in-memory
 * RadiusSession keyed by the State attribute. Accounting packets go to the NAS's start, stop or
 * update handler. The constructor loads the NAS list, schedules a cleaner that drops expired
 * sessions, and can subscribe to config and NAS-list change events so both are reloaded at
 * runtime. Subclasses supply session creation, authentication, authorization, commands and status,
 * while per-minute counters and connection counts are published as MBean attributes.
 */
package ru.seltevo.bgbilling.kernel.network.radius;

import seltevo.billing.server.contract.bean.Contract;
import seltevo.billing.server.contract.bean.ContractManager;
import seltevo.billing.server.radius.RadiusSetup;
import seltevo.billing.server.util.RequestCounter;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.net.UnknownHostException;
import java.nio.ByteBuffer;
import java.sql.Connection;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

import org.apache.log4j.Logger;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.kernel.event.EventListener;
import ru.seltevo.bgbilling.kernel.event.EventListenerContext;
import ru.seltevo.bgbilling.kernel.event.EventProcessor;
import ru.seltevo.bgbilling.kernel.event.events.system.ModuleConfigModifiedEvent;
import ru.seltevo.bgbilling.kernel.network.processor.Processor;
import ru.seltevo.bgbilling.kernel.network.radius.RadiusAttribute.RadiusAttributeString;
import ru.seltevo.bgbilling.kernel.network.radius.RadiusSession.State;
import ru.seltevo.bgbilling.kernel.network.radius.eap.EAPTLSAuthenticator;
import ru.seltevo.bgbilling.kernel.network.radius.nas.Nas;
import ru.seltevo.bgbilling.kernel.network.radius.nas.NasConnection;
import ru.seltevo.bgbilling.kernel.network.radius.nas.NasConnection.Status;
import ru.seltevo.bgbilling.kernel.network.radius.nas.NasList;
import ru.seltevo.bgbilling.modules.call.server.event.NasListModifiedEvent;
import ru.seltevo.bgbilling.server.util.ServerUtils;
import ru.seltevo.bgbilling.server.util.Setup;
import ru.seltevo.bgbilling.server.util.SetupParam;
import ru.seltevo.common.jmx.MBeanAttribute;
import ru.seltevo.common.logging.NestedContext;
import ru.seltevo.common.sql.ConnectionSet;

/**
 * C is the connection type, N the NAS type that holds those connections, and P the per-session
 * parameter object carried by each RadiusSession.
 */
public abstract class RadiusProcessor<C extends NasConnection<?>, N extends Nas<C, ?, ?>, P>
    extends Processor
{
    private static final Logger logger = Logger.getLogger( RadiusProcessor.class );

    /**
     * Callback for processConnections; returning false ends the walk over every remaining
     * connection of every NAS, not just the current NAS.
     */
    public interface ConnectionIterator<C extends NasConnection<?>, N extends Nas<C, ?, ?>>
    {
        boolean processConnection( N nas, C con );
    }

    /**
     * Each counter is built with 60, and the getters further down publish its getCount() as a
     * per-minute MBean attribute.
     */
    public final RequestCounter accountingStartCounter = new RequestCounter( 60 );
    public final RequestCounter accountingStopCounter = new RequestCounter( 60 );
    public final RequestCounter accountingUpdateCounter = new RequestCounter( 60 );
    public final RequestCounter authenticationAcceptCounter = new RequestCounter( 60 );
    public final RequestCounter authenticationRejectCounter = new RequestCounter( 60 );
    public final RequestCounter authenticationIgnoreCount = new RequestCounter( 60 );
    public final RequestCounter accountingUpdateIgnoreCount = new RequestCounter( 60 );
    public final RequestCounter antispamIgnoreCount = new RequestCounter( 60 );

    /**
     * Sessions waiting for a follow-up Access-Request, keyed by their State bytes. A concurrent
     * map is used because request threads insert entries while RadiusSessionCleaner removes them
     * from the scheduler thread.
     */
    private final Map<State, RadiusSession<N, P>> sessionMap = new ConcurrentHashMap<>();

    protected final Setup setup;
    protected final String module;
    protected final NasList<C, N> nasList;

    @Deprecated
    public RadiusProcessor( Setup setup, String module, int mid, NasList<C, N> nasList )
        throws BGException
    {
        // Equivalent to the full constructor with loadNasList and linkReload both true.
        this( setup, module, mid, nasList, true, true );
    }

    public RadiusProcessor( Setup setup, String module, int mid, NasList<C, N> nasList,
        boolean loadNasList, boolean linkReload )
        throws BGException
    {
        super( SetupParam.getApplicationId( setup ), setup, mid );

        this.setup = setup;
        this.module = module;
        this.nasList = nasList;

        EAPTLSAuthenticator.init( setup );

        if( loadNasList )
        {
            // Loads the NAS list immediately; afterNasListReload is not called for this initial
            // load.
            reloadNasList();
        }

        // The first clean runs 105 seconds after construction, then every 105 seconds. Sessions
        // are given a 60-second life, so an expired session can stay in the map up to about 105
        // seconds past its kill time.
        setup.getScheduledExecutorService().scheduleAtFixedRate( new RadiusSessionCleaner(),
            105, 105, TimeUnit.SECONDS );

        if( linkReload )
        {
            EventProcessor.getInstance().addListener(
                new EventListener<ModuleConfigModifiedEvent>()
            {
                @Override
                public void notify( ModuleConfigModifiedEvent e, EventListenerContext ctx )
                {
                    // Events for module 0 are handled as well as events for this module. Config is
                    // reloaded before the NAS list, so the list is loaded against the fresh
                    // settings, and then the subclass hook runs.
                    if( e.getModuleId() == 0 || e.getModuleId() == mid )
                    {
                        reloadConfig();
                        reloadNasList();
                        afterNasListReload();
                    }
                }
            }, ModuleConfigModifiedEvent.class );

            EventProcessor.getInstance().addListener(
                new EventListener<NasListModifiedEvent>()
            {
                @Override
                public void notify( NasListModifiedEvent e, EventListenerContext ctx )
                {
                    // A NAS-list change reloads only the list and the hook, not the RADIUS config.
                    if( e.getModuleId() == mid )
                    {
                        reloadNasList();
                        afterNasListReload();
                    }
                }
            }, NasListModifiedEvent.class, moduleId, null );
        }
    }

    protected void reloadConfig()
    {
        // Push and pop are paired in finally so the logging context is restored even if the reload
        // throws.
        NestedContext.push( "processor" );
        try
        {
            logger.info( "Reloading config" );

            RadiusSetup.getSetup_2().reloadConfig();
        }
        finally
        {
            NestedContext.pop();
        }
    }

    protected void reloadNasList()
    {
        NestedContext.push( "processor" );
        try
        {
            logger.info( "Reloading nas list" );

            // The pooled connection is returned in finally, even if loading the list throws.
            final Connection con = setup.getDBConnectionFromPool();
            try
            {
                nasList.load( setup, this, con, moduleId );
            }
            finally
            {
                ServerUtils.closeConnection( con );
            }
        }
        finally
        {
            NestedContext.pop();
        }
    }

    /**
     * Hook that does nothing by default; it runs after each event-triggered NAS-list reload.
     */
    protected void afterNasListReload()
    {
    }

    /**
     * Tries NAS-Identifier, then NAS-IP-Address, then NAS-IPv6-Address, then the packet's source
     * IP, and stops at the first one that matches. It returns null when nothing matches.
     */
    protected final N getNas( SocketAddress clientAddress, RadiusPacket packet )
    {
        N nas = null;

        // NAS-Identifier
        final RadiusAttributeString nasIdentifier = (RadiusAttributeString)packet.getAttribute( -1, RadiusDictionary.NAS_Identifier );
        if( nasIdentifier != null )
             nas = nasList.get( nasIdentifier.getValue() );

        if( nas == null )
        {
            // NAS-IP-Address
            final RadiusAttribute<?> nasIP = packet.getAttribute( -1, RadiusDictionary.NAS_IP_Address );
            if( nasIP != null )
            {
                try
                {
                    // getByAddress throws UnknownHostException for a byte array that is not 4 or
                    // 16 bytes long. For example, a 5-byte value is logged and lookup continues
                    // with the IPv6 attribute.
                    nas = nasList.get( InetAddress.getByAddress( nasIP.getDataAsByteArray() ) );
                }
                catch( UnknownHostException e )
                {
                    logger.error( e.getMessage(), e );
                }
            }
        }

        if( nas == null )
        {
            // NAS-IPv6-Address
            final RadiusAttribute<?> nasIP = packet.getAttribute( -1, RadiusDictionary.NAS_IPv6_Address );
            if( nasIP != null )
            {
                try
                {
                    nas = nasList.get( InetAddress.getByAddress( nasIP.getDataAsByteArray() ) );
                }
                catch( UnknownHostException e )
                {
                    logger.error( e.getMessage(), e );
                }
            }
        }

        // Only an InetSocketAddress carries an IP to fall back on; any other SocketAddress leaves
        // nas null.
        if( nas == null && clientAddress instanceof InetSocketAddress )
        {
        	final InetSocketAddress address = (InetSocketAddress)clientAddress;
        	nas = nasList.get( address.getAddress() );
        }

        return nas;
    }

    public NasList<C, N> getNasList()
    {
        return nasList;
    }

    public final Iterable<C> connections()
    {
        return nasList.connections();
    }

    abstract public String executeCommand( String command, String arg );

    /**
     * Iterate connections, call #processConnection for each connection
     * until it returns false
     */
    public void processConnections( ConnectionIterator<C, N> iterator )
    {
        nases:
        for( N nas : nasList.nases() )
        for( C con : nas.connections() )
        {
            if( !iterator.processConnection( nas, con ) )
            {
                // The labelled break leaves both loops, so no further NAS is visited after a false
                // return.
                break nases;
            }
        }
    }

    /**
     * Each of the four pre/post hooks runs the matching script on the NAS, passing the master and
     * slave database connections from the set.
     */
    protected void preprocessAccessRequest( N nas, RadiusPacket request, RadiusPacket response,
            ConnectionSet connectionSet )
    {
    	nas.getScript().preprocessAccessRequest.processRequest( request, response,
                connectionSet.getConnection(), connectionSet.getSlaveConnection(), setup );
    }

    protected void preprocessAccountingRequest( N nas, RadiusPacket request, RadiusPacket response,
            ConnectionSet connectionSet )
    {
        nas.getScript().preprocessAccountingRequest.processRequest( request, response,
            connectionSet.getConnection(), connectionSet.getSlaveConnection(), setup );
    }

    protected void postprocessAccessRequest( N nas, RadiusPacket request, RadiusPacket response,
            ConnectionSet connectionSet )
    {
        nas.getScript().postprocessAccessRequest.processRequest( request, response,
            connectionSet.getConnection(), connectionSet.getSlaveConnection(), setup );
    }

    protected void postprocessAccountingRequest( N nas, RadiusPacket request, RadiusPacket response,
            ConnectionSet connectionSet )
    {
        nas.getScript().postprocessAccountingRequest.processRequest( request, response,
                connectionSet.getConnection(), connectionSet.getSlaveConnection(), setup );
    }

    /**
     * Returns the new log record id; addToLog later appends the response to that same record.
     */
    protected int insertToLog( Date date, RadiusPacket packet )
    {
        return RadiusUtils.insertToLog( setup, moduleId, packet, date );
    }

    protected void addToLog( Date date, RadiusPacket packet, int recordId )
    {
        RadiusUtils.addToLog( setup, moduleId, packet, date, recordId );
    }

    /**
     * Runs the preprocess script, reads State, logs the request, finds or creates a session, and
     * delegates to accessRequestImpl. It then echoes the session's State, runs the postprocess
     * script and logs the response. State is read after preprocessing, so a script can change it.
     */
    public void accessRequest(
            RadiusListenerWorker<N> req,
            final N nas,
            int logRecordId,
            RadiusPacket request,
            RadiusPacket response,
            ConnectionSet connectionSet )
        throws BGException
    {
    	preprocessAccessRequest( nas, request, response, connectionSet );

        State state = null;
        {
            // State
            final RadiusAttribute<byte[]> stateAttribute = request.getAttribute( -1, RadiusDictionary.State );
            if( stateAttribute != null )
            {
                state = new State( stateAttribute.getDataAsByteArray() );
            }
        }

        final Date date = new Date();
        // A value of 0 or less means the request has not been logged yet. For example, 0 inserts a
        // new record, and its id is reused when the response is added.
        if( logRecordId <= 0 )
            logRecordId = insertToLog( date, request );

        RadiusSession<N, P> radiusSession = getRadiusSession( request, state );

        if( radiusSession == null )
        {
            logger.debug( "Create new radius session." );

            radiusSession = newRadiusSession( connectionSet.getConnection(), nas, request, state );
            // Only new sessions get a kill time. A reused session keeps its original one, so a
            // multi-round exchange must finish about a minute after it started, or it is dropped
            // by the next clean.
            radiusSession.killTime = System.currentTimeMillis() + 60000; // one minute life

            // Sessions without their own State are not stored, so every request without a matching
            // State creates a fresh one. Stored sessions are keyed by the session's State, which
            // may differ from the request's.
            if( radiusSession.stateAttribute != null )
                sessionMap.put( new State( radiusSession.stateAttribute ), radiusSession );
        }

        req.radiusSession = radiusSession;

        accessRequestImpl( req, nas, request, response, date, radiusSession, logRecordId, connectionSet );

        // Type 24 is the RADIUS State attribute. Echoing it lets the NAS send it back in the next
        // Access-Request so that the same session is found.
        if( radiusSession.stateAttribute != null )
            response.setAttribute( new RadiusAttribute<>(
                -1, 24,
                ByteBuffer.wrap( radiusSession.stateAttribute ) ) );

        postprocessAccessRequest( nas, request, response, connectionSet );

        addToLog( date, response, logRecordId );
    }

    protected void accessRequestImpl( RadiusListenerWorker<N> req, N nas,
        RadiusPacket request, RadiusPacket response, Date date,
        RadiusSession<N, P> radiusSession, int logRecordId, ConnectionSet connectionSet )
    {
        radiusSession.accessRequest( this, req, nas, request, response, connectionSet, logRecordId );
    }

    /**
     * Returns null when State is absent or unknown.
     */
    private RadiusSession<N, P> getRadiusSession( RadiusPacket request, State state )
    {
        RadiusSession<N, P> session = null;

        if( state != null )
        {
            session = sessionMap.get( state );
            if( session != null )
            {
                // User-Name
                final RadiusAttribute<String> uName = request.getAttribute( -1, RadiusDictionary.User_Name );
                if( uName == null )
                {
                    // A follow-up request without User-Name gets a clone of the first request's
                    // attribute, so later code always sees a user name and no attribute instance
                    // is shared between packets.
                    request.setAttribute( session.userNameAttribute.clone() );
                }
            }
        }

        return session;
    }

    protected abstract RadiusSession<N, P> newRadiusSession( Connection con, N nas,
            RadiusPacket request, State state );

    public C accountingRequest( RadiusListenerWorker<N> req, N nas,
            RadiusPacket request, RadiusPacket response, ConnectionSet connectionSet, Date time )
    {
        // Off by default: the raw request is fanned out before the preprocess script can change
        // it. When true, the script's changes are forwarded.
        final boolean forwardAfterPreprocess = setup.getBoolean( "radius.forward.after.preprocess",
                false );
        if( !forwardAfterPreprocess )
        	nas.fanoutPacket( request );

        preprocessAccountingRequest( nas, request, response, connectionSet );

        if( forwardAfterPreprocess )
        	nas.fanoutPacket( request );

        final C result = accounting( req, nas, request, response, connectionSet, time );

        postprocessAccountingRequest( nas, request, response, connectionSet );

        return result;
    }

    protected abstract int authentication( RadiusListenerWorker<?> req, N nas, RadiusSession<N, P> radiusSession,
            RadiusPacket request, RadiusPacket response, ConnectionSet connectionSet, int log_record_id );

    protected abstract int authorization( RadiusListenerWorker<?> req, N nas, RadiusSession<N, P> radiusSession,
            RadiusPacket request, RadiusPacket response, ConnectionSet connectionSet, int log_record_id,
            ContractManager contractManager, Contract contract, Object loginCase, String value );

    /**
     * Acct-Status-Type 1 is Start, 2 is Stop and 3 is Interim-Update. Any other value, including a
     * missing attribute read as 0, gives a null result.
     */
    protected C accounting( RadiusListenerWorker<N> req, N nas,
            RadiusPacket request, RadiusPacket response, ConnectionSet connectionSet, Date time )
    {
        // Acct-Status-Type
        final int acctStatusType = request.getIntAttribute( -1, RadiusDictionary.Acct_Status_Type, 0 );
        final C result;
        switch( acctStatusType )
        {
            // Start
            case 1:
            {
                result = nas.startConnection( req, request, response, connectionSet, time );
                break;
            }
            // Stop
            case 2:
            {
                result = nas.stopConnection( req, request, response, connectionSet );
                break;
            }
            // Interim-Update
            case 3:
            {
                result = nas.updateConnection( req, request, response, connectionSet );
                break;
            }
            default:
            {
                result = null;
                break;
            }
        }

        // Accounting-Response
        response.setCode( RadiusPacket.ACCOUNTING_RESPONSE );

        return result;
    }

    /**
     * Requires a public constructor taking exactly (RadiusSetup, int). Exceptions thrown inside
     * that constructor arrive wrapped in InvocationTargetException.
     */
    public static RadiusProcessor<?, Nas<?, ?, ?>, ?> newInstance(
        Class<? extends RadiusProcessor> clazz, RadiusSetup setup, int mid )
        throws SecurityException, NoSuchMethodException, IllegalArgumentException, InstantiationException,
        IllegalAccessException, InvocationTargetException
    {
        final Constructor<? extends RadiusProcessor> constr = clazz.getConstructor(
                RadiusSetup.class, Integer.TYPE );
        return constr.newInstance( setup, mid );
    }

    /**
     * Builds a new list of every connection on every NAS at the time of the call.
     */
    protected List<C> getConnectionList()
    {
        final List<C> result = new ArrayList<>();
        for( N nas : nasList.nases() )
        for( C con : nas.connections() )
        {
            result.add( con );
        }
        return result;
    }

    public abstract String getStatus();

    /**
     * Scans every connection of every NAS on each call, so each MBean count getter costs a full
     * pass.
     */
    private int getConnectionsCount( Status status )
    {
        int result = 0;
        for( N nas : nasList.nases() )
        for( C con : nas.connections() )
        {
            if( con.getStatus() == status )
                result++;
        }
        return result;
    }

    @MBeanAttribute
    public int getActiveConnectionsCount()
    {
        return getConnectionsCount( Status.working );
    }

    @MBeanAttribute
    public int getSuspendedConnectionCount()
    {
        return getConnectionsCount( Status.suspended );
    }

    @MBeanAttribute
    public int getStoppedConnectionCount()
    {
        return getConnectionsCount( Status.stopped );
    }

    @MBeanAttribute
    public int getAccountingStartPerMinute()
    {
        return accountingStartCounter.getCount();
    }

    @MBeanAttribute
    public int getAccountingStopPerMinute()
    {
        return accountingStopCounter.getCount();
    }

    @MBeanAttribute
    public int getAccountingUpdatePerMinute()
    {
        return accountingUpdateCounter.getCount();
    }

    @MBeanAttribute
    public int getAccessAcceptPerMinute()
    {
        return authenticationAcceptCounter.getCount();
    }

    @MBeanAttribute
    public int getAccessRejectPerMinute()
    {
        return authenticationRejectCounter.getCount();
    }

    @MBeanAttribute
    public int getAccessRequestIgnorePerMinute()
    {
        return authenticationIgnoreCount.getCount();
    }

    @MBeanAttribute
    public int getAccountingUpdateIgnorePerMinute()
    {
        return accountingUpdateIgnoreCount.getCount();
    }

    @MBeanAttribute
    public int getAntispamIgnorePerMinute()
    {
        return antispamIgnoreCount.getCount();
    }

    /**
     * Drops sessions whose kill time has passed, which bounds the size of sessionMap.
     */
    class RadiusSessionCleaner implements Runnable
    {
        @Override
        public void run()
        {
            NestedContext.push( "radius" );
            try
            {
                // The time is read once, so the whole pass uses a single cutoff.
                final long time = System.currentTimeMillis();
                for( Iterator<Entry<State, RadiusSession<N, P>>> i = sessionMap.entrySet().iterator(); i.hasNext(); )
                {
                    // Removal goes through the map's own iterator, which does not throw
                    // ConcurrentModificationException while request threads are adding sessions.
                    if( time > i.next().getValue().killTime )
                        i.remove();
                }

                if( logger.isDebugEnabled() )
                    logger.debug( "After clean old rad sessions: " + sessionMap.size() );
            }
            finally
            {
                NestedContext.pop();
            }
        }
    }
}
