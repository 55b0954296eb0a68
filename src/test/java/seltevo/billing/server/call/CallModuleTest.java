/*
 * Exercises the operator actions of the call module end to end. Each test sends an admin query
 * that starts with M to the running server and checks the XML answer text, and some also check the
 * tables by direct SQL. data() runs once before all tests and writes a fixed contract 9101 with
 * two logins, an alias, a RADIUS attribute and an IP; later tests read these rows. Tests that add
 * their own rows (NAS entries, configs, limits) remove them again. Each setup deletes its fixed
 * ids first, so a rerun on the same database does not hit duplicate keys.
 */
package seltevo.billing.server.call;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;

import org.junit.BeforeClass;
import org.junit.Test;

import seltevo.billing.server.ModuleUser;
import seltevo.billing.server.ServerTestBase;

/**
 * The operator actions of the call module (module=call&amp;mid=1) on the running server,
 * over the tables of module 1 (nas_1, user_login_1, ...).
 */
public class CallModuleTest
	extends ServerTestBase
{
	/**
	 * Prefix of every query of this class; it ends in '&' so an action parameter can be appended
	 * directly.
	 */
	static final String M = "module=call&mid=1&";

	@BeforeClass
	public static void data()
		throws Exception
	{
		// Deletes come before the inserts so that rows left by an earlier run are cleared; the cm-
		// prefix marks rows this class makes.
		try( Connection con = db(); Statement st = con.createStatement() )
		{
			st.executeUpdate( "DELETE FROM nas_1 WHERE identifier LIKE 'cm-%'" );
			st.executeUpdate( "DELETE FROM nas_config_1 WHERE title LIKE 'cm-%'" );
			st.executeUpdate( "DELETE FROM user_login_1 WHERE id IN (9101, 9102)" );
			st.executeUpdate( "DELETE FROM user_alias_1 WHERE login_id=9101" );
			st.executeUpdate( "DELETE FROM radius_pair_1 WHERE id=9101" );
			st.executeUpdate( "DELETE FROM radius_pair_ip_1 WHERE id=9101" );
			st.executeUpdate( "DELETE FROM contract WHERE id=9101" );
			st.executeUpdate( "INSERT INTO contract (id, title, date1) VALUES (9101, 'cm-9101', '2020-01-01')" );
			// Login 9101 (row id 9101, session 2, status 0) and login 9103 (row id 9102, session
			// 0, status 1) both belong to contract 9101. No login has the number 9102, which
			// freeLogins relies on.
			st.executeUpdate( "INSERT INTO user_login_1 (id, cid, login, pswd, date1, session, status, comment) VALUES "
							  + "(9101, 9101, 9101, 'pw9101', '2020-01-01', 2, 0, 'first'), (9102, 9101, 9103, 'pw9103', '2020-01-01', 0, 1, '')" );
			st.executeUpdate( "INSERT INTO user_alias_1 VALUES (9101, 'cm-alias')" );
			st.executeUpdate( "INSERT INTO radius_pair_1 VALUES (9101, 'Session-Timeout', '600', '')" );
			st.executeUpdate( "INSERT INTO radius_pair_ip_1 VALUES (9101, 167772170, '')" );
		}
	}

	/**
	 * Looks up the NAS row by identifier through a quoted literal. It gives -1 when no row
	 * matches, which the tests read as absent.
	 */
	static int nasId( String identifier )
		throws Exception
	{
		try( Connection con = db(); Statement st = con.createStatement();
			 ResultSet rs = st.executeQuery( "SELECT id FROM nas_1 WHERE identifier='" + identifier + "'" ) )
		{
			return rs.next() ? rs.getInt( 1 ) : -1;
		}
	}

	@Test
	public void nasDirectory()
		throws Exception
	{
		admin( M + "action=UpdateNasInfo&id=0&title=cm-nas&secret=s1&addr=10.1.2.3&date1=01.01.2026&comment=c1&config=0&vendor=9&script=" );
		// The lookup is by identifier, so the title given to UpdateNasInfo is expected to land in
		// the identifier column; id=0 in the query makes a new entry.
		int id = nasId( "cm-nas" );
		assertTrue( id > 0 );

		String list = admin( M + "action=NASList" );
		assertTrue( list, list.contains( "f1=\"cm-nas\" f2=\"10.1.2.3\" f3=\"RADIUS\"" ) );
		String info = admin( M + "action=NasInfo&id=" + id );
		assertTrue( info, info.contains( "addr=\"10.1.2.3\"" ) && info.contains( "secret=\"s1\"" ) && info.contains( "vendor=\"9\"" ) );

		admin( M + "action=DeleteNas&id=" + id );
		assertEquals( -1, nasId( "cm-nas" ) );
	}

	@Test
	public void nasConfig()
		throws Exception
	{
		// The config parameter is URL-encoded and holds two lines separated by CR LF.
		String saved = admin( M + "action=UpdateNasConfig&config_id=0&id=0&title=cm-common&config=a%3D1%0D%0Ab%3D2" );
		assertTrue( saved, saved.contains( "title=\"cm-common\"" ) );
		// The greedy leading .* makes the group capture the id of the last config element that has
		// one. If nothing matches, replaceAll returns the whole answer unchanged as configId.
		String configId = saved.replaceAll( "(?s).*<config[^>]* id=\"(\\d+)\".*", "$1" );

		String got = admin( M + "action=GetNasConfig&config_id=" + configId );
		// Each line comes back as its own row. The first keeps its carriage return, written as the
		// entity &#13;, and the last has none.
		assertTrue( got, got.contains( "<row text=\"a=1&#13;\"/><row text=\"b=2\"/>" ) );

		admin( M + "action=DeleteNasConfig&config_id=" + configId );
		// After the deletion, the same config_id must no longer return the title.
		assertFalse( admin( M + "action=GetNasConfig&config_id=" + configId ).contains( "cm-common" ) );
	}

	@Test
	public void nasServices()
		throws Exception
	{
		try( Connection con = db(); Statement st = con.createStatement() )
		{
			// The link row points at nas_id 9101 directly; no NAS row with that id is created
			// here.
			st.executeUpdate( "DELETE FROM nas_service_link WHERE nas_id=9101" );
			st.executeUpdate( "DELETE FROM service WHERE id=9101" );
			st.executeUpdate( "INSERT INTO service (id, title, mid) VALUES (9101, 'cm-service', 1)" );
			st.executeUpdate( "INSERT INTO nas_service_link (nas_id, sid, param1, param2) VALUES (9101, 9101, 'p1', 'p2')" );
		}
		String answer = admin( M + "action=GetNasServices&nas_id=9101" );
		// The expected list joins param1 and param2 with " - " in f1, then shows the service title
		// and id.
		assertTrue( answer, answer.contains( "f1=\"p1 - p2\" f2=\"cm-service\" f3=\"9101\"" ) );
	}

	@Test
	public void moduleConfig()
		throws Exception
	{
		int id;
		try( Connection con = db(); Statement st = con.createStatement() )
		{
			// The row is inserted with active=0; RETURN_GENERATED_KEYS lets the auto-increment id
			// be read back for the queries below.
			st.executeUpdate( "INSERT INTO module_config (mid, dt, title, uid, config, active) VALUES (1, now(), 'cm-config', 1, 'x=1', 0)",
							  Statement.RETURN_GENERATED_KEYS );
			ResultSet rs = st.getGeneratedKeys();
			rs.next();
			id = rs.getInt( 1 );
		}
		// the active configuration is the one the kernel marks in module_config
		admin( "module=service&action=SetModuleConfig&mid=1&config_id=" + id );
		String info = admin( M + "action=ModuleInfo" );
		assertTrue( info, info.contains( "f3=\"cm-config\"" ) && info.contains( "<config config_id=\"" + id + "\"/>" ) );
		assertTrue( admin( M + "action=GetModuleConfig&config_id=" + id ).contains( "<row>x=1</row>" ) );
		admin( M + "action=DeleteModuleConfig&config_id=" + id );
		// After the deletion, the title must disappear from the module info list.
		assertFalse( admin( M + "action=ModuleInfo" ).contains( "f3=\"cm-config\"" ) );
	}

	@Test
	public void contractLogins()
		throws Exception
	{
		String answer = admin( M + "action=ContractInfo&cid=9101" );
		// Login 9101 appears with its alias in f2 and session count 2 in f4. Login 9103, stored
		// with session 0 and status 1, shows a text in f4 instead of the number and the other
		// status text in f5.
		assertTrue( answer, answer.contains( "f0=\"9101\" f1=\"9101\" f2=\"cm-alias\"" ) && answer.contains( "f4=\"2\" f5=\"разрешен\"" ) );
		assertTrue( answer, answer.contains( "f1=\"9103\"" ) && answer.contains( "f4=\"не ограничено\" f5=\"запрещен\"" ) );
	}

	@Test
	public void findContract()
		throws Exception
	{
		// A search by login matches the login number and returns contract title cm-9101. A search
		// by alias matches the prefix cm-al, and an unknown alias must not yield the contract.
		assertTrue( admin( M + "action=FindContractLoginAlias&type=login&value=9101" ).contains( "f1=\"cm-9101\"" ) );
		assertTrue( admin( M + "action=FindContractLoginAlias&type=alias&value=cm-al" ).contains( "f4=\"cm-alias\"" ) );
		assertFalse( admin( M + "action=FindContractLoginAlias&type=alias&value=nobody-x" ).contains( "cm-9101" ) );
	}

	/** Free numbers of a range; excluding card numbers needs card.module.id */
	@Test
	public void freeLogins()
		throws Exception
	{
		// Of 9100..9104, the logins 9101 and 9103 exist, so 9100, 9102 and 9104 remain. They are
		// listed between % signs with count 3.
		String answer = admin( M + "action=FreeLogins&from=9100&to=9104" );
		assertTrue( answer, answer.contains( "%9100%9102%9104%" ) && answer.contains( "count=\"3\"" ) );
	}

	/** Module call has no LoginManager / ReportUtils of its own (those of dialup, voiceip are absent) */
	@Test
	public void loginManagerOfAbsentModule()
		throws Exception
	{
		// DeleteLogin and LoginsAmount answer with an error status, while ReportsList still
		// answers with its report entry.
		assertTrue( admin( M + "action=DeleteLogin&id=9102" ).contains( "status=\"error\"" ) );
		assertTrue( admin( M + "action=LoginsAmount&cid=9101" ).contains( "status=\"error\"" ) );
		assertTrue( admin( M + "action=ReportsList" ).contains( "Report_1Params|Report1" ) );
	}

	@Test
	public void radiusInfo()
		throws Exception
	{
		String answer = admin( M + "action=RadiusInfo&lid=9101" );
		// The IP that data() stores as an integer must come back in the dotted form the assertion
		// names.
		assertTrue( answer, answer.contains( "attribute=\"Session-Timeout\"" ) && answer.contains( "ip=\"10.0.0.10\"" ) );
	}

	/** With a bad time condition refused as a whole */
	@Test
	public void serviceLimits()
		throws Exception
	{
		// kr holds two conditions separated by ';', each with four colon-separated fields, so two
		// condition rows are expected for the limit of login 9101.
		admin( M + "action=UpdateLimitService&lid=9101&sid=5&type=3&num=1&param1=a&param2=1&date1=01.01.2026&kr=16777215:62:0:0;255:0:0:4095" );
		try( Connection con = db(); Statement st = con.createStatement() )
		{
			ResultSet rs = st.executeQuery( "SELECT COUNT(*) FROM user_login_condition_1 c JOIN user_login_limit_1 l ON c.llid=l.id WHERE l.lid=9101" );
			rs.next();
			assertEquals( 2, rs.getInt( 1 ) );
		}
		// With only three fields, the answer names the expected hh:dw:dm:mm layout.
		String bad = admin( M + "action=UpdateLimitService&lid=9101&sid=5&type=3&param1=a&param2=1&kr=1:2:3" );
		assertTrue( bad, bad.contains( "hh:dw:dm:mm" ) );

		// DeleteLimit by lid removes the first limit, so no limit row of login 9101 may remain.
		admin( M + "action=DeleteLimit&lid=9101" );
		try( Connection con = db(); Statement st = con.createStatement() )
		{
			ResultSet rs = st.executeQuery( "SELECT COUNT(*) FROM user_login_limit_1 WHERE lid=9101" );
			rs.next();
			assertEquals( "the refused limit was not stored, the other deleted", 0, rs.getInt( 1 ) );
		}
	}

	@Test
	public void passwordLog()
		throws Exception
	{
		try( Connection con = db(); Statement st = con.createStatement() )
		{
			st.executeUpdate( "DELETE FROM log_login_pswd WHERE lid=9101" );
			// The time is written in SQL form; the answer must show the same moment reordered as
			// day.month.year with the time after it.
			st.executeUpdate( "INSERT INTO log_login_pswd VALUES ('2026-02-03 04:05:06', 1, 1, 9101)" );
		}
		assertTrue( admin( M + "action=PasswordLog&lid=9101" ).contains( "date_time=\"03.02.2026 04:05:06\"" ) );
	}

	/** Cabinet login by the login number or its alias */
	@Test
	public void moduleAuth()
		throws Exception
	{
		try( Connection con = db() )
		{
			// The numeric text is matched as a login number; the returned user carries the
			// contract id and the stored password.
			ModuleUser byLogin = new ModuleAuth().findModuleUserByLogin( "9101", 1, 1, con );
			assertNotNull( byLogin );
			assertEquals( 9101, byLogin.getContractId() );
			assertEquals( "pw9101", byLogin.getPassword() );
			// An alias resolves to the same contract, and a login with no row gives null rather
			// than an exception.
			assertEquals( 9101, new ModuleAuth().findModuleUserByLogin( "cm-alias", 1, 1, con ).getContractId() );
			assertNull( new ModuleAuth().findModuleUserByLogin( "9199", 1, 1, con ) );
		}
	}
}
