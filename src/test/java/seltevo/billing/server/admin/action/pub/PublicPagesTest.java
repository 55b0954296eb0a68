/*
 * Checks the public pages of a started server that work without an operator login: the pubexecuter
 * gateway, the cabinet login and error pages, password recovery by mail and the house check. The
 * fixture must run before any test, because the tests share what it sets up. It creates contract
 * "P"+u with an email parameter, and a street with house 7. It also creates an SMTP sink and
 * points the mail settings at it. Tests send GET requests through get or a fresh Session and
 * compare page text with database rows. cleanup restores the configuration changed by configure.
 */
package seltevo.billing.server.admin.action.pub;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Base64;
import java.util.concurrent.TimeUnit;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import seltevo.billing.server.container.SmtpSink;
import seltevo.billing.server.contract.action.web.WebTestBase;

/**
 * Public pages: pubexecuter?module=admin&action=.. without a login, and the pages BGAuthFilter forwards to.
 */
public class PublicPagesTest
	extends WebTestBase
{
	/**
	 * Collects the mails the server sends; w14 reads the password link from its queue.
	 */
	private static SmtpSink sink;
	/**
	 * Id of contract "P"+u; w14 looks up the cabinet logon row by it.
	 */
	private static int c;

	@BeforeClass
	public static void fixture()
		throws Exception
	{
		startServer();
		u = unique( "" );
		c = contract( "P" + u, "44444", 0, 0, 0 );
		// A contract parameter of type 3 with a unique title, so the next query can find its id by
		// that title alone; the email row below is stored under this id.
		update( "INSERT INTO contract_parameters_pref (pt, title, sort, script, flags) VALUES (3, ?, 0, '', 4)", "Почта " + u );
		String pid = one( "SELECT id FROM contract_parameters_pref WHERE title=?", "Почта " + u );
		update( "INSERT INTO contract_parameter_type_3 (cid, pid, email) VALUES (?, ?, ?)", c, pid, "p" + u + "@example.org" );
		update( "INSERT INTO address_street (cityid, title, p_index) VALUES (0, ?, '')", "Улица " + u );
		String street = one( "SELECT id FROM address_street WHERE title=?", "Улица " + u );
		update( "INSERT INTO address_house (streetid, house, frac) VALUES (?, 7, '')", street );
		sink = new SmtpSink();
		// Mail goes to the sink's local port, and password recovery is told to read the contract's
		// email from parameter pid; w14 fails if either setting is missing.
		configure( "mail.smtp.host=127.0.0.1\nmail.smtp.port=" + sink.getPort() + "\nmail.from.email=billing@localhost\n"
			+ "contract.password.forgot.email.param.id=" + pid + "\n" );
	}

	@AfterClass
	public static void cleanup()
		throws Exception
	{
		restoreConfig();
	}

	@Test
	public void s07_gatewayModes()
		throws Exception
	{
		// ct=xml answers with raw XML that names login.xsl in an xml-stylesheet instruction;
		// ct=jsp still mentions the stylesheet, and an unknown action gets the "XSLT file - not
		// specified" text.
		String xml = get( "pubexecuter?module=admin&action=Login&ct=xml" );
		assertTrue( xml, xml.contains( "xslt=\"login.xsl\"" ) && xml.contains( "xml-stylesheet" ) );
		assertTrue( get( "pubexecuter?module=admin&action=Login&ct=jsp" ).contains( "login.xsl" ) );
		assertTrue( get( "pubexecuter?module=admin&action=NoSuchPage" ).contains( "XSLT file - not specified" ) );
	}

	@Test
	public void w12_loginForm()
		throws Exception
	{
		assertTrue( get( "pubexecuter?module=admin&action=Login" ).contains( "name=\"pswd\"" ) );
		// A fresh Session has no cabinet login, so a cabinet page answers with the login page.
		assertTrue( new Session().get( "webexecuter?action=ShowBalance" ).contains( "Вход в личный кабинет" ) );
	}

	@Test
	public void w13_authErrorPage()
		throws Exception
	{
		// Unknown login "nobody"+u: the HTML page shows the error heading and repeats the login,
		// and the XML form of the same request carries id loginNotFound.
		String page = new Session().get( "webexecuter?user=nobody" + u + "&pswd=1" );
		assertTrue( page, page.contains( "Ошибка входа" ) && page.contains( "nobody" + u ) );
		assertTrue( new Session().get( "webexecuter?user=nobody" + u + "&pswd=1&ct=xml" ).contains( "id=\"loginNotFound\"" ) );
	}

	@Test
	public void w14_passwordByMail()
		throws Exception
	{
		String email = "p" + u + "@example.org";
		// A wrong address is refused; the stored address in upper case is accepted, so the address
		// comparison ignores case.
		assertTrue( get( "pubexecuter?module=admin&action=PasswordForgot&contract=P" + u + "&email=x@example.org" ).contains( "не совпадает" ) );
		String page = get( "pubexecuter?module=admin&action=PasswordForgot&contract=P" + u + "&email=" + email.toUpperCase() );
		assertTrue( page, page.contains( "Письмо со ссылкой" ) );
		// Waits up to 30 s; if no mail arrives, mail is null and the next line throws.
		String mail = sink.mails.poll( 30, TimeUnit.SECONDS );
		// The body after the first blank line is decoded as MIME Base64 and read as UTF-8.
		String body = new String( Base64.getMimeDecoder().decode( mail.substring( mail.indexOf( "\n\n" ) ).trim() ), "UTF-8" );
		// Keeps the word characters after passwordOnce=; without a match the whole body is
		// returned and the next assertion fails.
		String once = body.replaceAll( "(?s).*passwordOnce=(\\w+).*", "$1" );
		assertEquals( once, one( "SELECT password FROM contract_password_once WHERE contract_title=?", "P" + u ) );
		Session s = new Session();
		// Opening the link logs the contract in: the change-password page is shown, a logon row
		// with user "p" is written, and the one-time password row is gone.
		assertTrue( s.get( "webexecuter?action=ChangePassword&mid=contract&passwordOnce=" + once ).contains( "Смена пароля" ) );
		assertEquals( "p", one( "SELECT user FROM contract_logon_ok WHERE cid=? ORDER BY id DESC LIMIT 1", c ) );
		assertNull( one( "SELECT password FROM contract_password_once WHERE contract_title=?", "P" + u ) );
		// a used one-time password gets the login form
		assertTrue( new Session().get( "webexecuter?action=ChangePassword&mid=contract&passwordOnce=" + once ).contains( "Вход в личный кабинет" ) );
	}

	@Test
	public void w15_houseCheck()
		throws Exception
	{
		String street = one( "SELECT id FROM address_street WHERE title=?", "Улица " + u );
		// Without parameters the page lists the streets; with street and house it says whether
		// that house is connected, and only house 7 was inserted.
		assertTrue( get( "pubexecuter?module=admin&action=CheckHouse" ).contains( "Улица " + u ) );
		assertTrue( get( "pubexecuter?module=admin&action=CheckHouse&street=" + street + "&house=7" ).contains( "дом подключён" ) );
		assertTrue( get( "pubexecuter?module=admin&action=CheckHouse&street=" + street + "&house=8" ).contains( "дом не подключён" ) );
	}
}
