/*
 * Each test sets up rows with fixed ids in the 94xx range, deleting old ones first, then triggers
 * a job and waits with await, gone and awaitMail, whose last argument is a limit in seconds. The
 * comment test starts the job through an admin action, the health report through runNow, and the
 * reserve test through ReserveService over SOAP.
 */
package seltevo.billing.server.task;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Assume;
import org.junit.Test;

/** The comment rewrite after a pattern change, the loader health report and the reserve closing job. */
public class LeftoverJobsTest
	extends SchedulerTestBase
{
	/**
	 * Namespace handed to soap for ReserveService.
	 */
	private static final String BAL = "http://common.balance.contract.kernel.bgbilling.seltevo.ru/";

	/** A changed comment pattern queues CommentUpdater; the scheduler rewrites the comments of its contracts. */
	@Test
	public void commentPatternChange()
		throws Exception
	{
		// Contract 9411 uses comment pattern 9411, has comment 'old' and parameter 9411 (pt 1) set
		// to Ivanov.
		sql( "DELETE FROM contract_parameters_pref WHERE id=9411;\nINSERT INTO contract_parameters_pref (id, pt, title) VALUES (9411, 1, 'K13 name');\n"
			+ "DELETE FROM contract WHERE id=9411;\nINSERT INTO contract (id, title, date1, pswd, title_pattern_id, comment) VALUES (9411, 'T-9411', '2020-01-01', 'x', 9411, 'old');\n"
			+ "DELETE FROM contract_parameter_type_1 WHERE cid=9411;\nINSERT INTO contract_parameter_type_1 (cid, pid, val) VALUES (9411, 9411, 'Ivanov');\n"
			+ "DELETE FROM contract_comment_patterns WHERE id=9411;\nINSERT INTO contract_comment_patterns (id, title, pat) VALUES (9411, 'K13', 'old')" );
		// The new pattern, URL-encoded, is "Name: ${param_9411}".
		admin( "module=admin&action=UpdateDirectoryItem&mode=17&id=9411&title=K13&pattern=Name:%20$%7Bparam_9411%7D" );
		// The comment is replaced by the pattern with the parameter value filled in.
		assertEquals( "Name: Ivanov", await( "SELECT comment FROM contract WHERE id=9411 AND comment<>'old'", 30 ) );
		// The queued run, whose description ends with ": 9411", must be gone once it is done.
		assertTrue( "still queued", gone( "SELECT id FROM scheduled_task_run WHERE description LIKE '%: 9411'", 10 ) );
	}

	/** A source with an hour loaded empty and not processed is reported by mail (missing/zero-size/unprocessed hours). */
	@Test
	public void loaderHealthReport()
		throws Exception
	{
		// The last whole hour, e.g. 13:00 when the time is 14:25.
		LocalDateTime hour = LocalDateTime.now().minusHours( 1 ).truncatedTo( ChronoUnit.HOURS );
		// During the first hour of a month the last hour is in the previous month, so the test is
		// skipped.
		Assume.assumeTrue( "first hour of the month: nothing is due", hour.getMonth() == LocalDateTime.now().getMonth() );
		String table = "source_data_" + hour.format( DateTimeFormatter.ofPattern( "yyyyMM" ) );
		// The month table is created if missing; the row for the last hour has size 0, modtime 1
		// and process 0: loaded empty and not processed.
		sql( "CREATE TABLE IF NOT EXISTS " + table + " (source_id int(10) unsigned NOT NULL default '0', dt datetime NOT NULL default '0000-00-00 00:00:00',"
			+ " size bigint(20) NOT NULL default '0', modtime bigint(20) NOT NULL default '0', process tinyint(4) NOT NULL default '0', KEY source_id (source_id,dt));\n"
			+ "DELETE FROM source WHERE id=9412;\nINSERT INTO source (id, mid, title, source_type, host_or_dir) VALUES (9412, 0, 'K18 source', 2, '/tmp');\n"
			+ "DELETE FROM " + table + " WHERE source_id=9412;\nINSERT INTO " + table + " (source_id, dt, size, modtime, process) VALUES (9412, '"
			+ hour.format( DateTimeFormatter.ofPattern( "yyyy-MM-dd HH:mm:ss" ) ) + "', 0, 1, 0)" );
		runNow( "seltevo.billing.server.load.TestLoadAndProcess", "email=k18@example.org" );
		String mail = awaitMail( "k18@example.org", 30 );
		assertNotNull( "no mail", mail );
		// The report line for source 9412 holds three numbers separated by slashes with 1 in the
		// middle, e.g. "5/1/6".
		Matcher m = Pattern.compile( "\\[9412\\] K18 source => (\\d+)/1/(\\d+)" ).matcher( mail );
		assertTrue( mail, mail.startsWith( "TestLoadAndProcess" ) && m.find() );
		// The third number must equal the first plus one.
		assertEquals( mail, Integer.parseInt( m.group( 1 ) ) + 1, Integer.parseInt( m.group( 2 ) ) );
	}

	/** A reserve with an end date gets a persistent job of the "reserve" job scheduler, which closes it at that date. */
	@Test
	public void reserveClosedAtItsEndDate()
		throws Exception
	{
		sql( "DELETE FROM contract WHERE id=9413;\nINSERT INTO contract (id, title, date1, pswd) VALUES (9413, 'T-9413', '2020-01-01', 'x')" );
		String s = "kernel.contract.balance/ReserveService";
		// id '0' creates a new reserve type, read back below as the largest id.
		soap( s, BAL, "<ns:reserveTypeUpdate><reserveType id='0' title='O10' used='true'/></ns:reserveTypeUpdate>" );
		String type = value( "SELECT MAX(id) FROM contract_reserve_types" );
		// The end is 5 seconds ahead, so the job falls due well within the 30-second wait.
		String end = LocalDateTime.now().plusSeconds( 5 ).format( DateTimeFormatter.ofPattern( "yyyy-MM-dd'T'HH:mm:ss" ) );
		// The answer's return element holds the new reserve's id.
		Matcher m = Pattern.compile( "<return>(\\d+)</return>" ).matcher( soap( s, BAL, "<ns:updateReserve><reserve contractId='9413' typeId='" + type
			+ "' sum='40' comment='O10'><period dateTo='" + end + "'/></reserve></ns:updateReserve>" ) );
		assertTrue( m.find() );
		String id = m.group( 1 );
		// The newest reserve_job row must name this reserve in its params.
		assertTrue( value( "SELECT params FROM reserve_job ORDER BY id DESC LIMIT 1" ).contains( "reserveId=" + id ) );
		assertNotNull( "not closed", await( "SELECT dateClose FROM contract_reserve WHERE id=" + id, 30 ) );
		// MySQL gives 1 when the close time is not before dateTo.
		assertEquals( "1", value( "SELECT dateClose>=dateTo FROM contract_reserve WHERE id=" + id ) );
	}
}
