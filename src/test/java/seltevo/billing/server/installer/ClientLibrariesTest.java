/*
 * Checks two client-side builds against the running server. In the first, a client folder runs the
 * installer script's libupdate command and receives changed jars. In the second, the Web Start
 * builder packs the client jars of the installed modules. The tests add jars to lib/app and a row
 * to installed_modules, and clean removes both once the class has run.
 */
package seltevo.billing.server.installer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Connection;
import java.util.Arrays;
import java.util.jar.JarFile;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.AfterClass;
import org.junit.Test;

import seltevo.billing.server.ServerTestBase;

/**
 * A client folder takes the changed jars of the running server's lib/app into lib.app.update
 * ("./bg_installer.sh libupdate", over the server's event broker); the Web Start client jars are
 * built from the installed modules' client jars.
 */
public class ClientLibrariesTest
	extends ServerTestBase
{
	private static final File LIB_APP = new File( "lib/app" );
	/**
	 * Three test jars written into the server's lib/app; each one's content differs.
	 */
	private static final String[] JARS = { "junit-lib-a.jar", "junit-lib-b.jar", "junit-lib-c.jar" };

	/**
	 * Runs once after all tests in the class, so the jars and the module row are removed even when
	 * a test fails.
	 */
	@AfterClass
	public static void clean()
		throws Exception
	{
		for( String jar : JARS )
		{
			new File( LIB_APP, jar ).delete();
		}
		try( Connection con = db() )
		{
			con.createStatement().executeUpdate( "DELETE FROM installed_modules WHERE name='wsjunit'" );
		}
	}

	/**
	 * Writes a zip holding one UTF-8 text entry, creating parent folders first.
	 */
	private static void jar( File file, String entry, String text )
		throws Exception
	{
		file.getParentFile().mkdirs();
		try( ZipOutputStream out = new ZipOutputStream( new FileOutputStream( file ) ) )
		{
			out.putNextEntry( new ZipEntry( entry ) );
			out.write( text.getBytes( StandardCharsets.UTF_8 ) );
		}
	}

	@Test
	public void changedJarsAreTakenFromTheServer()
		throws Exception
	{
		for( String jar : JARS )
		{
			// Each jar's only entry contains the jar's own name, so no two jars have the same
			// bytes.
			jar( new File( LIB_APP, jar ), "x.txt", jar );
		}
		File client = Files.createTempDirectory( "client" ).toFile();
		String root = new File( "" ).getAbsolutePath();
		// The client folder gets a link to target, its own data and lib/app folders, the data
		// properties and the installer script with its logging setup.
		sh( "cd " + client + " && ln -s " + root + "/target target && mkdir -p data lib/app && cp " + root + "/data/data.properties data/ && cp " + root
			+ "/bg_installer.sh " + root + "/log4j_installer.xml ." );
		// The first jar is copied byte for byte, so it must not be taken. The second differs
		// because it holds "old", and the third is absent, so both of those must be taken.
		Files.copy( new File( LIB_APP, JARS[0] ).toPath(), new File( client, "lib/app/" + JARS[0] ).toPath() );
		jar( new File( client, "lib/app/" + JARS[1] ), "x.txt", "old" );

		String out = sh( "cd " + client + " && ./bg_installer.sh libupdate" );
		assertTrue( out, out.contains( "Update finished" ) );
		// Only the test jars are counted, so other jars in lib.app.update do not affect the check.
		String[] taken = new File( client, "lib.app.update" ).list( ( d, n ) -> n.startsWith( "junit-lib-" ) );
		Arrays.sort( taken );
		assertArrayEquals( out, new String[] { JARS[1], JARS[2] }, taken );
		// The taken copy must have the same bytes as the server's jar.
		assertArrayEquals( Files.readAllBytes( new File( LIB_APP, JARS[1] ).toPath() ), Files.readAllBytes( new File( client, "lib.app.update/" + JARS[1] ).toPath() ) );
	}

	@Test
	public void webStartJarsAreBuiltFromClientJars()
		throws Exception
	{
		try( Connection con = db() )
		{
			// The module row gives the builder one module, wsjunit, to pack.
			con.createStatement().executeUpdate( "INSERT INTO installed_modules (type, name, title, pack_client, pack_server) VALUES ('module', 'wsjunit', 'WS', 'a.client', 'a.server')" );
		}
		File work = Files.createTempDirectory( "webstart" ).toFile();
		// The module's client jar holds a plugin.xml; the builder must take it from here.
		jar( new File( work, "client.jars/wsjunit/wsjunit.jar" ), "plugin.xml", "<plugin/>" );
		String root = new File( "" ).getAbsolutePath();
		// Runs the builder in the work folder, with compiled classes, the classpath listed in
		// target/classpath.txt and the project root on the classpath.
		sh( "cd " + work + " && java -cp " + root + "/target/classes:$(cat " + root + "/target/classpath.txt):" + root
			+ " ru.seltevo.bgbilling.utils.javawebstart.BGClient_JavaWebStart" );
		try( JarFile jar = new JarFile( new File( work, "client.jar" ) ) )
		{
			// The module's plugin.xml is stored under plugins with the module's name, and it is
			// listed in plugins/list.txt.
			assertEquals( "<plugin/>", new String( jar.getInputStream( jar.getEntry( "plugins/wsjunit.xml" ) ).readAllBytes(), StandardCharsets.UTF_8 ) );
			assertTrue( new String( jar.getInputStream( jar.getEntry( "plugins/list.txt" ) ).readAllBytes(), StandardCharsets.UTF_8 ).contains( "wsjunit.xml" ) );
			// The manifest must request all permissions.
			assertEquals( "all-permissions", jar.getManifest().getMainAttributes().getValue( "Permissions" ) );
		}
		assertTrue( new File( work, "client_libs.jar" ).exists() );
	}
}
