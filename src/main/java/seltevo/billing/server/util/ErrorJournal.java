/*
 * Writes error messages to a per-month table named data_log_error_ plus the date's yyyyMM,
 * creating the table on first use. Each message becomes one row holding date, hour, module id,
 * title and text.
 */
package seltevo.billing.server.util;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.Statement;
import java.util.GregorianCalendar;

import ru.seltevo.bgbilling.server.util.ServerUtils;

/**
 * Журнал ошибок.
 */
public class ErrorJournal
{
	private Connection _con;

	public ErrorJournal( Connection con )
	{
		_con = con;
	}

	/**
	 * Добавление сообщения в журнал.
	 *
	 * @param dt			дата
	 * @param mid			id модуля
	 * @param msgTitle		сообщение
	 * @param msgText		подробности сообщения
	 */
	public void insert( GregorianCalendar dt, int mid, String msgTitle, String msgText )
	{
		try
		{
			String tableName = "data_log_error_" + seltevo.billing.common.TimeUtils.format( dt, "yyyyMM" );
			String query = null;
			if( !ServerUtils.tableExists( _con, tableName ) )
			{
				// IF NOT EXISTS keeps the create harmless if the table appears after the
				// tableExists check.
				query = "CREATE TABLE IF NOT EXISTS "+tableName+"( "+
					"id int(11) NOT NULL auto_increment, "+
					"dt date NOT NULL default '0000-00-00', "+
					"hh tinyint(4) NOT NULL default '0', "+
					"mid int(11) NOT NULL default '0', "+
					"msg_title varchar(100) NOT NULL default '', "+
					"msg_data text NOT NULL default '', "+
					"PRIMARY KEY (id), KEY mid_dt_hh (mid,dt,hh) )";

				Statement st = _con.createStatement();
				st.executeUpdate( query );
				st.close();
			}

			int pos = 1;
			// The null first value lets auto_increment assign id; the placeholders follow the
			// column order dt, hh, mid, msg_title, msg_data.
			query = "INSERT INTO "+tableName+" VALUES ( null, ?, ?, ?, ?, ? )";
			PreparedStatement psInsertError = _con.prepareStatement( query );
			psInsertError.setDate( pos++, seltevo.billing.common.TimeUtils.convertCalendarToSqlDate( dt ) );
			// The hour comes from HOUR_OF_DAY, 0 to 23.
			psInsertError.setInt( pos++, dt.get( GregorianCalendar.HOUR_OF_DAY ) );
			psInsertError.setInt( pos++, mid );
			psInsertError.setString( pos++, msgTitle );
			psInsertError.setString( pos++, msgText );
			psInsertError.executeUpdate() ;
			psInsertError.close();
		}
		catch( Exception ex )
		{
			// Failures are printed and swallowed, so the caller never learns whether the row was
			// written.
			ex.printStackTrace();
		}
	}
}
