package ru.seltevo.bgbilling.kernel.plugin.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.junit.BeforeClass;
import org.junit.Test;

import seltevo.billing.server.container.ContainerServer;

/**
 * The demo module (installed_modules row 902, module instance 31 "Demo one", module.xml) is started by the
 * server, its servlet /demo-module is mapped and its action is found by findAction (module=demo). The demo plugin (src/test/resources/ru/seltevo/bgbilling/plugins/demo/plugin.xml, installed_modules row
 * 901 with its plugin_config) gets OnInitServer with its configuration and its servlet /demo is mapped.
 */
public class PluginTest
{
	@BeforeClass
	public static void server()
		throws Exception
	{
		ContainerServer.start();
	}

	@Test
	public void pluginStartedWithItsConfigAndServlet()
		throws Exception
	{
		// The text after "demo plugin: " is the greeting from plugin_config, so it shows whether
		// onInitServer got the configuration.
		assertEquals( "demo plugin: hello from plugin_config", ContainerServer.get( "demo", null ) );
		String marker = new String( Files.readAllBytes( new File( ContainerServer.DIR, "plugin-demo.txt" ).toPath() ), "UTF-8" );
		// The marker file is only appended to, so only its start is checked.
		assertTrue( marker, marker.startsWith( "init hello from plugin_config\n" ) );
	}

	@Test
	public void moduleStartedWithServletAndAction()
		throws Exception
	{
		assertEquals( "demo module started: Demo one (mid 31)", ContainerServer.get( "demo-module", null ) );
		String hello = ContainerServer.admin( "module=demo&mid=31&action=Hello" );
		assertTrue( hello, hello.contains( "<hello mid=\"31\"/>" ) );
		// An unknown action name must give an error status in the answer.
		String missing = ContainerServer.admin( "module=demo&mid=31&action=NoSuchAction" );
		assertTrue( missing, missing.contains( "status=\"error\"" ) );
	}
}
