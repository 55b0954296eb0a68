/*
 * UDP front end for the DHCP processor. The constructor opens a non-blocking DatagramChannel,
 * creates the processor class by reflection with the setup and that channel, calls its init,
 * builds the worker pool and binds the socket. run then waits on a selector, reads each datagram
 * into one reused direct buffer, parses it with DHCPPacket.getDHCPPacket and passes each packet
 * that parses to the pool, wrapped in a DHCPRequestThread. main is a load harness that starts a
 * listener on port 3535 and floods it from timer threads.
 */
package seltevo.billing.server.ext.dhcp;

import java.io.IOException;
import java.lang.reflect.Constructor;
import java.math.BigInteger;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.net.SocketException;
import java.nio.ByteBuffer;
import java.nio.channels.Channel;
import java.nio.channels.DatagramChannel;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.util.Iterator;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.RejectedExecutionHandler;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.apache.log4j.Logger;

public final class DHCPSocketListener extends Thread {
    private static final Logger log = Logger.getLogger("dhcp");
    private final int port;
    private final DatagramChannel channel;
    private final Selector selector;
    private final ThreadPoolExecutor pool;
    private final int threadCount;
    private final ByteBuffer buffer;
    private final DHCPProcessor processor;
    private String host = null;

    /**
     * The processor class needs a public constructor taking (DHCPSetup, DatagramChannel). Any
     * failure while opening the channel or creating the processor is printed and rethrown as a
     * RuntimeException without the cause.
     */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public DHCPSocketListener(DHCPSetup setup, int port, String host, int threadCount, boolean multiThread,
            Class<? extends DHCPProcessor> processorClass) {
        this.port = port;
        this.host = host;
        this.threadCount = threadCount;
        DatagramChannel channel;
        Selector selector;
        ByteBuffer buffer;
        DHCPProcessor processor;
        try {
            channel = DatagramChannel.open();
            selector = Selector.open();
            // Direct buffer of 10240 bytes, shared by every receive in run; a datagram longer than
            // that is cut, and DatagramChannel.receive discards the rest.
            buffer = ByteBuffer.allocateDirect(10240);
            Class<? extends DHCPProcessor> clazz = processorClass.asSubclass(DHCPProcessor.class);
            Constructor<? extends DHCPProcessor> constructor = clazz.getConstructor(DHCPSetup.class, DatagramChannel.class);
            processor = constructor.newInstance(setup, channel);
            // init starts the processor's two cleaner threads before the socket is bound.
            processor.init();
            log.info("Processor init ok.");
        } catch (Exception e) {
            channel = null;
            selector = null;
            buffer = null;
            processor = null;
            e.printStackTrace();
            throw new RuntimeException("Error init DHCPSocketListener");
        }
        this.channel = channel;
        this.selector = selector;
        this.buffer = buffer;
        this.processor = processor;

        // With a SynchronousQueue and no core threads, execute is rejected whenever all
        // threadCount workers are busy. The handler then sleeps 200 ms on the calling thread,
        // which is the receive loop, and retries, so reading stalls until a worker frees up. After
        // shutdown, a rejected request is dropped.
        RejectedExecutionHandler rejectedExecutionHandler = new RejectedExecutionHandler() {
            public void rejectedExecution(Runnable r, ThreadPoolExecutor executor) {
                if (!executor.isShutdown()) {
                    log.warn("Wating for free Thread..");
                    try {
                        Thread.sleep(200);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    executor.execute(r);
                }
            }
        };
        // In single-thread mode, execute is overridden to run each request inline on the listener
        // thread, so requests are handled one at a time in arrival order and no worker thread is
        // ever created.
        if (multiThread)
            pool = new ThreadPoolExecutor(0, threadCount, 60, TimeUnit.SECONDS, new SynchronousQueue(),
                    rejectedExecutionHandler);
        else
            pool = new ThreadPoolExecutor(0, threadCount, 60, TimeUnit.SECONDS, new SynchronousQueue(),
                    rejectedExecutionHandler) {
                @Override
                public void execute(Runnable command) {
                    command.run();
                }
            };
        initSocket();

        String info = "DHCPSocketListener on port=" + port;
        if (host != null) {
            info += ", host = " + host;
        }
        info += " init ok.";
        log.info(info);
    }

    /**
     * Binds to host and port, or to every local address when host is null.
     */
    private void initSocket() {
        try {
            SocketAddress localport = null;
            if (host != null) {
                localport = new InetSocketAddress(host, port);
            } else {
                localport = new InetSocketAddress(port);
            }

            channel.socket().bind(localport);
            // Broadcast must be enabled for replies sent to 255.255.255.255.
            channel.socket().setBroadcast(true);
            // Selector registration requires non-blocking mode; register would throw otherwise.
            channel.configureBlocking(false);
            channel.register(selector, SelectionKey.OP_READ);
        } catch (Exception e) {
            e.printStackTrace();
            throw new RuntimeException("Error init DHCPSocketListener on port=" + port);
        }
    }

    /**
     * Blocking receive loop on a 4096-byte array. bb wraps that array, and its position and limit
     * are reset to cover exactly the bytes just received before parsing.
     */
    public void run2() {
        DatagramSocket socket = channel.socket();
        byte[] buf = new byte[4096];
        DatagramPacket inPacket;
        ByteBuffer bb = ByteBuffer.wrap(buf);
        DHCPRequestThread thread;
        DHCPPacket request;
        while (true) {
            try {
                inPacket = new DatagramPacket(buf, buf.length);
                socket.receive(inPacket);
                bb.position(0);
                bb.limit(inPacket.getLength());
                request = DHCPPacket.getDHCPPacket(bb);
                if (request != null) {
                    thread = new DHCPRequestThread(processor, (InetSocketAddress) inPacket.getSocketAddress(), request);
                    pool.execute(thread);
                }
            } catch (IOException e) {
                e.printStackTrace();
            } catch (Throwable t) {
                t.printStackTrace();
            }
        }
    }

    @Override
    public void run() {
        SocketAddress clientAddress;
        DHCPRequestThread thread;
        DHCPPacket request;
        while (true) {
            try {
                selector.select();
                Set<SelectionKey> keys = selector.selectedKeys();
                Iterator<SelectionKey> iter = keys.iterator();
                while (iter.hasNext()) {
                    SelectionKey key = iter.next();
                    // Selected keys stay in the set until removed, so each is removed here to
                    // avoid handling it again on the next pass.
                    iter.remove();
                    Channel c = key.channel();
                    if (key.isReadable() && c == channel) {
                        // clear and flip bracket the receive so parsing sees only this datagram's
                        // bytes; receive returns null when nothing was waiting.
                        buffer.clear();
                        clientAddress = channel.receive(buffer);
                        if (clientAddress != null) {
                            buffer.flip();
                            request = DHCPPacket.getDHCPPacket(buffer);
                            if (request != null) {
                                thread = new DHCPRequestThread(processor, (InetSocketAddress) clientAddress, request);
                                pool.execute(thread);
                            }
                        }
                    }
                }
            } catch (Exception e) {
                // Errors are printed and the loop continues, so one bad packet does not stop
                // listening. In single-thread mode this also catches failures thrown by the
                // processor itself.
                e.printStackTrace();
            } catch (Throwable t) {
                t.printStackTrace();
            }
        }
    }

    /**
     * Test task that sends one fixed hex-encoded datagram to localhost port 3535 on each run,
     * converting the hex text to bytes through BigInteger.
     */
    static class TTimerTask extends TimerTask {

        DatagramSocket s;

        public TTimerTask(DatagramSocket s) {
            this.s = s;
        }

        @Override
        public void run() {
            String mess = "010106010303030300000000000000000a000064000000000a5a5a5a001485c0ca3100000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000638253633501023604c0a8b86133040000a8c00104ff0000000204ffffb9b003040a5a5a5a0f0f6f66666963652e626974656c2e727506040a000002521201060004000100030208000600179a045bf0ff";

            byte b[] = new BigInteger(
                    "01010601cd0b5774000000000000000000000000000000000a5a5a5a001485c0ca31000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000006382536335010332040a000064370a011c02030f060c28292a521201060004000100030208000600179a045bf0ff000000000000000000000000000000000000",
                    16).toByteArray();

            b = new BigInteger(mess, 16).toByteArray();

            try {
                s.send(new DatagramPacket(b, b.length, new InetSocketAddress("localhost", 3535)));
            } catch (SocketException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

    }

    /**
     * Starts a single-thread listener on port 3535 with DHCPRelayProcessor and no setup. It then
     * schedules thirteen timers, each on its own thread and all sharing one socket, to send the
     * test datagram every 50 ms after a 3 s delay.
     */
    public static void main(String[] args) {
        DHCPSocketListener listener = new DHCPSocketListener(null, 3535, null, 100, false, DHCPRelayProcessor.class);
        listener.start();
        try {
            DatagramSocket s = new DatagramSocket();

            new Timer().scheduleAtFixedRate(new TTimerTask(s), 3000, 50);
            new Timer().scheduleAtFixedRate(new TTimerTask(s), 3000, 50);
            new Timer().scheduleAtFixedRate(new TTimerTask(s), 3000, 50);
            new Timer().scheduleAtFixedRate(new TTimerTask(s), 3000, 50);
            new Timer().scheduleAtFixedRate(new TTimerTask(s), 3000, 50);
            new Timer().scheduleAtFixedRate(new TTimerTask(s), 3000, 50);
            new Timer().scheduleAtFixedRate(new TTimerTask(s), 3000, 50);
            new Timer().scheduleAtFixedRate(new TTimerTask(s), 3000, 50);
            new Timer().scheduleAtFixedRate(new TTimerTask(s), 3000, 50);
            new Timer().scheduleAtFixedRate(new TTimerTask(s), 3000, 50);
            new Timer().scheduleAtFixedRate(new TTimerTask(s), 3000, 50);
            new Timer().scheduleAtFixedRate(new TTimerTask(s), 3000, 50);
            new Timer().scheduleAtFixedRate(new TTimerTask(s), 3000, 50);

        } catch (SocketException e) {
            e.printStackTrace();
        }

    }

    public int getThreadCount() {
        return threadCount;
    }

    public final DHCPProcessor getProcessor() {
        return processor;
    }
}
