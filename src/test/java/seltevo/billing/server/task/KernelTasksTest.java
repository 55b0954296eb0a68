/*
 * Each test deletes and reinserts rows with fixed ids in the 93xx range, so reruns start from the
 * same data, then runs one task at once with runNow. The outcome is checked with await, gone and
 * awaitMail, whose last argument is a limit in seconds, or with a single value read. Mail
 * recipients differ per test so awaitMail finds the letter of that test. The address import serves
 * its data from an HTTP server inside the test, and the converter is started as its own program
 * through scheduler.sh. The two PaymentLoader tests work in separate tmp folders and with the task
 * parameters given in runNow.
 */
package seltevo.billing.server.task;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

import org.junit.Test;

import com.sun.net.httpserver.HttpServer;

/** The kernel tasks of kernel.task.server.task and the task-table converter. */
public class KernelTasksTest
	extends SchedulerTestBase
{
	/**
	 * Package prefix of the task classes; each test adds the simple class name.
	 */
	private static final String TASKS = "ru.seltevo.bgbilling.kernel.task.server.task.";

	/** A queued mailing goes to the subscribers of its list and leaves the queue. */
	@Test
	public void mailingList()
		throws Exception
	{
		// Contract 9301 with an email parameter (pid 78), mailing list 9301 and message 9301; the
		// mail_temp row is removed first so only the one queued below exists.
		sql( "DELETE FROM contract WHERE id=9301;\nINSERT INTO contract (id, title, date1, pswd) VALUES (9301, 'T-9301', '2020-01-01', 'x');\n"
			+ "DELETE FROM contract_parameter_type_3 WHERE cid=9301;\nINSERT INTO contract_parameter_type_3 (cid, pid, email) VALUES (9301, 78, 'k10@example.org');\n"
			+ "DELETE FROM mail_list WHERE id=9301;\nINSERT INTO mail_list (id, title) VALUES (9301, 'K10');\n"
			+ "DELETE FROM mail_list_message WHERE id=9301;\nINSERT INTO mail_list_message (id, subject, text) VALUES (9301, 'K10 news', 'K10 text');\n"
			+ "DELETE FROM mail_temp WHERE id=9301" );
		// The email row's generated id is needed as eid to subscribe that address to list 9301.
		String eid = value( "SELECT id FROM contract_parameter_type_3 WHERE cid=9301" );
		// Subscribes the address to list 9301 and queues row 9301 with a NULL dt.
		sql( "DELETE FROM contract_parameter_type_3_mail WHERE eid=" + eid + ";\nINSERT INTO contract_parameter_type_3_mail (eid, mailid) VALUES (" + eid + ", 9301);\n"
			+ "INSERT INTO mail_temp (id, eid, dt) VALUES (9301, 9301, NULL)" );
		runNow( TASKS + "TaskMailSender", "" );
		String mail = awaitMail( "k10@example.org", 30 );
		assertNotNull( "no mail", mail );
		// The mail text must begin with the subject and carry the message body.
		assertTrue( mail, mail.startsWith( "K10 news" ) && mail.contains( "K10 text" ) );
		// After sending, the queue row has to disappear within 10 seconds.
		assertTrue( "still queued", gone( "SELECT id FROM mail_temp WHERE id=9301", 10 ) );
	}

	/** Load jobs are generated for the active sources of file and FTP type only. */
	@Test
	public void loadJobs()
		throws Exception
	{
		// Source 9302 has type 2 and directory /tmp, 9303 has type 5; their old task_load rows are
		// removed so the check below only sees this run.
		sql( "DELETE FROM source WHERE id IN (9302, 9303);\nDELETE FROM task_load WHERE param IN (9302, 9303);\n"
			+ "INSERT INTO source (id, mid, title, source_type, host_or_dir) VALUES (9302, 0, 'K12 dir', 2, '/tmp'), (9303, 0, 'K12 other', 5, '')" );
		runNow( TASKS + "TaskGenerator", "" );
		// Only 9302 gets a row, with count 3; type 5 of 9303 gets none.
		assertEquals( "3", await( "SELECT count FROM task_load WHERE param=9302", 30 ) );
		assertNull( value( "SELECT id FROM task_load WHERE param=9303" ) );
	}

	/** Custom (unmatched) addresses are reported by mail. */
	@Test
	public void newCustomAddresses()
		throws Exception
	{
		// Address parameter 9304 (pt 2) with one row that has hid 0 and the free text 'custom', so
		// the report should count exactly one.
		sql( "DELETE FROM contract_parameters_pref WHERE id=9304;\nINSERT INTO contract_parameters_pref (id, pt, title) VALUES (9304, 2, 'K14 address');\n"
			+ "DELETE FROM contract_parameter_type_2 WHERE pid=9304;\nINSERT INTO contract_parameter_type_2 (cid, pid, hid, address) VALUES (9304, 9304, 0, 'custom')" );
		runNow( TASKS + "TaskChekNewAddressCustom", "mail.to=k14@example.org" );
		String mail = awaitMail( "k14@example.org", 30 );
		assertNotNull( "no mail", mail );
		// The mail line names the parameter title in quotes and the count 1.
		assertTrue( mail, mail.contains( "\"K14 address\" имеет пользовательских записей - 1" ) );
	}

	/** The address directory is read from an HTTP server (here one on 127.0.0.1) and its time is kept. */
	@Test
	public void addressDirectoryImport()
		throws Exception
	{
		sql( "DELETE FROM address_house WHERE id=9305;\nDELETE FROM address_street WHERE id=9305;\nDELETE FROM address_city WHERE id=9305;\n"
			+ "DELETE FROM setup WHERE name='address.time'" );
		// A time of 12345 and one city, street and house, all id 9305 and linked through cityId
		// and streetId.
		byte[] body = ( "<?xml version=\"1.0\" encoding=\"UTF-8\"?><data time=\"12345\">"
			+ "<address_city><record id=\"9305\" countryId=\"1\" title=\"K15 city\"/></address_city>"
			+ "<address_street><record id=\"9305\" cityId=\"9305\" title=\"K15 street\"/></address_street>"
			+ "<address_house><record id=\"9305\" areaId=\"0\" streetId=\"9305\" quarterId=\"0\" house=\"7\" frac=\"\" comment=\"\"/></address_house>"
			+ "</data>" ).getBytes( StandardCharsets.UTF_8 );
		// A one-element array lets the handler lambda pass the request query back to the test
		// thread.
		final String[] query = new String[1];
		// Port 0 lets the system choose a free port, read back with getAddress().getPort().
		HttpServer http = HttpServer.create( new InetSocketAddress( "127.0.0.1", 0 ), 0 );
		http.createContext( "/addr", ex -> {
			query[0] = ex.getRequestURI().getQuery();
			// The length is sent before the body is written, so it must equal body.length.
			ex.sendResponseHeaders( 200, body.length );
			ex.getResponseBody().write( body );
			ex.close();
		} );
		http.start();
		try
		{
			runNow( TASKS + "TaskUpdateAddressDirectory", "url=http://127.0.0.1:" + http.getAddress().getPort() + "/addr" );
			assertEquals( "K15 street", await( "SELECT title FROM address_street WHERE id=9305", 30 ) );
			assertEquals( "7", await( "SELECT house FROM address_house WHERE id=9305", 10 ) );
			// The time attribute of the answer is kept in setup as address.time; the row was
			// deleted at the start.
			assertEquals( "12345", value( "SELECT value FROM setup WHERE name='address.time'" ) );
			// The task asks with a time= parameter.
			assertTrue( query[0], query[0].startsWith( "time=" ) );
		}
		finally
		{
			// Stopped in finally so the port is released even when an assertion fails.
			http.stop( 0 );
		}
	}

	/** The converter fills class and module of rows that only name a scheduled_class. */
	@Test
	public void taskConverter()
		throws Exception
	{
		// A task row with class NULL and empty module_id that only refers to scheduled_class 9306.
		sql( "DELETE FROM scheduled_class WHERE id=9306;\nDELETE FROM scheduled_tasks WHERE class_id=9306;\n"
			+ "INSERT INTO scheduled_class (id, title, class) VALUES (9306, 'old', 'seltevo.billing.server.contract.ContractStatusSetter');\n"
			+ "INSERT INTO scheduled_tasks (class_id, class, module_id, status, params) VALUES (9306, NULL, '', 0, '')" );
		sh( "./scheduler.sh run ru.seltevo.bgbilling.kernel.task.server.TaskConverter" );
		// The converter copies the class from scheduled_class and sets module_id to 0.
		assertEquals( "seltevo.billing.server.contract.ContractStatusSetter|0",
			value( "SELECT CONCAT(class, '|', module_id) FROM scheduled_tasks WHERE class_id=9306" ) );
	}

	/** A register file of no configured type is reported by mail and left in the load folder. */
	@Test
	public void paymentLoaderUnknownFile()
		throws Exception
	{
		java.io.File in = new java.io.File( "tmp/k11/in" ), done = new java.io.File( "tmp/k11/done" );
		in.mkdirs();
		done.mkdirs();
		// One line with no file type configured in the task parameters.
		java.nio.file.Files.write( new java.io.File( in, "k11.txt" ).toPath(), "1;100.00\n".getBytes( StandardCharsets.UTF_8 ) );
		runNow( TASKS + "PaymentLoader", "report.mail=k11@example.org\nload.from.dir=" + in.getAbsolutePath() + "\nprocessed.to.dir=" + done.getAbsolutePath() );
		String mail = awaitMail( "k11@example.org", 30 );
		assertNotNull( "no mail", mail );
		assertTrue( mail, mail.contains( "Не найден тип для файла k11.txt" ) );
		// The unmatched file stays in the load folder.
		assertTrue( new java.io.File( in, "k11.txt" ).exists() );
	}

	/** A register file that cannot be moved to the processed folder is reported, and its payments are not posted. */
	@Test
	public void paymentLoaderFileNotMoved()
		throws Exception
	{
		// The contract title K11-9307 is what the register line carries; payment type 1 is added
		// only if it doesn't exist yet.
		sql( "DELETE FROM contract WHERE id=9307;\nINSERT INTO contract (id, title, date1, pswd) VALUES (9307, 'K11-9307', '2020-01-01', 'x');\n"
			+ "DELETE FROM contract_payment WHERE cid=9307;\nINSERT IGNORE INTO contract_payment_types (id, title) VALUES (1, 'Bank')" );
		// The newest active kernel config (mid 0) plus load pattern 1: its regexp splits
		// "K11-9307;100.00" into group 1, searched as a contract, and group 2, the sum.
		String config = value( "SELECT config FROM module_config WHERE mid=0 AND active=1 ORDER BY id DESC LIMIT 1" ) + "\npayment.load.pattern.1=K11 TXT\n"
			+ "payment.load.pattern.1.payment_type=1\npayment.load.pattern.1.type=1\npayment.load.pattern.1.regexp=^(\\S+);([\\d.]+)$\n"
			+ "payment.load.pattern.1.position_sum=2\npayment.load.pattern.1.search.1.type=contract\npayment.load.pattern.1.search.1.pos=1\n";
		// A prepared statement carries the config text with its quotes and backslashes as they
		// are.
		try( java.sql.Connection con = db(); java.sql.PreparedStatement ps = con.prepareStatement(
			"INSERT INTO module_config (mid, dt, title, uid, config, active) VALUES (0, NOW(), 'k11 pattern', 1, ?, 0)" ) )
		{
			ps.setString( 1, config );
			ps.executeUpdate();
		}
		// The newest config row is made active; the pause gives the server time to take it before
		// the task runs.
		admin( "module=service&action=SetModuleConfig&mid=0&config_id=" + value( "SELECT MAX(id) FROM module_config WHERE mid=0" ) );
		Thread.sleep( 2000 );
		java.io.File in = new java.io.File( "tmp/k11m/in" ), done = new java.io.File( "tmp/k11m/done" );
		in.mkdirs();
		new java.io.File( done, "k11m.txt" ).mkdirs(); // a folder of the file's name: the move fails
		java.nio.file.Files.write( new java.io.File( in, "k11m.txt" ).toPath(), "K11-9307;100.00\n".getBytes( StandardCharsets.UTF_8 ) );
		// File type 1 matches names with k11m and uses load pattern 1.
		runNow( TASKS + "PaymentLoader", "report.mail=k11m@example.org\nload.from.dir=" + in.getAbsolutePath() + "\nprocessed.to.dir=" + done.getAbsolutePath()
			+ "\nfiletype.1.id=1\nfiletype.1.name_pattern=k11m\nfiletype.1.load_pattern=1" );
		String mail = awaitMail( "k11m@example.org", 30 );
		assertNotNull( "no mail", mail );
		assertTrue( mail, mail.contains( "Не удалось переместить файл k11m.txt" ) );
		// Because the move failed, no payment of 9307 is stored.
		assertNull( value( "SELECT id FROM contract_payment WHERE cid=9307" ) );
	}
}
