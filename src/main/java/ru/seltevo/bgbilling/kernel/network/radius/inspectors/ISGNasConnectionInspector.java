/*
 * Sends RADIUS Disconnect (PoD) requests for NAS connections to a configured host and port, and
 * listens on the same UDP channel for the NAS's replies. Host, port, secret and the set of
 * identifying attributes come from "nas.inspector.radius.*" parameters. The NAS address and the
 * constructor's secret are the fallbacks. sendKillRequest builds a packet with createRequest,
 * signs and sends it with send, and returns its identifier. Replies reach the listener's onPacket
 * while onIdle polls the channel. A Disconnect-NAK carrying NAS-Port is reported through
 * fireNotKilled. No check requests are sent.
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
import ru.seltevo.bgbilling.kernel.network.radius.nas.NasConnection;
import ru.seltevo.bgbilling.kernel.network.radius.nas.NasConnectionInspector;
import ru.seltevo.common.ParameterMap;
import ru.seltevo.common.Utils;
import ru.seltevo.common.io.DatagramChannelListener;

public class ISGNasConnectionInspector
    extends NasConnectionInspector
{
    private static final Logger logger = Logger.getLogger( ISGNasConnectionInspector.class );

    /**
     * Destination of requests; resolved with InetAddress.getByName on every send, so a hostname
     * change in DNS takes effect without a restart.
     */
    private String host;
    private int port;
    /**
     * Shared secret used to sign outgoing packets; taken from the parameters, or from the
     * constructor's secret bytes when the parameter is absent.
     */
    private byte[] secret;
    /**
     * Names of identifying attributes to put in requests; an empty set means all six known
     * attributes are sent.
     */
    private Set<String> attributes = new HashSet<String>();
    /**
     * Extra attributes appended to every Disconnect request; stays null when the parameter is
     * blank.
     */
    private RadiusAttributeSet podFixedAttributes;
    /**
     * Next packet identifier; read and advanced only in createRequest, and kept in the range
     * 0..255.
     */
    private int identifier = 0;

    /**
     * Соединения, ожидающие ответа на CoA-запрос, по идентификатору пакета.
     */
    private ConcurrentMap<Long, WeakReference<NasConnection<?>>> modifyQueue =
        new ConcurrentHashMap<Long, WeakReference<NasConnection<?>>>();

    /**
     * UDP channel used both to send requests and to receive replies; onPacket is invoked for each
     * incoming datagram.
     */
    private DatagramChannelListener listener = new DatagramChannelListener( -1, 262144 )
    {
        @Override
        public void onPacket( SocketAddress clientAddress, ByteBuffer data )
        {
            try
            {
                // Any parse or cast failure falls through to the catch below and is only logged,
                // so one bad datagram does not stop the listener.
                RadiusPacket response = RadiusPacket.parse( data );
                if( response.getCode() == RadiusPacket.DISCONNECT_NAK )
                {
                    // NAS-Port is read as an integer attribute; a NAK without it is ignored
                    // because there is no key to report.
                    RadiusAttribute.RadiusAttributeInteger nasPortAttribute = (RadiusAttribute.RadiusAttributeInteger)response.getAttribute( -1, RadiusDictionary.NAS_Port );
                    if( nasPortAttribute != null )
                    {
                        // The int is widened as unsigned, so a port such as 0xFFFFFFFF becomes
                        // "4294967295" rather than "-1".
                        String nasPort = String.valueOf( Utils.unsignedIntToLong( nasPortAttribute.getValue().intValue() ) );
                        fireNotKilled( nasPort );
                    }
                }
                else if( response.getCode() == RadiusPacket.CoA_ACK || response.getCode() == RadiusPacket.CoA_NAK )
                {
                    WeakReference<NasConnection<?>> conRef = modifyQueue.remove( (int)response.identifier );
                    // A missing entry and a weak reference whose connection was already collected
                    // both give null, and the reply is then dropped.
                    NasConnection<?> con = conRef != null ? conRef.get() : null;
                    // соединение не найдено, его уже нет или оно перезаведено
                    if( con != null )
                    {
                        ((Session)con.getSession()).addLogInfo( new StringBuilder( "CoA packet response " ).append( response.getCode() ).toString() );
                        if( response.getCode() == RadiusPacket.CoA_ACK )
                        {
                            // Only an ACK is reported as a successful modification; a NAK is just
                            // written to the session log.
                            fireModified( con, response.identifier);
                        }
                    }
                }
            }
            catch( Exception e )
            {
                // Failures are logged and swallowed so the listener keeps serving later packets.
                logger.error( e.getMessage(), e );
            }
        }
    };

    public ISGNasConnectionInspector( RadiusSetup setup, InetAddress nasIPAddress, byte[] secret,
        Map<String, ? extends NasConnection<?>> connections, ParameterMap params, NasConnectionInspector old )
    {
        super( setup, nasIPAddress, secret, connections, params, old );
        String keyPrefix = "nas.inspector.radius.";
        // Every value falls back to a default when its parameter is missing: host to the NAS IP,
        // port to 0, secret to the constructor's secret.
        host = params.get( keyPrefix+"host", nasIPAddress.getHostAddress() );
        port = params.getInt( keyPrefix+"port", 0 );
        // The secret is converted with the platform default charset both ways, so non-ASCII
        // secrets depend on that charset.
        this.secret = params.get( keyPrefix+"secret", new String( secret ) ).getBytes();
        String attributes = params.get( keyPrefix+"attributes", "" );
        // Blank tokens are skipped, so an empty or absent "attributes" value leaves the set empty
        // and every identifying attribute is sent.
        for( String token : attributes.split("\\s*;\\s*") )
        {
            if( Utils.notBlankString( token ) )
            {
                this.attributes.add( token );
            }
        }
        String podFixedAttributes = params.get( "nas.inspector.pod.fixed.attributes", "" );
        if( Utils.notBlankString( podFixedAttributes ) )
        {
            this.podFixedAttributes = RadiusAttributeSet.newRadiusAttributeSet( podFixedAttributes );
        }
        // The channel is opened here, so replies can arrive as soon as the first request is sent.
        listener.init();
    }

    @Override
    public void preDestroy()
    {
        super.preDestroy();
        // The channel is closed after the base class has been torn down.
        listener.shutdown();
    }

    @Override
    protected void sendCheckRequest( NasConnection<?> con )
    {
    }

    private RadiusPacket createRequest( byte code, NASSession session )
    {
        // Uses the current value and then advances it; for example, 255 is used and the field
        // becomes 256, which is reset to 0 below, so the next packet gets 0.
        int identifier = this.identifier++;
        if( this.identifier >= 256 )
        {
            this.identifier = 0;
        }
        RadiusPacket packet = new RadiusPacket( code, (byte)(identifier & 0xff) );

        // The same test repeats for each attribute: either no filter is configured or the
        // attribute is named in it.
        if( attributes.size() == 0 || attributes.contains( "NAS-Port" ) )
        {
            // A NAS port that does not parse as an int is sent as 0.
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
            // The session address, held as a long, is converted through its dotted string form
            // into the int the attribute expects.
            packet.setAttribute( new RadiusAttribute.RadiusAttributeIpAddr( -1, RadiusDictionary.Framed_IP_Address, IPUtils.convertStringIPtoInt( IPUtils.convertLongIpToString( session.getIpAddress() ) ) ) );
        }
        if( attributes.size() == 0 || attributes.contains( "NAS-IP-Address" ) )
        {
            int address = Utils.convertBytesToInt( nas.getNasIPAddress().getAddress() );
            // An all-zero NAS address is left out of the packet.
            if( address != 0 )
            {
                packet.setAttribute( new RadiusAttribute.RadiusAttributeIpAddr( -1, RadiusDictionary.NAS_IP_Address, address ) );
            }
        }
        if( attributes.size() == 0 || attributes.contains( "NAS-Identifier" ) )
        {
            packet.setAttribute( new RadiusAttribute.RadiusAttributeString( -1, RadiusDictionary.NAS_Identifier, nas.getNasIdentifier() ) );
        }

        // Fixed attributes are added after the identifying ones and only to Disconnect requests.
        if( code == RadiusPacket.DISCONNECT_REQUEST && podFixedAttributes != null )
        {
            packet.addAttributes( podFixedAttributes );
        }
        return packet;
    }

    private void send( RadiusPacket packet, NASSession session )
        throws SocketException, InvalidKeyException, NoSuchAlgorithmException
    {
        // A fixed 4096-byte buffer; flip sets the limit to the bytes written, so only the encoded
        // packet is sent.
        ByteBuffer bb = ByteBuffer.wrap(new byte[ 4096 ]);
        packet.write( bb, secret );
        bb.flip();

        try
        {
            // Send errors are logged into the session and not rethrown, so sendKillRequest still
            // returns the identifier even if the datagram did not leave.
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
            session.addLogInfo( new StringBuilder( "PoD reset packet on " ).append(host).append(":").append( port ).append( "\n" ).append( packet.toString() ).toString() );
            // The identifier is returned so the caller can match it with later replies; -1 below
            // signals that the request could not be built or signed.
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
        // Waits up to 500 ms for activity; after any, keeps selecting with 50 ms waits until one
        // returns 0, so a burst of replies is drained in one idle call.
        if( listener.select( 500L ) > 0 )
        {
            while( listener.select( 50 ) > 0 )
            {
            }
        }
    }
}
