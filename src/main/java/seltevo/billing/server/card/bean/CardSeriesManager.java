/*
 * Looks up card series titles on a connection passed in and never closed here, building the table
 * name from mid on each call.
 */
package seltevo.billing.server.card.bean;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import org.apache.log4j.Logger;

/**
 * Series of cards of a card module (table card_series_&lt;mid&gt;).
 */
public class CardSeriesManager
{
	private static final Logger logger = Logger.getLogger( CardSeriesManager.class );

	private final Connection con;
	private final int mid;

	public CardSeriesManager( Connection con, int mid )
	{
		this.con = con;
		this.mid = mid;
	}

	/**
	 * @return title of the series, "" if there is none
	 */
	public String getSeriesTitle( int seriesId )
	{
		// Stays "" when no row matches or the query fails, but becomes null if the stored title is
		// NULL.
		String result = "";
		try
		{
			PreparedStatement ps = con.prepareStatement( "SELECT title FROM card_series_" + mid + " WHERE id=?" );
			ps.setInt( 1, seriesId );
			ResultSet rs = ps.executeQuery();
			if( rs.next() )
			{
				result = rs.getString( 1 );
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
}
