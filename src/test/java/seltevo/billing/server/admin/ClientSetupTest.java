/*
 * Drives the module=admin client-setup actions through ok() and admin(), checking answers by
 * substring and reading stored rows with one() where the answer alone is not enough. Each test
 * stands on its own. a8 sets and then clears the closed date of type 2, so the type is left clear
 * for later runs. a11 uses a unique table name, so its layout rows start empty. a12 depends on the
 * order in which values and shell tasks are taken out of the in-memory channels of the running
 * server.
 */
package seltevo.billing.server.admin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;

/** Closed period, menu and toolbar, config XML, table layouts, in-memory channels: module=admin. */
public class ClientSetupTest
	extends AdminTestBase
{
	@Test
	public void a8_closedPeriod()
		throws Exception
	{
		assertTrue( ok( "module=admin&action=ClosedDateTypeList" ).contains( "<item id=\"1\"" ) );
		// type 2, so the main period (type 1) the other tests post into stays open
		ok( "module=admin&action=SetClosedDate&typeId=2&date=30.11.2001" );
		assertTrue( ok( "module=admin&action=GetClosedDate&typeId=2" ).contains( "date=\"30.11.2001\"" ) );
		// The date is stored in the setup table under a name built from the type id, in the same
		// dd.MM.yyyy form the request sent.
		assertEquals( "30.11.2001", one( "SELECT value FROM setup WHERE name='closed_date_2'" ) );
		// SetClosedDate without a date is refused; admin() is used here because ok() would fail on
		// the error answer.
		assertTrue( admin( "module=admin&action=SetClosedDate&typeId=2" ).contains( "status=\"error\"" ) );
		// A dash clears the date, so GetClosedDate no longer reports the year set above.
		ok( "module=admin&action=SetClosedDate&typeId=2&date=-" );
		assertFalse( ok( "module=admin&action=GetClosedDate&typeId=2" ).contains( "2001" ) );
	}

	@Test
	public void a9_menuAndToolBar()
		throws Exception
	{
		String answer = ok( "module=admin&action=MenuAndToolBar" );
		// One MenuAndToolBar answer carries the time zone, the menu bar and the toolbar together.
		assertTrue( answer, answer.contains( "timeZone=" ) && answer.contains( "<menuBar>" ) && answer.contains( "<menu id=\"directory\"" ) );
		assertTrue( answer, answer.contains( "<toolBar>" ) && answer.contains( "<button id=\"contract.find\"" ) );
		// An empty modules or reports element would mean those lists were not filled.
		assertFalse( answer, answer.contains( "<modules/>" ) || answer.contains( "<reports/>" ) );
	}

	@Test
	public void a10_configXml()
		throws Exception
	{
		String answer = ok( "module=admin&action=GetConfigXml&mid=0" );
		// The config attribute is uppercase hex; the loop turns each two-digit pair into one byte,
		// e.g. "4142" gives 0x41 0x42, and those bytes are Base64 text that decodes to the config
		// XML.
		Matcher m = Pattern.compile( "config=\"([0-9A-F]+)\"" ).matcher( answer );
		assertTrue( answer, m.find() );
		String hex = m.group( 1 );
		byte[] base64 = new byte[hex.length() / 2];
		for( int i = 0; i < base64.length; i++ )
		{
			base64[i] = (byte)Integer.parseInt( hex.substring( 2 * i, 2 * i + 2 ), 16 );
		}
		String xml = new String( Base64.getDecoder().decode( base64 ), StandardCharsets.UTF_8 );
		assertTrue( xml, xml.contains( "<config>" ) && xml.contains( "key=\"closed.date.types\"" ) );
	}

	@Test
	public void a11_tableLayouts()
		throws Exception
	{
		String table = unique( "list" );
		// width and positions are comma lists that come back unchanged in the table_param element.
		ok( "module=admin&action=BGTable&table_module=contract&table=" + table + "&width=10,20&positions=1,0" );
		assertTrue( ok( "module=admin&action=BGTable&table_module=contract&table=" + table ).contains( "<table_param positions=\"1,0\" width=\"10,20\"/>" ) );
		// the shared default (user 0) is shown when the user has no layout of his own
		ok( "module=admin&action=BGTable&table_module=contract&table=" + table + "&width=5,5&as_default=1" );
		// reset drops the user's own layout, so the next read falls back to the default saved with
		// as_default.
		ok( "module=admin&action=BGTable&table_module=contract&table=" + table + "&reset=1" );
		assertTrue( ok( "module=admin&action=BGTable&table_module=contract&table=" + table ).contains( "<table_param width=\"5,5\"/>" ) );
		// Only the default row is left for this table, the user's own row having gone with the
		// reset.
		assertEquals( "1", one( "SELECT count(*) FROM user_tables WHERE table_id=?", table ) );
	}

	@Test
	public void a12_channels()
		throws Exception
	{
		ok( "module=admin&action=Command&command=put&value=first" );
		ok( "module=admin&action=Command&command=put&value=second" );
		// get hands back the latest put, and the second get finds no value left.
		assertTrue( ok( "module=admin&action=Command&command=get" ).contains( "value=\"second\"" ) );
		assertFalse( ok( "module=admin&action=Command&command=get" ).contains( "value=" ) );

		ok( "module=admin&action=ShellTaskAdd&user_id=1&task=ls" );
		ok( "module=admin&action=ShellTaskAdd&user_id=1&task=pwd" );
		// A shell task without user_id is refused.
		assertTrue( admin( "module=admin&action=ShellTaskAdd&task=ls" ).contains( "status=\"error\"" ) );
		// The first ShellTaskGet must include ls and the next one pwd, the two tasks added for
		// user 1 above.
		assertTrue( ok( "module=admin&action=ShellTaskGet" ).contains( "task=\"ls\"" ) );
		assertTrue( ok( "module=admin&action=ShellTaskGet" ).contains( "task=\"pwd\"" ) );
	}
}
