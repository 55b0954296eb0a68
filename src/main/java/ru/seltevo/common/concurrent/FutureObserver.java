package ru.seltevo.common.concurrent;

import java.util.Observable;
import java.util.Observer;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

/**
 * Future completed by the first notification of the observable it is registered on: the result
 * is updateImpl(observable, arg), an exception thrown there becomes the failure.
 */
public abstract class FutureObserver<V>
	implements Future<V>, Observer
{
	private final FutureImpl<V> future = new FutureImpl<V>();

	public FutureObserver()
	{}

	/**
	 * Result of the notification.
	 */
	protected abstract V updateImpl( Observable observable, Object arg );

	@Override
	public void update( Observable observable, Object arg )
	{
		try
		{
			// Runs in the thread calling notifyObservers, once per notification.
			future.set( updateImpl( observable, arg ) );
		}
		catch( Throwable t )
		{
			// Throwable, Errors included, so a failing updateImpl still settles the future and
			// nothing propagates into notifyObservers, which would then skip the remaining
			// observers.
			future.setException( t );
		}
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
