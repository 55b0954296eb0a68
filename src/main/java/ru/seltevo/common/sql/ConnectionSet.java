package ru.seltevo.common.sql;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Logger;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.server.util.DefaultServerSetup;
import ru.seltevo.bgbilling.server.util.fakesql.FakeConnection;
import ru.seltevo.common.worker.Recyclable;

/**
 * Database connections of one unit of work, taken from the setup's pools on first use: the master
 * connection (in the set's auto-commit mode), a slave connection and trash (detail) connections per
 * table. commit() commits the master connection, recycle() gives the pooled connections back.
 * A master connection handed in from outside is used but never closed.
 */
public class ConnectionSet
	implements Recyclable
{
	private static final Logger log = Logger.getLogger( ConnectionSet.class );

	private final DefaultServerSetup setup;

	private boolean autoCommit;

	/**
	 * Master connection; external when given to newInstance.
	 */
	private Connection connection;

	private final boolean externalConnection;

	private Connection slaveConnection;

	/**
	 * Trash connections by table name; values taken from the trash pools only.
	 */
	private Map<String, Connection> trashConnections;

	protected ConnectionSet( DefaultServerSetup setup, Connection connection, boolean autoCommit )
	{
		this.setup = setup;
		this.connection = connection;
		// This is decided once. A master connection taken later by getConnection never counts as
		// external, so recycle closes it.
		this.externalConnection = connection != null;
		this.autoCommit = autoCommit;
	}

	/**
	 * Set over the setup's pools; the master connection is taken with the given auto-commit mode.
	 */
	public static ConnectionSet newInstance( DefaultServerSetup setup, boolean autoCommit )
	{
		return new ConnectionSet( setup, null, autoCommit );
	}

	/**
	 * Set whose master connection is the given one (it is not closed by recycle and its
	 * auto-commit mode is left as it is); null means one from the pool.
	 */
	public static ConnectionSet newInstance( DefaultServerSetup setup, Connection connection, boolean autoCommit )
	{
		return new ConnectionSet( setup, connection, autoCommit );
	}

	public DefaultServerSetup getSetup()
	{
		return setup;
	}

	/**
	 * Master connection, taken from the pool on first call; null if the pool gives none.
	 */
	public Connection getConnection()
	{
		if( connection == null )
		{
			Connection con = setup.getDBConnectionFromPool();
			if( con != null )
			{
				try
				{
					// A failure to set the mode is only logged, and the connection keeps whatever
					// mode the pool gave it.
					con.setAutoCommit( autoCommit );
				}
				catch( SQLException e )
				{
					log.error( e.getMessage(), e );
				}
			}
			connection = con;
		}
		return connection;
	}

	/**
	 * Connection to the least loaded slave database; the master connection when there is no
	 * usable slave.
	 */
	public Connection getSlaveConnection()
	{
		if( slaveConnection == null )
		{
			Connection con = setup.getDBSlaveConnectionFromPool( null );
			if( con == null )
			{
				// The fallback is the master itself. recycle then skips it by an identity check,
				// so it is not closed twice.
				con = getConnection();
			}
			slaveConnection = con;
		}
		return slaveConnection;
	}

	/**
	 * Connection to the trash database that holds the table. Without one, retType decides:
	 * DefaultServerSetup.RETURN_NULL (-1) gives null, RETURN_FAKE (0) a connection that does
	 * nothing, RETURN_SLAVE (1) the slave connection, RETURN_MASTER (2) the master connection.
	 */
	public Connection getTrashConnection( String tableName, int retType )
	{
		Connection con = trashConnections != null ? trashConnections.get( tableName ) : null;
		if( con != null )
		{
			return con;
		}
		// This always asks with RETURN_NULL, so only real trash connections are cached and closed
		// by recycle. The retType fallbacks below are produced per call and never cached.
		// RETURN_FAKE gives a new FakeConnection each time.
		con = setup.getDBTrashConnectionFromPool( tableName, DefaultServerSetup.RETURN_NULL );
		if( con != null )
		{
			if( trashConnections == null )
			{
				trashConnections = new HashMap<String, Connection>( 4 );
			}
			trashConnections.put( tableName, con );
			return con;
		}
		switch( retType )
		{
			case DefaultServerSetup.RETURN_FAKE:
				return new FakeConnection();
			case DefaultServerSetup.RETURN_SLAVE:
				return getSlaveConnection();
			case DefaultServerSetup.RETURN_MASTER:
				return getConnection();
			default:
				return null;
		}
	}

	public boolean getAutoCommit()
	{
		return autoCommit;
	}

	/**
	 * Sets the mode, also on the open master connection.
	 */
	public void setAutoCommit( boolean autoCommit )
	{
		this.autoCommit = autoCommit;
		if( connection != null )
		{
			try
			{
				// An external master connection is switched here too, although newInstance left
				// its mode as it was.
				if( connection.getAutoCommit() != autoCommit )
				{
					connection.setAutoCommit( autoCommit );
				}
			}
			catch( SQLException e )
			{
				log.error( e.getMessage(), e );
			}
		}
	}

	/**
	 * Commits the master connection when it is open and not in auto-commit mode.
	 */
	public void commit()
		throws BGException
	{
		if( connection != null )
		{
			try
			{
				// In auto-commit mode there is nothing to commit, and JDBC drivers may throw on
				// commit there.
				if( !connection.getAutoCommit() )
				{
					connection.commit();
				}
			}
			catch( SQLException e )
			{
				// Failure is thrown as BGException, unlike rollback, which only logs.
				throw new BGException( e );
			}
		}
	}

	/**
	 * Rolls back the master connection's uncommitted work.
	 */
	public void rollback()
	{
		if( connection != null )
		{
			try
			{
				if( !connection.getAutoCommit() )
				{
					connection.rollback();
				}
			}
			catch( SQLException e )
			{
				log.error( e.getMessage(), e );
			}
		}
	}

	/**
	 * Gives the pooled connections back (uncommitted work is rolled back); the set takes new ones
	 * on the next use.
	 */
	@Override
	public void recycle()
	{
		if( trashConnections != null )
		{
			for( Connection con : trashConnections.values() )
			{
				close( con );
			}
			trashConnections.clear();
		}
		if( slaveConnection != null )
		{
			// The slave may be the master itself (the fallback). In that case it is handled below,
			// and closed only if not external.
			if( slaveConnection != connection )
			{
				close( slaveConnection );
			}
			slaveConnection = null;
		}
		// Uncommitted work is rolled back before closing, so it does not go back to the pool. An
		// external connection is neither rolled back nor closed.
		if( connection != null && !externalConnection )
		{
			rollback();
			close( connection );
			connection = null;
		}
	}

	private static void close( Connection con )
	{
		try
		{
			// An already closed connection is skipped. Errors are only logged, so recycle goes on
			// closing the rest.
			if( !con.isClosed() )
			{
				con.close();
			}
		}
		catch( SQLException e )
		{
			log.error( e.getMessage(), e );
		}
	}
}
