/*
 * Creates, lists, edits and deletes news through module=admin.news, reading the news table with
 * one() to see what was stored. nid=-1 creates an item, while an existing nid edits that item.
 */
package seltevo.billing.server.admin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** News for subscribers: module=admin.news. */
public class NewsTest
	extends AdminTestBase
{
	@Test
	public void a7_news()
		throws Exception
	{
		String a = unique( "Maintenance" ), b = unique( "Tariff" );
		// The text is URL-encoded because of its newline, and NewsInfo later returns each line as
		// its own row.
		ok( "module=admin.news&action=UpdateNewsInfo&nid=-1&group=0&date=01.12.2026&title=" + a + "&txt=" + enc( "Works at night\nSorry" ) );
		ok( "module=admin.news&action=UpdateNewsInfo&nid=-1&group=3&date=05.12.2026&title=" + b + "&txt=Cheaper" );
		// no date: nothing is written
		ok( "module=admin.news&action=UpdateNewsInfo&nid=-1&group=3&title=" + b + "X&txt=x" );
		assertNull( one( "SELECT id FROM news WHERE title=?", b + "X" ) );
		// a title too long to store is refused, not reported saved
		assertTrue( admin( "module=admin.news&action=UpdateNewsInfo&nid=-1&group=3&date=05.12.2026&title=" + "N".repeat( 300 ) + "&txt=x" ).contains( "status=\"error\"" ) );

		String list = ok( "module=admin.news&action=ListNews" );
		// ListNews shows each item's date in brackets before its title.
		assertTrue( list, list.contains( "[ 05.12.2026 ] " + b ) && list.contains( "[ 01.12.2026 ] " + a ) );
		String id = one( "SELECT id FROM news WHERE title=?", a );
		String info = ok( "module=admin.news&action=NewsInfo&nid=" + id );
		assertTrue( info, info.contains( "<row>Works at night</row><row>Sorry</row>" ) && info.contains( "<groups>" ) );

		// Editing replaces the group, date and text; gr holds the group number.
		ok( "module=admin.news&action=UpdateNewsInfo&nid=" + id + "&group=1&date=02.12.2026&title=" + a + "&txt=Later" );
		assertEquals( "Later", one( "SELECT txt FROM news WHERE id=?", id ) );
		assertEquals( "1", one( "SELECT gr FROM news WHERE id=?", id ) );
		ok( "module=admin.news&action=DeleteNewsInfo&nid=" + id );
		assertNull( one( "SELECT id FROM news WHERE id=?", id ) );
		// The other item is still listed after the delete.
		assertTrue( ok( "module=admin.news&action=ListNews" ).contains( b ) );
	}
}
