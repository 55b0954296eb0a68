package seltevo.billing.server.admin.bgsecure;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

import seltevo.billing.server.admin.AdminTestBase;

/**
 * Helpers of the rights and integration tests: SOAP calls as any operator, requests as
 * any operator, and kernel settings added to the active kernel configuration (then reloaded).
 */
public abstract class RightsTestBase
	extends AdminTestBase
{
	protected static String as( String user, String pswd, String query )
		throws Exception
	{
		// Login and password travel with each request; no session is kept between calls.
		return get( "executer?user=" + enc( user ) + "&pswd=" + enc( pswd ) + "&" + query );
	}

	protected static String soapAs( String user, String pswd, String path, String ns, String body )
		throws Exception
	{
		// SOAP services are posted under executer/ with HTTP Basic authentication.
		HttpURLConnection c = (HttpURLConnection)new URL( BASE + "executer/" + path ).openConnection();
		c.setDoOutput( true );
		c.setRequestMethod( "POST" );
		c.setRequestProperty( "Content-Type", "text/xml; charset=utf-8" );
		c.setRequestProperty( "Authorization", "Basic " + Base64.getEncoder().encodeToString( ( user + ":" + pswd ).getBytes( StandardCharsets.UTF_8 ) ) );
		try( OutputStream out = c.getOutputStream() )
		{
			out.write( ( "<?xml version='1.0' encoding='UTF-8'?><S:Envelope xmlns:S='http://schemas.xmlsoap.org/soap/envelope/' xmlns:ns='" + ns
				+ "'><S:Body>" + body + "</S:Body></S:Envelope>" ).getBytes( StandardCharsets.UTF_8 ) );
		}
		// Answers with status 400 or above, such as SOAP faults, are read from the error stream,
		// so a refusal comes back as text, not as an exception.
		return new String( ( c.getResponseCode() < 400 ? c.getInputStream() : c.getErrorStream() ).readAllBytes(), StandardCharsets.UTF_8 );
	}

	/**
	 * Adds the lines to the active kernel configuration (a new version of it, made active through
	 * service SetModuleConfig, which reloads the settings); lines already there are kept.
	 */
	protected static void kernelConfig( String... lines )
		throws Exception
	{
		String config = one( "SELECT config FROM module_config WHERE mid=0 AND active=1 ORDER BY dt DESC, id DESC LIMIT 1" );
		StringBuilder text = new StringBuilder( config == null ? "" : config );
		boolean changed = false;
		for( String line : lines )
		{
			// A line counts as present only as a whole line. The leading "\n" lets the first line
			// match. A last stored line with no newline after it is not found.
			if( !( "\n" + text ).contains( "\n" + line + "\n" ) )
			{
				// Ends the last stored line before appending.
				if( text.length() > 0 && text.charAt( text.length() - 1 ) != '\n' )
				{
					text.append( '\n' );
				}
				text.append( line ).append( '\n' );
				changed = true;
			}
		}
		// Nothing new means no new config version and no reload.
		if( !changed )
		{
			return;
		}
		// Inserted inactive. SetModuleConfig then activates it and reloads the settings.
		update( "INSERT INTO module_config (mid, dt, title, uid, config, active) VALUES (0, now(), 'tests', 1, ?, 0)", text.toString() );
		// MAX(id) is taken to be the row just inserted.
		String id = one( "SELECT MAX(id) FROM module_config WHERE mid=0" );
		ok( "module=service&action=SetModuleConfig&mid=0&config_id=" + id );
		// Gives the reload time to take effect before the callers send requests.
		Thread.sleep( 1500 );
	}

	/** A contract valid from 01.01.2026: its id. */
	protected static int contract( String title )
		throws Exception
	{
		update( "INSERT INTO contract (title, date1, pswd) VALUES (?, '2026-01-01', 'p')", title );
		// If the title repeats, MAX(id) picks the newest contract with it.
		return Integer.parseInt( one( "SELECT MAX(id) FROM contract WHERE title=?", title ) );
	}
}
