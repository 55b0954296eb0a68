/*
 * Checks the API gateway end to end against the running server. It uploads and compiles an echo
 * web service through the dynamic code SOAP service, then switches the kernel configuration to
 * enable the API. It calls the endpoint with and without an instance id in the path, then disables
 * the API and waits for 404. The kernel configuration that was active before is restored in
 * finally, and the configurations the test created are deleted.
 */
package ru.seltevo.bgbilling.server.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.ResultSet;
import java.util.Base64;

import org.junit.Test;

import seltevo.billing.server.ServerTestBase;

/**
 * /api/&lt;module&gt;[/&lt;mid&gt;]/&lt;Endpoint&gt; serves the dynamic class api.&lt;module&gt;.impl.&lt;Endpoint&gt;Impl
 * (compiled through DynamicCodeService) while the kernel configuration has api.enable=1, and nothing when api.enable=0.
 */
public class ApiGatewayTest
	extends ServerTestBase
{
	/**
	 * Package and class name must follow the api.<module>.impl.<Endpoint>Impl pattern so that the
	 * path api/demo/Echo resolves to this class.
	 */
	private static final String ECHO = "package api.demo.impl;\n@javax.jws.WebService\npublic class EchoImpl\n{\n"
		+ "\t@javax.jws.WebMethod\n\tpublic String echo( @javax.jws.WebParam(name = \"text\") String text )\n\t{\n\t\treturn \"echo: \" + text;\n\t}\n}\n";

	@Test
	public void dynamicEndpoint()
		throws Exception
	{
		String dyn = "executer/kernel.dynamic/DynamicCodeService";
		String ns = "http://common.dynamic.kernel.bgbilling.seltevo.ru/";
		post( dyn, ns, "<ns:updateSource><className>api.demo.impl.EchoImpl</className><data>"
			+ Base64.getEncoder().encodeToString( ECHO.getBytes( StandardCharsets.UTF_8 ) ) + "</data></ns:updateSource>" );
		String answer = post( dyn, ns, "<ns:compile><arg0>api.demo.impl.EchoImpl</arg0></ns:compile>" );
		// The test takes an empty return element as a successful compile; any other answer fails
		// and is shown as the assertion message.
		assertTrue( answer, answer.contains( "<return/>" ) );

		String oldConfig = null, oldText = "";
		// Reads the newest active kernel configuration, so its id can be restored and its text
		// kept; with no row the new configuration holds only the api line.
		try( Connection con = db(); ResultSet rs = con.createStatement().executeQuery(
			"SELECT id, config FROM module_config WHERE mid=0 AND active=1 ORDER BY dt DESC, id DESC LIMIT 1" ) )
		{
			if( rs.next() )
			{
				oldConfig = rs.getString( 1 );
				// The trailing newline keeps api.enable on its own line after the copied text.
				oldText = rs.getString( 2 ) == null ? "" : rs.getString( 2 ) + "\n";
			}
		}
		String on = kernelConfig( oldText + "api.enable=1" ), off = null;
		try
		{
			// The setting takes effect only after a reload, so the first call polls instead of
			// asserting at once.
			assertEquals( 200, awaitStatus( "api/demo/Echo?wsdl", 200 ) );
			assertTrue( get( "api/demo/Echo?wsdl" ).contains( "location=\"" + BASE + "api/demo/Echo\"" ) );
			answer = post( "api/demo/Echo", "http://impl.demo.api/", "<ns:echo><text>привет</text></ns:echo>" );
			assertTrue( answer, answer.contains( "<return>echo: привет</return>" ) );
			// A numeric segment between module and endpoint is the instance id, and the WSDL
			// location must echo it.
			assertTrue( get( "api/demo/3/Echo?wsdl" ).contains( "location=\"" + BASE + "api/demo/3/Echo\"" ) );
			// An endpoint with no compiled Impl class answers 404.
			assertEquals( 404, status( "api/demo/Missing?wsdl" ) );

			off = kernelConfig( oldText + "api.enable=0" );
			assertEquals( 404, awaitStatus( "api/demo/Echo?wsdl", 404 ) );
		}
		finally
		{
			// The earlier active configuration is reactivated first (id 0 when there was none),
			// before the test configurations are deleted.
			admin( "module=service&action=SetModuleConfig&mid=0&config_id=" + ( oldConfig == null ? "0" : oldConfig ) );
			admin( "module=service&action=DeleteModuleConfig&mid=0&config_id=" + on );
			if( off != null )
			{
				admin( "module=service&action=DeleteModuleConfig&mid=0&config_id=" + off );
			}
		}
	}

	/** Saves the kernel configuration and makes it the active one; its id. */
	private static String kernelConfig( String text )
		throws Exception
	{
		String saved = admin( "module=service&action=UpdateModuleConfig&mid=0&title=api-test&config=" + URLEncoder.encode( text, "UTF-8" ) );
		// The greedy (?s).* prefix makes this take the last id="N" in the answer; for example, a
		// config id="42" element yields 42. With no match, the whole answer is returned unchanged.
		String id = saved.replaceAll( "(?s).* id=\"(\\d+)\".*", "$1" );
		admin( "module=service&action=SetModuleConfig&mid=0&config_id=" + id );
		return id;
	}

	private static int status( String path )
		throws Exception
	{
		// Only the status code is read, never the body.
		return ( (HttpURLConnection)new URL( BASE + path ).openConnection() ).getResponseCode();
	}

	/** The HTTP status of GET BASE + path once it is the expected one (the kernel settings are reloaded by an event), or after 15 s. */
	private static int awaitStatus( String path, int expected )
		throws Exception
	{
		int code = status( path );
		// Polls every 200 ms for at most 15 s and returns the last code seen, so on timeout the
		// caller's assertEquals shows the wrong code.
		for( long until = System.currentTimeMillis() + 15000; code != expected && System.currentTimeMillis() < until; code = status( path ) )
		{
			Thread.sleep( 200 );
		}
		return code;
	}

	/** A SOAP call to BASE + path with the auth header of admin; the answer's body. */
	private static String post( String path, String ns, String body )
		throws Exception
	{
		HttpURLConnection c = (HttpURLConnection)new URL( BASE + path ).openConnection();
		c.setDoOutput( true );
		c.setReadTimeout( 60000 );
		c.setRequestProperty( "Content-Type", "text/xml; charset=utf-8" );
		String envelope = "<?xml version=\"1.0\" encoding=\"UTF-8\"?><S:Envelope xmlns:S=\"http://schemas.xmlsoap.org/soap/envelope/\" xmlns:ns=\"" + ns
			+ "\"><S:Header><auth xmlns=\"http://ws.base.kernel.bgbilling.seltevo.ru/\" user=\"admin\" pswd=\"admin\"/></S:Header><S:Body>" + body
			+ "</S:Body></S:Envelope>";
		try( OutputStream out = c.getOutputStream() )
		{
			out.write( envelope.getBytes( StandardCharsets.UTF_8 ) );
		}
		// Error statuses carry their body, such as a SOAP fault, on the error stream, so fault
		// text still reaches the caller.
		InputStream in = c.getResponseCode() < 400 ? c.getInputStream() : c.getErrorStream();
		return in == null ? "" : new String( in.readAllBytes(), StandardCharsets.UTF_8 );
	}
}
