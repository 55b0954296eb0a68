/*
 * Checks, for each source active at the last full hour, how many hours of the current month have
 * been loaded and processed in that month's source_data table, and mails a report of sources that
 * fall short. One pooled connection serves both queries, and the per-source data query is prepared
 * once and rebound inside the loop over sources. main runs the check once directly.
 */
package seltevo.billing.server.load;

import seltevo.billing.server.util.MailMsg;

import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.GregorianCalendar;

import ru.seltevo.bgbilling.kernel.task.server.TaskBase;
import ru.seltevo.bgbilling.server.util.ServerUtils;
import ru.seltevo.bgbilling.server.util.Setup;

public class TestLoadAndProcess extends TaskBase {
	
	public String getDescription() {
		return null;
	}

	public TestLoadAndProcess ()  {
		setup = new Setup("data.data");
	}
    
    protected boolean initTask(){
    	return true;
    }
	
	protected void executeTask(){
		Connection con = setup.getDBConnectionFromPool();
		try {			
			
			Calendar cal = new GregorianCalendar();
			Calendar startMonth = (Calendar)cal.clone();			
			startMonth.set(Calendar.DAY_OF_MONTH, 1);
			startMonth.set(Calendar.HOUR_OF_DAY, 0);
			
			// Whole hours since the start of the month at the current minute, e.g. on the 3rd at
			// 14:25 the start is the 1st at 00:25, giving 62.
			int hourAll = (int)((cal.getTimeInMillis() - startMonth.getTimeInMillis())/(3600*1000));
			// Step back to the last completed hour and truncate it to the hour, so 14:25 becomes
			// 13:00; on the 1st at 00:25 this lands in the previous month, whose table is then the
			// one read.
			cal.add(Calendar.HOUR_OF_DAY,-1);

			cal.set(Calendar.MINUTE, 0);
			cal.set(Calendar.MILLISECOND, 0);
			cal.set(Calendar.SECOND, 0);

			StringBuffer buf = new StringBuffer("hourAll = ");
			buf.append(hourAll).append("\n");
			buf.append("\n[source_id] source_title => no load/zero-length/no process\n");
			
			String query;
			Date date = new Date(cal.getTime().getTime());
			Timestamp time = new Timestamp(cal.getTime().getTime());
						
			SimpleDateFormat yyyymm = new SimpleDateFormat("yyyyMM");
			
			query = new StringBuilder()
				.append("SELECT * FROM source_data_")
				.append(yyyymm.format(cal.getTime()))
				.append(" WHERE source_id=? AND dt<=?").toString();
			PreparedStatement psSelectSourceData = con.prepareStatement(query);
			
			query = "SELECT * FROM source WHERE ( isNull( date1 ) OR date1<=? )" +
					" AND ( isNull( date2 ) OR date2>=? )";
			PreparedStatement psSelectSource = con.prepareStatement(query);
			psSelectSource.setDate(1, date );
			psSelectSource.setDate(2, date );
			ResultSet rs = psSelectSource.executeQuery();
			
			while( rs.next() ) {
				int loadHourCount = 0;; 
				int processHourCount = 0;
				int zeroSizeHourCount = 0;
				
				int source_id = rs.getInt(1);
				
				psSelectSourceData.setInt(1, source_id);
				psSelectSourceData.setTimestamp( 2, time);
				ResultSet rs1 = psSelectSourceData.executeQuery();
								
				while( rs1.next() ) {
					int process = rs1.getInt("process");
					long modTime = rs1.getLong("modtime");
					
					// An hour counts as loaded if it carries bit 2 or has a positive modtime; an
					// empty file among those is counted only when bit 2 is absent.
					if( ( process & 2 ) > 0  || modTime > 0 ) {
						loadHourCount++;
						if( rs1.getLong("size") == 0 & ( process & 2 ) == 0) {
							zeroSizeHourCount++;
						}
					}
					
					if( ( process & 3 ) > 0  ) {
						processHourCount++;
					}
				}
				// The report line gives missing loads, zero-length loads and missing processing,
				// e.g. 62 expected with 60 loaded, 1 empty and 58 processed prints 2/1/4.
				if( loadHourCount < hourAll || processHourCount < hourAll) {
					buf.append("[").append( source_id ).append("] ").append( rs.getString("title") )
						.append(" => ")
						.append( hourAll - loadHourCount ).append("/")
						.append(zeroSizeHourCount).append("/")
						.append(( hourAll -processHourCount) ).append("\n");
				}
			}
			// The task's own email setting wins, otherwise the global mail.to.email value is used;
			// with neither, no mail is sent.
			String email = taskSetup.get("email",setup.get("mail.to.email",null));
			if (email != null && buf.length() > 60) {
				MailMsg msg = new MailMsg(setup);
	    	  	msg.sendMessage(email, "TestLoadAndProcess",buf.toString());
						}
		} catch (Exception ex) {
			log.error(ex.getMessage(), ex);
		} finally {
			ServerUtils.closeConnection(con);
		}
	}
	
	public static void main(String args[]) {		
		TestLoadAndProcess test = new TestLoadAndProcess();
		test.initTask( test.setup, 0, "" );
		test.executeTask();

	}

}
