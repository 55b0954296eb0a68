package ru.seltevo.common.util;

import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * Pool of reusable objects that are not thread safe (marshallers, compiled expressions...).
 * take() gives a pooled object or a new one, recycle() returns it.
 */
public abstract class Pool<T>
{
	private final ConcurrentLinkedQueue<T> queue = new ConcurrentLinkedQueue<T>();

	public Pool()
	{}

	protected abstract T create();

	public T take()
	{
		// An empty pool creates a new object; neither created nor pooled objects are bounded.
		T result = queue.poll();
		if( result == null )
		{
			result = create();
		}
		return result;
	}

	public void recycle( T value )
	{
		// null is ignored, since ConcurrentLinkedQueue rejects null.
		if( value != null )
		{
			queue.offer( value );
		}
	}
}
