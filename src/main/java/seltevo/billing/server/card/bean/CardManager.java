/*
 * Finds prepaid cards by number and writes their activation back to one module's card table.
 * findCard and activated each borrow a pooled connection and return it in a finally block.
 * addCardToContract instead runs on the caller's connection and leaves it open. After a successful
 * write, each writer copies the new value into the Card bean it was given, so the bean matches the
 * row.
 */
package seltevo.billing.server.card.bean;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.Calendar;

import org.apache.log4j.Logger;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.server.util.DefaultServerSetup;
import ru.seltevo.bgbilling.server.util.ServerUtils;

/**
 * Cards of a card module (table card_data_&lt;mid&gt;) as the RADIUS processor activates them.
 */
public class CardManager
{
	private static final Logger logger = Logger.getLogger( CardManager.class );

	private final DefaultServerSetup setup;
	private final String tableName;

	public CardManager( DefaultServerSetup setup, int mid )
	{
		this.setup = setup;
		// Every statement of this manager goes to this one table; with mid 5 it is card_data_5.
		this.tableName = "card_data_" + mid;
	}

	/**
	 * @param code card number as the subscriber entered it
	 * @return the card or null if there is none with this number
	 */
	public Card findCard( String code )
	{
		// Parsed as a long, so digits beyond the int range still reach the query. Text that is not
		// a number after trimming returns null with no database call, and a null code throws
		// NullPointerException from trim.
		long cardCode;
		try
		{
			cardCode = Long.parseLong( code.trim() );
		}
		catch( NumberFormatException e )
		{
			return null;
		}

		Connection con = null;
		try
		{
			// Borrowed here and handed back in the finally block, on the normal return and on an
			// SQL error alike.
			con = setup.getDBConnectionFromPool();
			PreparedStatement ps = con.prepareStatement( "SELECT id, series_id, card_code, pin_code, status, type, date1, date2, pattern_id, cid, sid "
														 + "FROM " + tableName + " WHERE card_code=?" );
			ps.setLong( 1, cardCode );
			ResultSet rs = ps.executeQuery();
			Card card = null;
			// Only the first matching row is read; if several rows share the number, the database
			// order decides which one is returned.
			if( rs.next() )
			{
				card = new Card();
				card.setId( rs.getInt( 1 ) );
				card.setSeriesId( rs.getInt( 2 ) );
				card.setCardCode( rs.getInt( 3 ) );
				card.setCardPinCode( rs.getString( 4 ) );
				card.setStatus( rs.getInt( 5 ) );
				card.setType( rs.getInt( 6 ) );
				card.setDateFrom( rs.getDate( 7 ) );
				card.setDateTo( rs.getDate( 8 ) );
				card.setPatternId( rs.getInt( 9 ) );
				card.setContractId( rs.getInt( 10 ) );
				card.setServiceActivateId( rs.getInt( 11 ) );
			}
			rs.close();
			ps.close();
			return card;
		}
		catch( SQLException e )
		{
			// A failed query is logged and reported as null, so the caller sees the same result as
			// for an unknown card number.
			logger.error( e.getMessage(), e );
			return null;
		}
		finally
		{
			ServerUtils.closeConnection( con );
		}
	}

	/**
	 * Binds the card to the contract at the time.
	 */
	public void addCardToContract( Connection con, Calendar time, Card card, int cid )
		throws BGException
	{
		try
		{
			// Runs on the caller's connection, which stays open here; the activated column gets
			// the given time, not the current one.
			PreparedStatement ps = con.prepareStatement( "UPDATE " + tableName + " SET cid=?, activated=? WHERE id=?" );
			ps.setInt( 1, cid );
			ps.setTimestamp( 2, new Timestamp( time.getTimeInMillis() ) );
			ps.setInt( 3, card.getId() );
			ps.executeUpdate();
			ps.close();
			// The bean changes only after the update succeeds; on an SQLException it keeps its old
			// contract id.
			card.setContractId( cid );
		}
		catch( SQLException e )
		{
			throw new BGException( e );
		}
	}

	/**
	 * Sets the status of an activated card (2 - activated for a subscriber, 3 - onto a balance).
	 */
	public void activated( Card card, int status )
		throws BGException
	{
		Connection con = null;
		try
		{
			// Unlike addCardToContract, this takes its own pooled connection, so the status write
			// does not run on the caller's connection.
			con = setup.getDBConnectionFromPool();
			PreparedStatement ps = con.prepareStatement( "UPDATE " + tableName + " SET status=? WHERE id=?" );
			ps.setInt( 1, status );
			ps.setInt( 2, card.getId() );
			ps.executeUpdate();
			ps.close();
			card.setStatus( status );
		}
		catch( SQLException e )
		{
			throw new BGException( e );
		}
		finally
		{
			ServerUtils.closeConnection( con );
		}
	}
}
