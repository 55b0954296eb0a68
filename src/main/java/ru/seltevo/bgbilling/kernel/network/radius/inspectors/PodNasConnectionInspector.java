/*
 * Sends RADIUS Disconnect (PoD) and CoA requests for NAS connections and handles their replies on
 * one UDP channel. Target host, port, secret and identifying attributes are read first from
 * "nas.inspector.radius.*" and then from "nas.inspector.pod.*". sendKillRequest and
 * sendModifyRequest both build packets with createRequest and transmit them with send. A CoA
 * request registers its connection in modifyQueue under the packet identifier before sending. The
 * listener's onPacket later removes that entry on CoA-ACK/NAK and reports success through
 * fireModified. Disconnect-NAKs with NAS-Port go to fireNotKilled. onIdle drives the polling of
 * the channel.
 */
package ru.seltevo.bgbilling.kernel.network.radius.inspectors;

import seltevo.billing.common.IPUtils;
import seltevo.billing.server.call.bean.Session;
import seltevo.billing.server.processor.NASSession;
import seltevo.billing.server.radius.RadiusSetup;

import java.lang.ref.WeakReference;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.net.SocketException;
import java.nio.ByteBuffer;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.Collections;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import org.apache.log4j.Logger;

import ru.seltevo.bgbilling.kernel.network.radius.RadiusAttribute;
import ru.seltevo.bgbilling.kernel.network.radius.RadiusAttributeSet;
import ru.seltevo.bgbilling.kernel.network.radius.RadiusDictionary;
import ru.seltevo.bgbilling.kernel.network.radius.RadiusPacket;
import ru.seltevo.bgbilling.kernel.network.radius.RadiusUtils;
import ru.seltevo.bgbilling.kernel.network.radius.nas.Nas;
import ru.seltevo.bgbilling.kernel.network.radius.nas.NasConnection;
import ru.seltevo.bgbilling.kernel.network.radius.nas.NasConnectionInspector;
import ru.seltevo.common.ParameterMap;
import ru.seltevo.common.Utils;
import ru.seltevo.common.io.DatagramChannelListener;

public class PodNasConnectionInspector
    extends NasConnectionInspector
{
    private static final Logger logger = Logger.getLogger( PodNasConnectionInspector.class );

    private String host;
    private int port;
    private byte[] secret;
    /**
     * Names of identifying attributes to include; an empty set means all six known ones are sent.
     */
    private Set<String> attributes = new HashSet<String>();
    /**
     * Attributes appended to every CoA request, or null when none are configured.
     */
    private RadiusAttributeSet coaFixedAttributes;
    /**
     * Attributes appended to every Disconnect request, or null when none are configured.
     */
    private RadiusAttributeSet podFixedAttributes;
    /**
     * Last used packet identifier; createRequest advances it before use and keeps it in 0..255.
     */
    private int identifier = 0;

    /**
     * Соединения, ожидающие ответа на CoA-запрос, по идентификатору пакета.
     */
    private ConcurrentMap<Integer, WeakReference<NasConnection<?>>> modifyQueue =
        new ConcurrentHashMap<Integer, WeakReference<NasConnection<?>>>();

    /**
     * When set, each CoA also carries the connection's own RADIUS attributes before the
     * authorization attributes.
     */
    private boolean sendCoAAllAttributes;
    /**
     * When set, outgoing CoA packets and the replies matched to them are written to the RADIUS
     * log.
     */
    private boolean logCoa = false;
    /**
     * When set, sendModifyRequest sends a Disconnect instead of a CoA.
     */
    private boolean sendPodInsteadCoa = false;

    private DatagramChannelListener listener = new DatagramChannelListener( -1, 262144 )
    {
        @Override
        public void onPacket( SocketAddress clientAddress, ByteBuffer data )
        {
            try
            {
                // Any parse, cast or logging failure is caught below and only logged, so the
                // listener keeps running.
                RadiusPacket response = RadiusPacket.parse( data );
                if( response.getCode() == RadiusPacket.DISCONNECT_NAK )
                {
                    RadiusAttribute.RadiusAttributeInteger nasPortAttribute = (RadiusAttribute.RadiusAttributeInteger)response.getAttribute( -1, RadiusDictionary.NAS_Port);
                    if( nasPortAttribute != null )
                    {
                        // The NAS-Port int is widened as unsigned, so 0xFFFFFFFF is reported as
                        // "4294967295".
                        String nasPort = String.valueOf( Utils.unsignedIntToLong( nasPortAttribute.getValue().intValue() ) );
                        fireNotKilled( nasPort );
                    }
                }
                else if( response.getCode() == RadiusPacket.CoA_ACK || response.getCode() == RadiusPacket.CoA_NAK )
                {
                    // The key is the identifier as an int, the same form used by put in
                    // sendModifyRequest; removing it means a duplicate reply finds nothing.
                    WeakReference<NasConnection<?>> conRef = modifyQueue.remove( (int)response.identifier );
                    NasConnection<?> con = conRef != null ? conRef.get() : null;
                    // соединение не найдено, его уже нет или оно перезаведено
                    if( con != null )
                    {
                        ((Session)con.getSession()).addLogInfo( new StringBuilder("CoA packet response:\n").append( response.toString() ).toString() );
                        if( response.getCode() == RadiusPacket.CoA_ACK )
                        {
                            // Only an ACK counts as a successful modification; a NAK is only
                            // written to the session log.
                            fireModified( con, response.identifier );
                        }

                        // запись полученного ответа в RADIUS-лог
                        if (logCoa)
                        {
                            NASSession session = (NASSession)con.getSession();
                            // The reply is logged with the session's start time and log record id
                            // so it is grouped with that session's RADIUS records.
                            RadiusUtils.addToLog(setup, ((RadiusSetup)setup).getModuleId(), response, ((Session)session).getStartTime().getTime(), ((Session)session).getLogRecordId() );
                        }
                    }
                }
            }
            catch( Exception e )
            {
                logger.error( e.getMessage(), e );
            }
        }
    };

    public PodNasConnectionInspector( RadiusSetup setup, InetAddress nasIPAddress, byte[] secret,
        Map<String, ? extends NasConnection<?>> connections, ParameterMap params, NasConnectionInspector old )
    {
        super( setup, nasIPAddress, secret, connections, params, old );

        String oldHostKey = "nas.inspector.pod.host";
        String oldPortKey = "nas.inspector.pod.port";
        String oldSecretKey = "nas.inspector.pod.secret";
        String oldAttributesKey = "nas.inspector.pod.attributes";

        // The newer "nas.inspector.radius.*" keys win; the "nas.inspector.pod.*" keys are used
        // only when the newer ones are absent, and then the NAS address, port 0 and the
        // constructor secret.
        host = params.get( "nas.inspector.radius.host",
        params.get("nas.inspector.pod.host", nasIPAddress.getHostAddress() ) );
        port = params.getInt( "nas.inspector.radius.port",
        params.getInt("nas.inspector.pod.port", 0  ) );
        // The secret string is converted to bytes with the platform default charset.
        this.secret = params.get( "nas.inspector.radius.secret",
            params.get("nas.inspector.pod.secret", new String( secret ) ) ).getBytes();


        String attributes = params.get( "nas.inspector.radius.attributes",
            params.get("nas.inspector.pod.attributes", "" ) );
        // Semicolon-separated list with optional whitespace; blank tokens are skipped, so an empty
        // value leaves the filter empty.
        for( String token : attributes.split("\\s*;\\s*") )
        {
            if( Utils.notBlankString( token ) )
            {
                this.attributes.add( token );
            }
        }
        String coaFixedAttributes = params.get( "nas.inspector.coa.fixed.attributes", "" );
        if( Utils.notBlankString( coaFixedAttributes ) )
        {
            this.coaFixedAttributes = RadiusAttributeSet.newRadiusAttributeSet( coaFixedAttributes );
        }
        String podFixedAttributes = params.get( "nas.inspector.pod.fixed.attributes", "" );
        if( Utils.notBlankString( podFixedAttributes ) )
        {
            this.podFixedAttributes = RadiusAttributeSet.newRadiusAttributeSet( podFixedAttributes );
        }
        // Each of these switches is on only when its parameter equals 1; any other number keeps it
        // off.
        sendCoAAllAttributes = params.getInt( "nas.inspector.coa.send.all.attributes", 0) == 1;
        //если соответствующая опция стоит, то CoA-запросы и ответы на них будут писаться в RADIUS-лог
        logCoa = params.getInt( "coa.log", 0) == 1;
        logger.info( "logCoa=" + logCoa);

        sendPodInsteadCoa = params.getInt( "nas.inspector.send.pod.instead.coa", 0 ) == 1;

        // The channel is opened at construction so replies can be received as soon as requests go
        // out.
        listener.init();
    }

    @Override
    protected void init( Nas<?, ?, ?> nas )
    {
        super.init( nas );
    }

    @Override
    public void preDestroy()
    {
        super.preDestroy();
        // The channel is closed after the base class teardown.
        listener.shutdown();
    }

    @Override
    protected void sendCheckRequest( NasConnection<?> con )
    {
    }

    private RadiusPacket createRequest( byte code, NASSession session )
    {
        // Pre-increment with wrap: starting from 0 the first packet gets 1, and after 255 the next
        // gets 0.
        identifier = (identifier + 1) % 256;

        RadiusPacket packet = new RadiusPacket( code, (byte)(identifier & 0xFF ) );

        // The same test repeats for each attribute: no filter is configured, or the filter names
        // this attribute.
        if( attributes.size() == 0 || attributes.contains( "NAS-Port" ) )
        {
            // A NAS port that is not a valid int is sent as 0.
            packet.setAttribute( new RadiusAttribute.RadiusAttributeInteger( -1, RadiusDictionary.NAS_Port, Utils.parseInt( session.getNasPort(), 0 ) ) );
        }
        if( attributes.size() == 0 || attributes.contains( "Acct-Session-Id" ) )
        {
            packet.setAttribute( new RadiusAttribute.RadiusAttributeString( -1, RadiusDictionary.Acct_Session_Id, session.getAcctSessionId() ) );
        }
        if( attributes.size() == 0 || attributes.contains( "User-Name" ) )
        {
            packet.setAttribute( new RadiusAttribute.RadiusAttributeString( -1, RadiusDictionary.User_Name, session.getLoginName() ) );
        }
        if( attributes.size() == 0 || attributes.contains( "Framed-IP-Address" ) )
        {
            // The session address, stored as a long, is converted through its dotted string form
            // to the int the attribute takes.
            packet.setAttribute( new RadiusAttribute.RadiusAttributeIpAddr( -1, RadiusDictionary.Framed_IP_Address, IPUtils.convertStringIPtoInt( IPUtils.convertLongIpToString( session.getIpAddress() ) ) ) );
        }
        if( attributes.size() == 0 || attributes.contains( "NAS-IP-Address" ) )
        {
            int address = Utils.convertBytesToInt( nas.getNasIPAddress().getAddress() );
            // An all-zero NAS address is omitted.
            if( address != 0 )
            {
                packet.setAttribute( new RadiusAttribute.RadiusAttributeIpAddr( -1, RadiusDictionary.NAS_IP_Address, address  ) );
            }
        }
        if( attributes.size() == 0 || attributes.contains( "NAS-Identifier" ) )
        {
            packet.setAttribute( new RadiusAttribute.RadiusAttributeString( -1, RadiusDictionary.NAS_Identifier, nas.getNasIdentifier() ) );
        }

        // A request gets at most one set of fixed attributes: CoA requests get the CoA set,
        // Disconnect requests get the PoD set.
        if( code == RadiusPacket.CoA_REQUEST && coaFixedAttributes != null )
        {
            packet.addAttributes( coaFixedAttributes );
        }
        else if( code == RadiusPacket.DISCONNECT_REQUEST && podFixedAttributes != null )
        {
            packet.addAttributes( podFixedAttributes );
        }

        return packet;
    }

    private void send( RadiusPacket packet, NASSession session )
        throws SocketException, InvalidKeyException, NoSuchAlgorithmException
    {
        // The packet is encoded and signed into a 4096-byte buffer; flip limits the datagram to
        // the bytes written.
        ByteBuffer bb = ByteBuffer.wrap(new byte[ 4096 ]);
        packet.write( bb, secret );
        bb.flip();

        try
        {
            // The host is resolved on every send; any send error is logged to the session and not
            // rethrown, so callers still get the packet identifier.
            listener.send( new InetSocketAddress( InetAddress.getByName( host ), port ), bb );
        }
        catch( Exception e )
        {
            session.addLogError( e.getMessage() );
            logger.error( e.getMessage(), e );
        }
    }

    @Override
    protected long sendKillRequest( NasConnection<?> con )
    {
        NASSession session = (NASSession)con.getSession();
        try
        {
            RadiusPacket packet = createRequest( RadiusPacket.DISCONNECT_REQUEST, session );
            send( packet, session );
            session.addLogInfo( new StringBuilder("PoD reset packet on ").append(host).append(":").append( port ).append( "\n" ).append( packet.toString() ).toString() );
            // The identifier lets the caller match this request with later replies; -1 below means
            // the request was not built or signed.
            return packet.identifier;
        }
        catch( Exception e )
        {
            session.addLogError( e.getMessage() );
            logger.error( e.getMessage(), e );
            return -1L;
        }
    }

    @Override
    protected long sendModifyRequest( NasConnection<?> con )
    {
        // In this mode no modifyQueue entry is made, so results come only through the Disconnect
        // path.
        if( sendPodInsteadCoa )
            return sendKillRequest( con );

        NASSession session = (NASSession)con.getSession();
        RadiusAttributeSet attributeSet = con.getAuthorizationAttributes();
        // Without authorization attributes there is nothing to change, so no packet is built and
        // -1 is returned.
        if(attributeSet == null)
        {
            session.addLogError( "CoA attributes is null!" );
            return -1L;
        }
        try
        {
            RadiusPacket packet = createRequest( RadiusPacket.CoA_REQUEST, session );
            // Attribute order in the packet: identifying attributes, then optionally every
            // connection attribute, then the authorization attributes.
            if (sendCoAAllAttributes)
                con.addRadiusAttributes(packet, Collections.<Integer>emptySet(), null, null);
            packet.addAttributes(attributeSet);
            // Registered before sending so that a fast reply still finds its connection; an entry
            // with the same identifier from 256 requests earlier is overwritten.
            modifyQueue.put( (int)packet.identifier, new WeakReference<NasConnection<?>>(con) );
            send( packet, session );
            session.addLogInfo( new StringBuilder("CoA packet on ").append(host).append(":").append( port ).append( "\n" ).append( packet.toString() ).toString() );
            if( logCoa)
            {
                // The outgoing CoA is logged under the session's start time and log record id,
                // matching how the reply is logged in onPacket.
                RadiusUtils.addToLog( setup, ((RadiusSetup)setup).getModuleId(), packet, ((Session)session).getStartTime().getTime(), ((Session)session).getLogRecordId() );
            }
            return packet.identifier;
        }
        catch( Exception e )
        {
            session.addLogError( e.getMessage() );
            logger.error( e.getMessage(), e );
            return -1L;
        }
    }

    @Override
    protected void onIdle()
        throws InterruptedException
    {
        // Waits up to 500 ms for the channel; after any activity, keeps selecting with 50 ms waits
        // until one returns 0, so bursts of replies are drained in a single call.
        if( listener.select( 500L ) > 0 )
        {
            while( listener.select( 50 ) > 0 )
            {
            }
        }
    }
}
