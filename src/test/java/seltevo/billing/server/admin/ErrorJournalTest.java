/*
 * Seeds the error tables directly with update() and reads them back through module=service and
 * module=admin.errorlog. The data-loading journal is one table per month, named data_log_error_
 * followed by the year and month. The test creates that table if it is absent. The periodic errors
 * share a single table that the list action filters by month and by text.
 */
package seltevo.billing.server.admin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.junit.Test;

/**
 * Data-loading error journal (module=service), periodic-recalculation errors
 * (module=admin.errorlog). Nothing in the server writes these tables yet, so the rows are put in
 * here as their writers (ErrorJournal, PeriodicErrorManager) would.
 */
public class ErrorJournalTest
	extends AdminTestBase
{
	@Test
	public void a18_dataLogErrors()
		throws Exception
	{
		assertTrue( ok( "module=service&action=ErrorLogList&mid=-1" ).contains( "<service id=\"0\"" ) );

		// The table is named after the current month; since ErrorLogList without date1 finds these
		// rows, it reads the current month's table.
		String table = "data_log_error_" + new SimpleDateFormat( "yyyyMM" ).format( new Date() );
		update( "CREATE TABLE IF NOT EXISTS " + table + " ( id int(11) NOT NULL auto_increment, dt date NOT NULL, hh tinyint(4) NOT NULL default '0',"
			+ " mid int(11) NOT NULL default '0', msg_title varchar(100) NOT NULL default '', msg_data text NOT NULL, PRIMARY KEY (id), KEY mid_dt_hh (mid,dt,hh) )" );
		// A mid taken from the clock keeps these rows apart from those of earlier runs, so all="2"
		// counts only the two inserted here.
		int mid = 1000 + (int)(System.nanoTime() % 100000);
		update( "INSERT INTO " + table + " (dt, hh, mid, msg_title, msg_data) VALUES (CURDATE(), 3, ?, 'No source', 'file a.dat missing'),"
			+ " (CURDATE(), 4, ?, 'Bad line', 'line 17')", mid, mid );
		String list = ok( "module=service&action=ErrorLogList&mid=" + mid );
		assertTrue( list, list.contains( "all=\"2\"" ) && list.contains( "No source" ) && list.contains( "Bad line" ) );
		// The row with hh=4 is fetched by id, and ErrorLogMsg returns its msg_data as the message.
		String id = one( "SELECT id FROM " + table + " WHERE mid=? AND hh=4", mid );
		assertTrue( ok( "module=service&action=ErrorLogMsg&mid=" + mid + "&id=" + id ).contains( "<message>line 17</message>" ) );
		// a month with no journal table: an empty page
		assertTrue( ok( "module=service&action=ErrorLogList&mid=" + mid + "&date1=01.01.2001" ).contains( "all=\"0\"" ) );
	}

	@Test
	public void a19_periodicErrors()
		throws Exception
	{
		String subject = unique( "Recalc" );
		// Both rows share one calc_date, and a month parameter falling in the middle of that month
		// selects them.
		update( "INSERT INTO periodic_errors (calc_date, subject, text, marker, reg_time) VALUES ('2026-11-01', ?, 'contract 5: no tariff', 'm1', CURDATE()),"
			+ " ('2026-11-01', ?, 'contract 6: negative', 'm2', CURDATE())", subject, subject + "B" );
		String list = ok( "module=admin.errorlog&action=GetPeriodicErrors&month=15.11.2026" );
		assertTrue( list, list.contains( "subject=\"" + subject + "\"" ) && list.contains( "subject=\"" + subject + "B\"" ) );
		// contains filters on the text, so only the row whose text has "negative" is kept.
		String filtered = ok( "module=admin.errorlog&action=GetPeriodicErrors&month=15.11.2026&contains=negative" );
		assertTrue( filtered, filtered.contains( subject + "B" ) && !filtered.contains( "subject=\"" + subject + "\"" ) );
		// GetPeriodicErrors without a month is refused.
		assertTrue( admin( "module=admin.errorlog&action=GetPeriodicErrors" ).contains( "status=\"error\"" ) );

		String a = one( "SELECT id FROM periodic_errors WHERE subject=?", subject );
		String b = one( "SELECT id FROM periodic_errors WHERE subject=?", subject + "B" );
		// DeletePeriodicError without an id is refused.
		assertTrue( admin( "module=admin.errorlog&action=DeletePeriodicError" ).contains( "status=\"error\"" ) );
		// id takes a comma list, so both rows are removed in one request.
		ok( "module=admin.errorlog&action=DeletePeriodicError&id=" + a + "," + b );
		assertEquals( "0", one( "SELECT count(*) FROM periodic_errors WHERE subject LIKE ?", subject + "%" ) );
		assertFalse( ok( "module=admin.errorlog&action=GetPeriodicErrors&month=15.11.2026" ).contains( subject ) );
	}
}
