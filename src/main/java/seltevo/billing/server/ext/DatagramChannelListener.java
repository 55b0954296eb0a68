/*
 * Receives UDP datagrams on one port through a selector loop running in this thread. Each packet
 * is stored in a large shared direct buffer, and a slice of it goes with the sender address to a
 * processor factory whose task runs on a thread pool. Callers construct the listener, call init()
 * to bind, start() to run the loop and shutdown() to stop. The factory is either the one given or
 * this listener itself, whose createProcessingRunnable throws. The nested pooling classes let a
 * thread hold a database connection and a worker for its whole life.
 */
package seltevo.billing.server.ext;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.Channel;
import java.nio.channels.DatagramChannel;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.sql.Connection;
import java.util.Iterator;
import java.util.Set;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionHandler;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.log4j.Logger;

import ru.seltevo.bgbilling.server.util.ServerUtils;

public class DatagramChannelListener<S> extends Thread implements _ProcessorThreadFactory {

    /**
     * A thread that takes a pooled database connection when it starts, builds a worker around it
     * and runs its task. It closes the connection when the task ends, even on exceptions.
     */
    public static final class PoolingWorkerThread<N extends PoolingWorkerManager<S>, S extends ExtSetup> extends Thread {
        private final S setup;
        private final Runnable target;
        private final PoolingWorkerThreadFactory<N, S> factory;
        private N worker;

        public PoolingWorkerThread( ThreadGroup group, Runnable target, String name,
                long stackSize, S setup, PoolingWorkerThreadFactory<N, S> factory ) {
            // The task is passed to Thread as null and kept in its own field, so run() below
            // controls what happens around it.
            super(group, null, name, stackSize);
            this.setup = setup;
            this.target = target;
            this.factory = factory;
        }

        public void run() {
            Connection con = setup.getDBConnectionFromPool();
            try {
                // The worker exists only while target.run() executes, and code in the task can
                // reach it through getWorkerForThread.
                worker = factory.newPoolingWorker( setup, con);
                target.run();
            } finally {
                ServerUtils.closeConnection( con );
                con = null;
                worker = null;
            }
        }

        public N getWorkerForThread() {
            return worker;
        }
    }

    /**
     * A thread factory that names threads pool-N-thread-M, with N from a counter shared by all
     * instances and M counted per factory. It builds each thread's worker through
     * newPoolingWorker.
     */
    public abstract static class PoolingWorkerThreadFactory<N extends PoolingWorkerManager<S>, S extends ExtSetup> implements ThreadFactory {
        private static final AtomicInteger poolNumber = new AtomicInteger( 1 );
        protected final ThreadGroup group;
        protected final AtomicInteger threadNumber = new AtomicInteger( 1 );
        protected final String namePrefix;
        protected final S setup;

        public PoolingWorkerThreadFactory(S setup) {
            SecurityManager s = System.getSecurityManager();
            group = (s != null) ? s.getThreadGroup() : Thread.currentThread().getThreadGroup();
            namePrefix = "pool-" + poolNumber.getAndIncrement() + "-thread-";
            this.setup = setup;
        }

        @Override
        public PoolingWorkerThread<?, ?> newThread( Runnable r ) {
            return init( new PoolingWorkerThread<N, S>( group, r, namePrefix + threadNumber.getAndIncrement(), 0L, setup, this ) );
        }

        public abstract N newPoolingWorker(S setup, Connection con);

        /**
         * Forces non-daemon, normal-priority threads, whatever was inherited from the creating
         * thread.
         */
        public PoolingWorkerThread<?, ?> init( PoolingWorkerThread<?, ?> t ) {
            if (t.isDaemon())
                t.setDaemon(false);
            if (t.getPriority() != Thread.NORM_PRIORITY)
                t.setPriority(Thread.NORM_PRIORITY);
            return t;
        }
    }
    /**
     * Holds the setup and the connection a pool thread lends to its worker; the owning thread
     * closes the connection, not this class.
     */
    public static class PoolingWorkerManager<S> {
        protected final S setup;
        protected final Connection con;
        public PoolingWorkerManager(S setup, Connection con) {
            this.setup = setup;
            this.con = con;
        }
    }

    public interface ProcessorThreadFactory extends _ProcessorThreadFactory {
    }

    /**
     * Base for tasks that carry a worker manager, assigned through setManager after construction.
     */
    public abstract static class ProcessingRunnable<N extends PoolingWorkerManager<?>> implements Runnable {
        protected N manager;
        public void setManager( N manager ) {
            this.manager = manager;
        }

    }

    protected final Logger log;

    protected final int port;
    protected final DatagramChannel channel;
    protected final Selector selector;
    protected final ThreadPoolExecutor pool;
    protected final int threadCount;
    /**
     * Когда буфер переполняется, начинаем писать новый.
     */
    private ByteBuffer directByteBuffer;
    /**
     * Free space required before each receive; when less remains, a new buffer is allocated.
     */
    protected int maxPacketSize = 4095;
    protected int byteBufferCapacity;
    protected final _ProcessorThreadFactory processorThreadFactory;
    private volatile boolean running = true;
    protected final S setup;

    public DatagramChannelListener( int port, int threadCount, boolean multiThread, Logger log, S setup ) {
        this( port, threadCount, multiThread, log, 4000000, null, setup );
    }

    public DatagramChannelListener( int port, int threadCount, boolean multiThread, Logger log, ProcessorThreadFactory factory, S setup ) {
        this( port, threadCount, multiThread, log, 4000000, factory, setup );
    }

    public DatagramChannelListener( int port, int threadCount, boolean multiThread, Logger log, int byteBufferCapacity, S setup ) {
        this( port, threadCount, multiThread, log, byteBufferCapacity, null, setup );
    }

    /**
     * Opens the channel and selector and allocates the first buffer, but does not bind; init()
     * does that. Any failure here becomes a RuntimeException.
     */
    public DatagramChannelListener( int port, int threadCount, boolean multiThread, Logger log, int byteBufferCapacity, ProcessorThreadFactory factory, S setup ) {
        this.port = port;
        this.threadCount = threadCount;
        this.log = log;
        this.byteBufferCapacity = byteBufferCapacity;
        this.setup = setup;
        if (factory == null) {
            this.processorThreadFactory = this;
        } else {
            this.processorThreadFactory = factory;
        }
        
        DatagramChannel channel;
        Selector selector;
        ByteBuffer buffer;
        
        try {
            channel = DatagramChannel.open();
            selector = Selector.open();
            buffer = ByteBuffer.allocateDirect(byteBufferCapacity);
        } catch ( Exception e ) {
            channel = null;
            selector = null;
            buffer = null;
            e.printStackTrace();
            throw new RuntimeException( "Error init DatagramChannelListener" );
        }
        
        this.channel = channel;
        this.selector = selector;
        this.directByteBuffer = buffer;
        
        pool = newThreadPoolExecutor( multiThread);
    }

    protected ThreadPoolExecutor newThreadPoolExecutor( boolean multiThread ) {
        // A rejected task is retried on the submitting thread, which is the receive loop. The
        // handler logs, sleeps 200 ms and calls execute again, which may be rejected and wait once
        // more, so reading stalls until a worker is free. After shutdown, rejected tasks are
        // dropped.
        RejectedExecutionHandler rejectedExecutionHandler = new RejectedExecutionHandler() {
                @Override
                public void rejectedExecution( Runnable r, ThreadPoolExecutor executor ) {
                    if (!executor.isShutdown()) {
                        log.warn( "Wating for free Thread.." );
                        try {
                            Thread.sleep( 200 );
                        } catch ( InterruptedException e ) {
                            e.printStackTrace();
                        }
                        executor.execute( r );
                    }
                }
            };

        return newThreadPoolExecutor( multiThread, rejectedExecutionHandler );
    }

    protected ThreadPoolExecutor newThreadPoolExecutor( boolean multiThread, RejectedExecutionHandler rejectedExecutionHandler ) {
        if (multiThread) {
            // A SynchronousQueue holds no tasks, so each packet needs an idle thread or a new one,
            // up to threadCount. With 0 core threads, idle threads end after 60 seconds.
            return new ThreadPoolExecutor( 0, threadCount, 60L, TimeUnit.SECONDS, new SynchronousQueue<Runnable>(), rejectedExecutionHandler );
        } else {
            // Single-thread mode overrides execute to run each task directly in the receive loop.
            // The pool therefore never starts threads, and packets are handled one at a time in
            // arrival order.
            return new ThreadPoolExecutor( 0, threadCount, 60L, TimeUnit.SECONDS, new SynchronousQueue<Runnable>(), rejectedExecutionHandler ) {

                @Override
                public void execute( Runnable command ) {
                    command.run();
                }
            };
     }
    }

    protected ThreadFactory newThreadFactory() {
        return Executors.defaultThreadFactory();
    }

    private void initSocket() {
        try {
            SocketAddress localAddress = new InetSocketAddress( port );
            channel.socket().bind( localAddress );
            channel.socket().setBroadcast( true );
            // The channel must be non-blocking before register, which otherwise throws
            // IllegalBlockingModeException; InetSocketAddress(port) binds on all local addresses.
            channel.configureBlocking( false );

            channel.register( selector, SelectionKey.OP_READ);

        } catch ( Exception e ) {
            e.printStackTrace();
            throw new RuntimeException( "Error init SocketListener on port=" + port );
        }
    }

    /**
     * Stops the loop and wakes the selector, so the current select() returns.
     */
    public void shutdown( boolean wait ) {
        // The flag is set before wakeup, so the loop sees it once select() returns.
        running = false;
        selector.wakeup();
        pool.shutdown();
        if (wait) {
        	try {
        		// Polls every 100 ms until this listener thread has ended and the pool has
        		// finished its running tasks.
        		while (isAlive() || !pool.isTerminated()) {
        			Thread.sleep( 100 );
        		}
        	} catch ( InterruptedException e ) {
        		e.printStackTrace();
        	}
        }
    }

    
    @Override
    public void run() {
        while (running) {
            try {
                // Blocks until the channel is readable or wakeup() is called. Keys are removed
                // from the selected set by hand, because the selector never clears them.
                selector.select();
                Set<SelectionKey> keys = selector.selectedKeys();
                Iterator<SelectionKey> iter = keys.iterator();
                while (iter.hasNext()) {
                    SelectionKey key = iter.next();
                    iter.remove();
                    Channel c = key.channel();
                    if ( key.isReadable() && c == channel ) {
                        // Example: with capacity 4000000, position 3996000 leaves 4000 bytes,
                        // below 4095, so a new buffer is taken; older slices keep the old buffer
                        // alive.
                        if ((directByteBuffer.capacity() -directByteBuffer.position()) < maxPacketSize ) {
                            directByteBuffer = ByteBuffer.allocateDirect(byteBufferCapacity);
                        }
                        directByteBuffer.mark();

                        // In non-blocking mode, receive returns null when no datagram is waiting;
                        // a datagram larger than the free space is cut to fit.
                        SocketAddress clientAddress = channel.receive(directByteBuffer);
                        if (clientAddress != null)
                        {
                            // Example: a mark at 1000 and a 300-byte packet leave position 1300.
                            // Limit 1300 and a reset to 1000 make the slice exactly those 300
                            // bytes; then position 1300 and the full limit let the next packet
                            // follow. The slice shares memory with the buffer, and this region is
                            // never written again.
                            directByteBuffer.limit(directByteBuffer.position());
                            directByteBuffer.reset();
                            ByteBuffer dataSlice = directByteBuffer.slice();
                            directByteBuffer.position(directByteBuffer.limit());
                            directByteBuffer.limit(directByteBuffer.capacity());
                            Runnable thread = processorThreadFactory.createProcessingRunnable(clientAddress, dataSlice); 
                            if ( thread != null ) pool.execute(thread);
                        }
                    }
                }
            } catch ( Exception e ) {
                // Any error, including throwables that are not Exceptions, is printed and the loop
                // keeps running.
                e.printStackTrace();
            } catch ( Throwable t ) {
                t.printStackTrace();
            }
        }
    }

    public void init() {
        initSocket();
    }

    @Override
    public Runnable createProcessingRunnable( SocketAddress clientAddress, ByteBuffer data ) {
        throw new UnsupportedOperationException();
    }
    
    public void sendResponse(SocketAddress address, ByteBuffer response) throws IOException {
        channel.send(response, address);
    }
}
