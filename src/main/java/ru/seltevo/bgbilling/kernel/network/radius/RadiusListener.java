/*
 * Receives RADIUS datagrams, sizes a fixed worker pool from explicit arguments or server setup,
 * and hands each packet to a RadiusListenerWorker on that pool. onPacket reads the pool's queue
 * length and turns it into an overload level from 0 to 3 using the slow1, slow2 and maximum
 * thresholds. At level 3 it may drop the oldest queued task, raises a rate-limited alarm, and
 * discards authentication packets. Worker threads get a RadiusListenerWorkerContext built from the
 * same setup, module id, resolved auto-commit flag and data logger.
 */
package ru.seltevo.bgbilling.kernel.network.radius;

import seltevo.billing.server.admin.errorlog.AlarmSender;
import seltevo.billing.server.admin.errorlog.bean.AlarmErrorMessage;
import seltevo.billing.server.util.RequestCounter;

import java.beans.ConstructorProperties;
import java.net.SocketAddress;
import java.net.SocketException;
import java.nio.ByteBuffer;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.ThreadPoolExecutor;

import org.apache.log4j.Logger;

import ru.seltevo.bgbilling.kernel.network.processor.ProcessorListener;
import ru.seltevo.bgbilling.kernel.network.processor.ProcessorRequest;
import ru.seltevo.bgbilling.kernel.network.radius.datalog.hourly.RadiusHourlyDataLogger;
import ru.seltevo.bgbilling.kernel.network.radius.nas.Nas;
import ru.seltevo.bgbilling.server.util.Setup;
import ru.seltevo.common.ParameterMap;
import ru.seltevo.common.io.DatagramChannelListener;
import ru.seltevo.common.worker.ThreadContext;
import ru.seltevo.common.worker.WorkerTask;

public class RadiusListener<N extends Nas<?, ?, ?>>
	extends DatagramChannelListener
	implements ProcessorListener
{
	private static final Logger logger = Logger.getLogger(RadiusListener.class);

	/**
	 * Each constructor call points these shared static counters at its processor's counters, so
	 * they reflect the most recently constructed listener.
	 */
	@Deprecated
	public static RequestCounter accountingStartCounter = new RequestCounter(60);
	@Deprecated
	public static RequestCounter accountingStopCounter = new RequestCounter(60);
	@Deprecated
	public static RequestCounter accountingUpdateCounter = new RequestCounter(60);
	@Deprecated
	public static RequestCounter authenticationAcceptCounter = new RequestCounter(60);
	@Deprecated
	public static RequestCounter authenticationRejectCounter = new RequestCounter(60);
	@Deprecated
	public static RequestCounter authenticationIgnoreCount = new RequestCounter(60);
	@Deprecated
	public static RequestCounter accountingUpdateIgnoreCount = new RequestCounter(60);
	@Deprecated
	public static RequestCounter antispamIgnoreCount = new RequestCounter(60);

	public enum Mode
	{
		authentication, accounting, both;
	}

	protected final Mode mode;
	protected final Setup setup;
	protected final RadiusProcessor<?, N, ?> processor;
	protected final RadiusHourlyDataLogger dataLogger;

	private final ExecutorService executorService;
	private final BlockingQueue<Runnable> workQueue;
	/**
	 * Queue lengths above which onPacket reports overload level 1 and level 2 respectively.
	 */
	private final int slow1QueueSize;
	private final int slow2QueueSize;
	/**
	 * Queue length above which onPacket reports level 3, may drop work and rejects authentication
	 * packets.
	 */
	private final int maxQueueSize;

	/**
	 * Setup parameter names quoted in the overload alarm text so the operator knows which settings
	 * to raise.
	 */
	protected String threadCountParamName;
	protected String threadQueueParamName;
	private String listenerType;

	/**
	 * Resolved once in the constructor and copied into every worker thread context.
	 */
	private final boolean autoCommit;

	@ConstructorProperties({"host", "port", "recvBufferSize", "soRCVBUF", "processor", "mode", "setup", "dataLogger", "threadCount", "maxQueueSize", "defaultAutoCommit"})
	public RadiusListener(String host, int port, int byteBufferCapacity, int socketRcvBuf, RadiusProcessor<?, N, ?> processor, Mode mode, Setup setup, RadiusHourlyDataLogger dataLogger, int threadCount, int maxQueueSize, Boolean defaultAutoCommit)
	{
		super(host, port, byteBufferCapacity, socketRcvBuf);

		accountingStartCounter = processor.accountingStartCounter;
		accountingStopCounter = processor.accountingStopCounter;
		accountingUpdateCounter = processor.accountingUpdateCounter;
		authenticationAcceptCounter = processor.authenticationAcceptCounter;
		authenticationRejectCounter = processor.authenticationRejectCounter;
		authenticationIgnoreCount = processor.authenticationIgnoreCount;
		accountingUpdateIgnoreCount = processor.accountingUpdateIgnoreCount;
		antispamIgnoreCount = processor.antispamIgnoreCount;

		this.processor = processor;
		this.dataLogger = dataLogger;
		this.mode = mode;
		this.setup = setup;

		// создание пула потоков
		int poolThreadCount;
		// Explicit sizing is used only when both threadCount and maxQueueSize are positive; if
		// either is zero or negative, both come from setup.
		if(
				threadCount > 0 &&
				maxQueueSize > 0
		)
		{
			poolThreadCount = threadCount;
			this.maxQueueSize = maxQueueSize;
		}
		else
		{
			// параметры из setup
			switch(mode)
			{
				case authentication:
					poolThreadCount = setup.getInt( "auth.thread.count", 10);
					int poolThreadMustBeFree = setup.getInt( "auth.thread.must.be.free.count", 2);
					// With the defaults the queue limit is threads minus must-be-free threads, so
					// 10 - 2 gives 8.
					this.maxQueueSize = setup.getInt("auth.thread.queue", poolThreadCount - poolThreadMustBeFree);
					break;
				case accounting:
					poolThreadCount = setup.getInt( "acct.thread.count", 10);
					poolThreadMustBeFree = setup.getInt( "acct.thread.must.be.free.count", 2);
					this.maxQueueSize = setup.getInt("acct.thread.queue", poolThreadCount - poolThreadMustBeFree);
					break;

				// Mode both reads the accounting thread count but uses a fixed default queue of 8
				// with no must-be-free adjustment.
				default:
					poolThreadCount = setup.getInt( "acct.thread.count", 10);
					this.maxQueueSize = setup.getInt("acct.thread.queue", 8);
					break;
			}
		}

		switch(mode)
		{
			case authentication:
				this.listenerType = "авторизационных";
				this.threadCountParamName = "auth.thread.count";
				this.threadQueueParamName = "auth.thread.queue";
				break;
			case accounting:
				this.listenerType = "аккаунтинг";
				this.threadCountParamName = "acct.thread.count";
				this.threadQueueParamName = "acct.thread.queue";
				break;

			default:
				this.listenerType = "радиус";
				this.threadCountParamName = "thread.count";
				this.threadQueueParamName = "acct.thread.queue";
				break;
		}

		this.executorService = WorkerTask.newFixedThreadPool("rdsLstnr", "radius", this, poolThreadCount);

		// The cast requires the pool to be a ThreadPoolExecutor, otherwise construction fails with
		// ClassCastException; onPacket reads this queue's size on every packet.
		this.workQueue = ((ThreadPoolExecutor)executorService).getQueue();

			// Thresholds sit two and one tenths below the maximum, floored at 10 and 15 and capped
			// at the maximum. With maxQueueSize 8, delta is 0 and both thresholds become 8, so
			// levels 1 and 2 never occur. With 200, delta is 20, giving 160 and 180, so slow1 is
			// below slow2.
			int delta = this.maxQueueSize / 10;
			this.slow1QueueSize = Math.min(this.maxQueueSize, Math.max(this.maxQueueSize - 2*delta, 10));
			this.slow2QueueSize = Math.min(this.maxQueueSize, Math.max(this.maxQueueSize - 1*delta, 15));

		// A null or false defaultAutoCommit becomes 0.
		int autoCommit = (Boolean.TRUE.equals(defaultAutoCommit))?1:0;
		ParameterMap moduleSetup = setup.getModuleSetup(processor.moduleId);
		if(moduleSetup != null)
		{
			// Precedence is module setting, then server setting, then the default argument; any
			// value above 0 enables auto-commit.
			autoCommit = moduleSetup.getInt("radius.listener.autoCommit", // настройка модуля
									setup.getInt("radius.listener.autoCommit", // настройка конфигурации сервера
											 autoCommit)); // значение по умолчанию
			this.autoCommit = autoCommit>0;
		}
		else
		{
			autoCommit = setup.getInt("radius.listener.autoCommit", autoCommit);
			this.autoCommit = autoCommit>0;
		}
	}

	@Override
	public ThreadContext newThreadContext()
	{
		// Every pool thread gets its own context carrying the auto-commit flag resolved in the
		// constructor.
		return new RadiusListenerWorkerContext(setup, processor.moduleId, autoCommit, dataLogger);
	}

	@Override
	public ProcessorRequest<?> newRequest(SocketAddress clientAddress, long millis, ByteBuffer data, int overloadLevel)
	{
		return new RadiusListenerWorker<N>(this, clientAddress, millis, data, overloadLevel);
	}

	@Override
	public void onPacket(SocketAddress clientAddress, ByteBuffer data)
	{
		long millis = System.currentTimeMillis();

		// Absolute get reads the RADIUS code byte without moving the buffer position, so the
		// worker still sees the whole packet.
		byte packetType = data.get(0);

		//принудительное ограничение скорости авторизации
		int overloadLevel;

		// The queue is sampled once, so a concurrent burst can push it past a threshold after the
		// level is chosen.
		int queueSize = workQueue.size();
		if (queueSize > slow1QueueSize)
		{
			if (queueSize > slow2QueueSize)
			{
				if (queueSize > maxQueueSize)
				{
					overloadLevel = 3;

					// Beyond 100 waiting tasks the oldest queued request is removed and never
					// processed, making room for the new one.
					if(queueSize>100)
					{
						workQueue.poll();
					}

					String key = "radius.wait.thread";
					// The alarm is gated by key with a 30000 ms interval; calls that do not send
					// it only log a warning.
					if(AlarmSender.needAlarmSend(key, millis, 30000L))
					{
						final String message =
							"В рамках отведенного переменными количества потоков "+ threadCountParamName +
							" и размером очереди обработки " + threadQueueParamName +" RADIUS сервер не успеевает производить обработку "+
							listenerType + " запросов.\n" +
							"Возможная причина - загруженность базы данных.\n\n" +
							processor.getStatus();

						AlarmSender.sendAlarm(new AlarmErrorMessage(key, "RADIUS сервер не успевает обрабатывать запросы", message), millis);

						logger.error("RadiusListener " + mode + " queue is full!");
					}
					else
					{
						logger.warn("RadiusListener " + mode + " queue is full!");
					}

					// RADIUS code 1 is Access-Request, so under full overload authentication is
					// refused while accounting packets are still queued with level 3.
					if (packetType == 1)
					{
						logger.warn("Auth packet skipping.");
						processor.authenticationIgnoreCount.addRequestCount();
						return;
					}
				}
				else
				{
					overloadLevel = 2;
				}
			}
			else
			{
				overloadLevel = 1;
			}
		}
		else
		{
			overloadLevel = 0;
		}

		// The overload level goes to the worker, which can degrade its processing under load.
		executorService.execute(newRequest(clientAddress, millis, data, overloadLevel));
	}

	/**
	 * Запускает основной цикл листенера в новом потоке.
	 * @return thread
	 */
	public Thread startListener()
	{
		// The inherited initialisation must have run first, or there is no channel to read.
		if(!inited)
			throw new IllegalStateException("ChannelListener not inited");

		// Runs the inherited receive loop on a thread named after the runtime class, so subclasses
		// get their own names.
		Thread result = new Thread(this, getClass().getSimpleName());
		result.start();

		return result;
	}

	@Override
	public String toString()
	{
		final StringBuilder result = new StringBuilder();
		result.append(super.toString()).append(' ').append('[');
		toString(result);
		result.append(']');

		return result.toString();
	}

	/**
	 * Subclasses can override this to append more fields inside the brackets built by toString.
	 */
	protected void toString(StringBuilder result)
	{
		final ThreadPoolExecutor pool = (ThreadPoolExecutor) executorService;
		if (pool != null)
		{
			result.append("queue_size: ");
			result.append(pool.getQueue().size());
			result.append("; threads_active: ");
			result.append(pool.getActiveCount());
			result.append("; largest: ");
			result.append(pool.getLargestPoolSize());
			result.append("; core: ");
			result.append(pool.getCorePoolSize());
			result.append("; pool_size: ");
			result.append(pool.getPoolSize());
			result.append("; ");
		}

		// format
		DecimalFormat df = new DecimalFormat("###,###,###,###");
		DecimalFormatSymbols dfs = new DecimalFormatSymbols();
		// Grouping by spaces renders 212992 as "212 992".
		dfs.setGroupingSeparator(' ');
		df.setDecimalFormatSymbols(dfs);

		result.append("recv_socket_buf_size: ");
		// If the socket size cannot be read, the error is logged, the value is left blank and the
		// rest of the line is still written.
		try
		{
			result.append(df.format(channel.socket().getReceiveBufferSize()));
		}
		catch(SocketException e)
		{
			logger.error(e.getMessage(), e);
		}
		result.append("; recv_buf_size: ").append(df.format(byteBufferCapacity));
	}
}
