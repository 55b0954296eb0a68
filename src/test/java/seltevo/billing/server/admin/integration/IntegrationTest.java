/*
 * Checks payment register import, number and IP resources, file storage and the report classes.
 * setUp adds payment type 1 and two load patterns, one for text and one for DBF, to the kernel
 * configuration. It also creates the resource tables of module MID when they are missing. load
 * posts a Base64 file to LoadRegister through post and returns the new register's id. Register and
 * resource tests work through admin actions, SOAP and SQL checks; file storage and reports are
 * called directly on a db() connection. Tables and rows stay between runs, so tests pick random
 * numbers and read back ids with MAX(id) or by value.
 */
package seltevo.billing.server.admin.integration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Connection;
import java.util.Base64;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.sf.jasperreports.engine.JasperReport;
import net.sf.jasperreports.engine.design.JRDesignField;

import org.junit.BeforeClass;
import org.junit.Test;

import com.linuxense.javadbf.DBFField;
import com.linuxense.javadbf.DBFWriter;

import ru.seltevo.bgbilling.kernel.filestorage.common.bean.BGServerFile;
import ru.seltevo.bgbilling.kernel.filestorage.server.FileStorage;
import seltevo.billing.server.admin.bgsecure.RightsTestBase;
import seltevo.billing.server.admin.reports.BGReportFilter;
import seltevo.billing.server.admin.reports.BGReportTemplate;
import seltevo.billing.server.admin.reports.BGXmlDataSource;

/**
 * Register import, number and IP resources, file storage, report engine.
 */
public class IntegrationTest
	extends RightsTestBase
{
	/**
	 * Suffix of the resource tables and the mid parameter of each resource request.
	 */
	private static final int MID = 9105;

	@BeforeClass
	public static void setUp()
		throws Exception
	{
		// INSERT IGNORE keeps an existing row with id 1 on reruns.
		update( "INSERT IGNORE INTO contract_payment_types (id, title) VALUES (1, 'Bank')" );
		// Pattern 1 reads text lines: group 1 contract title, 2 sum, 3 date dd.MM.yyyy, 4 unique
		// id, 5 comment; a comma in the sum becomes a dot, so "150,50" loads as 150.50. Pattern 2
		// reads DBF records: column 1 contract, 2 sum, 3 id, 4 comment, text in cp866.
		kernelConfig( "payment.load.pattern.1=Bank TXT", "payment.load.pattern.1.payment_type=1", "payment.load.pattern.1.type=1",
			"payment.load.pattern.1.regexp=^(\\S+);\\s*([\\d.,]+);(\\d\\d\\.\\d\\d\\.\\d{4});(\\w+);(.*)$", "payment.load.pattern.1.position_sum=2",
			"payment.load.pattern.1.position_date=3", "payment.load.pattern.1.date_format=dd.MM.yyyy", "payment.load.pattern.1.position_id=4",
			"payment.load.pattern.1.position_comment=5", "payment.load.pattern.1.summa.replace=,=>.", "payment.load.pattern.1.search.1.type=contract",
			"payment.load.pattern.1.search.1.pos=1", "payment.load.pattern.2=Bank DBF", "payment.load.pattern.2.payment_type=1",
			"payment.load.pattern.2.type=2", "payment.load.pattern.2.position_sum=2", "payment.load.pattern.2.position_id=3",
			"payment.load.pattern.2.position_comment=4", "payment.load.pattern.2.encoding=cp866", "payment.load.pattern.2.search.1.type=contract",
			"payment.load.pattern.2.search.1.pos=1" );
		// CREATE IF NOT EXISTS reuses tables from earlier runs, with their rows.
		update( "CREATE TABLE IF NOT EXISTS number_resource_category_" + MID + " ( id INT NOT NULL AUTO_INCREMENT PRIMARY KEY, title VARCHAR(200) NOT NULL DEFAULT '', comment VARCHAR(250) NOT NULL DEFAULT '', parent_id INT NOT NULL DEFAULT 0 )" );
		update( "CREATE TABLE IF NOT EXISTS number_resource_" + MID + " ( id INT NOT NULL AUTO_INCREMENT PRIMARY KEY, category_id INT NOT NULL DEFAULT 0, date1 DATE DEFAULT NULL, date2 DATE DEFAULT NULL, number VARCHAR(50) NOT NULL DEFAULT '' )" );
		update( "CREATE TABLE IF NOT EXISTS number_resource_use_" + MID + " ( resource_id INT NOT NULL, date1 DATE DEFAULT NULL, date2 DATE DEFAULT NULL, cid INT NOT NULL DEFAULT 0, date_reserve DATE DEFAULT NULL, comment VARCHAR(255) DEFAULT NULL, reserve_user_id INT DEFAULT NULL )" );
		update( "CREATE TABLE IF NOT EXISTS ip_resource_category_" + MID + " ( id INT NOT NULL AUTO_INCREMENT PRIMARY KEY, title VARCHAR(200) NOT NULL, comment VARCHAR(250) NOT NULL DEFAULT '', parent_id INT NOT NULL DEFAULT 0 )" );
		update( "CREATE TABLE IF NOT EXISTS ip_resource_range_" + MID + " ( id INT NOT NULL AUTO_INCREMENT PRIMARY KEY, category_id INT NOT NULL DEFAULT 0, date1 DATE DEFAULT NULL, date2 DATE DEFAULT NULL, ip1 BIGINT NOT NULL, ip2 BIGINT NOT NULL )" );
		update( "CREATE TABLE IF NOT EXISTS ip_resource_use_" + MID + " ( id INT NOT NULL AUTO_INCREMENT PRIMARY KEY, resource_id INT NOT NULL, item_id INT NOT NULL DEFAULT 0, cid INT NOT NULL DEFAULT 0, ip1 BIGINT NOT NULL, ip2 BIGINT NOT NULL, date1 DATE DEFAULT NULL, date2 DATE DEFAULT NULL )" );
	}

	/** Loads the file as a register of the pattern dated 12.12.2026: its id. */
	private static String load( byte[] file, int pattern, String title )
		throws Exception
	{
		// The file is Base64-encoded and then URL-encoded into a form; the register is always
		// dated 12.12.2026.
		String answer = post( "user=admin&pswd=admin&module=admin.integration&action=LoadRegister&pattern_id=" + pattern + "&date=12.12.2026&title="
			+ enc( title ) + "&file=" + enc( Base64.getEncoder().encodeToString( file ) ) );
		// The first id attribute of the answer is the register's id; an answer without one fails
		// the test.
		Matcher m = Pattern.compile( "id=\"(\\d+)\"" ).matcher( answer );
		assertTrue( answer, m.find() );
		return m.group( 1 );
	}

	private static String post( String form )
		throws Exception
	{
		// getInputStream throws on an HTTP error status, so a failing request fails the test here.
		java.net.HttpURLConnection c = (java.net.HttpURLConnection)new java.net.URL( BASE + "executer" ).openConnection();
		c.setDoOutput( true );
		c.setRequestProperty( "Content-Type", "application/x-www-form-urlencoded" );
		c.getOutputStream().write( form.getBytes( StandardCharsets.UTF_8 ) );
		return new String( c.getInputStream().readAllBytes(), StandardCharsets.UTF_8 );
	}

	@Test
	public void i1_registerImport()
		throws Exception
	{
		// tx makes the unique payment ids distinct between runs: tx+"1", tx+"2" and so on.
		String a = unique( "RA" ), b = unique( "RB" ), tx = unique( "T" );
		int ca = contract( a ), cb = contract( b );
		// Five lines: a "#" comment, two payments for known contracts, one for an unknown contract
		// and one that doesn't match the pattern; only the two known ones count in strings_count.
		String text = "# export\n" + a + ";150,50;10.12.2026;" + tx + "1;first\n" + b + ";200.00;11.12.2026;" + tx + "2;second\n"
			+ "NOPE-" + tx + ";10.00;11.12.2026;" + tx + "3;unknown\ngarbage line\n";
		String id = load( text.getBytes( StandardCharsets.UTF_8 ), 1, "txt" );
		assertEquals( "2", one( "SELECT strings_count FROM payment_register WHERE id=?", id ) );
		String log = ok( "module=admin.integration&action=RegisterItemTable&register_id=" + id );
		assertTrue( log, log.contains( "договор не найден" ) && log.contains( "garbage line => строка не совпала с шаблоном" ) && log.contains( "summa=\"150.50\"" ) );

		// Processing pays 150.50 to contract a and adds 200.00 to b's December 2026 balance. The
		// line's date 11.12.2026 falls in month 12.
		ok( "module=admin.integration&action=ProcessRegister&id=" + id );
		assertEquals( "150.50", one( "SELECT summa FROM contract_payment WHERE cid=?", ca ) );
		assertEquals( "200.00000", one( "SELECT summa2 FROM contract_balance WHERE cid=? AND yy=2026 AND mm=12", cb ) );
		// A processed register can be neither processed again nor deleted.
		assertTrue( admin( "module=admin.integration&action=ProcessRegister&id=" + id ).contains( "Реестр уже проведен!" ) );
		assertTrue( admin( "module=admin.integration&action=DeleteRegister&id=" + id ).contains( "Нельзя удалять проведенный реестр!" ) );
		// the same unique ids are refused in a second register
		assertEquals( "0", one( "SELECT strings_count FROM payment_register WHERE id=?", load( text.getBytes( StandardCharsets.UTF_8 ), 1, "again" ) ) );
		// a line whose item can't be stored (its comment is too long) is an error line; the other lines load
		String longId = load( ( a + ";5.00;10.12.2026;" + tx + "8;" + "c".repeat( 250 ) + "\n" + b + ";6.00;10.12.2026;" + tx + "9;short\n" )
			.getBytes( StandardCharsets.UTF_8 ), 1, "long" );
		// The 250-character comment line counts as an error and the short one loads: "1|1".
		assertEquals( "1|1", one( "SELECT CONCAT(strings_count, '|', error_count) FROM payment_register WHERE id=?", longId ) );

		// Rollback removes a's payment and brings b's December balance back to zero; only then can
		// the register be deleted.
		ok( "module=admin.integration&action=RollBackRegister&id=" + id );
		assertNull( one( "SELECT id FROM contract_payment WHERE cid=?", ca ) );
		assertEquals( "0.00000", one( "SELECT summa2 FROM contract_balance WHERE cid=? AND yy=2026 AND mm=12", cb ) );
		ok( "module=admin.integration&action=DeleteRegister&id=" + id );
		assertNull( one( "SELECT id FROM payment_register WHERE id=?", id ) );

		// a DBF register: two records of known contracts, one of an unknown one
		DBFField[] fields = new DBFField[4];
		// Column order matches pattern 2's positions 1 to 4.
		String[] names = { "CONTRACT", "SUMMA", "TXID", "NOTE" };
		for( int i = 0; i < 4; i++ )
		{
			fields[i] = new DBFField();
			fields[i].setName( names[i] );
			// SUMMA is numeric, 10 wide with 2 decimals; the other columns are text, 30 wide.
			fields[i].setDataType( i == 1 ? DBFField.FIELD_TYPE_N : DBFField.FIELD_TYPE_C );
			fields[i].setFieldLength( i == 1 ? 10 : 30 );
			if( i == 1 )
			{
				fields[i].setDecimalCount( 2 );
			}
		}
		DBFWriter writer = new DBFWriter();
		writer.setFields( fields );
		writer.addRecord( new Object[] { a, 75.25d, tx + "4", "dbf" } );
		writer.addRecord( new Object[] { b, 30d, tx + "5", "dbf" } );
		writer.addRecord( new Object[] { "NOPE-" + tx, 5d, tx + "6", "dbf" } );
		ByteArrayOutputStream dbf = new ByteArrayOutputStream();
		writer.write( dbf );
		String dbfId = load( dbf.toByteArray(), 2, "dbf" );
		assertEquals( "2", one( "SELECT strings_count FROM payment_register WHERE id=?", dbfId ) );
		// Two records match contracts; the unknown contract is the one error.
		assertEquals( "1", one( "SELECT error_count FROM payment_register WHERE id=?", dbfId ) );

		// an empty numeric field (an unused column) is read as null; the record still loads
		DBFField extra = new DBFField();
		// A fifth numeric column left empty (null) must not stop the record from loading.
		extra.setName( "EXTRA" );
		extra.setDataType( DBFField.FIELD_TYPE_N );
		extra.setFieldLength( 10 );
		writer = new DBFWriter();
		writer.setFields( new DBFField[] { fields[0], fields[1], fields[2], fields[3], extra } );
		writer.addRecord( new Object[] { a, 12.5d, tx + "7", "dbf", null } );
		dbf = new ByteArrayOutputStream();
		writer.write( dbf );
		assertEquals( "1", one( "SELECT strings_count FROM payment_register WHERE id=?", load( dbf.toByteArray(), 2, "dbf null" ) ) );
	}

	@Test
	public void i2_numberResources()
		throws Exception
	{
		String base = "executer?user=admin&pswd=admin&module=admin.resource&mid=" + MID + "&";
		update( "INSERT INTO number_resource_category_" + MID + " (title) VALUES ('City')" );
		String cat = one( "SELECT MAX(id) FROM number_resource_category_" + MID );
		// The number lies in 3000000..3899999; the other number tests use the 4, 5 and 6 million
		// ranges so they don't collide.
		String n = String.valueOf( 3000000 + System.nanoTime() % 900000 );
		get( base + "action=NumberResourceAdd&category_id=" + cat + "&numbers=" + n + "&date=01.12.2026" );
		String id = one( "SELECT id FROM number_resource_" + MID + " WHERE number=?", n );
		// Adding the same number again, even from another date, is refused; the first add shows it
		// free on 12.12.2026.
		assertTrue( get( base + "action=NumberResourceAdd&category_id=" + cat + "&numbers=" + n + "&date=05.12.2026" ).contains( "уже существует" ) );
		assertTrue( get( base + "action=FreeNumberResourceList&date=12.12.2026&category_id=" + cat ).contains( "id=\"" + n + "\"" ) );

		// A use from 01.12.2026 makes the number busy on 12.12.2026, and its history shows a
		// period starting that day.
		update( "INSERT INTO number_resource_use_" + MID + " (resource_id, date1, cid) VALUES (?, '2026-12-01', 0)", id );
		assertTrue( get( base + "action=NumberResourceTable&category_id=" + cat + "&on_date=12.12.2026&status=busy" ).contains( "number=\"" + n + "\"" ) );
		assertTrue( get( base + "action=NumberResourceUseHistory&resource_id=" + id ).contains( "period=\"01.12.2026" ) );

		String ns = "http://service.common.resource.kernel.bgbilling.seltevo.ru/";
		// setReserveDate stores the reservation end 2027-01-31 in the number's use row.
		soap( "kernel.resource/" + MID + "/NumberResourceService", "<ns:setReserveDate xmlns:ns='" + ns + "'><resourceId>" + id
			+ "</resourceId><date>2027-01-31T00:00:00</date><comment>held</comment></ns:setReserveDate>" );
		assertEquals( "2027-01-31", one( "SELECT date_reserve FROM number_resource_use_" + MID + " WHERE resource_id=?", id ) );

		// a number held after its contract's use keeps that use's period when its reservation is moved
		String n2 = String.valueOf( 5000000 + System.nanoTime() % 900000 );
		update( "INSERT INTO number_resource_" + MID + " (date1, number) VALUES ('2026-01-01', ?)", n2 );
		String id2 = one( "SELECT id FROM number_resource_" + MID + " WHERE number=?", n2 );
		// The contract used the number from 2026-06-01 to 2026-11-30 and holds it to 2026-12-31;
		// moving the hold to 2027-01-31 must keep both use dates.
		update( "INSERT INTO number_resource_use_" + MID + " (resource_id, date1, date2, cid, date_reserve) VALUES (?, '2026-06-01', '2026-11-30', ?, '2026-12-31')",
			id2, contract( unique( "NR" ) ) );
		soap( "kernel.resource/" + MID + "/NumberResourceService", "<ns:setReserveDate xmlns:ns='" + ns + "'><resourceId>" + id2
			+ "</resourceId><date>2027-01-31T00:00:00</date><comment>held</comment></ns:setReserveDate>" );
		assertEquals( "2026-06-01|2026-11-30|2027-01-31",
			one( "SELECT CONCAT(date1, '|', date2, '|', date_reserve) FROM number_resource_use_" + MID + " WHERE resource_id=?", id2 ) );
	}

	@Test
	public void i2_numberResourceSubcategories()
		throws Exception
	{
		// the list of a category covers the numbers of each of its subcategories, not only the first one's
		String base = "executer?user=admin&pswd=admin&module=admin.resource&mid=" + MID + "&";
		// Region gets two subcategories; the number goes into the second, Region B, and must still
		// appear in the free list of Region.
		update( "INSERT INTO number_resource_category_" + MID + " (title) VALUES ('Region')" );
		String parent = one( "SELECT MAX(id) FROM number_resource_category_" + MID );
		update( "INSERT INTO number_resource_category_" + MID + " (title, parent_id) VALUES ('Region A', ?)", parent );
		update( "INSERT INTO number_resource_category_" + MID + " (title, parent_id) VALUES ('Region B', ?)", parent );
		String second = one( "SELECT MAX(id) FROM number_resource_category_" + MID );
		String n = String.valueOf( 6000000 + System.nanoTime() % 900000 );
		get( base + "action=NumberResourceAdd&category_id=" + second + "&numbers=" + n + "&date=01.12.2026" );
		assertTrue( get( base + "action=FreeNumberResourceList&date=12.12.2026&category_id=" + parent ).contains( "id=\"" + n + "\"" ) );
	}

	@Test
	public void i2_numberResourcePeriod()
		throws Exception
	{
		String n = String.valueOf( 4000000 + System.nanoTime() % 900000 );
		update( "INSERT INTO number_resource_" + MID + " (date1, number) VALUES ('2026-01-01', ?)", n );
		String id = one( "SELECT id FROM number_resource_" + MID + " WHERE number=?", n );
		// The number is used from 10 to 20 May. A resource period of 12..18 May would leave that
		// use outside and is refused; 1..31 May is accepted and its end stored.
		update( "INSERT INTO number_resource_use_" + MID + " (resource_id, date1, date2) VALUES (?, '2026-05-10', '2026-05-20')", id );
		String change = "module=admin.resource&mid=" + MID + "&action=NumberResourcePeriodChange&ids=" + id;
		assertTrue( admin( change + "&date1=12.05.2026&date2=18.05.2026" ).contains( "выходят за его период" ) );
		ok( change + "&date1=01.05.2026&date2=31.05.2026" );
		assertEquals( "2026-05-31", one( "SELECT date2 FROM number_resource_" + MID + " WHERE id=?", id ) );
	}

	@Test
	public void i3_ipResources()
		throws Exception
	{
		String base = "executer?user=admin&pswd=admin&module=admin.resource&mid=" + MID + "&";
		update( "INSERT INTO ip_resource_category_" + MID + " (title) VALUES ('Pool')" );
		String cat = one( "SELECT MAX(id) FROM ip_resource_category_" + MID );
		// net is 10.x.0.0 with x = nanoTime mod 250; for x=5 that is 167772160 + 327680 =
		// 168099840. Ranges left in that /16 by earlier runs are deleted first.
		long net = ( 10L << 24 ) + ( ( System.nanoTime() % 250 ) << 16 );
		update( "DELETE FROM ip_resource_range_" + MID + " WHERE ip1>=? AND ip1<=?", net, net + 65535 );
		// Mask 24 adds net..net+255; the range net+10..net+20 lies inside it and is refused as
		// overlapping.
		String answer = get( base + "action=IPResourceAdd&category_id=" + cat + "&date=01.12.2026&net=" + net + "&mask=24" );
		assertTrue( answer, !answer.contains( "status=\"error\"" ) );
		assertTrue( get( base + "action=IPResourceAdd&category_id=" + cat + "&date=01.12.2026&range1=" + ( net + 10 ) + "&range2=" + ( net + 20 ) ).contains( "пересекается" ) );
		String id = one( "SELECT id FROM ip_resource_range_" + MID + " WHERE ip1=?", net );

		// Item 7 uses the first 64 addresses, net..net+63. The free table must then start at .64
		// and end at .255, and the used range can't be deleted.
		update( "INSERT INTO ip_resource_use_" + MID + " (resource_id, item_id, cid, ip1, ip2, date1) VALUES (?, 7, 0, ?, ?, '2026-12-01')", id, net, net + 63 );
		String free = get( base + "action=IPResourceTable&category_id=" + cat + "&on_date=12.12.2026&status=free" );
		// Text form of the first three octets; the shift by 16 gives back x.
		String netText = "10." + ( ( net >> 16 ) & 255 ) + ".0.";
		assertTrue( free, free.contains( "ip1=\"" + netText + "64\" ip2=\"" + netText + "255\"" ) );
		assertTrue( get( base + "action=IPResourceTable&category_id=" + cat + "&on_date=12.12.2026&status=busy" ).contains( "item_id=\"7\"" ) );
		assertTrue( get( base + "action=IPResourceDelete&id=" + id ).contains( "Ресурс был использован" ) );
	}

	@Test
	public void i4_fileStorage()
		throws Exception
	{
		// The storage root is a fresh temp directory. After updateFile the bean's id addresses the
		// saved content, the owner list and the deletion.
		File root = Files.createTempDirectory( "storage" ).toFile();
		try( Connection con = db() )
		{
			FileStorage storage = new FileStorage( root.getPath(), "test", con );
			BGServerFile file = new BGServerFile();
			file.setOwnerId( 42 );
			file.setTitle( "note.txt" );
			file.setSize( 5 );
			file.setDate( new java.util.Date() );
			storage.updateFile( file );
			storage.saveStream( file.getId(), new ByteArrayInputStream( "hello".getBytes( StandardCharsets.UTF_8 ) ) );

			ByteArrayOutputStream out = new ByteArrayOutputStream();
			storage.loadStream( file.getId(), out );
			assertEquals( "hello", out.toString( "UTF-8" ) );
			assertEquals( "note.txt", storage.getFilesListByOwner( 42 ).get( 0 ).getTitle() );
			storage.deleteFile( file.getId() );
			assertNull( storage.getFileById( file.getId() ) );
		}
	}

	@Test
	public void i5_report()
		throws Exception
	{
		int cid = contract( unique( "PR" ) );
		// A payment of 12.34 on 15.11.2026 falls within the report's filter of
		// 01.11.2026..30.11.2026.
		update( "INSERT INTO contract_payment (dt, cid, pt, uid, summa, comment) VALUES ('2026-11-15', ?, 1, 1, 12.34, 'report')", cid );
		JasperReport report = BGReportTemplate.getJasperReport( new URI( "reports/payments.jrxml" ) );
		ByteArrayOutputStream pdf = new ByteArrayOutputStream();
		try( Connection con = db() )
		{
			BGReportTemplate.fillReportToPdfStream( report, new BGReportFilter().set( "date1", "01.11.2026" ).set( "date2", "30.11.2026" ), con, null, pdf );
		}
		// The output must be over 500 bytes and start with "%PDF-".
		assertTrue( pdf.size() > 500 && new String( pdf.toByteArray(), 0, 5, StandardCharsets.ISO_8859_1 ).equals( "%PDF-" ) );
	}

	@Test
	public void i5_xmlDataSource()
		throws Exception
	{
		org.w3c.dom.Document doc = javax.xml.parsers.DocumentBuilderFactory.newInstance().newDocumentBuilder()
			.parse( new ByteArrayInputStream( "<data>\n  <row a=\"1\"><flag/></row>\n</data>".getBytes( StandardCharsets.UTF_8 ) ) );
		// rows are the child nodes, the first a line break: an attribute field reads "" there
		JRDesignField a = new JRDesignField();
		a.setName( "a" );
		a.setValueClass( String.class );
		// Built on the root element, the source steps through its child nodes. The first is the
		// whitespace text node, whose field a reads "", and the second is the row element, whose a
		// reads "1".
		BGXmlDataSource children = new BGXmlDataSource( doc.getDocumentElement() );
		assertTrue( children.next() );
		assertEquals( "", children.getFieldValue( a ) );
		assertTrue( children.next() );
		assertEquals( "1", children.getFieldValue( a ) );
		// an XPath field of another type on an element without children reads as null
		JRDesignField flag = new JRDesignField();
		flag.setName( "flag" );
		flag.setDescription( "flag" );
		flag.setValueClass( Boolean.class );
		// Built with the XPath /data/row, the source's rows are the matched elements. The field's
		// description "flag" is the path read, and with a Boolean type on an empty element it
		// reads null.
		BGXmlDataSource rows = new BGXmlDataSource( doc, "/data/row" );
		assertTrue( rows.next() );
		assertNull( rows.getFieldValue( flag ) );
	}
}
