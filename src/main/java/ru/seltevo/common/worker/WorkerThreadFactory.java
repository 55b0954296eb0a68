/*
 * Creates non-daemon, normal-priority WorkerThreads, each given a new context from the wrapped
 * factory, or null when none was given.
 */
package ru.seltevo.common.worker;

import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

public class WorkerThreadFactory<C extends ThreadContext> implements ThreadFactory, ThreadContextFactory<C> {
	private static final AtomicInteger poolNumber = new AtomicInteger(1);
	protected final ThreadGroup group;
	protected final AtomicInteger threadNumber = new AtomicInteger(1);
	protected final String namePrefix;
	protected final String nestedContext;
	protected final ThreadContextFactory<C> contextFactory;

	public WorkerThreadFactory(String name, String nestedContext, ThreadContextFactory<C> contextFactory) {
		SecurityManager securityManager = System.getSecurityManager();
		group = (securityManager != null) ? securityManager.getThreadGroup()
				: Thread.currentThread().getThreadGroup();
		this.nestedContext = nestedContext;
		// The prefix is name plus "-", or "worker-", then "p-", a pool number drawn from a counter
		// shared by all factories, and "-t-". A factory named "billing" that drew number 2 calls
		// its first thread billing-p-2-t-1.
		namePrefix = new StringBuilder(name != null ? new StringBuilder(name).append("-").toString()
				: "worker-").append("p-")
				.append(poolNumber.getAndIncrement()).append("-t-").toString();
		this.contextFactory = contextFactory;
	}
	
	protected final String getNextThreadName() {
		return new StringBuilder(namePrefix).append(threadNumber.getAndIncrement()).toString();
	}

	/**
	 * Threads inherit daemon status and priority from their creator; resetting them makes pool
	 * threads keep the JVM alive and run at normal priority.
	 */
	protected WorkerThread<C> init(WorkerThread<C> t) {
		if (t.isDaemon())
			t.setDaemon(false);
		if (t.getPriority() != Thread.NORM_PRIORITY)
			t.setPriority(Thread.NORM_PRIORITY);
		return t;
	}

	@Override
	public WorkerThread<C> newThread(Runnable r) {
		return init(new WorkerThread<>(group, r, getNextThreadName(), 0, nestedContext, newThreadContext()));
	}

	@Override
	public C newThreadContext() {
		if (contextFactory != null) {
			return contextFactory.newThreadContext();
		}
		return null;
	}
}
