package ru.seltevo.common.concurrent;

import java.util.concurrent.Callable;
import java.util.concurrent.Future;
import java.util.concurrent.FutureTask;

/**
 * {@link Future}, у которого можно задавать выходное значение и исключение
 * с помощью {@link #set(Object)} и {@link #setException(Throwable)}.
 */
final class FutureImpl<V> extends FutureTask<V> implements Future<V> {

	/**
	 * Placeholder task: the result is meant to come from set or setException. If run() is called,
	 * it completes with null, or throws AssertionError when assertions are enabled.
	 */
	@SuppressWarnings("unchecked")
	private static final Callable<?> nilCallable = new Callable() {
		public Object call() {
			assert false;
			return null;
		}
	};

	public FutureImpl() {
		super((Callable<V>) nilCallable);
	}
	
	/**
	 * Redeclared here so classes in this package can call it, since protected members are visible
	 * package-wide.
	 */
	@Override
	protected void set(V v) {
		super.set(v);
	}

	@Override
	protected void setException(Throwable t) {
		super.setException(t);
	}
}
