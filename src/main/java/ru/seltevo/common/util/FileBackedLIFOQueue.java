package ru.seltevo.common.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.RandomAccessFile;
import java.util.AbstractQueue;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Deque;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.ReentrantLock;

import org.apache.log4j.Logger;

import ru.seltevo.bgbilling.common.BGException;

/**
 * Bounded blocking queue kept in memory and mirrored into a file as a Java serialization stream
 * (header, then one record per element in insertion order), so its contents survive a restart.
 * This class takes the last inserted element first; subclasses change the order by overriding
 * insert/extract. queue holds the elements in extraction order, filePointers the end offset of
 * each record in file order.
 */
public class FileBackedLIFOQueue<E>
	extends AbstractQueue<E>
	implements BlockingQueue<E>
{
	private static final Logger logger = Logger.getLogger( FileBackedLIFOQueue.class );

	protected final RandomAccessFile file;

	protected final ObjectOutputStream out;

	/**
	 * Offset just after the stream header.
	 */
	protected final long initialPosition;

	/**
	 * End offset of every record, in file order.
	 */
	protected final Deque<FilePointer> filePointers = new ArrayDeque<FilePointer>();

	/**
	 * Elements in extraction order.
	 */
	protected final Deque<E> queue = new ArrayDeque<E>();

	protected int count;

	protected final int capacity;

	protected final ReentrantLock lock = new ReentrantLock();

	protected final Condition notEmpty = lock.newCondition();

	protected final Condition notFull = lock.newCondition();

	/**
	 * Records left in the file by a previous run are read back (up to the first broken one) and
	 * written anew in the same order.
	 */
	public FileBackedLIFOQueue( File file, int capacity )
		throws BGException
	{
		// Zero or negative capacity would make every offer fail and every put block.
		if( capacity <= 0 )
		{
			throw new IllegalArgumentException( "capacity " + capacity );
		}
		this.capacity = capacity;
		List<E> oldList = Collections.emptyList();
		try
		{
			if( file.getParentFile() != null )
			{
				file.getParentFile().mkdirs();
			}
			try
			{
				// A broken header leaves oldList empty, and the file is deleted below, so its
				// records are lost.
				oldList = readFile( file );
			}
			catch( Exception e )
			{
				logger.error( e.getMessage(), e );
			}
			// The file is recreated, and old records are written anew through insert, so
			// filePointers match the new file.
			file.delete();
			file.createNewFile();
			// In "rwd" mode each write reaches the device before returning, so a crash keeps every
			// completed record.
			this.file = new RandomAccessFile( file, "rwd" );
			// the stream shares the file pointer with this.file
			this.out = new ObjectOutputStream( new FileOutputStream( this.file.getFD() ) );
			// Flushing writes the stream header now, so initialPosition lands just after it.
			this.out.flush();
			this.initialPosition = this.file.getFilePointer();
		}
		catch( IOException e )
		{
			throw new BGException( e );
		}
		lock.lock();
		try
		{
			for( E e : oldList )
			{
				// Old records beyond capacity are dropped.
				if( count >= capacity )
				{
					break;
				}
				// No signal is needed, since no thread can be waiting yet.
				insert( e, false );
			}
		}
		finally
		{
			lock.unlock();
		}
	}

	@SuppressWarnings( "unchecked" )
	private List<E> readFile( File file )
		throws IOException, ClassNotFoundException
	{
		List<E> result = new ArrayList<E>();
		// A missing or empty file means there is nothing to restore.
		if( !file.exists() || file.length() == 0 )
		{
			return result;
		}
		try( FileInputStream fis = new FileInputStream( file ) )
		{
			ObjectInputStream in = new ObjectInputStream( fis );
			try
			{
				Object o;
				// Ends on a null record or, through the catch, on a truncated or unreadable
				// record. offer rejects null elements, so a null record is never written.
				while( ( o = in.readObject() ) != null )
				{
					// Unchecked cast: records are not checked against E here.
					result.add( (E)o );
				}
			}
			catch( IOException | ClassNotFoundException e )
			{
				// end of the records
			}
		}
		return result;
	}

	/**
	 * Stores the element at the end of the file and at the head of the queue. Called with the lock
	 * held and count &lt; capacity.
	 */
	protected void insert( E e, boolean signal )
	{
		try
		{
			out.writeObject( e );
			// Reset clears the stream's handle table. Without it, a repeated object would be
			// written as a back reference into a record that extract may cut off.
			out.reset();
			// Flush before reading the pointer so the stored offset covers the whole record.
			out.flush();
			filePointers.add( new FilePointer( file.getFilePointer() ) );
			// Newest element goes first: it matches the last record of the file, which extract
			// truncates.
			queue.addFirst( e );
			count++;
			if( signal )
			{
				notEmpty.signal();
			}
		}
		catch( IOException ex )
		{
			throw new IllegalStateException( ex );
		}
	}

	/**
	 * Removes the last record of the file (the head of the queue). Called with the lock held and
	 * count &gt; 0.
	 */
	protected E extract()
	{
		try
		{
			// Example: records ending at 120, 180 and 260. Extracting the head drops 260 and cuts
			// the file to 180. With no record left, the file is cut back to initialPosition.
			filePointers.pollLast();
			FilePointer last = filePointers.peekLast();
			long end = last != null ? last.value : initialPosition;
			file.setLength( end );
			// out shares this file pointer, so the next record is appended right after the kept
			// ones.
			file.seek( end );
			E result = queue.pollFirst();
			count--;
			notFull.signal();
			return result;
		}
		catch( IOException ex )
		{
			throw new IllegalStateException( ex );
		}
	}

	@Override
	public boolean offer( E e )
	{
		// null is rejected: a null record would also end readFile early.
		if( e == null )
		{
			throw new NullPointerException();
		}
		lock.lock();
		try
		{
			if( count >= capacity )
			{
				return false;
			}
			insert( e, true );
			return true;
		}
		finally
		{
			lock.unlock();
		}
	}

	@Override
	public void put( E e )
		throws InterruptedException
	{
		if( e == null )
		{
			throw new NullPointerException();
		}
		lock.lockInterruptibly();
		try
		{
			// Loop, not if: another producer may fill the slot first, and awaits can wake
			// spuriously.
			while( count >= capacity )
			{
				notFull.await();
			}
			insert( e, true );
		}
		finally
		{
			lock.unlock();
		}
	}

	@Override
	public boolean offer( E e, long timeout, TimeUnit unit )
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
			while( count >= capacity )
			{
				if( nanos <= 0 )
				{
					return false;
				}
				// awaitNanos returns the time left, so repeated wakeups do not extend the timeout.
				nanos = notFull.awaitNanos( nanos );
			}
			insert( e, true );
			return true;
		}
		finally
		{
			lock.unlock();
		}
	}

	@Override
	public E poll()
	{
		lock.lock();
		try
		{
			// An empty queue returns null without waiting.
			return count > 0 ? extract() : null;
		}
		finally
		{
			lock.unlock();
		}
	}

	@Override
	public E take()
		throws InterruptedException
	{
		lock.lockInterruptibly();
		try
		{
			while( count == 0 )
			{
				notEmpty.await();
			}
			return extract();
		}
		finally
		{
			lock.unlock();
		}
	}

	@Override
	public E poll( long timeout, TimeUnit unit )
		throws InterruptedException
	{
		long nanos = unit.toNanos( timeout );
		lock.lockInterruptibly();
		try
		{
			while( count == 0 )
			{
				if( nanos <= 0 )
				{
					return null;
				}
				nanos = notEmpty.awaitNanos( nanos );
			}
			return extract();
		}
		finally
		{
			lock.unlock();
		}
	}

	@Override
	public E peek()
	{
		lock.lock();
		try
		{
			// Head of queue is the next element extract returns.
			return queue.peekFirst();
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
	public int remainingCapacity()
	{
		lock.lock();
		try
		{
			return capacity - count;
		}
		finally
		{
			lock.unlock();
		}
	}

	/**
	 * Iterator over a copy, in extraction order.
	 */
	@Override
	public Iterator<E> iterator()
	{
		lock.lock();
		try
		{
			// The copy is taken under the lock, so later changes do not show through.
			// Iterator.remove is unsupported.
			return Collections.unmodifiableList( new ArrayList<E>( queue ) ).iterator();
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
		// BlockingQueue requires draining into itself to be rejected.
		if( c == this )
		{
			throw new IllegalArgumentException();
		}
		lock.lock();
		try
		{
			int n = 0;
			while( n < maxElements && count > 0 )
			{
				// Each drained element is also cut from the file.
				c.add( extract() );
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
