/*
 * Checks the contract object list over SOAP. The shared helpers build a contract, an object type
 * and two objects, and the action interface reorders them. The test then posts a SOAP envelope
 * straight to the executer endpoint and reads the raw XML reply as text. Every assertion is a
 * string search, so it depends on the attribute names and the double-quoted values that the
 * service writes.
 */
package seltevo.billing.server.contract.object;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

import org.junit.Test;

/**
 * The objects of a contract over SOAP (kernel.contract.object/ContractObjectService).
 */
public class ContractObjectServiceTest
	extends ObjectTestBase
{
	/**
	 * Wraps the given body element in a SOAP envelope, posts it and returns the reply text for
	 * both success and error statuses.
	 */
	static String soap( String body )
		throws Exception
	{
		// The endpoint is BASE from the base class plus the executer path of the service, so the
		// request goes over plain HTTP to the same server as the action calls.
		HttpURLConnection c = (HttpURLConnection)new URL( BASE + "executer/kernel.contract.object/ContractObjectService" ).openConnection();
		c.setDoOutput( true );
		c.setRequestProperty( "Content-Type", "text/xml; charset=utf-8" );
		// The Basic authentication header carries fixed credentials, Base64-encoded from their
		// UTF-8 bytes.
		c.setRequestProperty( "Authorization", "Basic " + Base64.getEncoder().encodeToString( "admin:admin".getBytes( StandardCharsets.UTF_8 ) ) );
		// Closing the stream in try-with-resources completes the request body before the response
		// code is read.
		try( OutputStream out = c.getOutputStream() )
		{
			out.write( ("<S:Envelope xmlns:S='http://schemas.xmlsoap.org/soap/envelope/'><S:Body>" + body + "</S:Body></S:Envelope>")
				.getBytes( StandardCharsets.UTF_8 ) );
		}
		// For codes of 400 and above getInputStream throws, so the error stream is read instead. A
		// SOAP fault therefore reaches the assertions as text rather than as an exception.
		return new String( (c.getResponseCode() < 400 ? c.getInputStream() : c.getErrorStream()).readAllBytes(), StandardCharsets.UTF_8 );
	}

	/** The objects made through the executer come back in their position order, with type and period. */
	@Test
	public void contractObjectList()
		throws Exception
	{
		int cid = contract( unique( "soap-" ) );
		int type = type( unique( "t-" ), "" );
		int first = object( cid, type, "first", "01.01.2026", "31.12.2026" );
		int second = object( cid, type, "second", null, null );
		// Moving the second object up swaps the two positions, so the reply must list second
		// before first.
		ok( "ObjectOrder", "id=" + second + "&up=1" );

		String answer = soap( "<ns:contractObjectList xmlns:ns='http://service.common.object.contract.kernel.bgbilling.seltevo.ru/'>"
			+ "<contractId>" + cid + "</contractId></ns:contractObjectList>" );
		assertTrue( answer, answer.contains( "contractObjectListResponse" ) );
		// The order of the ids in the reply text follows the position order on the server.
		assertTrue( answer, answer.indexOf( "id=\"" + second + "\"" ) < answer.indexOf( "id=\"" + first + "\"" ) );
		assertTrue( answer, answer.contains( "typeId=\"" + type + "\"" ) && answer.contains( "dateFrom=\"2026-01-01" )
			&& answer.contains( "dateTo=\"2026-12-31" ) && answer.contains( "title=\"first\"" ) );
		// Splitting on "<return " yields one more piece than there are elements, so subtracting
		// one gives the count; two means only the objects made here.
		assertEquals( 2, answer.split( "<return " ).length - 1 );
	}
}
