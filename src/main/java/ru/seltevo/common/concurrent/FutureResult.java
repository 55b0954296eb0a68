/*
 * Lets a caller complete a Future by hand: set and setException pass the outcome to one private
 * FutureImpl, and every Future method forwards to that same instance, so completion, waiting and
 * cancellation share its state.
 */
package ru.seltevo.common.concurrent;

import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

/**
 * Future whose result is given with set() (or a failure with setException()).
 */
public class FutureResult<V>
	implements Future<V>
{
	/**
	 * Final and created once, so all threads calling set, cancel or get reach the same delegate.
	 */
	private final FutureImpl<V> future = new FutureImpl<V>();

	public FutureResult()
	{}

	/**
	 * Completes the future; later calls are ignored.
	 */
	public void set( V value )
	{
		future.set( value );
	}

	public void setException( Throwable t )
	{
		future.setException( t );
	}

	@Override
	public boolean cancel( boolean mayInterruptIfRunning )
	{
		return future.cancel( mayInterruptIfRunning );
	}

	@Override
	public boolean isCancelled()
	{
		return future.isCancelled();
	}

	@Override
	public boolean isDone()
	{
		return future.isDone();
	}

	@Override
	public V get()
		throws InterruptedException, ExecutionException
	{
		return future.get();
	}

	@Override
	public V get( long timeout, TimeUnit unit )
		throws InterruptedException, ExecutionException, TimeoutException
	{
		return future.get( timeout, unit );
	}
}
