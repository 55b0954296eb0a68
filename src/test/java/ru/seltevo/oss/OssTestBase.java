package ru.seltevo.oss;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import seltevo.billing.server.ServerTestBase;

/**
 * SOAP calls to the OSS services of the running server (auth by the SOAP header). Per-module
 * services are called for module 1 (tables *_1 of the schema).
 */
public abstract class OssTestBase
	extends ServerTestBase
{
	/** Makes names unique when the tests run again on the same database. */
	protected static final String RUN = Long.toString( System.currentTimeMillis() % 10000000 );

	/**
	 * Declared on elements that carry xsi:type to choose a subtype.
	 */
	protected static final String XSI = "xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\"";

	/** POST a SOAP body to executer/&lt;path&gt;; the answer whatever its status. */
	protected static String soap( String path, String namespace, String body )
		throws Exception
	{
		// Credentials travel in the SOAP header, not in HTTP auth.
		String envelope = "<S:Envelope xmlns:S=\"http://schemas.xmlsoap.org/soap/envelope/\"><S:Header>"
			+ "<auth xmlns=\"http://ws.base.kernel.bgbilling.seltevo.ru/\" user=\"admin\" pswd=\"admin\"/></S:Header>"
			+ "<S:Body xmlns:ns=\"" + namespace + "\">" + body + "</S:Body></S:Envelope>";
		HttpURLConnection c = (HttpURLConnection)new URL( BASE + "executer/" + path ).openConnection();
		c.setDoOutput( true );
		c.setReadTimeout( 60000 );
		c.setRequestProperty( "Content-Type", "text/xml; charset=UTF-8" );
		c.getOutputStream().write( envelope.getBytes( StandardCharsets.UTF_8 ) );
		// SOAP faults come with an error status, so the error stream is read to return them as
		// text. A missing stream gives "".
		InputStream in = c.getResponseCode() < 400 ? c.getInputStream() : c.getErrorStream();
		return in == null ? "" : new String( in.readAllBytes(), StandardCharsets.UTF_8 );
	}

	/** The int in &lt;return&gt;N&lt;/return&gt;, or -1. */
	protected static int returnInt( String answer )
	{
		// Only the first <return> counts. A fault has none and gives -1, as does an actual return
		// of -1.
		Matcher m = Pattern.compile( "<return>(-?\\d+)</return>" ).matcher( answer );
		return m.find() ? Integer.parseInt( m.group( 1 ) ) : -1;
	}

	protected static boolean fault( String answer, String text )
	{
		// Both must hold: a fault that does not carry the text gives false.
		return answer.contains( "Fault" ) && answer.contains( text );
	}

	/** First column of the first row of a query, or null. */
	protected static String query( String sql )
		throws Exception
	{
		try( Connection con = db(); Statement st = con.createStatement(); ResultSet rs = st.executeQuery( sql ) )
		{
			return rs.next() ? rs.getString( 1 ) : null;
		}
	}

	protected static int execute( String sql )
		throws Exception
	{
		try( Connection con = db(); Statement st = con.createStatement() )
		{
			// Returns the first generated key, or 0 when the statement generates none.
			st.executeUpdate( sql, Statement.RETURN_GENERATED_KEYS );
			try( ResultSet rs = st.getGeneratedKeys() )
			{
				return rs.next() ? rs.getInt( 1 ) : 0;
			}
		}
	}

	/** A contract to order for (the contract table belongs to the contract part). */
	protected static int newContract( String title )
		throws Exception
	{
		return execute( "INSERT INTO contract (title, date1) VALUES ('" + title + "', CURDATE())" );
	}
}
