package ru.seltevo.bgbilling.kernel.event;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.junit.BeforeClass;
import org.junit.Test;

import seltevo.billing.server.container.ContainerServer;

/**
 * A request event sent by another program (the client library updater
 * seltevo.billing.server.installer.library.LibraryUpdate) through the broker's TCP connector is answered by the
 * server's LibraryEventListener: the jar list (name, size, MD5 of lib/app) and then the jar itself.
 */
public class EventsAcrossProgramsTest
{
	/**
	 * Fixed folder reused across runs. server() empties its jar folders so that every run starts
	 * with nothing to compare against.
	 */
	static final File CLIENT = new File( "/tmp/container-test-client" );

	@BeforeClass
	public static void server()
		throws Exception
	{
		ContainerServer.start();
		new File( CLIENT, "lib/app" ).mkdirs();
		new File( CLIENT, "lib.app.update" ).mkdirs();
		// Jars left from an earlier run would make the first update report "already synchronized"
		// instead of taking the jar.
		for( File f : new File( CLIENT, "lib/app" ).listFiles() ) f.delete();
		for( File f : new File( CLIENT, "lib.app.update" ).listFiles() ) f.delete();
		// The client program reads its database and broker settings from this file. Both point at
		// the container server started above.
		Files.write( new File( CLIENT, "client.properties" ).toPath(), ("db.driver=org.mariadb.jdbc.Driver\n"
			+ "db.url=jdbc:mariadb://127.0.0.1:3306/" + ContainerServer.DB + "\ndb.user=root\ndb.pswd=\nmq.url=" + ContainerServer.MQ + "\n").getBytes( "UTF-8" ) );
	}

	@Test
	public void clientTakesTheServersJarsOverTheBroker()
		throws Exception
	{
		String out = ContainerServer.run( CLIENT, "-Dsetup.name=client", "seltevo.billing.server.installer.library.LibraryUpdate" );
		assertTrue( out, out.contains( "Taking demo-client.jar..." ) && out.contains( "Update finished" ) );
		File taken = new File( CLIENT, "lib.app.update/demo-client.jar" );
		assertArrayEquals( Files.readAllBytes( new File( ContainerServer.DIR, "lib/app/demo-client.jar" ).toPath() ), Files.readAllBytes( taken.toPath() ) );

		// the same jar in the client's lib/app: nothing to take
		Files.move( taken.toPath(), new File( CLIENT, "lib/app/demo-client.jar" ).toPath() );
		out = ContainerServer.run( CLIENT, "-Dsetup.name=client", "seltevo.billing.server.installer.library.LibraryUpdate" );
		assertTrue( out, out.contains( "already synchronized" ) );
	}
}
