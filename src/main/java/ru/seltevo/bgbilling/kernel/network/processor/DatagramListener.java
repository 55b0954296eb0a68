/*
 * Receives UDP datagrams through the inherited channel listener and hands each one to a fixed
 * thread pool as a request built by the subclass's newRequest. Before queuing a packet, onPacket
 * reads how many tasks are already waiting and passes a load level from 0 to 3 into that request.
 * At the highest level it also drops one queued task and raises an alarm at most as often as the
 * alarm sender allows. The queue thresholds are fixed in the constructor. start() must run before
 * packets arrive, and stop() closes the channel and then the pool.
 */
package ru.seltevo.bgbilling.kernel.network.processor;

import seltevo.billing.server.admin.errorlog.AlarmSender;
import seltevo.billing.server.admin.errorlog.bean.AlarmErrorMessage;

import java.beans.ConstructorProperties;
import java.net.SocketAddress;
import java.nio.ByteBuffer;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.ThreadPoolExecutor;

import org.apache.log4j.Logger;

import ru.seltevo.bgbilling.kernel.application.server.Lifecycle;
import ru.seltevo.common.io.DatagramChannelListener;
import ru.seltevo.common.worker.ThreadContext;
import ru.seltevo.common.worker.ThreadContextFactory;
import ru.seltevo.common.worker.WorkerTask;

public abstract class DatagramListener
    extends DatagramChannelListener
    implements ProcessorListener, ThreadContextFactory<ThreadContext>, Lifecycle
{
	private static final Logger logger = Logger.getLogger( DatagramListener.class );

    /**
     * Replaced together with workQueue when start() finds the pool shut down, so both always refer
     * to the same pool.
     */
    private ExecutorService executorService;
    private BlockingQueue<Runnable> workQueue;
    private final int threadCount;
	private final int maxQueueSize;
	private final int slow1QueueSize;
	private final int slow2QueueSize;

	private final String name;
	private final String nestedContext;

	@ConstructorProperties({ "host", "port", "byteBufferCapacity", "threadCount", "maxQueueSize", "processor", "name",
			"nestedContext" })
	public DatagramListener( String host, int port, int byteBufferCapacity, int threadCount, int maxQueueSize, Processor processor, String name, String nestedContext)
	{
		super( host, port, byteBufferCapacity, 0 );

		this.name = name;
		this.nestedContext = nestedContext;

		// Zero or a negative count falls back to 10 worker threads.
		this.threadCount = threadCount > 0 ? threadCount : 10;

		// With maxQueueSize unset and threadCount 20 this gives max 60, so delta 6, slow1 48 and
		// slow2 54. Note the raw threadCount is used here, not the defaulted one.
		this.maxQueueSize = maxQueueSize > 0 ? maxQueueSize : Math.max( threadCount * 3, 30 );
		// Integer division: a maximum of 30 gives delta 3, so slow1 is max(24, 10) = 24 and slow2
		// is max(27, 15) = 27.
		int delta = this.maxQueueSize / 10;
		// Both thresholds are floored (10 and 15) and capped at maxQueueSize, so slow1 stays at or
		// below slow2.
		this.slow1QueueSize = Math.min( this.maxQueueSize, Math.max( this.maxQueueSize - 2 * delta, 10 ) );
		this.slow2QueueSize = Math.min( this.maxQueueSize, Math.max( this.maxQueueSize - 1 * delta, 15 ) );

	    // Passes this listener as the ThreadContextFactory, so worker threads get their context
	    // from this object.
	    executorService = WorkerTask.newFixedThreadPool( name, nestedContext, this, this.threadCount );

	    // The cast throws ClassCastException unless the pool is a ThreadPoolExecutor. Its live
	    // queue is kept so that onPacket can measure the backlog without locking.
	    workQueue = ((ThreadPoolExecutor) executorService).getQueue();
	}

	@Override
	public void onPacket( SocketAddress clientAddress, ByteBuffer data )
	{
		// One timestamp serves as both the request's receive time and the alarm check time.
		long millis = System.currentTimeMillis();

		int waitThreadCount = 0;

		// The size is read once, so all comparisons use the same value. With thresholds 48/54/60,
		// a queue of 50 gives level 1, 55 gives level 2, and 61 gives level 3.
		final int queueSize = workQueue.size();
		if( queueSize > slow1QueueSize )
		{
			if( queueSize > slow2QueueSize )
			{
				if( queueSize > maxQueueSize )
				{
					waitThreadCount = 3;
					// Removes the task at the head of the queue, so the oldest waiting request is
					// discarded without running, to make room for this one.
					workQueue.poll();
				}
				else
				{
					waitThreadCount = 2;
				}

				final String key = name + ".wait.thread";

				// The alarm and the error log entry are produced only when needAlarmSend accepts
				// this key with a 60 000 ms interval.
				if( AlarmSender.needAlarmSend( key, millis, 60 * 1000L ) )
				{
					// Reports the defaulted thread count and the effective maximum queue size of
					// this listener.
					String message = "В рамках отведенного переменными количества потоков " + threadCount +
									"  и размером очереди обработки " + maxQueueSize + " " + name +
									" не успевает производить обработку запросов.";
					AlarmSender.sendAlarm( new AlarmErrorMessage( key, "Сервер не успевает обрабатывать запросы", message ), millis );
					logger.error(name +" queue is full!");
				}
			}
			else
			{
				waitThreadCount = 1;
			}
		}

        // Every packet is submitted, whatever the level, including after one task has been
        // dropped.
        executorService.execute( newRequest( clientAddress, millis, data, waitThreadCount ) );
	}

	@Override
	public abstract ProcessorRequest<?> newRequest( SocketAddress clientAddress, long millis, ByteBuffer data, int waitThreadCount );

	@Override
	public void start()
	{
		// init() is expected to set the inherited inited flag. If it stays false, nothing is
		// started.
		init();

		if( !inited )
			throw new IllegalStateException( "ChannelListener not inited" );

		// After stop(), a restart needs a fresh pool, and the queue reference must follow it or
		// onPacket would measure the old queue.
		if( executorService.isShutdown() )
		{
			executorService = WorkerTask.newFixedThreadPool( name, nestedContext, this, this.threadCount );
			workQueue = ((ThreadPoolExecutor) executorService).getQueue();
		}

		// The receive loop runs on its own thread, named after the concrete subclass.
		Thread result = new Thread( this, getClass().getSimpleName() );
		result.start();
	}

	@Override
	public void stop()
		throws Exception
	{
		// Closes the channel first so no new packets arrive. The pool then runs the tasks already
		// queued but accepts no more.
		shutdown();
		executorService.shutdown();
	}
}
