/*
 * Hands out IPv4 addresses from a configured range, one per client hardware address, and answers
 * DHCP requests. Listener wraps each datagram in a DhcpListenerWorker over a copy of its bytes;
 * the worker parses the packet and calls processRequest. Only boot requests are handled: DISCOVER
 * gets OFFER, REQUEST gets ACK, or NAK when the client asks for a different address, and RELEASE
 * frees the binding. All requests share the MAC-to-address map, and lease is synchronized so two
 * clients cannot pick the same free address. Bindings live only in memory and are removed only on
 * RELEASE.
 */
package ru.seltevo.bgbilling.kernel.network.dhcp;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.nio.ByteBuffer;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.log4j.Logger;

import ru.seltevo.bgbilling.kernel.network.processor.DatagramListener;
import ru.seltevo.bgbilling.kernel.network.processor.ProcessorRequest;
import ru.seltevo.bgbilling.server.util.Setup;
import ru.seltevo.common.Utils;
import ru.seltevo.common.model.Id;
import ru.seltevo.common.worker.ThreadContext;
import seltevo.billing.common.IPUtils;

/**
 * Пример DHCP процессора (часть модуля, выдающего адреса): адреса из диапазона dhcp.pool.from..dhcp.pool.to
 * закрепляются за MAC адресом клиента; DISCOVER - OFFER, REQUEST своего адреса - ACK, чужого - NAK.
 * Ответ уходит релей-агенту (giaddr:67) или, без релея, на порт 68 клиента. Опции ответа - dhcp.option.* (имена
 * и значения как {@link DhcpOption#parseOption}), срок аренды dhcp.leaseTime (сек).
 * <pre>
 * java ru.seltevo.bgbilling.kernel.network.dhcp.SimpleDhcpProcessor [setup]   (dhcp.host, dhcp.port - слушатель)
 * </pre>
 */
public class SimpleDhcpProcessor
    extends DhcpProcessor<Id>
{
    private static final Logger log = Logger.getLogger( SimpleDhcpProcessor.class );

    private final long poolFrom;
    private final long poolTo;
    private final byte[] serverIdentifier;
    private final int leaseTime;

    /**
     * MAC (hex) - адрес.
     */
    private final Map<String, Long> leases = new ConcurrentHashMap<String, Long>();

    public SimpleDhcpProcessor( Setup setup )
    {
        super( setup, "dhcp", 0 );
        this.poolFrom = IPUtils.convertStringIPtoInt( setup.get( "dhcp.pool.from", "0.0.0.0" ) ) & 0xFFFFFFFFL;
        this.poolTo = IPUtils.convertStringIPtoInt( setup.get( "dhcp.pool.to", "0.0.0.0" ) ) & 0xFFFFFFFFL;
        this.serverIdentifier = Utils.convertIntToBytes( IPUtils.convertStringIPtoInt( setup.get( "dhcp.server.identifier", "127.0.0.1" ) ) );
        this.leaseTime = setup.getInt( "dhcp.leaseTime", 3600 );
    }

    /**
     * Адрес клиента: уже выданный или первый свободный; null - диапазон исчерпан.
     */
    private synchronized Long lease( String mac )
    {
        // A client that already holds an address always gets the same one back.
        Long address = leases.get( mac );
        if( address != null )
        {
            return address;
        }
        for( long a = poolFrom; a <= poolTo && a > 0; a++ )
        {
            if( !leases.containsValue( a ) )
            {
                leases.put( mac, a );
                return a;
            }
        }
        return null;
    }

    @Override
    public void processRequest( DhcpListenerWorker<Id> worker, SocketAddress socketAddress, DhcpPacket packet )
        throws Exception
    {
        // Only BOOTREQUEST messages are handled; replies from other servers are ignored.
        if( packet.op != DhcpPacket.OP_BOOT_REQUEST )
        {
            return;
        }

        // The binding key is the hex form of the whole chaddr array.
        final String mac = Utils.bytesToHexString( packet.chaddr );
        final int type = packet.messageType;

        // Any message type other than DISCOVER and REQUEST gets no answer; RELEASE also drops the
        // binding, so the address can go to the next client.
        if( type != DhcpPacket.DHCP_DISCOVER && type != DhcpPacket.DHCP_REQUEST )
        {
            if( type == DhcpPacket.DHCP_RELEASE )
            {
                leases.remove( mac );
            }
            return;
        }

        // REQUEST goes through lease too, so an unknown client is first bound to a free address
        // and its request is then checked against that address.
        final Long address = lease( mac );
        if( address == null )
        {
            log.warn( "No free address for " + mac );
            return;
        }
        // The cast to int keeps the same 32 bits as the unsigned long.
        final byte[] yiaddr = Utils.convertIntToBytes( (int)address.longValue() );

        DhcpPacket response = packet.createResponse();
        response.setOption( DhcpPacket.OPTION_SERVER_IDENTIFIER, serverIdentifier );

        if( type == DhcpPacket.DHCP_DISCOVER )
        {
            response.messageType = DhcpPacket.DHCP_OFFER;
        }
        else
        {
            DhcpOption requested = packet.getOption( DhcpPacket.OPTION_REQUESTED_IP_ADDRESS );
            // The requested-address option wins over ciaddr. A missing or all-zero value means no
            // preference and is ACKed; any other value that differs from the binding gets a NAK.
            byte[] wanted = requested != null ? requested.value : packet.ciaddr;
            if( wanted != null && !java.util.Arrays.equals( wanted, new byte[4] ) && !java.util.Arrays.equals( wanted, yiaddr ) )
            {
                response.messageType = DhcpPacket.DHCP_NAK;
                // The NAK goes out before yiaddr, lease time and configured options are set, so it
                // carries only the server identifier.
                send( worker, packet, response );
                return;
            }
            response.messageType = DhcpPacket.DHCP_ACK;
        }

        response.yiaddr = yiaddr;
        response.setOption( DhcpPacket.OPTION_IP_ADDRESS_LEASE_TIME, Utils.convertIntToBytes( leaseTime ) );
        // Options are parsed from the dhcp.option.* settings for each reply; entries that
        // parseOption cannot read are skipped.
        for( Map.Entry<String, String> e : setup.sub( "dhcp.option." ).entrySet() )
        {
            DhcpOption option = DhcpOption.parseOption( e.getKey(), e.getValue() );
            if( option != null )
            {
                response.setOption( option );
            }
        }

        send( worker, packet, response );
    }

    private void send( DhcpListenerWorker<Id> worker, DhcpPacket request, DhcpPacket response )
        throws Exception
    {
        InetSocketAddress to;
        // Target order: the relay agent's giaddr on port 67, then the client's ciaddr on port 68,
        // otherwise a broadcast on port 68.
        if( request.isFromRelayAgent() )
        {
            to = new InetSocketAddress( InetAddress.getByAddress( request.giaddr ), 67 );
        }
        else if( request.isClientAddressSet() )
        {
            to = new InetSocketAddress( InetAddress.getByAddress( request.ciaddr ), 68 );
        }
        else
        {
            to = new InetSocketAddress( InetAddress.getByName( "255.255.255.255" ), 68 );
        }
        worker.send( to, response );
    }

    /**
     * Слушатель: каждая датаграмма - задача {@link DhcpListenerWorker} в пуле.
     */
    public static class Listener
        extends DatagramListener
    {
        private final SimpleDhcpProcessor processor;

        public Listener( String host, int port, SimpleDhcpProcessor processor )
        {
            super( host, port, 1024 * 1024, 4, 0, processor, "dhcp", "dhcp" );
            this.processor = processor;
        }

        @Override
        public ThreadContext newThreadContext()
        {
            return new ThreadContext();
        }

        @Override
        public ProcessorRequest<?> newRequest( SocketAddress clientAddress, long millis, ByteBuffer data, int waitThreadCount )
        {
            // Only the datagram's remaining bytes are copied into a buffer owned by the worker;
            // the flip makes position 0 to limit the whole datagram.
            ByteBuffer copy = ByteBuffer.allocate( data.remaining() );
            copy.put( data.duplicate() );
            copy.flip();
            return new DhcpListenerWorker<Id>( this, processor, clientAddress, millis, copy );
        }
    }

    public static void main( String[] args )
        throws Exception
    {
        Setup setup = new Setup( args.length > 0 ? args[0] : "data" );
        Setup.setSetup( setup );
        SimpleDhcpProcessor processor = new SimpleDhcpProcessor( setup );
        Listener listener = new Listener( setup.get( "dhcp.host", "127.0.0.1" ), setup.getInt( "dhcp.port", 67 ), processor );
        listener.start();
        log.info( "DHCP processor listens on " + setup.get( "dhcp.host", "127.0.0.1" ) + ":" + setup.getInt( "dhcp.port", 67 ) );
    }
}
