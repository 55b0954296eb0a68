/*
 * Runs SQL through module=sqleditor against the main base and checks the answers, then has a
 * result mailed by pointing the kernel config (mid 0) at a local SmtpSink. a13_console saves a new
 * active kernel config with the mail settings. In its finally block it re-activates the config
 * that was active before, when there was one, and deletes the new config. a13_templates saves,
 * lists, loads and deletes stored query templates.
 */
package seltevo.billing.server.admin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.concurrent.TimeUnit;

import org.junit.Test;

import seltevo.billing.server.container.SmtpSink;

/** SQL console and its templates: module=sqleditor; the result by mail goes to a local SMTP sink. */
public class SqlEditorTest
	extends AdminTestBase
{
	@Test
	public void a13_console()
		throws Exception
	{
		String city = unique( "City" );
		// Two cities share a unique prefix, so LIKE with that prefix matches just these two.
		update( "INSERT INTO address_city (title, country_id) VALUES (?, 0), (?, 0)", city, city + "B" );
		String select = enc( "SELECT title FROM address_city WHERE title LIKE '" + city + "%' ORDER BY title" );

		String table = ok( "module=sqleditor&action=SQLEditor&base=main&sql=" + select );
		// The first column of each result row appears as row0.
		assertTrue( table, table.contains( "row0=\"" + city + "\"" ) && table.contains( "row0=\"" + city + "B\"" ) );
		assertTrue( ok( "module=sqleditor&action=SQLEditorBaseList" ).contains( "id=\"main\"" ) );
		String updated = ok( "module=sqleditor&action=SQLEditor&base=main&sql=" + enc( "UPDATE address_city SET pos=7 WHERE title LIKE '" + city + "%'" ) );
		// An update answers with the number of affected rows, here both cities.
		assertTrue( updated, updated.contains( "Updated=\"2\"" ) );
		// Bad SQL comes back as an Error attribute rather than an error status, so ok() still
		// passes.
		assertTrue( ok( "module=sqleditor&action=SQLEditor&base=main&sql=selec" ).contains( "Error=" ) );

		// maildest: the result as CSV through the SMTP server of the kernel config
		SmtpSink sink = new SmtpSink();
		// This is the newest active kernel config, or null if there is none; its text is kept and
		// the mail settings are appended, so the other kernel settings stay as they were.
		String oldConfig = one( "SELECT id FROM module_config WHERE mid=0 AND active=1 ORDER BY dt DESC, id DESC LIMIT 1" );
		String text = oldConfig == null ? "" : one( "SELECT config FROM module_config WHERE id=?", oldConfig ) + "\n";
		text += "mail.smtp.host=127.0.0.1\nmail.smtp.port=" + sink.getPort() + "\nmail.from.email=billing@localhost\n";
		String saved = ok( "module=service&action=UpdateModuleConfig&mid=0&title=" + unique( "mail" ) + "&config=" + enc( text ) );
		// The new config's id is taken from the save answer with the same last-id regex.
		String newConfig = saved.replaceAll( "(?s).* id=\"(\\d+)\".*", "$1" );
		ok( "module=service&action=SetModuleConfig&mid=0&config_id=" + newConfig );
		try
		{
			String mail = null;
			// Up to ten requests are sent, each followed by a one-second wait on the sink's queue,
			// until a mail arrives.
			for( int i = 0; i < 10 && mail == null; i++ )
			{
				ok( "module=sqleditor&action=SQLEditor&base=main&maildest=ops@localhost&sql=" + select );
				mail = sink.mails.poll( 1, TimeUnit.SECONDS );
			}
			assertNotNull( "no mail", mail );
			// The mail must go to the maildest recipient and carry the CSV, with the column name
			// title on a line of its own.
			assertTrue( mail, mail.contains( "RCPT TO:<ops@localhost>" ) && mail.contains( city + "B" ) && mail.contains( "\ntitle\n" ) );
		}
		finally
		{
			// When no config was active before, there is nothing to restore, but the new config is
			// still deleted.
			if( oldConfig != null )
			{
				ok( "module=service&action=SetModuleConfig&mid=0&config_id=" + oldConfig );
			}
			ok( "module=service&action=DeleteModuleConfig&mid=0&config_id=" + newConfig );
		}
	}

	@Test
	public void a13_templates()
		throws Exception
	{
		String shared = unique( "cities" ), own = unique( "mine" );
		ok( "module=sqleditor&action=SQLEditorTemplateSave&all=1&title=" + shared + "&text=" + enc( "SELECT * FROM address_city" ) );
		// without "all" the template is the operator's own
		ok( "module=sqleditor&action=SQLEditorTemplateSave&title=" + own + "&text=" + enc( "SELECT 1" ) );
		// all=1 stores user_id -1 for a shared template, while without it the operator's id is
		// stored, 1 here.
		assertEquals( "-1", one( "SELECT user_id FROM sql_template WHERE title=?", shared ) );
		assertEquals( "1", one( "SELECT user_id FROM sql_template WHERE title=?", own ) );
		// saving under the same title replaces the text
		ok( "module=sqleditor&action=SQLEditorTemplateSave&title=" + own + "&text=" + enc( "SELECT 2" ) );
		assertEquals( "1", one( "SELECT count(*) FROM sql_template WHERE title=?", own ) );

		String list = ok( "module=sqleditor&action=SQLEditorTemplateList" );
		// The operator's own template is listed as its title, then // and its text.
		assertTrue( list, list.contains( shared ) && list.contains( own + " // SELECT 2" ) );
		String id = one( "SELECT id FROM sql_template WHERE title=?", shared );
		assertTrue( ok( "module=sqleditor&action=SQLEditorTemplateLoad&id=" + id ).contains( "text=\"SELECT * FROM address_city\"" ) );
		ok( "module=sqleditor&action=SQLEditorTemplateDel&id=" + id );
		assertNull( one( "SELECT id FROM sql_template WHERE id=?", id ) );
	}
}
