/*
 * Implements every BlockingDeque operation on top of a few storage hooks, running each one under a
 * single ReentrantLock so the subclass storage is used by one thread at a time. Insertions call
 * linkFirst or linkLast, and when these report full, the blocking variants wait on notFull.
 * Removals go through pollFirst0 or pollLast0, which return null when empty, and the blocking
 * variants wait on notEmpty. Nulls are refused on insertion, so a null from the poll helpers
 * stands for empty. Queue methods use the tail for adding and the head for removing; push and pop
 * both use the head.
 */
package ru.seltevo.common.util;

import java.util.AbstractQueue;
import java.util.Collection;
import java.util.Iterator;
import java.util.NoSuchElementException;
import java.util.concurrent.BlockingDeque;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Bounded blocking deque over a storage given by the subclass. All hooks are called with the lock
 * held: linkFirst/linkLast store an element (false when full) and signal notEmpty when asked,
 * unlinkFirst/unlinkLast remove one (only called when count &gt; 0) and signal notFull, first()
 * gives the head. The subclass keeps count up to date.
 */
public abstract class AbstractBlockingDeque<E>
	extends AbstractQueue<E>
	implements BlockingDeque<E>
{
	/**
	 * Number of elements.
	 */
	protected int count;

	/**
	 * Maximum number of elements.
	 */
	protected final int capacity;

	/**
	 * One lock guards count and the subclass storage; both conditions belong to it, so every await
	 * happens while it is held.
	 */
	protected final ReentrantLock lock = new ReentrantLock();

	/**
	 * Waited on by the take and timed poll methods; signalled through linkFirst or linkLast when
	 * called with signal set to true.
	 */
	protected final Condition notEmpty = lock.newCondition();

	/**
	 * Waited on by the put and timed offer methods; signalled by unlinkFirst and unlinkLast.
	 */
	protected final Condition notFull = lock.newCondition();

	public AbstractBlockingDeque( int capacity )
	{
		// A capacity of 0 or -5, for example, throws here before any storage is used.
		if( capacity <= 0 )
		{
			throw new IllegalArgumentException( "capacity " + capacity );
		}
		this.capacity = capacity;
	}

	/**
	 * Head element, null if empty.
	 */
	protected abstract E first();

	protected abstract boolean linkFirst( E e, boolean signal );

	protected abstract boolean linkLast( E e, boolean signal );

	protected abstract E unlinkFirst();

	protected abstract E unlinkLast();

	@Override
	public abstract E peekFirst();

	@Override
	public abstract E peekLast();

	@Override
	public abstract Iterator<E> iterator();

	@Override
	public abstract Iterator<E> descendingIterator();

	@Override
	public abstract boolean removeFirstOccurrence( Object o );

	@Override
	public abstract boolean removeLastOccurrence( Object o );

	private E pollFirst0()
	{
		// The count test keeps unlinkFirst from being called on empty storage, which the hook
		// contract forbids; callers must hold the lock.
		return count > 0 ? unlinkFirst() : null;
	}

	private E pollLast0()
	{
		return count > 0 ? unlinkLast() : null;
	}

	// ---- adding

	@Override
	public void addFirst( E e )
	{
		if( !offerFirst( e ) )
		{
			throw new IllegalStateException( "Deque full" );
		}
	}

	@Override
	public void addLast( E e )
	{
		if( !offerLast( e ) )
		{
			throw new IllegalStateException( "Deque full" );
		}
	}

	@Override
	public boolean offerFirst( E e )
	{
		if( e == null )
		{
			throw new NullPointerException();
		}
		lock.lock();
		try
		{
			// Passes true so that a thread blocked in takeFirst or a timed poll is woken once the
			// element is stored.
			return linkFirst( e, true );
		}
		finally
		{
			lock.unlock();
		}
	}

	@Override
	public boolean offerLast( E e )
	{
		if( e == null )
		{
			throw new NullPointerException();
		}
		lock.lock();
		try
		{
			return linkLast( e, true );
		}
		finally
		{
			lock.unlock();
		}
	}

	@Override
	public void putFirst( E e )
		throws InterruptedException
	{
		if( e == null )
		{
			throw new NullPointerException();
		}
		lock.lock();
		try
		{
			// Loops rather than waiting once, because after a signal another thread may take the
			// free slot first; linkFirst is retried until it succeeds.
			while( !linkFirst( e, true ) )
			{
				notFull.await();
			}
		}
		finally
		{
			lock.unlock();
		}
	}

	@Override
	public void putLast( E e )
		throws InterruptedException
	{
		if( e == null )
		{
			throw new NullPointerException();
		}
		lock.lock();
		try
		{
			while( !linkLast( e, true ) )
			{
				notFull.await();
			}
		}
		finally
		{
			lock.unlock();
		}
	}

	@Override
	public boolean offerFirst( E e, long timeout, TimeUnit unit )
		throws InterruptedException
	{
		if( e == null )
		{
			throw new NullPointerException();
		}
		long nanos = unit.toNanos( timeout );
		// Unlike put, the timed variants lock interruptibly, so an interrupt while waiting for the
		// lock ends the call with InterruptedException.
		lock.lockInterruptibly();
		try
		{
			while( !linkFirst( e, true ) )
			{
				// Checked only after a failed link, so a timeout of zero still inserts when there
				// is room. awaitNanos returns the time left: a wait of 800 ms that wakes after 300
				// ms leaves 500 ms.
				if( nanos <= 0 )
				{
					return false;
				}
				nanos = notFull.awaitNanos( nanos );
			}
			return true;
		}
		finally
		{
			lock.unlock();
		}
	}

	@Override
	public boolean offerLast( E e, long timeout, TimeUnit unit )
		throws InterruptedException
	{
		if( e == null )
		{
			throw new NullPointerException();
		}
		long nanos = unit.toNanos( timeout );
		lock.lockInterruptibly();
		try
		{
			while( !linkLast( e, true ) )
			{
				if( nanos <= 0 )
				{
					return false;
				}
				nanos = notFull.awaitNanos( nanos );
			}
			return true;
		}
		finally
		{
			lock.unlock();
		}
	}

	// ---- removing

	@Override
	public E removeFirst()
	{
		// Null from pollFirst can only mean empty, because offers reject nulls.
		E x = pollFirst();
		if( x == null )
		{
			throw new NoSuchElementException();
		}
		return x;
	}

	@Override
	public E removeLast()
	{
		E x = pollLast();
		if( x == null )
		{
			throw new NoSuchElementException();
		}
		return x;
	}

	@Override
	public E pollFirst()
	{
		lock.lock();
		try
		{
			return pollFirst0();
		}
		finally
		{
			lock.unlock();
		}
	}

	@Override
	public E pollLast()
	{
		lock.lock();
		try
		{
			return pollLast0();
		}
		finally
		{
			lock.unlock();
		}
	}

	@Override
	public E takeFirst()
		throws InterruptedException
	{
		lock.lock();
		try
		{
			E x;
			// Retries after every wake-up, because another taker may remove the element first.
			while( ( x = pollFirst0() ) == null )
			{
				notEmpty.await();
			}
			return x;
		}
		finally
		{
			lock.unlock();
		}
	}

	@Override
	public E takeLast()
		throws InterruptedException
	{
		lock.lock();
		try
		{
			E x;
			while( ( x = pollLast0() ) == null )
			{
				notEmpty.await();
			}
			return x;
		}
		finally
		{
			lock.unlock();
		}
	}

	@Override
	public E pollFirst( long timeout, TimeUnit unit )
		throws InterruptedException
	{
		long nanos = unit.toNanos( timeout );
		lock.lockInterruptibly();
		try
		{
			E x;
			while( ( x = pollFirst0() ) == null )
			{
				if( nanos <= 0 )
				{
					return null;
				}
				nanos = notEmpty.awaitNanos( nanos );
			}
			return x;
		}
		finally
		{
			lock.unlock();
		}
	}

	@Override
	public E pollLast( long timeout, TimeUnit unit )
		throws InterruptedException
	{
		long nanos = unit.toNanos( timeout );
		lock.lockInterruptibly();
		try
		{
			E x;
			while( ( x = pollLast0() ) == null )
			{
				if( nanos <= 0 )
				{
					return null;
				}
				nanos = notEmpty.awaitNanos( nanos );
			}
			return x;
		}
		finally
		{
			lock.unlock();
		}
	}

	// ---- examining

	@Override
	public E getFirst()
	{
		E x;
		lock.lock();
		try
		{
			// The lock is held only around first(); the emptiness test and the exception come
			// after it is released.
			x = first();
		}
		finally
		{
			lock.unlock();
		}
		if( x == null )
		{
			throw new NoSuchElementException();
		}
		return x;
	}

	@Override
	public E getLast()
	{
		// Takes no lock here and relies on peekLast, which the subclass implements.
		E x = peekLast();
		if( x == null )
		{
			throw new NoSuchElementException();
		}
		return x;
	}

	// ---- queue and stack methods

	@Override
	public boolean add( E e )
	{
		addLast( e );
		return true;
	}

	@Override
	public boolean offer( E e )
	{
		return offerLast( e );
	}

	@Override
	public void put( E e )
		throws InterruptedException
	{
		putLast( e );
	}

	@Override
	public boolean offer( E e, long timeout, TimeUnit unit )
		throws InterruptedException
	{
		return offerLast( e, timeout, unit );
	}

	@Override
	public E remove()
	{
		return removeFirst();
	}

	@Override
	public E poll()
	{
		return pollFirst();
	}

	@Override
	public E take()
		throws InterruptedException
	{
		return takeFirst();
	}

	@Override
	public E poll( long timeout, TimeUnit unit )
		throws InterruptedException
	{
		return pollFirst( timeout, unit );
	}

	@Override
	public E element()
	{
		return getFirst();
	}

	@Override
	public E peek()
	{
		return peekFirst();
	}

	@Override
	public boolean remove( Object o )
	{
		return removeFirstOccurrence( o );
	}

	@Override
	public void push( E e )
	{
		addFirst( e );
	}

	@Override
	public E pop()
	{
		return removeFirst();
	}

	@Override
	public int remainingCapacity()
	{
		lock.lock();
		try
		{
			// Depends on the subclass keeping count between 0 and capacity; for example, a
			// capacity of 10 with 7 stored gives 3.
			return capacity - count;
		}
		finally
		{
			lock.unlock();
		}
	}

	@Override
	public int size()
	{
		lock.lock();
		try
		{
			return count;
		}
		finally
		{
			lock.unlock();
		}
	}

	@Override
	public void clear()
	{
		lock.lock();
		try
		{
			// Removes one element per call so each unlinkFirst can signal notFull; the loop stops
			// when count reaches 0.
			while( pollFirst0() != null )
			{}
		}
		finally
		{
			lock.unlock();
		}
	}

	@Override
	public int drainTo( Collection<? super E> c )
	{
		return drainTo( c, Integer.MAX_VALUE );
	}

	@Override
	public int drainTo( Collection<? super E> c, int maxElements )
	{
		if( c == null )
		{
			throw new NullPointerException();
		}
		// Draining into itself is refused, as the BlockingQueue contract requires.
		if( c == this )
		{
			throw new IllegalArgumentException();
		}
		lock.lock();
		try
		{
			int n = 0;
			E x;
			// The limit is tested before polling, so no element is removed and dropped once
			// maxElements is reached; a maxElements of 0 or less moves nothing. Elements move head
			// first, so c receives them in deque order.
			while( n < maxElements && ( x = pollFirst0() ) != null )
			{
				c.add( x );
				n++;
			}
			return n;
		}
		finally
		{
			lock.unlock();
		}
	}
}
