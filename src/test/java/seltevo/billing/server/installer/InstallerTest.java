/*
 * Builds module zips in a temporary folder, runs the installer script on one of them before any
 * test, and keeps both the script output and the installed readme text in static fields. The tests
 * then check that install against the database, install again through an update set folder, offer
 * a zip with a refused descriptor version, drop SQL hashes by id, and read modules back through
 * the admin actions. They all share one database and the files under the temporary folder. The
 * class cleanup removes the update folder and the module, scheduler class and setup rows that the
 * installs leave.
 */
package seltevo.billing.server.installer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import seltevo.billing.server.ServerTestBase;

/**
 * ./bg_installer.sh installs a module zip made here (files, scheduler class,
 * installed_modules row), "update &lt;set&gt;" installs again what is installed, "killhash" forgets the
 * SQL hashes of one id; module=installer lists the modules and hands out the client packet.
 */
public class InstallerTest
	extends ServerTestBase
{
	/**
	 * Name of the set folder under update/ that "update <set>" reads; clean deletes it by the same
	 * name.
	 */
	private static final String SET = "junit-installer";
	/**
	 * Temporary folder holding the zips and the PutFile target dir/put. It must be set before
	 * moduleZip runs, because the descriptor embeds this path.
	 */
	private static File dir;
	private static String installOutput;
	/**
	 * Read once, right after the install, because updateInstallsAgainOnlyWhatIsInstalled rewrites
	 * the same file and this class does not fix the order of its tests.
	 */
	private static String readmeAfterInstall;

	@BeforeClass
	public static void install()
		throws Exception
	{
		dir = Files.createTempDirectory( "installer" ).toFile();
		// Version 3.5 is accepted, while wrongDescriptorVersionInstallsNothing shows that 3.4 is
		// refused.
		moduleZip( new File( dir, "insttest_1.zip" ), "insttest", "3.5", "first" );
		installOutput = sh( "./bg_installer.sh " + dir + "/insttest_1.zip" );
		readmeAfterInstall = new String( Files.readAllBytes( new File( dir, "put/files/readme.txt" ).toPath() ), StandardCharsets.UTF_8 );
	}

	@AfterClass
	public static void clean()
		throws Exception
	{
		// A relative path, resolved against the working directory just as the File in the update
		// test is.
		sh( "rm -rf update/" + SET );
		try( Connection con = db() )
		{
			// The LIKE pattern also catches insttest-other and insttest-old, in case either of
			// them ever got installed.
			con.createStatement().executeUpdate( "DELETE FROM installed_modules WHERE name LIKE 'insttest%'" );
			con.createStatement().executeUpdate( "DELETE FROM scheduled_class WHERE class LIKE 'ru.example.insttest.%'" );
			// the installer asks for a restart before new module instances: the tests go on without one
			con.createStatement().executeUpdate( "DELETE FROM setup WHERE name='20'" );
		}
	}

	/** A module zip: module.xml, files/readme.txt put into dir/put, a scheduler class list. */
	private static void moduleZip( File zip, String name, String version, String readme )
		throws Exception
	{
		// Entries are written in order and the stream is closed by the try block, which finishes
		// the last entry and the zip directory.
		try( ZipOutputStream out = new ZipOutputStream( new FileOutputStream( zip ) ) )
		{
			// PutFile copies the zip's files folder into dir/put, which is why the readme is later
			// read from dir/put/files/readme.txt. AddSchedulerTasks reads its class list from
			// tasks.txt.
			entry( out, "module.xml", "<module><information type=\"module\" name=\"" + name + "\" pack_server=\"ru.example." + name
				+ ".server\" pack_client=\"ru.example." + name + ".client\" version=\"" + version + "\"><title>Install test</title></information>"
				+ "<resources><call class=\"PutFile\" param=\"files:" + dir + "/put\"/><call class=\"AddSchedulerTasks\" param=\"tasks.txt\"/></resources></module>" );
			entry( out, "files/readme.txt", readme );
			// One line per task: the class name, a tab, then the title. zipIsInstalled reads this
			// title back from scheduled_class.
			entry( out, "tasks.txt", "ru.example." + name + ".server.Task\tInstall test task\n" );
		}
	}

	/**
	 * The entry is not closed here: the next putNextEntry or the closing of the stream ends it.
	 */
	private static void entry( ZipOutputStream out, String name, String text )
		throws Exception
	{
		out.putNextEntry( new ZipEntry( name ) );
		out.write( text.getBytes( StandardCharsets.UTF_8 ) );
	}

	/**
	 * Returns the first column of the first row as text, or null when there are no rows. COUNT(*)
	 * always returns a row, so counts come back as "0" rather than null.
	 */
	private static String one( String query )
		throws Exception
	{
		try( Connection con = db(); ResultSet rs = con.createStatement().executeQuery( query ) )
		{
			return rs.next() ? rs.getString( 1 ) : null;
		}
	}

	@Test
	public void zipIsInstalled()
		throws Exception
	{
		assertTrue( installOutput, installOutput.contains( "Module(plugin) insttest installed" ) );
		// CONCAT_WS joins the columns with '/'. They come from the information element built by
		// moduleZip: the type attribute, the title text, then pack_server and pack_client.
		assertEquals( "module/Install test/ru.example.insttest.server/ru.example.insttest.client",
			one( "SELECT CONCAT_WS('/', type, title, pack_server, pack_client) FROM installed_modules WHERE name='insttest'" ) );
		assertEquals( "Install test task", one( "SELECT title FROM scheduled_class WHERE class='ru.example.insttest.server.Task'" ) );
		assertEquals( "first", readmeAfterInstall );
		assertEquals( "1", one( "SELECT value FROM setup WHERE name='20'" ) );
	}

	@Test
	public void updateInstallsAgainOnlyWhatIsInstalled()
		throws Exception
	{
		File set = new File( "update/" + SET );
		set.mkdirs();
		// Same module name as the installed one, carrying a different readme, so the update has to
		// replace a file.
		moduleZip( new File( set, "insttest_2.zip" ), "insttest", "3.5", "second" );
		// A module that was never installed; the update must skip it and leave no row for it.
		moduleZip( new File( set, "insttest-other_1.zip" ), "insttest-other", "3.5", "other" );
		String out = sh( "./bg_installer.sh update " + SET );
		assertTrue( out, out.contains( "Update module:insttest from insttest_2.zip" ) && out.contains( "Updated: 1" ) );
		assertTrue( out, out.contains( "Skip insttest-other_1.zip: module:insttest-other is not installed" ) );
		// the changed file is replaced, its old copy kept beside it
		assertEquals( "second", new String( Files.readAllBytes( new File( dir, "put/files/readme.txt" ).toPath() ), StandardCharsets.UTF_8 ) );
		assertTrue( out, out.contains( "Replaced files" ) );
		// Exactly one backup copy: the file names starting with readme.txt.bak. are counted,
		// whatever suffix follows.
		assertEquals( 1, new File( dir, "put/files" ).list( ( d, n ) -> n.startsWith( "readme.txt.bak." ) ).length );
		assertEquals( "0", one( "SELECT COUNT(*) FROM installed_modules WHERE name='insttest-other'" ) );
	}

	@Test
	public void wrongDescriptorVersionInstallsNothing()
		throws Exception
	{
		moduleZip( new File( dir, "insttest-old.zip" ), "insttest-old", "3.4", "x" );
		String out = sh( "./bg_installer.sh " + dir + "/insttest-old.zip" );
		assertTrue( out, out.contains( "version 3.4 is not supported" ) );
		assertEquals( "0", one( "SELECT COUNT(*) FROM installed_modules WHERE name='insttest-old'" ) );
	}

	@Test
	public void killhashForgetsOneId()
		throws Exception
	{
		try( Connection con = db() )
		{
			// Two hashes for m9901 and one for m9902, so the checks below can tell that only the
			// named id loses its rows.
			con.createStatement().executeUpdate( "INSERT IGNORE INTO installer_sql_hash (id, hash) VALUES ('m9901', 'a'), ('m9901', 'b'), ('m9902', 'a')" );
		}
		assertTrue( sh( "./bg_installer.sh killhash m9901" ).contains( "Hash killing for m9901 finished!" ) );
		assertEquals( "0", one( "SELECT COUNT(*) FROM installer_sql_hash WHERE id='m9901'" ) );
		assertEquals( "1", one( "SELECT COUNT(*) FROM installer_sql_hash WHERE id='m9902'" ) );
	}

	@Test
	public void installedModulesAndClientPacket()
		throws Exception
	{
		// the client archive stored for the module: one jar carrying its version properties
		ByteArrayOutputStream jar = new ByteArrayOutputStream();
		// The jar holds one properties entry. The expected list item takes build 42 from
		// build.number and version 2.1 from version.
		try( ZipOutputStream out = new ZipOutputStream( jar ) )
		{
			entry( out, "ru/seltevo/bgbilling/properties/insttest.properties", "name=insttest\nversion=2.1\nbuild.number=42\n" );
		}
		ByteArrayOutputStream clientZip = new ByteArrayOutputStream();
		// The stored client archive wraps the jar bytes as an entry named insttest_client.jar.
		try( ZipOutputStream out = new ZipOutputStream( clientZip ) )
		{
			out.putNextEntry( new ZipEntry( "insttest_client.jar" ) );
			out.write( jar.toByteArray() );
		}
		try( Connection con = db(); PreparedStatement ps = con.prepareStatement( "UPDATE installed_modules SET client_zip=? WHERE name='insttest'" ) )
		{
			ps.setBytes( 1, clientZip.toByteArray() );
			// Exactly one row is updated, which needs the insttest row written by the install in
			// the class setup.
			assertEquals( 1, ps.executeUpdate() );
		}
		String list = admin( "module=installer&action=GetInstalledModules" );
		assertTrue( list, list.contains( "<item build=\"42\" module_name=\"insttest\" name=\"insttest\" version=\"2.1\"/>" ) );
		assertTrue( admin( "module=installer&action=GetInstalledPlugins" ).contains( "<plugin_list" ) );
		// Read through a raw URL stream because the answer is binary; the bytes must equal the
		// stored archive exactly.
		try( InputStream in = new URL( BASE + "executer?user=admin&pswd=admin&module=installer&action=GetClientPacket&module_name=insttest" ).openStream() )
		{
			assertArrayEquals( clientZip.toByteArray(), in.readAllBytes() );
		}
		// A module name that climbs out with ../ must not return a zip. Zip data begins with the
		// bytes "PK".
		assertFalse( admin( "module=installer&action=GetClientPacket&module_name=../data" ).startsWith( "PK" ) );
	}
}
