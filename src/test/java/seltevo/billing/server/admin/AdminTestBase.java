package seltevo.billing.server.admin;

import static org.junit.Assert.assertFalse;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.Base64;

import seltevo.billing.server.ServerTestBase;

/**
 * Helpers of the administration tests: operator requests that must not fail, SOAP calls
 * as admin, one value read from the database, unique titles.
 */
public abstract class AdminTestBase
	extends ServerTestBase
{
	/** A title that no other test run has used. */
	protected static String unique( String prefix )
	{
		// Base 36 keeps the suffix short; for example, nanoTime 1000 gives "rs". Uniqueness
		// depends only on nanoTime differing between calls.
		return prefix + Long.toString( System.nanoTime(), 36 );
	}

	protected static String enc( String s )
		throws Exception
	{
		// Form encoding: a space becomes '+', and CR and LF become %0D and %0A.
		return URLEncoder.encode( s, "UTF-8" );
	}

	/** An operator request ("module=..&action=.."): its answer, which must not be an error. */
	protected static String ok( String query )
		throws Exception
	{
		String answer = admin( query );
		// Only the error status attribute is checked; the query and the answer go into the failure
		// message.
		assertFalse( query + " -> " + answer, answer.contains( "status=\"error\"" ) );
		return answer;
	}

	/** A SOAP call as admin to executer/&lt;path&gt;; body is the operation element. */
	protected static String soap( String path, String body )
		throws Exception
	{
		HttpURLConnection c = (HttpURLConnection)new URL( BASE + "executer/" + path ).openConnection();
		c.setDoOutput( true );
		c.setRequestMethod( "POST" );
		c.setRequestProperty( "Content-Type", "text/xml; charset=utf-8" );
		// Basic credentials admin:admin, Base64-encoded as HTTP requires.
		c.setRequestProperty( "Authorization", "Basic " + Base64.getEncoder().encodeToString( "admin:admin".getBytes( StandardCharsets.UTF_8 ) ) );
		try( OutputStream out = c.getOutputStream() )
		{
			out.write( ("<?xml version='1.0' encoding='UTF-8'?><S:Envelope xmlns:S='http://schemas.xmlsoap.org/soap/envelope/'><S:Body>"
				+ body + "</S:Body></S:Envelope>").getBytes( StandardCharsets.UTF_8 ) );
		}
		// From 400 up, getInputStream throws, so the error stream is read instead; a SOAP fault
		// comes back as text the tests can search.
		return new String( (c.getResponseCode() < 400 ? c.getInputStream() : c.getErrorStream()).readAllBytes(), StandardCharsets.UTF_8 );
	}

	/** The first column of the first row, null if there is none. */
	protected static String one( String sql, Object... args )
		throws Exception
	{
		try( Connection con = db(); PreparedStatement ps = con.prepareStatement( sql ) )
		{
			for( int i = 0; i < args.length; i++ )
			{
				// JDBC parameters are numbered from 1.
				ps.setObject( i + 1, args[i] );
			}
			try( ResultSet rs = ps.executeQuery() )
			{
				// Only the first column of the first row is read; any further rows are ignored.
				return rs.next() ? rs.getString( 1 ) : null;
			}
		}
	}

	protected static int update( String sql, Object... args )
		throws Exception
	{
		try( Connection con = db(); PreparedStatement ps = con.prepareStatement( sql ) )
		{
			for( int i = 0; i < args.length; i++ )
			{
				ps.setObject( i + 1, args[i] );
			}
			// The number of rows the statement changed.
			return ps.executeUpdate();
		}
	}
}
