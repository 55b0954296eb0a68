/*
 * Keeps map entries until their keys' delays expire. put stores the entry and also queues the key
 * in a DelayQueue. A worker takes keys only after their delay has elapsed and removes them from
 * the map. The worker is either a dedicated thread blocking on take, or a task run by a
 * ScheduledExecutorService that drains expired keys with poll.
 */
package ru.seltevo.common.util;

import java.util.Queue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.DelayQueue;
import java.util.concurrent.Delayed;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.apache.log4j.Logger;

public class TimeoutKeyMap<K extends Delayed, V>
{
	private static final Logger logger = Logger.getLogger(TimeoutKeyMap.class);

	private class ThreadWorker implements Runnable
	{
		public void run()
		{
			BlockingQueue<K> queue = TimeoutKeyMap.this.queue;

			// After an interrupt the flag is set again and the worker stops.
			while (true)
			{
				try
				{
					K k = queue.take();

					TimeoutKeyMap.this.map.remove(k);
				}
				catch (InterruptedException e)
				{
					Thread.currentThread().interrupt();
					logger.error(e.getMessage(), e);
					return;
				}
				catch (Throwable e)
				{
					// Any other failure is logged, and the loop keeps running.
					logger.error(e.getMessage(), e);
				}
			}
		}
	}

	private class Worker implements Runnable
	{
		public void run()
		{
			try
			{
				Queue<K> queue = TimeoutKeyMap.this.queue;

				K k;
				// poll returns only keys whose delay has elapsed, so each run removes every key
				// due so far and then stops.
				while ((k = queue.poll()) != null)
				{
					TimeoutKeyMap.this.map.remove(k);
				}
			}
			catch (Throwable e)
			{
				// Catching here keeps the scheduled task alive, since an exception escaping run
				// stops later runs.
				logger.error(e.getMessage(), e);
			}
		}
	}

	private final ConcurrentMap<K, V> map = new ConcurrentHashMap<K, V>();
	private final DelayQueue<K> queue = new DelayQueue<K>();

	private final Runnable worker;

	public TimeoutKeyMap(ScheduledExecutorService scheduledExecutorService, long initialDelay, long period, TimeUnit unit)
	{
		this.worker = new Worker();
		scheduledExecutorService.scheduleWithFixedDelay(this.worker, initialDelay, period, unit);
	}

	public TimeoutKeyMap(String workerName)
	{
		this.worker = new ThreadWorker();
		new Thread(this.worker, workerName).start();
	}

	public void put(K key, V value)
	{
		// The map goes first and the queue second; otherwise a key that had already expired could
		// be removed before it was stored, and its entry would then stay forever.
		this.map.put(key, value);

		this.queue.add(key);
	}

	public V remove(K key)
	{
		// Removes only the map entry; the key stays queued, and a map removal runs again for it
		// when it expires.
		return this.map.remove(key);
	}

	public boolean remove(K key, V value)
	{
		return this.map.remove(key, value);
	}

	public V get(K key)
	{
		return this.map.get(key);
	}

	public boolean containsKey(Object key)
	{
		return this.map.containsKey(key);
	}
}
