/*
 * Tests the server's scripting through admin HTTP actions and SOAP services, with the scheduler
 * started by SchedulerTestBase firing timer events and global scripts. The class setup stores
 * library k22lib and links script 9401 to contract 9401; the event function and the global script
 * include that library and print its greet output. Because the scheduler runs work asynchronously,
 * results are read back by polling the monthly log tables with await rather than from the call
 * answers.
 */
package seltevo.billing.server.task;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Base64;
import java.util.Date;

import org.junit.BeforeClass;
import org.junit.Test;

/** Event scripts, libraries, global scripts, compiled links and dynamic classes. */
public class ScriptTest
	extends SchedulerTestBase
{
	/**
	 * The event type key is checked against EventTypeList and then sent as event_types, which
	 * links the function to that event.
	 */
	private static final String TIMER_EVENT = "0_ru.seltevo.bgbilling.kernel.event.events.TimerEvent";
	/**
	 * Prepended to script code so that greet from k22lib, stored in library(), is available to it.
	 */
	private static final String LIB = "includeBGBS( \"bgbs://ru.seltevo.bgbilling.kernel.script.common.bean.ScriptLibrary/k22lib\" );\n";
	/**
	 * The yyyyMM suffix of the monthly log tables queried below, such as log_function_process_
	 * plus this value; it is set once per class.
	 */
	private static String month;

	/**
	 * JUnit runs the superclass's startScheduler before this method. Each row is deleted before it
	 * is inserted, so reruns do not fail on duplicate keys.
	 */
	@BeforeClass
	public static void library()
		throws Exception
	{
		month = new SimpleDateFormat( "yyyyMM" ).format( new Date() );
		sql( "DELETE FROM script_lib WHERE name='k22lib'" );
		// The answer holds a revision element only when the library was saved.
		String answer = admin( "module=script&action=ScriptLibraryUpdate&name=k22lib&title=K22&script="
			+ enc( "String greet( String who ) { return \"hello \" + who; }" ) );
		assertTrue( answer, answer.contains( "<revision" ) );
		// sql splits on ";\n", so every statement here ends with that pair. Contract 9401 runs
		// script 9401 from 2020-01-01, so a timer event for cids=9401 reaches functions of that
		// script.
		sql( "DELETE FROM script WHERE id=9401;\nINSERT INTO script (id, title) VALUES (9401, 'K20 scenario');\n"
			+ "DELETE FROM contract WHERE id=9401;\nINSERT INTO contract (id, title, date1, pswd) VALUES (9401, 'T-9401', '2020-01-01', 'x');\n"
			+ "DELETE FROM contract_script WHERE cid=9401;\nINSERT INTO contract_script (cid, date1, script_id) VALUES (9401, '2020-01-01', 9401)" );
	}

	/**
	 * URL-encodes values for admin query strings; script code contains quotes, spaces and
	 * newlines.
	 */
	private static String enc( String s )
		throws Exception
	{
		return URLEncoder.encode( s, "UTF-8" );
	}

	/** A BeanShell function linked to the timer event runs in the server when the scheduler's timer task fires; its output is logged. */
	@Test
	public void functionRunsOnTimerEvent()
		throws Exception
	{
		assertTrue( admin( "module=script&action=EventTypeList" ).contains( TIMER_EVENT ) );
		String code = LIB + "void onEvent( event, setup, con, conSlave )\n{\n\tprint( greet( \"K20 flag \" + event.getFlag() ) );\n}";
		String answer = admin( "module=script&action=UpdateFunction&id=new&script_id=9401&title=K20&event_types=" + enc( TIMER_EVENT ) + "&code=" + enc( code ) );
		assertTrue( answer, answer.contains( "<revision" ) );
		assertTrue( admin( "module=script&action=FunctionTable&script_id=9401" ).contains( "title=\"K20\"" ) );
		// The flag is between 1 and 100000 and changes per run, so log rows from earlier runs do
		// not match; a clock ending in 42017 gives flag 42018.
		int flag = 1 + (int)( System.currentTimeMillis() % 100000 );
		String log = null;
		// the server relinks after ScriptFunctionModifiedEvent; a timer event that comes before that finds no function, so it is sent again
		for( int i = 0; i < 3 && log == null; i++ )
		{
			Thread.sleep( 2000 );
			runNow( "ru.seltevo.bgbilling.kernel.script.server.task.TimerEventGenerator", "flag=" + flag + "\ncids=9401" );
			// The pattern ends in a real newline after the flag, so flag 12 does not match a
			// logged "K20 flag 123". await treats a missing monthly table as no row yet.
			log = await( "SELECT data FROM log_function_process_" + month + " WHERE cid=9401 AND data LIKE '%K20 flag " + flag + "\n%'", 30 );
		}
		assertNotNull( "no log of the function", log );
		assertTrue( log, log.contains( "hello K20 flag " + flag ) );
		// MAX picks the newest K20 function in case earlier runs left others.
		String id = value( "SELECT MAX(id) FROM script_function WHERE title='K20'" );
		assertTrue( admin( "module=script&action=GetFunction&id=" + id ).contains( "K20 flag" ) );
		admin( "module=script&action=DeleteFunction&id=" + id );
		assertEquals( null, value( "SELECT id FROM script_function WHERE id=" + id ) );
	}

	/** A script that does not compile is reported with its position and not saved. */
	@Test
	public void validationError()
		throws Exception
	{
		String answer = admin( "module=script&action=UpdateFunction&id=new&script_id=9401&title=K20bad&validate=1&code=" + enc( "int a = ;" ) );
		assertTrue( answer, answer.contains( "validationErrorBeginLine=\"1\"" ) && answer.contains( "validationErrorBeginColumn=\"9\"" ) );
		answer = admin( "module=script.global&action=UpdateGlobalScript&id=new&title=K23bad&validate=1&code=" + enc( "print(;" ) );
		assertTrue( answer, answer.contains( "validationError=" ) );
		// Both validations must leave no row with those titles.
		assertEquals( null, value( "SELECT id FROM script_function WHERE title='K20bad'" ) );
		assertEquals( null, value( "SELECT id FROM global_script WHERE title='K23bad'" ) );
	}

	/** A global script that includes the library runs from GlobalScriptTimer and logs its output. */
	@Test
	public void globalScriptFromTimer()
		throws Exception
	{
		// The timestamp makes the token unique, so only this run's log row matches.
		String token = "K17-" + System.currentTimeMillis();
		String answer = admin( "module=script.global&action=UpdateGlobalScript&id=new&title=K23&code=" + enc( LIB + "print( greet( \"" + token + "\" ) );" ) );
		assertTrue( answer, answer.contains( "<revision" ) );
		String id = value( "SELECT MAX(id) FROM global_script WHERE title='K23'" );
		assertTrue( admin( "module=script.global&action=GlobalScriptTable" ).contains( "title=\"K23\"" ) );
		// tids restricts the timer to this one global script.
		runNow( "ru.seltevo.bgbilling.kernel.script.server.task.GlobalScriptTimer", "tids=" + id );
		String log = await( "SELECT data FROM log_gscript_process_" + month + " WHERE title='K23' AND data LIKE '%hello " + token + "%'", 30 );
		assertNotNull( "no log", log );
		// Today's date serves as both the start and the end of the log query.
		String d = new SimpleDateFormat( "dd.MM.yyyy" ).format( new Date() );
		assertTrue( admin( "module=script.global&action=GetGlobalScriptLogs&start=" + d + "&end=" + d ).contains( "title=\"K23\"" ) );
	}

	/** The library service lists, tests and backs up libraries. */
	@Test
	public void libraryService()
		throws Exception
	{
		assertTrue( soap( "kernel.script/ScriptService", SCRIPT_NS, "<ns:pureList/>" ).contains( "name=\"k22lib\"" ) );
		// The service's test call answers 5 for 4, which this assertion requires.
		assertTrue( soap( "kernel.script/ScriptService", SCRIPT_NS, "<ns:test><value>4</value></ns:test>" ).contains( "<return>5</return>" ) );
		String id = value( "SELECT id FROM script_lib WHERE name='k22lib'" );
		// Stores a backup of type 2 for the library; listBackup with the same id and type must
		// then list it by title.
		String answer = soap( "kernel.script/ScriptService", SCRIPT_NS, "<ns:backup><arg0 id=\"0\" title=\"K22 copy\" scriptId=\"" + id
			+ "\" type=\"2\"><script>x</script><comment>c</comment></arg0></ns:backup>" );
		assertTrue( answer, answer.contains( "backupResponse" ) );
		assertTrue( soap( "kernel.script/ScriptService", SCRIPT_NS, "<ns:listBackup><arg0>" + id + "</arg0><arg1>2</arg1></ns:listBackup>" ).contains( "K22 copy" ) );
		// id -1 with the existing name k22lib must be refused with the server's duplicate-name
		// message.
		answer = soap( "kernel.script/ScriptService", SCRIPT_NS, "<ns:update><arg0 id=\"-1\" title=\"dup\" name=\"k22lib\"><script>1;</script></arg0></ns:update>" );
		assertTrue( answer, answer.contains( "Библиотека с таким именем уже существует." ) );
	}

	/** A class sent to DynamicCodeService is compiled, stored and run, then run as a global script link; a broken one gives javac's error. */
	@Test
	public void dynamicClass()
		throws Exception
	{
		String src = "package k25;\npublic class Hello extends ru.seltevo.bgbilling.kernel.script.server.dev.GlobalScriptBase\n{\n"
			+ "\tpublic void execute( ru.seltevo.bgbilling.server.util.Setup setup, ru.seltevo.common.sql.ConnectionSet set ) throws Exception\n"
			+ "\t{\n\t\tprint( \"K25 ran\" );\n\t}\n}\n";
		// The source travels Base64-encoded; an empty return element from compile then means
		// success.
		soap( "kernel.dynamic/DynamicCodeService", DYNAMIC_NS, "<ns:updateSource><className>k25.Hello</className><data>"
			+ Base64.getEncoder().encodeToString( src.getBytes( StandardCharsets.UTF_8 ) ) + "</data></ns:updateSource>" );
		String answer = soap( "kernel.dynamic/DynamicCodeService", DYNAMIC_NS, "<ns:compile><arg0>k25.Hello</arg0></ns:compile>" );
		assertTrue( answer, answer.contains( "<return/>" ) );
		assertNotNull( value( "SELECT name FROM script_classes WHERE name='k25.Hello'" ) );
		answer = soap( "kernel.dynamic/DynamicCodeService", DYNAMIC_NS, "<ns:run><arg0>k25.Hello</arg0></ns:run>" );
		assertTrue( answer, answer.contains( "K25 ran" ) );

		// id 0 creates a new link, found afterwards by title with MAX(id).
		soap( "kernel.script/GlobalScriptService", SCRIPT_NS, "<ns:updateGlobalScriptLink><arg0 id=\"0\" title=\"K24\"><className>k25.Hello</className></arg0></ns:updateGlobalScriptLink>" );
		String link = value( "SELECT MAX(id) FROM global_script_link WHERE title='K24'" );
		answer = soap( "kernel.script/GlobalScriptService", SCRIPT_NS, "<ns:executeGlobalScript><arg0>" + link + "</arg0></ns:executeGlobalScript>" );
		assertTrue( answer, answer.contains( "K25 ran" ) );

		soap( "kernel.dynamic/DynamicCodeService", DYNAMIC_NS, "<ns:updateSource><className>k25.Broken</className><data>"
			+ Base64.getEncoder().encodeToString( "package k25;\npublic class Broken {\n  int x = ;\n}\n".getBytes( StandardCharsets.UTF_8 ) ) + "</data></ns:updateSource>" );
		answer = soap( "kernel.dynamic/DynamicCodeService", DYNAMIC_NS, "<ns:compile><arg0>k25.Broken</arg0></ns:compile>" );
		assertTrue( answer, answer.contains( "<error>" ) && answer.contains( "<line>3</line>" ) );
	}
}
