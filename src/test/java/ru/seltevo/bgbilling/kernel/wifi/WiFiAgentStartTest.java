package ru.seltevo.bgbilling.kernel.wifi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

import seltevo.billing.server.ServerTestBase;

/**
 * The WiFi agent asks the billing server for its licence before it starts anything; this server holds no
 * module=util&action=Temp, so the agent stops there with exit code 1. A config without the module id stops it at once.
 */
public class WiFiAgentStartTest
	extends ServerTestBase
{
	/** Runs the agent program; returns its exit code and log (log4j to the console). */
	static Object[] agent( File cfg, String command )
		throws Exception
	{
		// The agent runs in its own JVM, with the compiled classes plus the classpath listed in
		// target/classpath.txt.
		String cp = new String( Files.readAllBytes( new File( "target/classpath.txt" ).toPath() ), StandardCharsets.UTF_8 ).trim();
		File log4j = File.createTempFile( "log4j", ".properties" );
		// Messages only (%m%n) on the console, so that the test can search the agent's output for
		// them.
		Files.write( log4j.toPath(), ( "log4j.rootLogger=INFO, A\nlog4j.appender.A=org.apache.log4j.ConsoleAppender\n"
			+ "log4j.appender.A.layout=org.apache.log4j.PatternLayout\nlog4j.appender.A.layout.ConversionPattern=%m%n\n" ).getBytes( StandardCharsets.UTF_8 ) );
		Process p = new ProcessBuilder( "java", "-Dlog4j.configuration=" + log4j.toURI(), "-cp", "target/classes" + File.pathSeparator + cp,
			WiFiAgent.class.getName(), cfg.getPath(), command ).redirectErrorStream( true ).start();
		// All output is read before waitFor, so the child cannot block on a full pipe. stderr is
		// merged into the same stream.
		String out = new String( p.getInputStream().readAllBytes(), StandardCharsets.UTF_8 );
		// If the agent has not ended within 60 s, the test fails here.
		assertTrue( p.waitFor( 60, TimeUnit.SECONDS ) );
		return new Object[] { p.exitValue(), out };
	}

	@Test
	public void startStopsAtLicenceCheck()
		throws Exception
	{
		Object[] r = agent( new File( "agent.properties" ), "start" ); // the README's settings
		assertEquals( 1, r[0] );
		// the server's answer to the licence request is logged before the agent stops
		assertTrue( (String)r[1], ((String)r[1]).contains( "ActionTemp" ) );

		File noModule = File.createTempFile( "agent", ".properties" );
		// This config has no billing.server.moduleId, so the agent must stop before any server
		// call.
		Files.write( noModule.toPath(), "radius.secret=secret\n".getBytes( StandardCharsets.UTF_8 ) );
		r = agent( noModule, "start" );
		assertEquals( 1, r[0] );
		assertTrue( (String)r[1], ((String)r[1]).contains( "Empty billing.server.moduleId" ) );
	}
}
