/*
 * Runs a unit of work with a ThreadContext bound as the thread's current context and builds
 * executors whose threads each carry a context from a factory. run uses either the context set on
 * the task or the one owned by the current WorkerThread. It commits that context on success,
 * restores the previous one and recycles it. Exceptions are logged and not propagated. The static
 * methods build ThreadPoolExecutors over WorkerThreadFactory, and runSync runs workers on new
 * threads and blocks until all have finished.
 */
package ru.seltevo.common.worker;

import java.util.List;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.RejectedExecutionHandler;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.Semaphore;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.apache.log4j.Logger;

public abstract class WorkerTask<C extends ThreadContext> implements Runnable {
	private static final Logger logger = Logger
			.getLogger(WorkerTask.class);

	protected C context;
	
	public void setContext(C context) {
		this.context = context;
	}
	
	@Override
	public void run() {
		// A context given through setContext takes priority; this method only binds, commits and
		// recycles it, and never creates or destroys it.
		if(context != null) {
			ThreadContext parentContext = ThreadContext.get();
			ThreadContext.set(context);
			try {
				runImpl();
				if (context instanceof Commitable) {
					((Commitable) context).commit();
				}
			} catch (Throwable t) {
				logger.error(t.getMessage(), t);
			} finally {
				ThreadContext.set(parentContext);
				if (context instanceof Recyclable) {
					((Recyclable) context).recycle();
				}
			}
		} else {
			Thread thread = Thread.currentThread();
			if (thread instanceof WorkerThread) {
				// Borrows the context the WorkerThread holds for its whole life; the field is
				// cleared afterwards, so a later run on another pool thread takes that thread's
				// context.
				context = (C) ((WorkerThread<?>) thread).context;
				ThreadContext parentContext = ThreadContext.get();
				ThreadContext.set(context);
				try {
					runImpl();
					if (context instanceof Commitable) {
						((Commitable) context).commit();
					}
				} catch (Throwable t) {
					logger.error(t.getMessage(), t);
				} finally {
					ThreadContext.set(parentContext);
					if (context instanceof Recyclable) {
						((Recyclable) context).recycle();
					}
				}
				context = null;
			} else {
				// With neither a set context nor a WorkerThread, runImpl sees whatever context the
				// thread already has bound.
				try {
					runImpl();
				} catch (Throwable t) {
					logger.error(t.getMessage(), t);
				}
			}
		}
	}
	
	protected abstract void runImpl() throws Exception;
	
	/**
	 * The queue is unbounded, so submissions are never rejected and the pool never grows past
	 * nThreads.
	 */
	public static <C extends ThreadContext> ExecutorService newFixedThreadPool(String name, String nestedContext, ThreadContextFactory<C> contextFactory, int nThreads) {
        return new ThreadPoolExecutor(nThreads, nThreads,
                                      0L, TimeUnit.MILLISECONDS,
                                      new LinkedBlockingQueue<Runnable>(),
                                      new WorkerThreadFactory<>(name, nestedContext, contextFactory));
    }
	
	public static <C extends ThreadContext> ExecutorService newFixedThreadPool(String name, String nestedContext, ThreadContextFactory<C> contextFactory, int nThreads, int queueCapacity, RejectedExecutionHandler handler) {
        return new ThreadPoolExecutor(nThreads, nThreads,
                                      0L, TimeUnit.MILLISECONDS,
                                      new ArrayBlockingQueue<Runnable>(queueCapacity),
                                      new WorkerThreadFactory<>(name, nestedContext, contextFactory),
                                      handler);
    }
	
	public static <C extends ThreadContext> ExecutorService newBlockingFixedThreadPool(String name, String nestedContext, ThreadContextFactory<C> contextFactory, int nThreads, int queueCapacity) {
		return newBlockingFixedThreadPool(name, nestedContext, contextFactory, nThreads, nThreads, 0L, TimeUnit.MILLISECONDS, queueCapacity);
		
	}

	private static <C extends ThreadContext> ExecutorService newBlockingFixedThreadPool(String name, String nestedContext, ThreadContextFactory<C> contextFactory, int mThreads, int nThreads, long keepAliveTime, TimeUnit unit, int queueCapacity) {
		WorkerThreadFactory<C> threadFactory = new WorkerThreadFactory<>(name, nestedContext, contextFactory);
		BlockingQueue<Runnable> queue;
		if (queueCapacity > 0) {
			// offer is made blocking, so when the queue is full ThreadPoolExecutor.execute waits
			// for space rather than starting extra threads or rejecting the task.
			queue = new ArrayBlockingQueue<Runnable>(queueCapacity) {
				@Override
				public boolean offer(Runnable e) {
					try {
						super.put(e);
					} catch (InterruptedException ex) {
						Thread.currentThread().interrupt();
						logger.error(ex.getMessage(), ex);
					}
					return true;
				}
			};
		} else {
			// With no capacity each task is handed straight to a worker; once all core threads
			// exist, the submitter blocks until one of them takes it.
			queue = new SynchronousQueue<Runnable>() {
				@Override
				public boolean offer(Runnable e) {
					try {
						super.put(e);
					} catch (InterruptedException ex) {
						Thread.currentThread().interrupt();
						logger.error(ex.getMessage(), ex);
					}
					return true;
				}
			};
		}
		// Core size is nThreads and maximum is mThreads; the public overload passes the same value
		// for both.
		return new ThreadPoolExecutor(nThreads, mThreads, keepAliveTime,
				unit, queue, threadFactory);
	}
	
	public static <C extends ThreadContext> ScheduledExecutorService newScheduledThreadPool(String name, String nestedContext, ThreadContextFactory<C> contextFactory, int nThreads) {
        return Executors.newScheduledThreadPool(nThreads, new WorkerThreadFactory<>(name, nestedContext, contextFactory));
    }
	
	public static <C extends ThreadContext> void runSync(final ThreadContextFactory<C> contextFactory, List<WorkerTask<C>> workers) {
		runSync(contextFactory, workers.toArray(new WorkerTask[workers.size()]));
	}
	
	@SuppressWarnings({ "rawtypes", "unchecked" })
	public static <C extends ThreadContext> void runSync(final ThreadContextFactory<C> contextFactory, WorkerTask<C> ... workers) {
		// ожидание завершения всех задач: разрешение появится после workers.length освобождений
		final Semaphore semaphore = new Semaphore(1 - workers.length);
		// Each worker runs on a new plain thread with a context of its own, initialized before the
		// run and destroyed in finally if it was created.
		for (final WorkerTask<C> w : workers) {
			Runnable task = new Runnable() {
				@Override
				public void run() {
					C context = null;
					try {
						context = contextFactory.newThreadContext();
						context.init();
						w.setContext(context);
						w.run();
					} finally {
						if (context != null) {
							context.destroy();
						}
						semaphore.release();
					}
				}
			};
			new Thread(task).start();
		}
		// With three workers the semaphore starts at -2 and reaches 1 after the third release;
		// with none it starts at 1 and returns at once.
		semaphore.acquireUninterruptibly();
	}
	
}
