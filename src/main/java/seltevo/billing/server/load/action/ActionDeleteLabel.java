/*
 * Clears the label bit 2 of process for every listed source and hour of the given day in the
 * month's source_data table, leaving the other bits as they are.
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

public class ActionDeleteLabel extends ActionBase {

	@Override
	public void doAction() throws SQLException {
		Date date = getDateParameter("date", null);
		String source = getParameter("source");
		String hour = getParameter("hour");
		// Without date, source or hour nothing is changed.
		if (date == null || source == null || hour == null ) {
			return;
		}
		
		List<String> sourceValues = Utils.toList(source);
		List<String> hourValues = Utils.toList(hour);
		
		String query;
		
		// The mask has every bit set except the one worth 2, so process 3 becomes 1 and process 2
		// becomes 0.
		query = new StringBuilder()
			.append("UPDATE source_data_")
			.append( TimeUtils.format( date, "yyyyMM" ) )
			.append(" SET process=process & 0xFFFFFFFD WHERE source_id=? AND dt=?" )
			.toString();
		
		PreparedStatement ps = con.prepareStatement( query );
		
		for( int s = 0; s < sourceValues.size(); s++) {
		    int ss = Utils.parseInt(sourceValues.get(s), -1 );		    
			if( ss == -1 ) {
				continue;
			}
			
			ps.setInt( 1, ss );
			
			// The calendar restarts from date for each source, and only its hour is replaced per
			// listed hour.
			Calendar calendar = new GregorianCalendar();
	        calendar.setTime( date );
			
			for( int h = 0; h < hourValues.size(); h++) {
			    int hh = Utils.parseInt(hourValues.get(h), -1 );		    
				if( hh == -1 ) {
					continue;
				}
				calendar.set( Calendar.HOUR_OF_DAY, hh );
			    long time = calendar.getTime().getTime();
			    
				ps.setTimestamp( 2, new Timestamp( time ));
				// Hours with no row are simply not matched; unlike adding a label, nothing is
				// inserted.
				ps.executeUpdate();
			}			
		}
		ps.close();
	}
}
