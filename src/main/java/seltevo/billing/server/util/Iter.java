package seltevo.billing.server.util;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Iterator;
import java.util.NoSuchElementException;

import org.apache.log4j.Logger;

/**
 * Iteration over query results.
 */
public class Iter
{
	private static final Logger log = Logger.getLogger( Iter.class );

	/**
	 * Makes an object of the current row.
	 */
	public interface LoadFromRS<T>
	{
		T getFromRS( ResultSet rs )
			throws SQLException;
	}

	/**
	 * Iterates once over the rows of an open result set, an object per row; the result set and
	 * the statement are closed when the rows end (or reading fails).
	 */
	public static class ResultSetIterator<T>
		implements Iterable<T>, Iterator<T>
	{
		private final ResultSet rs;
		private final LoadFromRS<T> loader;
		private final Statement st;
		/**
		 * Tri-state: null means the next row has not been fetched yet. It is reset to null after
		 * each next().
		 */
		private Boolean hasNext;
		private boolean closed;

		public ResultSetIterator( ResultSet rs, LoadFromRS<T> loader, Statement st )
		{
			this.rs = rs;
			this.loader = loader;
			this.st = st;
		}

		@Override
		public Iterator<T> iterator()
		{
			// Iterable only once. A second loop continues from where the first one stopped.
			return this;
		}

		@Override
		public boolean hasNext()
		{
			if( hasNext == null )
			{
				try
				{
					// After close, the result set is never touched again and hasNext stays false.
					hasNext = !closed && rs.next();
				}
				catch( SQLException e )
				{
					close();
					throw new IllegalStateException( e.getMessage(), e );
				}
				if( !hasNext )
				{
					close();
				}
			}
			return hasNext;
		}

		@Override
		public T next()
		{
			if( !hasNext() )
			{
				throw new NoSuchElementException();
			}
			hasNext = null;
			try
			{
				// The loader must read only the current row and must not move the cursor, or rows
				// are skipped.
				return loader.getFromRS( rs );
			}
			catch( SQLException e )
			{
				close();
				throw new IllegalStateException( e.getMessage(), e );
			}
		}

		@Override
		public void remove()
		{
			throw new UnsupportedOperationException();
		}

		private void close()
		{
			// Repeated calls do nothing. A null statement means only the result set is closed.
			if( closed )
			{
				return;
			}
			closed = true;
			try
			{
				rs.close();
				if( st != null )
				{
					st.close();
				}
			}
			catch( SQLException e )
			{
				log.error( e.getMessage(), e );
			}
		}
	}
}
