/*
 * Holds one job's class and settings and runs the job as a Callable. setJob replaces the settings
 * under the write side of a read-write lock, while each call runs the job under the read side.
 * Several runs may therefore overlap, but a settings change waits for running calls and blocks new
 * ones until it finishes.
 */
package ru.seltevo.oss.kernel.job.server;

import java.util.concurrent.Callable;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import ru.seltevo.common.ParameterMap;
import ru.seltevo.common.Preferences;

class JobRuntime implements Callable<Object> {
	public final JobScheduler jobExecutor;
	public final long id;

	private Class<?> jobClass;

	private boolean persistent;

	private boolean concurrent;

	private String paramsString;

	private ParameterMap params;

	private long version;

	private final Lock runLock;

	private final Lock lock;

	public JobRuntime(JobScheduler jobExecutor, long id) {
		this.jobExecutor = jobExecutor;
		this.id = id;

		ReadWriteLock readWriteLock = new ReentrantReadWriteLock();
		this.runLock = readWriteLock.readLock();
		this.lock = readWriteLock.writeLock();
	}

	void setJob(Class<?> jobClass, boolean persistent, boolean concurrent, ParameterMap params,
			String paramsString, long version
			) {

		Lock lock = this.lock;
		lock.lock();
		try {
			this.jobClass = jobClass;
			this.persistent = persistent;
			this.concurrent = concurrent;
			this.paramsString = paramsString;
			if (params != null) {
				this.params = params;
			} else {
				// Without a ready map, the parameters are parsed from paramsString split on
				// newlines.
				this.params = new Preferences(paramsString, "\n");
			}
			this.version = version;

		} finally {
			lock.unlock();
		}
	}
	
	
	@Override
	public Object call() throws Exception {
		// A fresh instance is created on each call, so separate runs share no job-object state.
		Object job = this.jobClass.newInstance();

		Lock runLock = this.runLock;
		runLock.lock();
		try {
			return callImpl(job);
		} finally {
			runLock.unlock();
		}
	}

	private Object callImpl(Object job) throws Exception {
		// A Callable's result is returned and a Runnable yields null; any other class fails the
		// cast.
		if (job instanceof Callable) {
			Callable<?> callableJob = (Callable<?>) job;
			return callableJob.call();
		} else {
			Runnable runnableJob = (Runnable) job;
			runnableJob.run();
			return null;
		}
	}

	public Class<?> getJobClass() {
		return jobClass;
	}

	public boolean isPersistent() {
		return persistent;
	}

	public boolean isConcurrent() {
		return concurrent;
	}

	public String getParamsString() {
		return paramsString;
	}

	public ParameterMap getParams() {
		return params;
	}

	public long getVersion() {
		return version;
	}

}
