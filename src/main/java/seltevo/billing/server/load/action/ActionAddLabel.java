/*
 * Marks hours of one day as labelled by setting bit 2 of process in the month's source_data table
 * for every source and hour listed in the request, creating the row with process 2 when none
 * exists.
 */
package seltevo.billing.server.load.action;

import seltevo.billing.common.TimeUtils;
import seltevo.billing.server.load.action.base.ActionBase;

import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;

import ru.seltevo.common.Utils;

public class ActionAddLabel extends ActionBase {

	@Override
	public void doAction() throws SQLException {
		Date date = getDateParameter("date", null);
		String source = getParameter("source");
		String hour = getParameter("hour");
		// Any missing parameter makes the action a silent no-op.
		if (date == null || source == null || hour == null ) {
			return;
		}
		
		List<String> sourceValues = Utils.toList(source);
		List<String> hourValues = Utils.toList(hour);
		
		String query;
		
		query = new StringBuilder()
			.append("UPDATE source_data_")
			.append( TimeUtils.format( date, "yyyyMM" ) )
			.append(" SET process=process | 2 WHERE source_id=? AND dt=?" )
			.toString();
		PreparedStatement psUpdate = con.prepareStatement( query );
				
		query = new StringBuilder()
			.append("INSERT INTO source_data_")
			.append( TimeUtils.format( date, "yyyyMM" ) )
			.append(" ( source_id, dt, process ) VALUES ( ?, ?, 2 )" )
			.toString();
		PreparedStatement psInsert = con.prepareStatement( query );
	    
		Calendar calendar = new GregorianCalendar();
        calendar.setTime( date );
		
		for( int s = 0; s < sourceValues.size(); s++) {
		    // Entries that don't parse as numbers become -1 and are skipped, as are such hours
		    // below.
		    int ss = Utils.parseInt(sourceValues.get(s), -1 );		    
			if( ss == -1 ) {
				continue;
			}
			
			psUpdate.setInt( 1, ss );
			psInsert.setInt( 1, ss );
						
			for( int h = 0; h < hourValues.size(); h++) {
			    int hh = Utils.parseInt(hourValues.get(h), -1 );
				if( hh == -1 ) {
					continue;
				}
				
				// Only the hour changes, so each timestamp keeps the day and remaining time fields
				// of date.
				calendar.set( Calendar.HOUR_OF_DAY, hh );
			    long time = calendar.getTime().getTime();
			    
				psUpdate.setTimestamp( 2, new Timestamp( time ));
				// An update count of zero means there is no row for that source and hour, so one
				// is inserted; an existing row keeps its other process bits.
				if (psUpdate.executeUpdate() == 0) {
					psInsert.setTimestamp( 2, new Timestamp( time ));
					psInsert.executeUpdate();
				}
			}			
		}
	}
}
