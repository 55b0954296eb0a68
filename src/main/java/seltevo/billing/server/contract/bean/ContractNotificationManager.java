/*
 * Reads and writes subscriber notifications on a connection supplied by the caller and never
 * closed here. Each public method runs one statement against the fixed table name and maps rows
 * through getFromRs. Each one also catches SQLException itself, logs it and goes on with the value
 * it holds, so no public method throws a checked exception. updateNotification both inserts and
 * updates, choosing by the bean's id, and writes a generated id back into the bean.
 */
package seltevo.billing.server.contract.bean;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.log4j.Logger;

/**
 * Уведомления абонентов для личного кабинета (таблица contract_notification). The caller owns the
 * connection; it is never closed here. Errors are logged, and the read methods then return what
 * was read so far.
 */
public class ContractNotificationManager
{
	private static final Logger logger = Logger.getLogger( ContractNotificationManager.class );

	private static final String TABLE_NAME = "contract_notification";

	private Connection con;

	public ContractNotificationManager( Connection con )
	{
		this.con = con;
	}

	/**
	 * Количество непрочитанных уведомлений договора.
	 */
	public int getNewNotificationsCount( int cid )
	{
		// Stays 0 when the query fails, so an error looks the same as having no unread
		// notifications.
		int result = 0;
		try
		{
			// Only rows with is_read=0 are counted; updateNotification writes that column with
			// setBoolean from the bean's read flag.
			PreparedStatement ps = con.prepareStatement( "SELECT COUNT(*) FROM " + TABLE_NAME + " WHERE cid=? AND is_read=0" );
			ps.setInt( 1, cid );
			ResultSet rs = ps.executeQuery();
			if( rs.next() )
			{
				result = rs.getInt( 1 );
			}
			rs.close();
			ps.close();
		}
		catch( SQLException e )
		{
			logger.error( e.getMessage(), e );
		}
		return result;
	}

	/**
	 * Уведомление по коду; null when there is none.
	 */
	public ContractNotification getNotification( int id )
	{
		// Null both when no row has this id and when the query fails.
		ContractNotification result = null;
		try
		{
			PreparedStatement ps = con.prepareStatement( "SELECT * FROM " + TABLE_NAME + " WHERE id=?" );
			ps.setInt( 1, id );
			ResultSet rs = ps.executeQuery();
			if( rs.next() )
			{
				result = getFromRs( rs );
			}
			rs.close();
			ps.close();
		}
		catch( SQLException e )
		{
			logger.error( e.getMessage(), e );
		}
		return result;
	}

	/**
	 * Уведомления договора, newest first.
	 */
	public List<ContractNotification> getNotificationList( int cid )
	{
		List<ContractNotification> result = new ArrayList<ContractNotification>();
		try
		{
			// id DESC orders notifications that share the same dt, so within one timestamp the
			// higher id comes first.
			PreparedStatement ps = con.prepareStatement( "SELECT * FROM " + TABLE_NAME + " WHERE cid=? ORDER BY dt DESC, id DESC" );
			ps.setInt( 1, cid );
			ResultSet rs = ps.executeQuery();
			while( rs.next() )
			{
				result.add( getFromRs( rs ) );
			}
			rs.close();
			ps.close();
		}
		catch( SQLException e )
		{
			// On an error, the rows read before the failure stay in the list and are returned.
			logger.error( e.getMessage(), e );
		}
		return result;
	}

	/**
	 * Сохраняет уведомление: an id of zero or below inserts a new row (date defaults to now) and
	 * writes the generated id back, otherwise the row is updated.
	 */
	public void updateNotification( ContractNotification notification )
	{
		try
		{
			PreparedStatement ps;
			// The same test is repeated after the write; the id is not replaced in between, so
			// both tests agree on insert or update.
			if( notification.getId() <= 0 )
			{
				ps = con.prepareStatement( "INSERT INTO " + TABLE_NAME + " (cid, dt, title, text, is_read) VALUES (?, ?, ?, ?, ?)",
					Statement.RETURN_GENERATED_KEYS );
				// Only a new row gets the current time as its default; an update with a null date
				// writes NULL into dt.
				if( notification.getDate() == null )
				{
					notification.setDate( new Date() );
				}
			}
			else
			{
				ps = con.prepareStatement( "UPDATE " + TABLE_NAME + " SET cid=?, dt=?, title=?, text=?, is_read=? WHERE id=?" );
				// Parameter 6 is the WHERE id. Both statements number the shared columns 1 to 5
				// the same way, so the setters below serve either one.
				ps.setInt( 6, notification.getId() );
			}
			ps.setInt( 1, notification.getContractId() );
			ps.setTimestamp( 2, notification.getDate() != null ? new Timestamp( notification.getDate().getTime() ) : null );
			ps.setString( 3, notification.getTitle() );
			ps.setString( 4, notification.getText() );
			ps.setBoolean( 5, notification.isRead() );
			ps.executeUpdate();

			if( notification.getId() <= 0 )
			{
				// The generated key is copied into the bean so a later call updates this row
				// instead of inserting again. If the driver returns no key, the id stays at its
				// old value and the next call inserts another row.
				ResultSet rs = ps.getGeneratedKeys();
				if( rs.next() )
				{
					notification.setId( rs.getInt( 1 ) );
				}
				rs.close();
			}
			ps.close();
		}
		catch( SQLException e )
		{
			// A failed save is only logged, and the caller gets no signal; for a new row the bean
			// may already hold the defaulted date.
			logger.error( e.getMessage(), e );
		}
	}

	/**
	 * Удаляет уведомление.
	 */
	public void deleteNotification( int id )
	{
		try
		{
			// An id with no matching row changes nothing and raises no error.
			PreparedStatement ps = con.prepareStatement( "DELETE FROM " + TABLE_NAME + " WHERE id=?" );
			ps.setInt( 1, id );
			ps.executeUpdate();
			ps.close();
		}
		catch( SQLException e )
		{
			logger.error( e.getMessage(), e );
		}
	}

	private ContractNotification getFromRs( ResultSet rs )
		throws SQLException
	{
		ContractNotification result = new ContractNotification();
		result.setId( rs.getInt( "id" ) );
		result.setContractId( rs.getInt( "cid" ) );
		Timestamp dt = rs.getTimestamp( "dt" );
		// Copied into a plain Date, so the bean does not hold the Timestamp itself; a NULL dt
		// stays null.
		result.setDate( dt != null ? new Date( dt.getTime() ) : null );
		result.setTitle( rs.getString( "title" ) );
		result.setText( rs.getString( "text" ) );
		result.setRead( rs.getBoolean( "is_read" ) );
		return result;
	}
}
