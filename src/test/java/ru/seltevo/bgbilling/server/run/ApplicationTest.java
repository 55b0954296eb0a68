/*
 * Starts the standalone application runner as a separate JVM in a scratch folder, with its own
 * bean XML, properties and log configuration, and drives it through command port 9702. The single
 * test checks the console commands first. It then checks that an event published by the server
 * after a SOAP setActive call reaches EventProbe in the other process. Finally it checks that a
 * second copy with the same app.id exits with 1 and that stop ends the first with exit code 0. The
 * process handle sits in a static field so the class teardown can kill it if the test fails.
 */
package ru.seltevo.bgbilling.server.run;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.net.Socket;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import seltevo.billing.server.container.ContainerServer;

/**
 * "java -Dadmin.port=9702 ru.seltevo.bgbilling.server.run.Application apptest"
 * builds the beans of apptest.xml (starting its Lifecycle bean), answers help/status/gc and unknown commands on
 * its command port; an event the server publishes (ModuleConfigModifiedEvent after
 * kernel.module/ModuleConfigService.setActive over SOAP) reaches the application's listener; a second copy with the same app.id learns over the broker that the first runs and exits;
 * "stop" ends the first.
 */
public class ApplicationTest
{
	/**
	 * Working directory of the child JVM; events.txt and log/server.log are resolved relative to
	 * it.
	 */
	static final File DIR = new File( "/tmp/container-test-app" );
	static Process app;

	/**
	 * Bean definitions with an inline DTD. eventProbe is the listener the test checks, and the
	 * options context builds a TariffOptionWorker whose start message the test looks for in the
	 * log.
	 */
	static final String XML = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
		+ "<!DOCTYPE application [\n"
		+ "<!ELEMENT application (bean|context|scheduledExecutorService)*>\n<!ATTLIST application context CDATA #IMPLIED>\n"
		+ "<!ELEMENT context (bean|context|scheduledExecutorService)*>\n<!ATTLIST context name CDATA #REQUIRED>\n"
		+ "<!ELEMENT bean (#PCDATA|constructor|param|invoke)*>\n<!ATTLIST bean name CDATA #REQUIRED class CDATA #IMPLIED value CDATA #IMPLIED>\n"
		+ "<!ELEMENT constructor (param)*>\n<!ATTLIST constructor factoryMethod CDATA #IMPLIED>\n"
		+ "<!ELEMENT param (#PCDATA)>\n<!ATTLIST param name CDATA #REQUIRED value CDATA #IMPLIED>\n"
		+ "<!ELEMENT invoke EMPTY>\n<!ATTLIST invoke method CDATA #REQUIRED>\n"
		+ "<!ELEMENT scheduledExecutorService EMPTY>\n"
		+ "<!ATTLIST scheduledExecutorService name CDATA #REQUIRED corePoolSize CDATA #IMPLIED context CDATA #IMPLIED threadContextFactory CDATA #IMPLIED>\n"
		+ "]>\n"
		+ "<application context=\"apptest\">\n"
		+ "  <bean name=\"greeting\" value=\"hello\"/>\n"
		+ "  <bean name=\"startTime\" class=\"java.util.Date\"/>\n"
		+ "  <bean name=\"eventProbe\" class=\"ru.seltevo.bgbilling.server.run.EventProbe\"/>\n"
		+ "  <scheduledExecutorService name=\"timer\" corePoolSize=\"1\"/>\n"
		+ "  <context name=\"options\">\n"
		+ "    <bean name=\"tariffOptionWorker\" class=\"ru.seltevo.bgbilling.kernel.tariff.option.server.TariffOptionWorker\">\n"
		+ "      <constructor>\n"
		+ "        <param name=\"eventProcessor\">ru.seltevo.bgbilling.kernel.event.EventProcessor.getInstance()</param>\n"
		+ "        <param name=\"setup\">setup</param>\n"
		+ "      </constructor>\n"
		+ "    </bean>\n"
		+ "  </context>\n"
		+ "</application>\n";

	@BeforeClass
	public static void start()
		throws Exception
	{
		ContainerServer.start();
		new File( DIR, "log" ).mkdirs();
		Files.copy( new File( ContainerServer.ROOT, "log4j.xml" ).toPath(), new File( DIR, "log4j.xml" ).toPath(), java.nio.file.StandardCopyOption.REPLACE_EXISTING );
		Files.write( new File( DIR, "apptest.xml" ).toPath(), XML.getBytes( "UTF-8" ) );
		// app.id=7 is the identity a second copy is checked against; the database and broker
		// settings come from the running container.
		Files.write( new File( DIR, "apptest.properties" ).toPath(), ("db.driver=org.mariadb.jdbc.Driver\n"
			+ "db.url=jdbc:mariadb://127.0.0.1:3306/" + ContainerServer.DB + "\ndb.user=root\ndb.pswd=\n"
			+ "mq.url=" + ContainerServer.MQ + "\napp.id=7\nmoduleId=0\n").getBytes( "UTF-8" ) );
		app = new ProcessBuilder( "java", "-Dadmin.port=9702", "-cp", ContainerServer.classPath() + ":.", Application.class.getName(), "apptest" )
			.directory( DIR ).redirectErrorStream( true ).redirectOutput( new File( DIR, "apptest.out" ) ).start();
		// Polls status every 500 ms for up to 60 s, and fails early with a pointer to the captured
		// output once the process has died.
		long until = System.currentTimeMillis() + 60000;
		while( !command( "status" ).contains( "Uptime" ) )
		{
			assertTrue( "application did not start, see " + DIR + "/apptest.out", app.isAlive() && System.currentTimeMillis() < until );
			Thread.sleep( 500 );
		}
	}

	@AfterClass
	public static void end()
	{
		if( app != null )
		{
			// After a passing test the process has already exited, so this only matters when the
			// test failed before stop.
			app.destroyForcibly();
		}
	}

	static String command( String cmd )
		throws Exception
	{
		// Probes the port first so that an application not yet listening yields an empty string
		// and the startup loop simply polls again.
		try( Socket probe = new Socket( "127.0.0.1", 9702 ) )
		{
		}
		catch( Exception e )
		{
			return "";
		}
		// Sends the command by running Application with the same port and context name, and the
		// command as an extra argument; the output is the answer.
		return ContainerServer.run( DIR, "-Dadmin.port=9702", Application.class.getName(), "apptest", cmd );
	}

	@Test
	public void commandsDuplicateAndStop()
		throws Exception
	{
		String help = command( "help" );
		assertTrue( help, help.contains( "status - show Application status" ) && help.contains( "gc - call garbage collector" ) );
		assertTrue( command( "gc" ).contains( "GC called" ) );
		assertTrue( command( "foo" ).contains( "Command 'foo' not found." ) );
		String status = command( "status" );
		assertTrue( status, status.contains( "Connections pool to Master" ) );

		// an event published in the server reaches the listener in the application (through the broker's tcp connector)
		new File( DIR, "events.txt" ).delete();
		try( java.sql.Connection con = ContainerServer.db(); java.sql.Statement st = con.createStatement() )
		{
			// Fixed id 9701 is deleted and reinserted as inactive, so setActive makes a real
			// change and the test can rerun on the same database.
			st.executeUpdate( "DELETE FROM module_config WHERE id=9701" );
			st.executeUpdate( "INSERT INTO module_config (id, mid, dt, title, uid, config, active) VALUES (9701, 31, NOW(), 'demo', 1, 'a=1', 0)" );
		}
		String set = ContainerServer.http( "executer/kernel.module/ModuleConfigService", "<S:Envelope xmlns:S=\"http://schemas.xmlsoap.org/soap/envelope/\"><S:Body>"
			+ "<ns2:setActive xmlns:ns2=\"http://service.common.module.kernel.bgbilling.seltevo.ru/\"><moduleId>31</moduleId><id>9701</id></ns2:setActive>"
			+ "</S:Body></S:Envelope>", "admin:admin" );
		assertTrue( set, !set.contains( "Fault" ) );
		File events = new File( DIR, "events.txt" );
		// Waits up to 10 s (20 times 500 ms) for the listener in the other process to create the
		// file.
		for( int i = 0; i < 20 && !events.exists(); i++ )
		{
			Thread.sleep( 500 );
		}
		assertTrue( events.exists() );
		// Exactly one line is expected, so a duplicate delivery of the event would fail the
		// equality.
		assertEquals( "config of module 31 modified\n", new String( Files.readAllBytes( events.toPath() ), "UTF-8" ) );

		// a second copy with app.id=7 exits
		String second = ContainerServer.run( DIR, "-Dadmin.port=9703", Application.class.getName(), "apptest" );
		// The second copy uses admin port 9703, its output must end with exit=1, and the first
		// copy must still be alive.
		assertTrue( second, second.endsWith( "exit=1" ) );
		assertTrue( app.isAlive() );
		// The log in DIR must hold both the second copy's refusal and the worker start message
		// from the options context.
		String log = new String( Files.readAllBytes( new File( DIR, "log/server.log" ).toPath() ), "UTF-8" );
		assertTrue( log.contains( "Already running application with app.id=7!!!" ) );
		assertTrue( log.contains( "Started ru.seltevo.bgbilling.kernel.tariff.option.server.TariffOptionWorker" ) );

		assertTrue( command( "stop" ).contains( "Stopped." ) );
		// stop must end the process by itself within 30 s, with exit code 0.
		assertTrue( app.waitFor( 30, TimeUnit.SECONDS ) );
		assertEquals( 0, app.exitValue() );
	}
}
