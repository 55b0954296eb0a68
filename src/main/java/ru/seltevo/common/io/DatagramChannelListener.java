/*
 * Receives UDP datagrams on one non-blocking DatagramChannel through a Selector and hands each one
 * to onPacket as its own ByteBuffer slice. A caller constructs the listener and calls init to bind
 * and register the channel. It then either runs it on a thread through run, which loops until
 * shutdown closes the selector, or polls it with select(timeout). Received datagrams are packed
 * one after another into a shared direct buffer. When too little room is left, a fresh buffer is
 * allocated, so slices already handed out keep their bytes. Subclasses supply onPacket and may
 * reply through send.
 */
package ru.seltevo.common.io;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.Channel;
import java.nio.channels.ClosedSelectorException;
import java.nio.channels.DatagramChannel;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.util.Iterator;
import java.util.Set;

import org.apache.log4j.Logger;

import ru.seltevo.common.Utils;

public class DatagramChannelListener implements Runnable {
        
    private static final Logger logger = Logger.getLogger(DatagramChannelListener.class);
    
    protected final String host;
    protected final int port;
    
    protected final DatagramChannel channel;
    protected final Selector selector;
    
    protected ByteBuffer directByteBuffer;
    
    /**
     * Largest payload a UDP length field allows (65535); a receive starts only when at least this
     * much room remains after position, so a datagram is not cut short.
     */
    protected int maxPacketSize = 0xFFFF;
    /**
     * Size of each replacement buffer; the constructor raises it to at least 393216 bytes (six
     * times 65536).
     */
    protected int byteBufferCapacity;
    
    /**
     * Requested kernel receive buffer size; initSocket applies it only above 5120 bytes, so 0
     * keeps the system default.
     */
    private final int socketRCVBUF;

    /**
     * Set by init; run refuses to start while it is false.
     */
    protected boolean inited = false;
    
    
    /**
     * Listens on the given port on all local addresses, with the default socket receive buffer.
     */
    public DatagramChannelListener(int port, int byteBufferCapacity) {
        this(port, byteBufferCapacity, 0);
    }
    
    public DatagramChannelListener(int port, int byteBufferCapacity, int socketRCVBUF) {
        this(null, port, byteBufferCapacity, socketRCVBUF);
    }

    /**
     * @param port (-1 bind only host)
     */
    public DatagramChannelListener(String host, int port, int byteBufferCapacity, int socketRCVBUF) {
        // A blank host becomes null, which initSocket takes as the wildcard address.
        this.host = Utils.isBlankString(host) ? null : host;
        this.port = port;
        // For example, 100000 becomes 393216, while 500000 is kept.
        this.byteBufferCapacity = Math.max(byteBufferCapacity, 65536 * 6);

        this.socketRCVBUF = socketRCVBUF;

        DatagramChannel channel = null;
        Selector selector = null;
        ByteBuffer buffer = null;

        // Open and allocation failures are rethrown unchecked, so no listener is built with a null
        // channel or selector.
        try {
            channel = DatagramChannel.open();
            selector = Selector.open();
            buffer = ByteBuffer.allocateDirect(byteBufferCapacity);
        }
        catch (Exception e) {
            e.printStackTrace();
            throw new RuntimeException("Error init " + getClass().getSimpleName());
        }

        this.channel = channel;
        this.selector = selector;
        this.directByteBuffer = buffer;
    }

    /**
     * Any failure here is logged and rethrown as a RuntimeException carrying the cause.
     */
    private void initSocket() {
        try {
            if (socketRCVBUF > 5 * 1024) {
                channel.socket().setReceiveBufferSize(socketRCVBUF);
            }

            // Binding happens only with a non-negative port or a host; with port -1 and no host,
            // the socket is not bound here.
            if (port >= 0 || Utils.notBlankString(host)) {
                SocketAddress localAddress;
                if (host == null) {
                    localAddress = new InetSocketAddress(port);
                } else {
                    // With a host but port -1, port 0 lets the system pick any free port on that
                    // address.
                    localAddress = new InetSocketAddress(host, (port < 0) ? 0 : port);
                }

                logger.info("Open socket [" + localAddress + "]");
                channel.socket().bind(localAddress);
            }

            channel.socket().setBroadcast(true);

            // Non-blocking mode must be set before register; the selector then reports the channel
            // whenever a datagram is waiting.
            channel.configureBlocking(false);
            channel.register(selector, SelectionKey.OP_READ);
            
            logger.info(getClass().getName() + " socket init ok.");
        }
        catch (Exception e) {
            logger.error(e.getMessage(), e);
            throw new RuntimeException("Error init SocketListener on port=" + port, e);
        }
    }

    /**
     * Must be called before run; if initSocket throws, inited stays false.
     */
    public void init() {
        initSocket();
        inited = true;
    }

    /**
     * Waits up to timeout milliseconds for one round of ready keys and handles them like one pass
     * of run. It returns the number of ready keys, or 0 when nothing was ready or an error was
     * logged.
     */
    public int select(long timeout) {
        int result = 0;
        try {
            result = selector.select(timeout);
            if (result > 0) {

                // получим все события
                Set<SelectionKey> keys = selector.selectedKeys();

                // переберем все события
                Iterator<SelectionKey> iter = keys.iterator();
                while (iter.hasNext()) {
                    SelectionKey key = iter.next();

                    // удаляем ключ события, иначе повторно получим его
                    iter.remove();

                    // получаем канал, на котором произошло это событие
                    Channel c = key.channel();

                    // канал готов прочитать данные?
                    if (key.isReadable() && c == channel) {
                        
                        if (directByteBuffer.capacity() - directByteBuffer.position() < maxPacketSize) {
                            directByteBuffer = ByteBuffer.allocateDirect(byteBufferCapacity);
                        }
                        
                        // Example: with position 100, a 40-byte datagram moves position to 140.
                        // The limit becomes 140 and reset returns to the mark 100, so the slice
                        // covers exactly bytes 100 to 139. Position then goes to 140 and the limit
                        // back to capacity, so the next datagram lands after it.
                        directByteBuffer.mark();
                        SocketAddress clientAddress = channel.receive(directByteBuffer);
                        // In non-blocking mode, receive returns null when no datagram was actually
                        // waiting, and nothing is sliced.
                        if (clientAddress != null) {
                            {
                                directByteBuffer.limit(directByteBuffer.position());
                                directByteBuffer.reset();

                                ByteBuffer packet = directByteBuffer.slice();

                                directByteBuffer.position(directByteBuffer.limit());
                                directByteBuffer.limit(directByteBuffer.capacity());

                                // onPacket runs on the selecting thread, so a slow handler delays
                                // later datagrams.
                                onPacket(clientAddress, packet);
                            }
                        }                            
                    }
                }
            }
            return result;
        }
        catch (ClosedSelectorException e) {
            logger.info(getClass().getSimpleName() + " shutdown.");
        }
        catch (Exception e) {
            logger.error(e.getMessage(), e);
        }
        catch (Throwable t) {
            logger.error(t.getMessage(), t);
        }
        return 0;
    }

    /**
     * Blocks on the selector and dispatches datagrams with the same buffer handling as select,
     * until shutdown closes the selector; other exceptions are printed and the loop goes on.
     */
    @Override
    public void run() {
        
        if (!inited) {
            throw new IllegalStateException("ChannelListener not inited");
        }

        for (;;) {
            try {
                selector.select();

                Set<SelectionKey> keys = selector.selectedKeys();

                Iterator<SelectionKey> iter = keys.iterator();
                while (iter.hasNext()) {
                    SelectionKey key = iter.next();
                    iter.remove();

                    Channel c = key.channel();

                    if (key.isReadable() && c == channel) {

                        // проверяем capacity
                        if (directByteBuffer.capacity() - directByteBuffer.position() < maxPacketSize) {
                            directByteBuffer = ByteBuffer.allocateDirect(byteBufferCapacity);
                        }

                        // receive data
                        directByteBuffer.mark();
                        SocketAddress clientAddress = channel.receive(directByteBuffer);
                        if (clientAddress != null) {

                            {
                                // подготовка для чтения
                                directByteBuffer.limit(directByteBuffer.position());
                                directByteBuffer.reset();

                                ByteBuffer packet = directByteBuffer.slice();

                                // подготовим для записи
                                directByteBuffer.position(directByteBuffer.limit());
                                directByteBuffer.limit(directByteBuffer.capacity());

                                onPacket(clientAddress, packet);
                            }
                        }
                        
                    }
                }
            }
            catch (ClosedSelectorException e) {
                // This is the normal exit, reached after shutdown has closed the selector.
                logger.info(getClass().getSimpleName() + " [" + host + ":" + port + "] shutdown.");
                break;
            }
            catch (Exception e) {
                e.printStackTrace();
            }
            catch (Throwable t) {
                t.printStackTrace();
            }
        }
    }

    /**
     * Closing the selector first wakes a thread blocked in run or select so it can exit; the
     * channel is closed afterwards.
     */
    public void shutdown() {
        try {
            selector.close();
            channel.close();
        }
        catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Subclasses must override this, since the base version throws. The data slice shares memory
     * with the listener's buffer and spans only the one datagram.
     */
    public void onPacket(SocketAddress clientAddress, ByteBuffer data) {
        throw new UnsupportedOperationException();
    }

    @Deprecated
    public void sendResponse(SocketAddress address, ByteBuffer response) throws IOException {
        channel.send(response, address);
    }

    /**
     * Replies leave from the same local socket the listener receives on.
     */
    public void send(SocketAddress address, ByteBuffer response) throws IOException {
        channel.send(response, address);
    }

}
