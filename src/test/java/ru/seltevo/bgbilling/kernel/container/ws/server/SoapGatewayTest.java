/*
 * Starts the container once for the class and posts SOAP envelopes to one gateway path. It checks
 * that a correct header or Basic credentials return the service's answer, and that wrong or
 * missing credentials return a fault with no result.
 */
package ru.seltevo.bgbilling.kernel.container.ws.server;

import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

import seltevo.billing.server.container.ContainerServer;

/**
 * POST /bgbilling/executer/&lt;module&gt;/&lt;Service&gt; reaches the service's implementation (here
 * kernel.script/EventScriptService = ru.seltevo.bgbilling.kernel.script.server.EventScriptServiceImpl),
 * with the &lt;auth&gt; SOAP header or HTTP Basic; ?wsdl answers; a wrong password is refused.
 */
public class SoapGatewayTest
{
	/**
	 * Path relative to the container's base, as passed to ContainerServer.get and http.
	 */
	static final String PATH = "executer/kernel.script/EventScriptService";

	/**
	 * The body always calls getInterfaceName; the header text is put in as is, and is empty when
	 * credentials go by HTTP Basic.
	 */
	static String envelope( String header )
	{
		return "<S:Envelope xmlns:S=\"http://schemas.xmlsoap.org/soap/envelope/\"><S:Header>" + header + "</S:Header><S:Body>"
			+ "<ns2:getInterfaceName xmlns:ns2=\"http://common.script.kernel.bgbilling.seltevo.ru/\"/></S:Body></S:Envelope>";
	}

	static String auth( String pswd )
	{
		return "<auth xmlns=\"http://ws.base.kernel.bgbilling.seltevo.ru/\" user=\"admin\" pswd=\"" + pswd + "\"/>";
	}

	@BeforeClass
	public static void server()
		throws Exception
	{
		ContainerServer.start();
	}

	@Test
	public void wsdlAndCalls()
		throws Exception
	{
		// The WSDL is fetched with null as the second argument, so no credentials are sent.
		String wsdl = ContainerServer.get( PATH + "?wsdl", null );
		assertTrue( wsdl, wsdl.contains( "EventScriptServiceImplService" ) && wsdl.contains( "getInterfaceName" ) );

		String header = ContainerServer.http( PATH, envelope( auth( "admin" ) ), null );
		assertTrue( header, header.contains( "<return>ru.seltevo.bgbilling.kernel.script.server.dev.EventScript</return>" ) );

		// Empty SOAP header, so the "user:password" argument is the only credential here.
		String basic = ContainerServer.http( PATH, envelope( "" ), "admin:admin" );
		assertTrue( basic, basic.contains( "<return>ru.seltevo.bgbilling.kernel.script.server.dev.EventScript</return>" ) );
	}

	@Test
	public void wrongOrMissingCredentialsAreRefused()
		throws Exception
	{
		String header = ContainerServer.http( PATH, envelope( auth( "wrong" ) ), null );
		assertTrue( header, header.contains( "Fault" ) && header.contains( "Неверное имя пользователя или пароль" ) && !header.contains( "<return>" ) );

		String basic = ContainerServer.http( PATH, envelope( "" ), "admin:wrong" );
		assertTrue( basic, basic.contains( "Fault" ) && !basic.contains( "<return>" ) );

		// Neither a header nor Basic credentials: an anonymous call must also be refused.
		String none = ContainerServer.http( PATH, envelope( "" ), null );
		assertTrue( none, none.contains( "Fault" ) && !none.contains( "<return>" ) );
	}
}
