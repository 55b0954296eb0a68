/*
 * Spreads tasks over count worker threads, each with its own bounded queue of batches. Producers
 * add tasks through a ConveyorContext, which groups them into one pending list per worker index. A
 * full list is handed to that worker's queue, and the worker runs process on it with a context
 * from the separate factory. Partial lists left when a ConveyorContext is destroyed go to a finish
 * queue, which is drained only after the work queue at shutdown.
 */
package ru.seltevo.common.worker;

import java.util.ArrayList;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Callable;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.FutureTask;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

import org.apache.log4j.Logger;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.kernel.base.server.DefaultContext;
import ru.seltevo.bgbilling.server.util.DefaultServerSetup;
import ru.seltevo.common.concurrent.ConcurrentUtils;
import ru.seltevo.common.sql.ConnectionSet;

/**
 * Конвейер задач, распределенных по потокам.
 * 
 * В контекст потока входят: списки задач, распределенные по индексу id % count.
 * 
 * Завершение конвейера ожидает уничтожения всех выданных контекстов.
 */
public abstract class Conveyor<T, S extends Conveyor.ConveyorContext<T>, C extends ThreadContext>
		implements ThreadContextFactory<S> {
	public static abstract class AbstractConveyor<T, C extends ThreadContext> extends
			Conveyor<T, ConveyorContext<T>, C> {
		private final DefaultServerSetup setup;

		public AbstractConveyor(int count, int queueSize, int batchSize, DefaultServerSetup setup, ThreadContextFactory<C> factory) {
			super(count, queueSize, batchSize, factory);
			this.setup = setup;
		}

		@Override
		public ConveyorContext<T> newThreadContext() {
			// Each producer context gets its own ConnectionSet from setup; the worker threads take
			// their contexts from the factory passed to the constructor instead.
			return new ConveyorContext<T>(ConnectionSet.newInstance(setup, true), this);
		}
	}

	public static abstract class DefaultConveyor<T> extends
			Conveyor<T, ConveyorContext<T>, DefaultContext> {

		private final DefaultServerSetup setup;

		public DefaultConveyor(int count, int queueSize, int batchSize, DefaultServerSetup setup) {
			super(count, queueSize, batchSize,
					new ThreadContextFactory<DefaultContext>() {
						@Override
						public DefaultContext newThreadContext() {
							return new DefaultContext(ConnectionSet.newInstance(setup, true));
						}
					});
			this.setup = setup;
		}

		@Override
		public ConveyorContext<T> newThreadContext() {
			return new ConveyorContext<T>(ConnectionSet.newInstance(setup, true), this);
		}
	}

	public static class ConveyorContext<T> extends DefaultContext {
		private final Conveyor<T,?,?> conveyor;
		private final List<T>[] tasks;
		private final int count;
		private final int batchSize;

		@SuppressWarnings("unchecked")
		public ConveyorContext(ConnectionSet connectionSet, Conveyor<T,?,?> conveyor) {
			super(connectionSet);
			this.conveyor = conveyor;
			this.count = conveyor.count;
			this.batchSize = conveyor.batchSize;
			tasks = new List[count];
			for (int i = 0; i < count; i++) {
				tasks[i] = new ArrayList<T>(batchSize);
			}
		}

		@Override
		public void init() {
			// Takes one permit away from the conveyor's semaphore without blocking; the matching
			// release is in destroy, so the count stays below one while any context is alive.
			conveyor.sync.reduce();
			super.init();
		}

		@Override
		public void destroy() {
			// Partial batches are queued before the permit is released, so once the static process
			// method acquires, every batch is already in a queue.
			for (int i = 0; i < count; i++) {
				List<T> list = tasks[i];
				if (list.size() > 0) {
					tasks[i] = null;
					conveyor.processLast(i, list);
				}
			}
			super.destroy();
			conveyor.sync.release();
		}

		public void add(int id, T task) {
			// id must be non-negative; with count 4, task id 10 goes to list 2, so equal ids
			// always reach the same worker thread.
			int index = id % count;
			List<T> list = tasks[index];
			list.add(task);
			if (list.size() >= batchSize) {
				try {
					// A fresh list replaces the full one before hand-off, so the queued batch
					// belongs to the worker alone; put blocks while that index's queue already
					// holds queueSize batches.
					tasks[index] = new ArrayList<T>(list.size());
					conveyor.processByIndex(index, list);
				} catch (InterruptedException ex) {
					// On interrupt the full list is kept, so its tasks go out with the next add or
					// in destroy, and the interrupt flag is set again.
					tasks[index] = list;
					logger.error(ex.getMessage(), ex);
					Thread.currentThread().interrupt();
				}
			}
		}
	}

	/**
	 * Starts with one permit; with three live contexts reduce has brought it to -2, and acquire
	 * succeeds only after all three have released.
	 */
	private class Sync extends Semaphore {
		public Sync() {
			super(1);
		}

		public void reduce() {
			super.reducePermits(1);
		}
	}

	private final Sync sync = new Sync();

	volatile protected int runState;

	protected final int count;
	protected final int batchSize;
	@SuppressWarnings("unchecked")
	protected final BlockingQueue<List<T>>[] queues;
	@SuppressWarnings("unchecked")
	protected final Queue<List<T>>[] finishQueues;
	@SuppressWarnings("unchecked")
	private final FutureTask<Boolean>[] tasks;
	private final Thread[] threads;
	private final ThreadContextFactory<C> factory;

	static final int RUNNING = 0;
	static final int SHUTDOWN = 1;

	private final static Logger logger = Logger
			.getLogger(Conveyor.class);

	@SuppressWarnings("unchecked")
	public Conveyor(int count, int queueSize, int batchSize,
			ThreadContextFactory<C> factory) {
		this.count = count;
		this.batchSize = batchSize;
		this.factory = factory;

		BlockingQueue<List<T>>[] queues = new BlockingQueue[count];
		Queue<List<T>>[] finishQueues = new Queue[count];
		FutureTask<Boolean>[] tasks = new FutureTask[count];
		Thread[] threads = new Thread[count];

		for (int i = 0; i < count; i++) {
			BlockingQueue<List<T>> queue = new ArrayBlockingQueue<List<T>>(
					queueSize);
			Queue<List<T>> finishQueue = new ConcurrentLinkedQueue<List<T>>();
			FutureTask<Boolean> task = new FutureTask<Boolean>(
					new ConveyorWorker(factory, queue, finishQueue), true);
			queues[i] = queue;
			finishQueues[i] = finishQueue;
			tasks[i] = task;
			threads[i] = new Thread(task);
			threads[i].start();
		}
		this.queues = queues;
		this.finishQueues = finishQueues;
		this.tasks = tasks;
		this.threads = threads;

		this.runState = RUNNING;
	}

	void processByIndex(int index, List<T> batch) throws InterruptedException {
		if (runState != RUNNING) {
			throw new IllegalStateException();
		}
		queues[index].put(batch);
	}

	void processLast(int index, List<T> batch) {
		if (runState != RUNNING) {
			throw new IllegalStateException();
		}
		finishQueues[index].add(batch);
	}

	protected abstract void process(List<T> task, C context) throws BGException;

	private class ConveyorWorker implements Runnable {
		private final ThreadContextFactory<C> factory;
		private final BlockingQueue<List<T>> workQueue;
		private final Queue<List<T>> finishQueue;
		private C context;

		ConveyorWorker(ThreadContextFactory<C> factory,
				BlockingQueue<List<T>> workQueue, Queue<List<T>> finishQueue) {
			this.factory = factory;
			this.workQueue = workQueue;
			this.finishQueue = finishQueue;
		}

		@Override
		public void run() {
			// One context serves every batch this thread processes and is destroyed in finally
			// when the thread ends.
			context = factory.newThreadContext();
			context.init();
			try {
				List<T> task;
				while ((task = getTask()) != null) {
					try {
						process(task, context);
					} catch (Exception e) {
						logger.error(e.getMessage(), e);
					}
				}
				List<T> finishTask;
				while ((finishTask = getFinishTask()) != null) {
					// A failure here stops the remaining finish batches and is rethrown; the
					// FutureTask records it and shutdown ignores it.
					process(finishTask, context);
				}
			} catch (Exception e) {
				logger.error(e.getMessage(), e);
				throw new RuntimeException(e);
			} finally {
				context.destroy();
			}
		}

		List<T> getTask() {
			for (;;) {
				try {
					// While RUNNING, take blocks for the next batch. shutdown interrupts this
					// thread and the exception is swallowed. The loop then reads SHUTDOWN and
					// polls until the queue is empty, returning null.
					int state = runState;
					if (state > SHUTDOWN) // terminate now
						return null;
					List<T> r;
					if (state == SHUTDOWN)
						r = workQueue.poll();
					else
						r = workQueue.take();
					if (r != null)
						return r;
					if (workQueue.isEmpty()) // exit when empty
						return null;
				} catch (InterruptedException ie) {
				}
			}
		}

		List<T> getFinishTask() {
			for (;;) {
				// Runs only after the work queue is drained; poll never blocks, so an empty finish
				// queue ends the loop.
				int state = runState;
				if (state > SHUTDOWN) // terminate now
					return null;
				List<T> r = finishQueue.poll();
				if (r != null)
					return r;
				if (finishQueue.isEmpty()) // exit when empty
					return null;
			}
		}
	};

	public void shutdown() throws InterruptedException {
		// The state is set before the interrupts, so every worker woken from take sees SHUTDOWN
		// and drains its queue instead of waiting again.
		this.runState = SHUTDOWN;

		for (Thread t: threads) {
			t.interrupt();
		}
		for (FutureTask<Boolean> t : tasks) {
			if (!t.isDone()) {
				try {
					t.get();
				} catch (CancellationException | ExecutionException ignore) {
				}
			}
		}

		// When the worker contexts came from another conveyor, that conveyor is shut down only
		// after this one's workers have destroyed their contexts, so the batches they flushed into
		// it still get processed.
		if (factory instanceof Conveyor<?, ?, ?> && factory != this) {
			((Conveyor<?, ?, ?>) factory).shutdown();
		}
	}

	/**
	 * Adapts a WorkerTask to Callable for invokeAll; run picks up its ConveyorContext from the
	 * pool thread.
	 */
	public static abstract class ConveyorTask<T, C extends ConveyorContext<T>>
			extends WorkerTask<C> implements Callable<Void> {
		@Override
		public Void call() throws Exception {
			run();
			return null;
		}
	}

	// заполнить очереди и блокироваться
	public static <T, C> void process(String name, Conveyor<T, ? extends ConveyorContext<T>, ? extends ThreadContext> conveyor,
			List<? extends Callable<C>> tasks) throws InterruptedException {
		// One pool thread per task; each thread gets its own ConveyorContext from the conveyor,
		// acting as context factory.
		ExecutorService executorService = WorkerTask.newFixedThreadPool(
				name, null, conveyor, tasks.size());
		ConcurrentUtils.awaitFutures(executorService.invokeAll(tasks));
		executorService.shutdown();
		executorService.awaitTermination(1, TimeUnit.DAYS);
		// After termination the pool threads' contexts are destroyed; acquire then also waits for
		// any other ConveyorContext still alive before the workers are told to drain and stop.
		conveyor.sync.acquire();
		conveyor.shutdown();
	}

}
