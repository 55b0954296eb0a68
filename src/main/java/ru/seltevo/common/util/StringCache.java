/*
 * Interns strings through a concurrent map, capped at size entries added by intern. Once the cap
 * is reached, strings that are not already cached come back unchanged.
 */
package ru.seltevo.common.util;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.atomic.AtomicInteger;

public class StringCache
{
	private final int size;
	/**
	 * Counts only entries added by intern; defaults given to the constructor are not counted.
	 */
	private final AtomicInteger count = new AtomicInteger();
	private final ConcurrentMap<String, String> cache;

	public StringCache(int size)
	{
		this.size = size;

		this.cache = new ConcurrentHashMap<String, String>(Math.max(8, size));
	}

	public StringCache(int size, String... defaults)
	{
		this.size = size;

		this.cache = new ConcurrentHashMap<String, String>(Math.max(8, size));

		for(String def : defaults)
			this.cache.put(def, def);
	}

	public String intern(String string)
	{
		if (string == null)
			return string;

		String result = this.cache.get(string);

		if (result != null)
			return result;

		if (this.count.get() < this.size)
		{
			// Если не нашли через get
			result = this.cache.putIfAbsent(string, string);

			// A non-null result means another thread stored an equal string first, and that
			// instance is returned instead.
			if (result == null)
				this.count.incrementAndGet();
			else
				return result;
		}
		else
			return string;

		return result == null ? string : result;
	}
}
