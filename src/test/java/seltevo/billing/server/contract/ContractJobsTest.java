/*
 * Exercises the operator contract actions against a running server and checks each result in the
 * database. The fixture starts the server. It builds uniquely suffixed module, service, tariff,
 * script, parameters of several types, an address and a contract pattern, then creates contracts a
 * and b from that pattern. Tests run in name order and share state: c10 creates group 61, which
 * c11 and c33 use. c03 gives a an address that c46_48 reads back, and c15 writes the script log
 * row that c41 reads. Most actions go through c, which prefixes module=contract. Where an error
 * answer is expected, the answer from admin is checked directly. withMailConfig swaps the kernel
 * config around the mail tests and always deletes the config it added.
 */
package seltevo.billing.server.contract;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.concurrent.TimeUnit;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import seltevo.billing.server.admin.AdminTestBase;
import seltevo.billing.server.container.SmtpSink;

/**
 * Operator contract jobs, each tried through
 * executer?module=contract|contract.hierarchy or the SOAP services on the running server, with the rows read back.
 * The fixture makes a pattern (one module, one service, one tariff, one script) and two contracts A and B from it.
 */
@FixMethodOrder( MethodSorters.NAME_ASCENDING )
public class ContractJobsTest
	extends AdminTestBase
{
	/**
	 * Namespace of the contract API SOAP services; each body declares it inline as ns.
	 */
	private static final String API = "http://service.common.api.contract.kernel.bgbilling.seltevo.ru/";
	/**
	 * Suffix added to every title and name this class creates, so lookups by title find only this
	 * run's rows.
	 */
	private static String u;
	/**
	 * Ids filled by the fixture; a and b are the two contracts most tests work on.
	 */
	private static int mid, sid, tpid, scriptId, pattern, a, b;
	/**
	 * Ids of the contract parameters, one per type number passed to pref, and hid, the house used
	 * by the address tests.
	 */
	private static int pText, pAddr, pFlag, pDate, pList, pLink, pPhone, hid;

	@BeforeClass
	public static void fixture()
		throws Exception
	{
		startServer();
		u = unique( "" );
		update( "INSERT INTO module (name, title) VALUES (?, ?)", "m" + u, "Модуль " + u );
		// The inserts return no id, so each id is read back by the unique name or title just
		// written.
		mid = Integer.parseInt( one( "SELECT id FROM module WHERE name=?", "m" + u ) );
		update( "INSERT INTO service (title, mid) VALUES (?, ?)", "Услуга " + u, mid );
		sid = Integer.parseInt( one( "SELECT id FROM service WHERE mid=?", mid ) );
		update( "INSERT INTO tariff_plan (title) VALUES (?)", "Тариф " + u );
		tpid = Integer.parseInt( one( "SELECT id FROM tariff_plan WHERE title=?", "Тариф " + u ) );
		update( "INSERT INTO script (title) VALUES (?)", "Скрипт " + u );
		scriptId = Integer.parseInt( one( "SELECT id FROM script WHERE title=?", "Скрипт " + u ) );
		// The pt argument selects the storage table used later, for example UpdateParameterType6
		// writes pDate and the values of type 7 go to contract_parameter_type_7_values.
		pText = pref( 1, "ФИО" );
		pAddr = pref( 2, "Адрес" );
		pFlag = pref( 5, "Флаг" );
		pDate = pref( 6, "Дата" );
		pList = pref( 7, "Список" );
		pLink = pref( 8, "Связь" );
		pPhone = pref( 9, "Телефон" );
		// Two list values are added so c09 can pick the second one and tell it from a default.
		update( "INSERT INTO contract_parameter_type_7_values (pid, title) VALUES (?, 'Первый'), (?, 'Второй')", pList, pList );
		// City, street and house are chained by their ids; the resulting hid is used by c03, c44
		// and c46_48.
		update( "INSERT INTO address_city (country_id, title) VALUES (0, ?)", "Город" + u );
		int city = Integer.parseInt( one( "SELECT id FROM address_city WHERE title=?", "Город" + u ) );
		update( "INSERT INTO address_street (cityid, title) VALUES (?, 'Ленина')", city );
		int street = Integer.parseInt( one( "SELECT id FROM address_street WHERE cityid=?", city ) );
		update( "INSERT INTO address_house (streetid, house, frac) VALUES (?, 10, '')", street );
		hid = Integer.parseInt( one( "SELECT id FROM address_house WHERE streetid=?", street ) );

		// Attaches module mid with service sid to the pattern, so contracts created from it get
		// both, as c04 checks.
		String modules = "<data><modules><module mid=\"" + mid + "\"><addServices><item sid=\"" + sid + "\"/></addServices></module></modules></data>";
		// pid=-1 is sent, and the pattern id is afterwards looked up by its title.
		ok( "module=contract&action=UpdateContractPattern&pid=-1&mode=credit&groups=&parameter=0&status=0&web_menu_id=0&title=" + enc( "Шаблон " + u )
			+ "&tariff=" + tpid + "&script=" + scriptId + "&modules=" + enc( modules ) + "&plugins=" + enc( "<plugins/>" ) );
		pattern = Integer.parseInt( one( "SELECT id FROM contract_pattern WHERE title=?", "Шаблон " + u ) );
		a = create( "A" + u );
		b = create( "B" + u );
	}

	private static int pref( int pt, String title )
		throws Exception
	{
		update( "INSERT INTO contract_parameters_pref (pt, title, sort, flags) VALUES (?, ?, 0, 1)", pt, title + u );
		return Integer.parseInt( one( "SELECT id FROM contract_parameters_pref WHERE title=?", title + u ) );
	}

	private static int create( String title )
		throws Exception
	{
		String answer = ok( "module=contract&action=NewContract&date=01.12.2026&pattern_id=" + pattern + "&title=" + enc( title ) );
		// The greedy (?s).* makes the regex take the last contract id in the answer; for example,
		// an answer holding <contract id="42" gives 42. If there is no match, replaceAll returns
		// the whole answer and parseInt throws.
		return Integer.parseInt( answer.replaceAll( "(?s).*<contract id=\"(\\d+)\".*", "$1" ) );
	}

	private static String c( String actionAndParams )
		throws Exception
	{
		return ok( "module=contract&action=" + actionAndParams );
	}

	private static boolean isError( String answer )
	{
		// Errors are recognised only by the status attribute of the answer, not by an exception.
		return answer.contains( "status=\"error\"" );
	}

	/** Runs body with mail (and card) keys added to the kernel config, then puts the old config back. */
	private static void withMailConfig( SmtpSink sink, Check body )
		throws Exception
	{
		// Newest active kernel config (mid 0), or null if there is none.
		String oldConfig = one( "SELECT id FROM module_config WHERE mid=0 AND active=1 ORDER BY dt DESC, id DESC LIMIT 1" );
		// The old text is kept, so the mail and card keys are appended to the existing settings
		// instead of replacing them.
		String text = oldConfig == null ? "" : one( "SELECT config FROM module_config WHERE id=?", oldConfig ) + "\n";
		text += "mail.smtp.host=127.0.0.1\nmail.smtp.port=" + sink.getPort() + "\nmail.from.email=billing@localhost\n"
			+ "contractcard.1=contractcard.xsl:Карточка\n";
		String saved = ok( "module=service&action=UpdateModuleConfig&mid=0&title=" + unique( "mail" ) + "&config=" + enc( text ) );
		// The id of the saved config is taken from the last id attribute in the answer, with the
		// same greedy pattern as create.
		String newConfig = saved.replaceAll( "(?s).* id=\"(\\d+)\".*", "$1" );
		ok( "module=service&action=SetModuleConfig&mid=0&config_id=" + newConfig );
		try
		{
			body.run();
		}
		finally
		{
			// The previous config is made active again only if one existed, while the added config
			// is deleted in every case, even when body fails.
			if( oldConfig != null )
			{
				ok( "module=service&action=SetModuleConfig&mid=0&config_id=" + oldConfig );
			}
			ok( "module=service&action=DeleteModuleConfig&mid=0&config_id=" + newConfig );
		}
	}

	/**
	 * Lets the test lambdas throw checked exceptions, which Runnable does not allow.
	 */
	interface Check
	{
		void run() throws Exception;
	}

	@Test
	public void c01_card()
		throws Exception
	{
		String info = c( "ContractInfo&cid=" + a );
		assertTrue( info, info.contains( "title=\"A" + u + "\"" ) && info.contains( "Тариф " + u ) && info.contains( "Скрипт " + u ) );
		assertTrue( c( "ContractCard&cid=" + a ).contains( "xslt=\"contract.xsl\"" ) );
		SmtpSink sink = new SmtpSink();
		withMailConfig( sink, () -> {
			// the new kernel setting reaches the server by an event
			String types = "";
			// The sleep sits in the update clause, so it runs after each try; the loop polls at
			// most 50 times 200 ms apart, about ten seconds, until the card type appears.
			for( int i = 0; i < 50 && !types.contains( "id=\"contractcard.xsl\"" ); i++, Thread.sleep( 200 ) )
			{
				types = c( "ContractCard2ListTypes&cid=" + a );
			}
			assertTrue( types, types.contains( "id=\"contractcard.xsl\"" ) );
			assertTrue( c( "ContractCard2&type=contractcard.xsl&cid=" + a ).contains( "Договор A" + u ) );
			String pdf = get( "executer?user=admin&pswd=admin&module=contract&action=ContractCard2&type=contractcard.xsl&contentType=application/pdf&cid=" + a );
			// A real PDF document begins with the %PDF marker, so this checks the content type was
			// honoured.
			assertTrue( pdf.startsWith( "%PDF" ) );
			String mail = null;
			// The send is repeated up to ten times, each followed by a one-second wait on the
			// sink, since mail settings may reach the server late.
			for( int i = 0; i < 10 && mail == null; i++ )
			{
				c( "ContractCard2&type=contractcard.xsl&maildest=card@localhost&cid=" + a );
				mail = sink.mails.poll( 1, TimeUnit.SECONDS );
			}
			assertNotNull( "no mail", mail );
			assertTrue( mail, mail.contains( "RCPT TO:<card@localhost>" ) && mail.contains( "card.pdf" ) );
		} );
	}

	@Test
	public void c02_header()
		throws Exception
	{
		c( "UpdateContractTitleAndComment&cid=" + b + "&patid=0&title=B" + u + "&comment=" + enc( "коммент" ) );
		c( "UpdateContractDate1&id=" + b + "&value=02.12.2026" );
		c( "SetFcContract&cid=" + b + "&value=1" );
		c( "UpdateContractMode&cid=" + b + "&value=debet" );
		// Expected joined values are date1, fc set to 1, mode stored as 1 after debet, and the
		// comment.
		assertEquals( "2026-12-02 1 1 коммент", one( "SELECT CONCAT_WS(' ', date1, fc, mode, comment) FROM contract WHERE id=?", b ) );
		assertTrue( c( "ContractModeFaceBase&type=mode&cid=" + b ).contains( "value=\"Дебет\"" ) );
		assertTrue( c( "ContractModeFaceBase&type=face&cid=" + b ).contains( "value=\"Юридическое\"" ) );
	}

	@Test
	public void c03_find()
		throws Exception
	{
		assertTrue( c( "FindContractByID&id=" + a ).contains( "A" + u ) );
		String filtered = c( "FilterContract&filter=0&contractMask=" + u );
		assertTrue( filtered, filtered.contains( "A" + u ) && filtered.contains( "B" + u ) );
		assertTrue( c( "FindContractByTitle&password=x&title=A" + u ).contains( "password=\"false\"" ) );
		assertTrue( c( "GetContractEntries&byTitle=1&values=A" + u ).contains( "id=\"" + a + "\"" ) );
		// Gives a an address with flat 5 and entrance 1 in the fixture house; the following
		// searches match on these fields.
		c( "UpdateAddressInfo&cid=" + a + "&pid=" + pAddr + "&hid=" + hid + "&flat=5&room=&pod=1&floor=2&comment=&formatKey=" );
		String byAddress = c( "FindContract&type=2&parameters=" + pAddr + "&houseId=" + hid + "&flat=5" );
		assertTrue( byAddress, byAddress.contains( "id=\"" + a + "\"" ) && !byAddress.contains( "id=\"" + b + "\"" ) );
		assertTrue( c( "FindContract&type=2&parameters=" + pAddr + "&houseId=" + hid + "&pod=1" ).contains( "id=\"" + a + "\"" ) );
		// Number derived from nanoTime, so the phone differs between runs.
		String number = String.valueOf( 1000000 + System.nanoTime() % 9000000 );
		// The phone is stored with a leading 7, while the search below sends it without that digit
		// and must still find b.
		c( "UpdatePhoneInfo&cid=" + b + "&pid=" + pPhone + "&count=1&phone1=7347" + number + "&format1=4-7&comment1=" );
		String byPhone = c( "FindContractByPhone&parameters=" + pPhone + "&phone=347" + number );
		assertTrue( byPhone, byPhone.contains( "id=\"" + b + "\"" ) );
		// A text value that no contract has gives zero records.
		assertTrue( c( "FindContract&type=1&parameters=" + pText + "&parameter=nobody" + u ).contains( "recordCount=\"0\"" ) );
	}

	@Test
	public void c04_fromPattern()
		throws Exception
	{
		assertEquals( String.valueOf( mid ), one( "SELECT mid FROM contract_module WHERE cid=?", a ) );
		assertEquals( String.valueOf( sid ), one( "SELECT sid FROM contract_service WHERE cid=?", a ) );
		assertEquals( String.valueOf( tpid ), one( "SELECT tpid FROM contract_tariff WHERE cid=?", a ) );
		assertEquals( String.valueOf( scriptId ), one( "SELECT script_id FROM contract_script WHERE cid=?", a ) );
		// Creating from the pattern also assigns a non-empty password.
		assertTrue( one( "SELECT pswd FROM contract WHERE id=?", a ).length() > 0 );
		assertTrue( c( "GetPatternList" ).contains( "Шаблон " + u ) );
		assertTrue( c( "GetPatternInfo&pid=" + pattern ).contains( "tariff=\"" + tpid + "\"" ) );
		// the same title twice: refused
		assertTrue( admin( "module=contract&action=NewContract&pattern_id=" + pattern + "&title=A" + u ).contains( "Договор уже существует" ) );
	}

	@Test
	public void c04a_titleTimeMask()
		throws Exception
	{
		// a name pattern with a time mask without a format gives the two-digit year of the date
		ok( "module=contract&action=UpdateContractPattern&pid=-1&mode=credit&groups=&parameter=0&status=0&web_menu_id=0&title=" + enc( "ШаблонT " + u )
			+ "&tariff=" + tpid + "&name_pattern=" + enc( "T" + u + "-${time}" ) );
		String tp = one( "SELECT id FROM contract_pattern WHERE title=?", "ШаблонT " + u );
		// No title is sent, so the title comes from the pattern's name template.
		String answer = c( "NewContract&date=01.12.2026&pattern_id=" + tp );
		assertTrue( answer, answer.contains( "title=\"T" + u + "-26\"" ) );
	}

	@Test
	public void c05_wrap()
		throws Exception
	{
		int w = create( "W" + u );
		// Wrapping closes w and answers with the id of a copy opened from the pattern.
		String answer = c( "WrapContract&date=15.12.2026&pattern_id=" + pattern + "&cid=" + w );
		int copy = Integer.parseInt( answer.replaceAll( "(?s).*<contract id=\"(\\d+)\".*", "$1" ) );
		// The old contract closes the day before the wrap date, while the copy and its tariff
		// start on that date.
		assertEquals( "2026-12-14", one( "SELECT date2 FROM contract WHERE id=?", w ) );
		assertEquals( "2026-12-15", one( "SELECT date1 FROM contract WHERE id=?", copy ) );
		assertEquals( "2026-12-15", one( "SELECT date1 FROM contract_tariff WHERE cid=?", copy ) );
	}

	@Test
	public void c06_archive()
		throws Exception
	{
		int d = create( "D" + u );
		c( "UpdateParameterType1&cid=" + d + "&pid=" + pText + "&value=" + enc( "Архивный" ) );
		String folder = "t" + u;
		// Deleting into a named folder removes the row and writes a zip archive.
		c( "DeleteContract&folder=" + folder + "&cid=" + d );
		assertNull( one( "SELECT id FROM contract WHERE id=?", d ) );
		// Archive file name is the contract id, a $ sign, the title, " ()" and .zip.
		String file = d + "$D" + u + " ().zip";
		// Checked on the local file system under archive/, so this test needs the server's archive
		// directory to be reachable from the test's working directory.
		assertTrue( new File( "archive/" + folder + "/" + file ).exists() );
		assertTrue( c( "ArchiveFoldersList" ).contains( "id=\"" + folder + "\"" ) );
		assertTrue( c( "ArchiveInfo&folder=" + folder ).contains( file ) );
		assertTrue( c( "GetArchiveContent&folder=" + folder + "&file=" + enc( file ) ).contains( "Архивный" ) );
		// Restoring brings the contract back under its old id, with its parameter values.
		c( "ArchiveRestore&folder=" + folder + "&file=" + enc( file ) );
		assertEquals( "D" + u, one( "SELECT title FROM contract WHERE id=?", d ) );
		assertEquals( "Архивный", one( "SELECT val FROM contract_parameter_type_1 WHERE cid=?", d ) );
		// a sub-contract is refused
		ok( "module=contract.hierarchy&action=AddSub&sub_mode=0&super=" + a + "&sub=" + d );
		assertTrue( admin( "module=contract&action=DeleteContract&cid=" + d ).contains( "только независимого" ) );
		// d is freed again, so a has no sub-contract left for later tests.
		ok( "module=contract.hierarchy&action=FreeContract&cid=" + d );
	}

	@Test
	public void c07_commentPattern()
		throws Exception
	{
		c( "UpdateParameterType1&cid=" + a + "&pid=" + pText + "&value=" + enc( "Иванов" ) );
		// The pattern substitutes the text parameter by its pid and appends "!".
		update( "INSERT INTO contract_comment_patterns (title, pat) VALUES (?, ?)", "П" + u, "${param_" + pText + "}!" );
		String patid = one( "SELECT id FROM contract_comment_patterns WHERE title=?", "П" + u );
		assertTrue( c( "GetCommentPatterns&cid=" + a ).contains( "П" + u ) );
		assertTrue( c( "GetCommentPatternValue&cid=" + a + "&patid=" + patid ).contains( "value=\"Иванов!\"" ) );
	}

	@Test
	public void c07a_commentPatternDollar()
		throws Exception
	{
		// a value with a dollar sign is put into the comment as it is
		int d = create( "E" + u );
		c( "UpdateParameterType1&cid=" + d + "&pid=" + pText + "&value=" + enc( "Цена 5$" ) );
		update( "INSERT INTO contract_comment_patterns (title, pat) VALUES (?, ?)", "PD" + u, "${param_" + pText + "}!" );
		String patid = one( "SELECT id FROM contract_comment_patterns WHERE title=?", "PD" + u );
		String answer = c( "GetCommentPatternValue&cid=" + d + "&patid=" + patid );
		// The dollar sign stays in the value as typed, directly before the appended "!".
		assertTrue( answer, answer.contains( "value=\"Цена 5$!\"" ) );
	}

	@Test
	public void c08_parameters()
		throws Exception
	{
		c( "UpdateParameterType5&cid=" + a + "&pid=" + pFlag + "&value=1" );
		assertTrue( c( "ContractParameters&cid=" + a ).contains( "pid=\"" + pFlag + "\"" ) );
		assertTrue( c( "GetContractParameterList" ).contains( "Флаг" + u ) );
		// In replace mode, only the listed parameter pFlag is copied from a to b.
		c( "CopyContractParameters&mode=replace&cid=" + b + "&fromContractId=" + a + "&pids=" + pFlag );
		assertEquals( "1", one( "SELECT val FROM contract_parameter_type_5 WHERE cid=? AND pid=?", b, pFlag ) );
	}

	@Test
	public void c09_parameterTypes()
		throws Exception
	{
		c( "UpdateParameterType1&cid=" + b + "&pid=" + pText + "&value=" + enc( "Петров" ) );
		c( "UpdateParameterType6&cid=" + b + "&pid=" + pDate + "&value=05.12.2026" );
		c( "UpdateParameterType8&cid=" + b + "&pid=" + pLink + "&value=" + a );
		String second = one( "SELECT id FROM contract_parameter_type_7_values WHERE pid=? AND title='Второй'", pList );
		c( "UpdateListParam&cid=" + b + "&pid=" + pList + "&value=" + second );
		c( "AddAddressCustom&cid=" + b + "&pid=" + pAddr + "&comment=&address=" + enc( "ул. Мира, 1" ) );
		// One joined row from five type tables: text, date in SQL form, the linked contract id of
		// a, the chosen list value id and the custom address.
		assertEquals( "Петров 2026-12-05 " + a + " " + second + " ул. Мира, 1", one( "SELECT CONCAT_WS(' ', t1.val, t6.val, t8.val, t7.val, t2.address)"
			+ " FROM contract_parameter_type_1 t1, contract_parameter_type_6 t6, contract_parameter_type_8 t8, contract_parameter_type_7 t7, contract_parameter_type_2 t2"
			+ " WHERE t1.cid=? AND t6.cid=t1.cid AND t8.cid=t1.cid AND t7.cid=t1.cid AND t2.cid=t1.cid", b ) );
		assertTrue( c( "GetListParam&cid=" + b + "&pid=" + pList ).contains( "value=\"" + second + "\"" ) );
		assertTrue( c( "GetPhoneInfo&cid=" + b + "&pid=" + pPhone ).contains( "count=\"1\"" ) );
		assertTrue( c( "GetParameterHistory&cid=" + b + "&pid=" + pText ).contains( "Петров" ) );
		// After clearing, the type 1 log holds no value for this contract and parameter.
		c( "ClearParameterHistory&pt=1&cid=" + b + "&pid=" + pText );
		assertNull( one( "SELECT val FROM contract_parameter_type_1_log WHERE cid=? AND pid=?", b, pText ) );
		// a missing value is an argument error, not a delete
		assertTrue( isError( admin( "module=contract&action=UpdateParameterType6&cid=" + b ) ) );
	}

	@Test
	public void c10_groupsOfContract()
		throws Exception
	{
		// REPLACE keeps a fixed id of 61 without failing on reruns; c11 and c33 rely on this
		// group.
		update( "REPLACE INTO contract_group (id, title, enable, editable) VALUES (61, ?, 1, 1)", "Группа" + u );
		assertTrue( c( "ListGroups" ).contains( "Группа" + u ) );
		assertTrue( c( "ContractGroup&cid=" + a ).contains( "title=\"Группа" + u + "\"" ) );
	}

	@Test
	public void c10a_group63()
		throws Exception
	{
		// the last group of the mask, 63, stored by the group service, is listed with the others
		soap( "kernel.contract.api/ContractGroupService", "<ns:contractGroupUpdate xmlns:ns='" + API + "'><contractGroup id='63' title='G63" + u
			+ "'><enabled>false</enabled><notEditable>false</notEditable></contractGroup></ns:contractGroupUpdate>" );
		try
		{
			String list = ok( "module=admin&action=GetContractGroupList" );
			assertTrue( list, list.contains( "G63" + u ) );
		}
		finally
		{
			// The row is removed in finally, so group 63 is gone even when the assertion fails.
			update( "DELETE FROM contract_group WHERE id=63" );
		}
	}

	@Test
	public void c11_bulk()
		throws Exception
	{
		c( "ContractGroupOperation&type=addToGroup&mids=61&cids=" + a + "," + b );
		// Group membership is a bit mask in gr; shifting by 61 and masking with 1 reads the bit
		// for group 61.
		assertEquals( "1", one( "SELECT (gr>>61)&1 FROM contract WHERE id=?", b ) );
		c( "ContractGroupOperation&type=deleteFromGroup&mids=61&cids=" + b );
		assertEquals( "0", one( "SELECT (gr>>61)&1 FROM contract WHERE id=?", b ) );
		// addScript without addOnlyMissing
		c( "ContractGroupOperation&type=addScript&date1=01.12.2026&script=" + scriptId + "&cids=" + b );
		// Without addOnlyMissing, the script is added beside the one from the pattern, giving two
		// rows.
		assertEquals( "2", one( "SELECT COUNT(*) FROM contract_script WHERE cid=?", b ) );
	}

	@Test
	public void c12_memo()
		throws Exception
	{
		c( "UpdateContractMemo&id=-1&visibled=true&subject=" + enc( "Звонок" ) + "&comment=" + enc( "перезвонить" + u ) + "&cid=" + a );
		String id = one( "SELECT id FROM contract_comment WHERE comment=?", "перезвонить" + u );
		// The memo list shows each memo's id in the f0 attribute.
		assertTrue( c( "ContractMemo&cid=" + a ).contains( "f0=\"" + id + "\"" ) );
		assertTrue( c( "GetContractMemo&id=" + id ).contains( "перезвонить" + u ) );
		assertTrue( c( "FindContractByMemo&searchString=" + enc( "перезвонить" + u ) ).contains( "id=\"" + a + "\"" ) );
		c( "DeleteContractMemo&id=" + id );
		assertNull( one( "SELECT id FROM contract_comment WHERE id=?", id ) );
	}

	@Test
	public void c13_modules()
		throws Exception
	{
		c( "ContractModuleDelete&cid=" + a + "&module_id=" + mid );
		assertNull( one( "SELECT mid FROM contract_module WHERE cid=?", a ) );
		c( "ContractModuleAdd&cid=" + a + "&module_id=" + mid );
		assertEquals( String.valueOf( mid ), one( "SELECT mid FROM contract_module WHERE cid=?", a ) );
		// A delete without module_id is an argument error.
		assertTrue( isError( admin( "module=contract&action=ContractModuleDelete&cid=" + a ) ) );
	}

	@Test
	public void c14_services()
		throws Exception
	{
		c( "UpdateContractService&date1=01.12.2026&comment=x&cid=" + b + "&sid=" + sid );
		String id = one( "SELECT id FROM contract_service WHERE cid=? AND comment='x'", b );
		assertTrue( c( "ContractService&id=" + id ).contains( "comment=\"x\"" ) );
		// A period ending before it starts is refused with the period error text.
		assertTrue( admin( "module=contract&action=UpdateContractService&date1=02.12.2026&date2=01.12.2026&id=" + id + "&cid=" + b + "&sid=" + sid )
			.contains( "Некорректно указан период" ) );
		c( "DeleteContractService&id=" + id );
		assertNull( one( "SELECT id FROM contract_service WHERE id=?", id ) );
	}

	@Test
	public void c14a_breakService()
		throws Exception
	{
		// a service of 10-20 December lies inside the cut of the whole month, so it is removed
		c( "UpdateContractService&date1=10.12.2026&date2=20.12.2026&comment=br" + u + "&cid=" + b + "&sid=" + sid );
		assertEquals( "1", one( "SELECT COUNT(*) FROM contract_service WHERE cid=? AND comment=?", b, "br" + u ) );
		c( "ContractGroupOperation&type=breakResolvedService&date1=01.12.2026&date2=31.12.2026&sids=" + sid + "&cids=" + b );
		assertEquals( "0", one( "SELECT COUNT(*) FROM contract_service WHERE cid=? AND comment=?", b, "br" + u ) );
	}

	@Test
	public void c15_scripts()
		throws Exception
	{
		c( "UpdateContractScript&id=new&date1=01.12.2026&comment=s" + u + "&cid=" + a + "&script=" + scriptId );
		String id = one( "SELECT id FROM contract_script WHERE comment=?", "s" + u );
		assertTrue( c( "ContractScriptTable&cid=" + a ).contains( "id=\"" + id + "\"" ) );
		assertTrue( c( "GetContractScript&id=" + id ).contains( "script=\"" + scriptId + "\"" ) );
		c( "DeleteContractScript&id=" + id );
		assertNull( one( "SELECT id FROM contract_script WHERE id=?", id ) );
		// The log table is named by year and month; it is created if absent, so the script log
		// query for that month finds this row, and c41 reads it too.
		update( "CREATE TABLE IF NOT EXISTS log_function_process_202612 (cid INT, time DATETIME, title VARCHAR(255), data TEXT)" );
		update( "INSERT INTO log_function_process_202612 VALUES (?, '2026-12-05 10:00:00', ?, 'ok')", a, "f" + u );
		assertTrue( c( "ContractScriptLog&start=01.12.2026&end=31.12.2026&cid=" + a ).contains( "title=\"f" + u + "\"" ) );
	}

	@Test
	public void c24_password()
		throws Exception
	{
		c( "UpdateContractPassword&value=123456&cid=" + a );
		assertEquals( "123456", one( "SELECT pswd FROM contract WHERE id=?", a ) );
		assertTrue( c( "ContractPassword&cid=" + a ).contains( "recordCount=\"1\"" ) );
		// A password with non-digit characters is refused.
		assertTrue( isError( admin( "module=contract&action=UpdateContractPassword&value=abc!&cid=" + a ) ) );
		// set_pswd=1 makes the server generate a password, which is all digits.
		c( "UpdateContractPassword&set_pswd=1&cid=" + a );
		assertTrue( one( "SELECT pswd FROM contract WHERE id=?", a ).matches( "\\d+" ) );
		c( "WebRequestLimit&mode=3&limit=100&cid=" + a );
		assertEquals( "100", one( "SELECT lim FROM web_request_limit WHERE cid=?", a ) );
		SmtpSink sink = new SmtpSink();
		withMailConfig( sink, () -> {
			String mail = null;
			for( int i = 0; i < 10 && mail == null; i++ )
			{
				c( "SendContractWebPassword&to=user@localhost&cid=" + a );
				mail = sink.mails.poll( 1, TimeUnit.SECONDS );
			}
			assertNotNull( "no mail", mail );
			assertTrue( mail, mail.contains( "RCPT TO:<user@localhost>" ) );
		} );
	}

	@Test
	public void c25_hierarchy()
		throws Exception
	{
		ok( "module=contract.hierarchy&action=AddSub&sub_mode=0&super=" + a + "&sub=" + b );
		assertTrue( ok( "module=contract.hierarchy&action=ContractInfo&cid=" + b ).contains( "status=\"sub\"" ) );
		assertEquals( String.valueOf( a ), one( "SELECT scid FROM contract WHERE id=?", b ) );
		// Once b is a sub-contract of a, making a a sub-contract of b would form a cycle and is
		// refused.
		assertTrue( admin( "module=contract.hierarchy&action=AddSub&sub_mode=0&super=" + b + "&sub=" + a ).contains( "status=\"error\"" ) );
		ok( "module=contract.hierarchy&action=FreeContract&cid=" + b );
		// Freeing resets scid to 0.
		assertEquals( "0", one( "SELECT scid FROM contract WHERE id=?", b ) );
	}

	@Test
	public void c26_additionalActions()
		throws Exception
	{
		assertTrue( c( "AdditionalActionList&cid=" + a ).contains( "<list/>" ) );
		// With no additional actions configured, the list is empty and action 5 is refused.
		assertTrue( c( "AdditionalAction&action_id=5&cid=" + a ).contains( "Действие не разрешено" ) );
	}

	@Test
	public void c27_cleaningRules()
		throws Exception
	{
		c( "UpdateDeleteMoney&id=new&name=r1" + u + "&time=3&money=-100&gr=0&date1=01.12.2026&comment=" );
		c( "UpdateDeleteMoney&id=new&name=r2" + u + "&time=6&money=-500&gr=0&date1=01.01.2027&date2=31.12.2027&comment=" );
		String r1 = one( "SELECT id FROM contract_delete_money WHERE name=?", "r1" + u );
		String r2 = one( "SELECT id FROM contract_delete_money WHERE name=?", "r2" + u );
		assertTrue( c( "GetRuleMoney" ).contains( "r1" + u ) );
		// Moving swaps the contents of the two rows, so id r1 now holds r2's name and dates.
		c( "MoveRuleMoney&id1=" + r1 + "&id2=" + r2 );
		// the rows swap, dates stay dates
		assertEquals( "r2" + u + " 2027-01-01 2027-12-31", one( "SELECT CONCAT_WS(' ', name, date1, date2) FROM contract_delete_money WHERE id=?", r1 ) );
		c( "UpdateDeleteTime&id=new&name=t" + u + "&time=12&gr=0&date1=01.12.2026&comment=" );
		assertTrue( c( "GetRuleTime" ).contains( "t" + u ) );
	}

	@Test
	public void c28_mailTemplates()
		throws Exception
	{
		update( "INSERT INTO mail_list (up, title) VALUES (0, ?)", "Рассылка" + u );
		String eid = one( "SELECT id FROM mail_list WHERE title=?", "Рассылка" + u );
		assertTrue( c( "GetEmailTree" ).contains( "Рассылка" + u ) );
		c( "UpdateMailTemp&id=new&eid=" + eid + "&subject=" + enc( "Тема" + u ) + "&text=" + enc( "Текст" ) );
		assertTrue( c( "GetEmailTemp" ).contains( "Тема" + u ) );
		assertTrue( c( "GetEmailInfo&eid=" + eid ).contains( "Рассылка" + u ) );
	}

	@Test
	public void c29_moduleTags()
		throws Exception
	{
		// the tag table belongs to the (absent) owning module: made here with one tag
		update( "CREATE TABLE IF NOT EXISTS gorod_tag_" + mid + " (id INT, title VARCHAR(255))" );
		update( "INSERT INTO gorod_tag_" + mid + " VALUES (1, ?)", "Тег" + u );
		assertTrue( c( "ModuleTags&mid=" + mid ).contains( "Тег" + u ) );
	}

	@Test
	public void c33_contractService()
		throws Exception
	{
		String got = soap( "kernel.contract.api/ContractService", "<ns:contractGet xmlns:ns='" + API + "'><contractId>" + a + "</contractId></ns:contractGet>" );
		assertTrue( got, got.contains( "title=\"A" + u + "\"" ) );
		// a contract closed in the past is listed when closed contracts are asked for
		update( "INSERT INTO contract (title, pswd, date1, date2, mode, comment) VALUES (?, 'x', '2020-01-01', '2020-12-31', 1, '')", "Z" + u );
		String list = soap( "kernel.contract.api/ContractService", "<ns:contractList xmlns:ns='" + API + "'><title>" + u + "</title><fc>-1</fc><groupMask>0</groupMask>"
			+ "<subContracts>true</subContracts><closed>true</closed><hidden>false</hidden><arg8 pageIndex='1' pageSize='50' pageCount='0' recordCount='0'/></ns:contractList>" );
		assertTrue( list, list.contains( "A" + u ) && list.contains( "B" + u ) && list.contains( "Z" + u ) );
		update( "DELETE FROM contract WHERE title=?", "Z" + u );
		soap( "kernel.contract.api/ContractService", "<ns:contractGroupAdd xmlns:ns='" + API + "'><contractId>" + b + "</contractId><contractGroupId>61</contractGroupId></ns:contractGroupAdd>" );
		// Adding and removing through the service set and clear the same bit 61 that c11 reads.
		assertEquals( "1", one( "SELECT (gr>>61)&1 FROM contract WHERE id=?", b ) );
		soap( "kernel.contract.api/ContractService", "<ns:contractGroupRemove xmlns:ns='" + API + "'><contractId>" + b + "</contractId><contractGroupId>61</contractGroupId></ns:contractGroupRemove>" );
		assertEquals( "0", one( "SELECT (gr>>61)&1 FROM contract WHERE id=?", b ) );
	}

	@Test
	public void c34_groupService()
		throws Exception
	{
		// group 62 exists only as a placeholder: the update inserts it; notEditable is stored as editable=0
		update( "DELETE FROM contract_group WHERE id=62" );
		soap( "kernel.contract.api/ContractGroupService", "<ns:contractGroupUpdate xmlns:ns='" + API + "'><contractGroup id='62' title='G" + u
			+ "'><enabled>true</enabled><notEditable>true</notEditable></contractGroup></ns:contractGroupUpdate>" );
		assertEquals( "G" + u + " 1 0", one( "SELECT CONCAT_WS(' ', title, enable, editable) FROM contract_group WHERE id=62" ) );
		String got = soap( "kernel.contract.api/ContractGroupService", "<ns:contractGroupGet xmlns:ns='" + API + "'><id>62</id></ns:contractGroupGet>" );
		assertTrue( got, got.contains( "<notEditable>true</notEditable>" ) );
		// Bit 62 is set on a directly, so the test can see that deleting the group clears it from
		// contracts.
		update( "UPDATE contract SET gr=gr|(1<<62) WHERE id=?", a );
		soap( "kernel.contract.api/ContractGroupService", "<ns:contractGroupDelete xmlns:ns='" + API + "'><ids>62</ids></ns:contractGroupDelete>" );
		assertEquals( "0", one( "SELECT (gr>>62)&1 FROM contract WHERE id=?", a ) );
		// the non-editable group cannot be set by hand
		assertTrue( soap( "kernel.contract.api/ContractService", "<ns:contractGroupAdd xmlns:ns='" + API + "'><contractId>" + a
			+ "</contractId><contractGroupId>62</contractGroupId></ns:contractGroupAdd>" ).contains( "Fault" ) );
	}

	@Test
	public void c41_scriptService()
		throws Exception
	{
		String ns = "http://common.script.contract.kernel.bgbilling.seltevo.ru/";
		String list = soap( "kernel.contract.script/ContractScriptService", "<ns:getScriptLogList xmlns:ns='" + ns + "'><contractId>" + a
			+ "</contractId><period dateFrom='2026-12-01T00:00:00' dateTo='2026-12-31T23:59:59'/></ns:getScriptLogList>" );
		// Row written by c15 into the monthly log table.
		assertTrue( list, list.contains( "<title>f" + u + "</title>" ) );
		// c15 deleted its own script, so the row found here is the one a received from the
		// pattern.
		String id = one( "SELECT id FROM contract_script WHERE cid=?", a );
		soap( "kernel.contract.script/ContractScriptService", "<ns:deleteScript xmlns:ns='" + ns + "'><id>" + id + "</id></ns:deleteScript>" );
		assertNull( one( "SELECT id FROM contract_script WHERE id=?", id ) );
	}

	@Test
	public void c43_directoryVersion()
		throws Exception
	{
		String got = soap( "kernel.directory.api/DirectoryService", "<ns:getVersion xmlns:ns='http://service.common.api.directory.kernel.bgbilling.seltevo.ru/'>"
			+ "<directoryItemClass>ru.seltevo.bgbilling.kernel.contract.api.common.bean.ContractGroup</directoryItemClass><moduleId>0</moduleId></ns:getVersion>" );
		// The version is answered as a bare number.
		assertTrue( got, got.matches( "(?s).*<return>\\d+</return>.*" ) );
	}

	@Test
	public void c44_addressService()
		throws Exception
	{
		String got = soap( "kernel.directories.address/AddressService", "<ns:addressFormat xmlns:ns='http://service.common.address.directories.kernel.oss.seltevo.ru/'>"
			+ "<houseId>" + hid + "</houseId><pod>1</pod><floor>2</floor><flat>5</flat><room></room><comment></comment></ns:addressFormat>" );
		assertTrue( got, got.contains( "Город" + u + ", Ленина, д. 10, кв. 5" ) );
		// a street search in the city lists its street, not one of the same title in another city
		update( "INSERT INTO address_city (country_id, title) VALUES (0, ?)", "Другой" + u );
		update( "INSERT INTO address_street (cityid, title) SELECT id, 'Ленина' FROM address_city WHERE title=?", "Другой" + u );
		got = soap( "kernel.directories.address/AddressService", "<ns:streetSearch xmlns:ns='http://service.common.address.directories.kernel.oss.seltevo.ru/'>"
			+ "<cityId>" + one( "SELECT id FROM address_city WHERE title=?", "Город" + u ) + "</cityId><title>Ленина</title></ns:streetSearch>" );
		assertTrue( got, got.contains( "Город" + u ) && !got.contains( "Другой" + u ) );
	}

	@Test
	public void c46_48_programs()
		throws Exception
	{
		// one-shot programs join the running server's broker, as scheduler.sh runs them
		String java = "./scheduler.sh run seltevo.billing.server.contract.";
		// The pattern is left with only a service; the normalizer must restore the module that
		// owns that service.
		update( "DELETE FROM contract_pattern_modules WHERE pid=?", pattern );
		update( "INSERT INTO contract_pattern_services (pid, sid) VALUES (?, ?)", pattern, sid );
		sh( java + "ServicePatternNormalizer" );
		assertEquals( String.valueOf( mid ), one( "SELECT mid FROM contract_pattern_modules WHERE pid=?", pattern ) );
		// The contract loses its module row, and ServiceNormalizer restores it from the contract's
		// service.
		update( "DELETE FROM contract_module WHERE cid=?", a );
		sh( java + "ServiceNormalizer" );
		assertEquals( String.valueOf( mid ), one( "SELECT mid FROM contract_module WHERE cid=?", a ) );
		// the address migration finds the linked address table and leaves linked rows alone
		assertTrue( sh( java + "ConvertorAddress" ).contains( "jdbc:mariadb" ) );
		// The house link set on a in c03 is unchanged after the address migration.
		assertEquals( String.valueOf( hid ), one( "SELECT hid FROM contract_parameter_type_2 WHERE cid=?", a ) );
	}
}
