/*
 * Base for the subscriber page tests. Session keeps the JSESSIONID cookie across requests so that
 * one login stays valid, and login() opens such a session and checks the landing page. contract()
 * creates a subscriber contract by SQL, and configure() and restoreConfig() add lines to the
 * kernel configuration and undo that. configure() keeps the ids of the old and new configuration
 * in static fields for restoreConfig(), so the two are called in pairs and only the latest change
 * can be undone.
 */
package seltevo.billing.server.contract.action.web;

import static org.junit.Assert.assertTrue;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import seltevo.billing.server.admin.AdminTestBase;

/**
 * Helpers of the cabinet and public page tests: a browser session with its cookie, a contract made by SQL, and
 * lines added to the active kernel configuration (module_config mid=0) and put back.
 */
public abstract class WebTestBase
	extends AdminTestBase
{
	protected static String u;
	private static String oldConfig, newConfig;

	/** A browser: one session (JSESSIONID cookie) across requests. */
	public static class Session
	{
		private String cookie;
		public int code;
		public String location, contentType;

		public String get( String path )
			throws Exception
		{
			HttpURLConnection c = (HttpURLConnection)new URL( BASE + path ).openConnection();
			// Redirects are not followed, so tests can check the status code and Location
			// themselves.
			c.setInstanceFollowRedirects( false );
			c.setReadTimeout( 60000 );
			if( cookie != null )
			{
				c.setRequestProperty( "Cookie", cookie );
			}
			code = c.getResponseCode();
			location = c.getHeaderField( "Location" );
			contentType = c.getContentType();
			String set = c.getHeaderField( "Set-Cookie" );
			// Only a JSESSIONID cookie is kept, as its name=value part without attributes. Other
			// Set-Cookie headers leave the stored cookie unchanged.
			if( set != null && set.startsWith( "JSESSIONID=" ) )
			{
				cookie = set.split( ";" )[0];
			}
			InputStream in = code < 400 ? c.getInputStream() : c.getErrorStream();
			return in == null ? "" : new String( in.readAllBytes(), StandardCharsets.UTF_8 );
		}

		public byte[] bytes( String path )
			throws Exception
		{
			HttpURLConnection c = (HttpURLConnection)new URL( BASE + path ).openConnection();
			// Reads with the session cookie. Unlike get, it has no error-stream branch, so an
			// error status throws from getInputStream.
			c.setRequestProperty( "Cookie", cookie );
			contentType = c.getContentType();
			return c.getInputStream().readAllBytes();
		}
	}

	/** A logged-in subscriber session of contract title/password. */
	protected static Session login( String title, String pswd )
		throws Exception
	{
		Session s = new Session();
		String page = s.get( "webexecuter?user=" + enc( title ) + "&pswd=" + enc( pswd ) );
		// A page that links to ShowBalance is taken as proof that the login worked.
		assertTrue( page, page.contains( "action=ShowBalance" ) );
		return s;
	}

	protected static int contract( String title, String pswd, int scid, int subMode, int mode )
		throws Exception
	{
		// New contracts get group 1, closesumma -100 and status 0. The id is read back by title,
		// so each title must be unique.
		update( "INSERT INTO contract (title, pswd, date1, comment, scid, sub_mode, mode, gr, closesumma, status) VALUES (?, ?, '2026-01-01', ?, ?, ?, ?, 1, -100, 0)",
			title, pswd, "Абонент " + title, scid, subMode, mode );
		return Integer.parseInt( one( "SELECT id FROM contract WHERE title=?", title ) );
	}

	/** Adds lines to the active kernel configuration (module_config mid=0). */
	protected static void configure( String lines )
		throws Exception
	{
		// Takes the newest active kernel config, with id breaking ties of equal time; null when
		// none is active.
		oldConfig = one( "SELECT id FROM module_config WHERE mid=0 AND active=1 ORDER BY dt DESC, id DESC LIMIT 1" );
		// Appending a newline to the old text keeps the added lines on lines of their own.
		String text = oldConfig == null ? "" : one( "SELECT config FROM module_config WHERE id=?", oldConfig ) + "\n";
		String saved = ok( "module=service&action=UpdateModuleConfig&mid=0&title=" + unique( "web" ) + "&config=" + enc( text + lines ) );
		// The greedy .* makes the group capture the last id attribute in the answer.
		newConfig = saved.replaceAll( "(?s).* id=\"(\\d+)\".*", "$1" );
		ok( "module=service&action=SetModuleConfig&mid=0&config_id=" + newConfig );
	}

	protected static void restoreConfig()
		throws Exception
	{
		// The earlier config is made active again before the added one is deleted; when there was
		// no earlier one, only the deletion runs.
		if( oldConfig != null )
		{
			ok( "module=service&action=SetModuleConfig&mid=0&config_id=" + oldConfig );
		}
		if( newConfig != null )
		{
			ok( "module=service&action=DeleteModuleConfig&mid=0&config_id=" + newConfig );
		}
	}

}
