/*
 * Base for DHCP server logic: it derives a byte key for each client from the request, tracks which
 * addresses are offered or occupied, parses address strings from setup, and picks where each reply
 * is sent on the shared channel. Subclasses supply processRequest, adminCommand and getIpAddress.
 * Occupied and offered addresses live in two maps, and each map is paired with a DelayQueue of
 * OccupiedIP deadlines. init starts one daemon cleaner per pair, which removes an address from its
 * map once its deadline passes. Each map is guarded by locking the map object itself, both in the
 * cleaners and in occupyIP.
 */
package seltevo.billing.server.ext.dhcp;

import seltevo.billing.common.IPUtils;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.DatagramChannel;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.DelayQueue;
import java.util.concurrent.Delayed;
import java.util.concurrent.TimeUnit;
import java.util.regex.Pattern;

import org.apache.log4j.Logger;

import ru.seltevo.common.Utils;

public abstract class DHCPProcessor {
    /**
     * Queue entry for one address. leaseTime is read as an absolute time in epoch milliseconds, so
     * getDelay reaches zero or below once that moment passes, and DelayQueue.take then releases
     * the entry. Ordering follows the deadline, while equals and hashCode look only at the packed
     * address.
     */
    protected static class OccupiedIP implements Delayed {
        protected final DHCPIpAddress ip;
        protected final long leaseTime;
        protected final int xid;

        public OccupiedIP(DHCPIpAddress ip, long leaseTime, int xid) {
            this.ip = ip;
            this.leaseTime = leaseTime;
            this.xid = xid;
        }

        @Override
        public long getDelay(TimeUnit unit) {
            System.out.println(ip + " getDelay");
            return unit.convert(leaseTime - System.currentTimeMillis(), TimeUnit.MILLISECONDS);
        }

        @Override
        public int compareTo(Delayed o) {
            return (int) (leaseTime - ((OccupiedIP) o).leaseTime);
        }

        @Override
        public boolean equals(Object obj) {
            if (ip.addressInt == ((OccupiedIP) obj).ip.addressInt) {
                return true;
            }
            return false;
        }

        @Override
        public int hashCode() {
            return ip.addressInt;
        }

        @Override
        public String toString() {
            return IPUtils.convertIpToString(ip.addressInt);
        }
    }

    protected static short FLAG_BROADCAST = 16384;

    protected static Logger log = Logger.getLogger("dhcp");

    protected final DHCPSetup setup;

    protected final DatagramChannel channel;

    /**
     * Four address bytes announced as this server's identity, taken from setup or else four zero
     * bytes.
     */
    protected final byte[] serverIdentifier;

    /**
     * Address key for the maps: the four bytes are packed big-endian into addressInt, which alone
     * decides equality and hash.
     */
    protected static class DHCPIpAddress {
        public final byte[] address;
        public final int addressInt;

        public DHCPIpAddress(byte[] addr) {
            this.address = addr;
            int addressInt = addr[3] & 0xFF;
            addressInt |= ((addr[2] << 8) & 0xFF00);
            addressInt |= ((addr[1] << 16) & 0xFF0000);
            addressInt |= ((addr[0] << 24) & 0xFF000000);
            this.addressInt = addressInt;
        }

        @Override
        public int hashCode() {
            return addressInt;
        }

        @Override
        public boolean equals(Object obj) {
            if (this == obj || this.addressInt == ((DHCPIpAddress) obj).addressInt) return true;

            return false;
        }

    }

    /**
     * Value stored against an address. id is the byte key built by getDHCPClientIdentifier, and
     * only id takes part in equals and hashCode, so two requests from one client with different
     * xid compare equal.
     */
    protected static class DHCPClientIdentifier {
        protected String gateId;
        protected final int xid;
        protected final byte[] id;
        private int hashCode = 0;

        @Override
        public int hashCode() {
            // The hash is cached on first use; when Arrays.hashCode yields 0 it is simply
            // recomputed on each call.
            if (hashCode == 0) hashCode = Arrays.hashCode(id);
            return hashCode;
        }

        @Override
        public boolean equals(Object obj) {
            if (this == obj)
                return true;
            if (obj == null)
                return false;
            if (obj instanceof DHCPClientIdentifier) {
                if (Arrays.equals(id, ((DHCPClientIdentifier) obj).id))
                    return true;
            }
            return false;
        }

        public DHCPClientIdentifier(int xid, byte[] id) {
            this.xid = xid;
            this.id = id;
        }
    }

    /**
     * Builds the client key in this order: the relay remote-id bytes if present, then either the
     * relay circuit-id bytes or, when there is no circuit id, the option 61 value if present, one
     * htype byte and the full chaddr array. With no relay data, no option 61 and a 16-byte chaddr,
     * the key is 17 bytes: htype followed by chaddr.
     */
    protected static DHCPClientIdentifier getDHCPClientIdentifier(DHCPPacket request) {
        byte[] id;
        DHCPPacket.DHCPSubOption circuit = null;
        DHCPPacket.DHCPSubOption remote = null;

        if (request.optionAgentInformation != null) {
            circuit = request.optionAgentInformation.getSubOption(AGENT_CIRCUIT_ID);
            remote = request.optionAgentInformation.getSubOption(AGENT_REMOTE_ID);
        }
        DHCPPacket.DHCPOption clientId = null;
        // The first pass only sums lengths so the array can be sized exactly; the second pass
        // copies in the same order.
        int len = 0;
        if (remote != null)
            len += remote.value.length;
        if (circuit != null)
            len += circuit.value.length;
        else {
            // опция 61 - client identifier
            clientId = request.getOption((byte) 61);
            if (clientId != null)
                len += clientId.value.length;
            len += 1 + request.chaddr.length;
        }
        id = new byte[len];
        len = 0;
        if (remote != null)
            System.arraycopy(remote.value, 0, id, len, (len += remote.value.length));
        if (circuit != null) {
            System.arraycopy(circuit.value, 0, id, len, circuit.value.length);
            len += circuit.value.length;
        } else {
            if (clientId != null) {
                System.arraycopy(clientId.value, 0, id, len, clientId.value.length);
                len += clientId.value.length;
            }
            id[len++] = request.htype;
            System.arraycopy(request.chaddr, 0, id, len, request.chaddr.length);
        }
        return new DHCPClientIdentifier(request.xid, id);
    }

    /**
     * Daemon thread draining one DelayQueue: take blocks until an entry's deadline passes, then
     * the address is removed from the matching map under that map's own lock. An interrupt is only
     * printed and the loop keeps going, so the thread runs until the JVM exits.
     */
    protected static class OccupiedIPCleaner extends Thread {
        private final Map<DHCPIpAddress, DHCPClientIdentifier> occupiedIPs;
        private final DelayQueue<OccupiedIP> occupiedIPQueue;

        public OccupiedIPCleaner(String name, Map<DHCPIpAddress, DHCPClientIdentifier> occupiedIPs, DelayQueue<OccupiedIP> occupiedIPQueue) {
            super(name);
            this.occupiedIPs = occupiedIPs;
            this.occupiedIPQueue = occupiedIPQueue;
            setDaemon(true);
        }

        @Override
        public void run() {
            while (true) {
                try {
                    OccupiedIP ip = occupiedIPQueue.take();
                    synchronized (occupiedIPs) {
                        occupiedIPs.remove(ip.ip);
                        if (log.isDebugEnabled())
                            log.debug("now is free: " + IPUtils.convertIpToString(ip.ip.addressInt));
                    }
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Address-to-client maps. HashMap is not thread-safe, so every access in this class locks the
     * map object itself.
     */
    protected final Map<DHCPIpAddress, DHCPClientIdentifier> occupiedIPs = new HashMap<DHCPIpAddress, DHCPClientIdentifier>(512);
    protected final Map<DHCPIpAddress, DHCPClientIdentifier> offeredIPs = new HashMap<DHCPIpAddress, DHCPClientIdentifier>(512);
    /**
     * Each queue holds the expiry deadlines for the map with the same prefix.
     */
    protected final DelayQueue<OccupiedIP> occupiedIPQueue = new DelayQueue<OccupiedIP>();
    protected final DelayQueue<OccupiedIP> offeredIPQueue = new DelayQueue<OccupiedIP>();

    protected static final byte AGENT_CIRCUIT_ID = (byte) 1;
    protected static final byte AGENT_REMOTE_ID = (byte) 2;

    protected static final InetAddress broadcastAddress;

    static {
        InetAddress address;
        try {
            // A numeric literal needs no name lookup; if the call still fails, the field is left
            // null.
            address = InetAddress.getByName("255.255.255.255");
        } catch (Exception e) {
            address = null;
            e.printStackTrace();
        }
        broadcastAddress = address;

    }

    /**
     * Port 68 is the DHCP client port. This field depends on the static block above having run
     * first, which the textual order guarantees.
     */
    protected static final InetSocketAddress broadcastAddress68 = new InetSocketAddress(broadcastAddress, 68);

    protected final Object mutex = new Object();

    /**
     * getServerIdentifier is called from the constructor, so a subclass override runs before that
     * subclass's own fields are initialised.
     */
    public DHCPProcessor(DHCPSetup setup, DatagramChannel channel) {
        this.setup = setup;
        this.channel = channel;
        this.serverIdentifier = getServerIdentifier(channel);
        log.info("dhcp.server.identifier=" + convertIPToString(serverIdentifier));
    }

    /**
     * Must be called once after construction; otherwise queued deadlines are never drained and
     * entries stay in the maps.
     */
    public void init() {
        // The cleaners are constructed and started here.
        new OccupiedIPCleaner("occupiedIpCleaner", occupiedIPs, occupiedIPQueue).start();
        new OccupiedIPCleaner("offeredIpCleaner", offeredIPs, offeredIPQueue).start();
    }

    /**
     * Reads dhcp.server.identifier from setup; a missing or unparsable value gives four zero
     * bytes.
     */
    protected byte[] getServerIdentifier(DatagramChannel channel) {
        String id = setup.get("dhcp.server.identifier", null);
        if (id != null) {
            byte[] result = convertStringToIP4(id);
            if (result != null)
                return result;
        }
        return new byte[4];
    }

    /**
     * Hook for subclasses, called through DHCPRequestThread from the listener's pool, so several
     * requests may run at once.
     */
    public void processRequest(InetSocketAddress requestAddress, DHCPPacket request) {
    }

    private final void sendResponse(InetSocketAddress address, DHCPPacket response) throws IOException {
        channel.send(ByteBuffer.wrap(response.serialize()), address);
    }

    /**
     * Picks the destination. Relayed requests go back to the relay's giaddr on port 67. A NAK, and
     * any request without a client address, is broadcast to port 68. Everything else is unicast to
     * ciaddr on port 68. Exceptions, including I/O errors, are printed and the reply is dropped.
     */
    public final void sendResponse(DHCPPacket request, DHCPPacket response) {
        try {
            if (request.isFromRelayAgent()) { // от agent'а?
                sendResponse(new InetSocketAddress(InetAddress.getByAddress(request.giaddr), 67), response);
                return;
            }
            if (response.messageType == 6) { // если NAK, то отправляем broadcast
                sendResponseBroadcast(response);
                return;
            }
            if (!request.isClientAddressSet()) { // нет ещё адреса клиента?
                // Both branches broadcast, so the flag does not change the destination.
                if ((request.flags & FLAG_BROADCAST) > 0) { // broadcast?
                    sendResponseBroadcast(response);
                    return;
                }
                // иначе тоже отправляем broadcast
                sendResponseBroadcast(response);
                return;
            }
            // пакет от клиента с заполненным адресом клиента
            sendResponse(new InetSocketAddress(InetAddress.getByAddress(request.ciaddr), 68), response);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Needs SO_BROADCAST, which DHCPSocketListener enables on the channel's socket.
     */
    private final void sendResponseBroadcast(DHCPPacket response) {
        try {
            channel.send(ByteBuffer.wrap(response.serialize()), broadcastAddress68);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void adminCommand(DHCPAdminSocketThread thread) {
    }

    /**
     * Hook that chooses the address for a client; the base version returns null.
     */
    protected DHCPIpAddress getIpAddress(DHCPPacket request, DHCPClientIdentifier client) {
        return null;
    }

    /**
     * The put and the queue offer happen under the occupiedIPs lock, and the cleaner takes the
     * same lock before removing, so it never sees the map and queue out of step.
     */
    protected boolean occupyIP(DHCPPacket request, DHCPPacket response) {
        synchronized (occupiedIPs) {
            DHCPClientIdentifier client = getDHCPClientIdentifier(request);
            DHCPIpAddress ip = getIpAddress(request, client);
            occupiedIPs.put(ip, client);
            occupiedIPQueue.offer(new OccupiedIP(ip, 100, request.xid));
            response.yiaddr = ip.address;
        }
        throw new UnsupportedOperationException();
    }

    protected boolean offerIP(DHCPPacket request, DHCPPacket response) {
        synchronized (offeredIPs) {

        }
        throw new UnsupportedOperationException();

    }

    protected byte[] convertStringToIP(String ip) {
        if (ip == null)
            return null;
        try {
            String[] split = patternDot.split(ip);
            byte[] result = new byte[split.length];
            for (int i = 0; i < split.length; i++)
                result[i] = (byte) (Integer.parseInt(split[i]) & 0xFF);
            return result;
        } catch (Exception ex) {
            return null;
        }
    }

    /**
     * Same as convertStringToIP but parses at most four parts. The array still has one slot per
     * part, so five parts leave a fifth zero byte and three parts give a three-byte result.
     */
    protected byte[] convertStringToIP4(String ip) {
        if (ip == null)
            return null;
        try {
            String[] split = patternDot.split(ip);
            byte[] result = new byte[split.length];
            for (int i = 0; i < split.length && i < 4; i++)
                result[i] = (byte) (Integer.parseInt(split[i]) & 0xFF);
            return result;
        } catch (Exception ex) {
            return null;
        }
    }

    /**
     * Hex variant with parts separated by at least one space, so "c0 a8 01 01" gives the bytes of
     * 192.168.1.1. Unlike the other parsers, it prints the exception before returning null.
     */
    protected byte[] convertStringToIP4_x16(String ip) {
        if (ip == null)
            return null;
        try {
            String[] split = patternSpace.split(ip);
            byte[] result = new byte[split.length];
            for (int i = 0; i < split.length && i < 4; i++)
                result[i] = (byte) (Integer.parseInt(split[i], 16) & 0xFF);
            return result;
        } catch (Exception ex) {
            ex.printStackTrace();
            return null;
        }
    }

    protected byte[] convertStringToIP4List(String ip) {
        if (ip == null)
            return null;
        try {
            String[] splitComma = patternComma.split(ip);
            byte[] result = new byte[splitComma.length * 4];
            for (int i = 0; i < splitComma.length; i++) {
                String[] split = patternDot.split(splitComma[i]);
                for (int j = 0; j < split.length && j < 4; j++) {
                    result[i * 4 + j] = (byte) (Integer.parseInt(split[j]) & 0xFF);
                }
            }
            return result;
        } catch (Exception ex) {
            return null;
        }
    }

    /**
     * Separators tolerate whitespace on either side; the space pattern still needs one literal
     * space.
     */
    private static final Pattern patternSpace = Pattern.compile("\\s* \\s*");
    private static final Pattern patternDot = Pattern.compile("\\s*\\.\\s*");
    private static final Pattern patternComma = Pattern.compile("\\s*,\\s*");

    /**
     * Bytes are printed unsigned and dot-separated, and the trailing dot is cut; an empty array
     * skips the trim.
     */
    protected String convertIPToString(byte[] ip) {
        final StringBuilder sb = new StringBuilder(20);
        for (int i = 0; i < ip.length; i++) {
            sb.append(ip[i] & 0xFF);
            sb.append('.');
        }
        if (sb.length() > 0)
            sb.setLength(sb.length() - 1);
        return sb.toString();
    }

    protected String convertIPToString_x16(byte[] ip) {
        return Utils.bytesToString(ip);
    }

    /**
     * True when every byte is zero, and also for an empty array.
     */
    protected boolean notFilled(byte[] val) {
        for (int i = 0; i < val.length; i++) {
            if (val[i] != 0)
                return false;
        }
        return true;
    }

}
