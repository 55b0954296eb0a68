package seltevo.billing.server.installer;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.w3c.dom.Document;

import ru.seltevo.bgbilling.server.util.ServerUtils;
import ru.seltevo.bgbilling.server.util.Setup;
import ru.seltevo.common.Utils;
import ru.seltevo.common.XMLUtils;

/**
 * Installs a module (plugin) from its zip and prepares the database of a new module instance.
 * <ul>
 * <li>the zip holds module.xml at its root ({@link ModuleInf}); its resources/call elements name
 * the {@link InstallationCall} steps (PutFile, AddSchedulerTasks, ...) run in file order; the
 * module is then registered in installed_modules and the server is marked as needing a restart
 * (setup value "20", cleared at server start);</li>
 * <li>{@link #initModule(Connection, String, int)} runs the SQL of a module instance: resource
 * init.sql in the module's server package, statements separated by ";" at the end of a line,
 * "${mid}" replaced by the module id. Each statement runs once per instance: its MD5 is kept in
 * installer_sql_hash under the id "m&lt;mid&gt;" ("0" - kernel, "&lt;id&gt;" - plugin);</li>
 * <li>{@link #clearHashById(String)} forgets these hashes so the statements run again.</li>
 * </ul>
 */
public class InstallerModule
	extends InstallerBase
{
	/**
	 * Name of the zip's descriptor. Only an entry with exactly this name, at the zip root, is
	 * read.
	 */
	private static final String MODULE_XML = "module.xml";
	private static final String INIT_SQL = "init.sql";
	private static final String SETUP_KEY_MODULE_INSTALLED = "20";

	public InstallerModule( File zip, List<String> replacedFiles )
	{
		Setup setup = Setup.getSetup();
		try
		{
			// A zip without a root module.xml stops the install before any call runs and before
			// anything is registered.
			Document document = readModuleXml( zip );
			if( document == null )
			{
				System.out.println( "Error: " + MODULE_XML + " not found in " + zip );
				return;
			}

			ModuleInf inf = new ModuleInf( document );
			if( inf.hasErrors() )
			{
				System.out.println( MESSAGE_ERROR + ": wrong " + MODULE_XML );
				return;
			}

			for( String[] call : inf.getCalls() )
			{
				// A call name without a dot names a class of this package: "PutFile" becomes this
				// package + ".PutFile". A dotted name is used as the full class name.
				String className = call[0].indexOf( '.' ) < 0 ? InstallerModule.class.getPackage().getName() + "." + call[0] : call[0];
				System.out.print( "Call " + call[0] + "(" + call[1] + ")... " );
				try
				{
					// The class must extend InstallationCall and have a no-argument constructor;
					// otherwise the exception is reported for this step only.
					InstallationCall installationCall = Class.forName( className ).asSubclass( InstallationCall.class ).getDeclaredConstructor().newInstance();
					// Only PutFile gets the shared list of replaced files.
					if( installationCall instanceof PutFile )
					{
						( (PutFile)installationCall ).setReplacedList( replacedFiles );
					}
					installationCall.call( setup, zip, call[1] );
					System.out.println( MESSAGE_OK );
				}
				catch( Exception e )
				{
					// A failed call is printed and the next call runs; the module is still
					// registered after the loop.
					System.out.println( MESSAGE_ERROR + ": " + e );
				}
			}

			Connection con = setup.getDBConnectionFromPool();
			try
			{
				// Registering comes first: initModule reads pack_server from the installed_modules
				// row written here.
				register( con, inf, document );

				if( "module".equals( inf.getType() ) )
				{
					// instances of the module already created get the new statements of init.sql
					PreparedStatement ps = con.prepareStatement( "SELECT id FROM module WHERE name=?" );
					ps.setString( 1, inf.getName() );
					ResultSet rs = ps.executeQuery();
					// The ids are collected and the result set closed before initModule runs its
					// own queries on the same connection.
					List<Integer> mids = new ArrayList<Integer>();
					while( rs.next() )
					{
						mids.add( rs.getInt( 1 ) );
					}
					rs.close();
					ps.close();
					for( int mid : mids )
					{
						initModule( con, inf.getName(), mid );
					}
				}

				ServerUtils.setSetupValue( con, SETUP_KEY_MODULE_INSTALLED, "1" );
				// Nothing above is committed until this point; registration, init.sql statements
				// and the restart flag go together.
				commit( con );
				System.out.println( "Module(plugin) " + inf.getName() + " installed. Restart the server." );
			}
			finally
			{
				ServerUtils.closeConnection( con );
			}
		}
		catch( Exception e )
		{
			System.out.println( MESSAGE_ERROR + ": " + e.getMessage() );
			e.printStackTrace();
		}
	}

	/**
	 * Returns the parsed module.xml, or null when the zip has no such entry. The first matching
	 * entry wins.
	 */
	static Document readModuleXml( File zip )
		throws Exception
	{
		ZipInputStream zis = new ZipInputStream( new FileInputStream( zip ) );
		try
		{
			ZipEntry entry;
			while( ( entry = zis.getNextEntry() ) != null )
			{
				if( MODULE_XML.equals( entry.getName() ) )
				{
					// The entry is read fully into memory before the finally closes the stream.
					return XMLUtils.parseDocument( new ByteArrayInputStream( Utils.readByBlock( zis ) ) );
				}
			}
			return null;
		}
		finally
		{
			zis.close();
		}
	}

	/**
	 * Adds or updates the installed_modules row of the module (plugin) by name and type.
	 */
	private static void register( Connection con, ModuleInf inf, Document document )
		throws SQLException
	{
		// When the version attribute is missing, "" is stored; when the title is missing, the name
		// is stored. Both update and insert follow this.
		String version = XMLUtils.getAttribute( XMLUtils.selectElement( document, "/module/information" ), "version" );
		int id = 0;
		PreparedStatement ps = con.prepareStatement( "SELECT id FROM installed_modules WHERE name=? AND type=?" );
		ps.setString( 1, inf.getName() );
		ps.setString( 2, inf.getType() );
		ResultSet rs = ps.executeQuery();
		// Only the first row counts if several share the name and type.
		if( rs.next() )
		{
			id = rs.getInt( 1 );
		}
		rs.close();
		ps.close();

		if( id > 0 )
		{
			ps = con.prepareStatement( "UPDATE installed_modules SET title=?, version=?, pack_client=?, pack_server=?, enabled=1 WHERE id=?" );
			ps.setString( 1, inf.getTitle() == null ? inf.getName() : inf.getTitle() );
			ps.setString( 2, version == null ? "" : version );
			ps.setString( 3, inf.getPackageClient() );
			ps.setString( 4, inf.getPackageServer() );
			ps.setInt( 5, id );
			ps.executeUpdate();
			ps.close();
		}
		else
		{
			ps = con.prepareStatement( "INSERT INTO installed_modules (enabled, type, name, title, version, pack_client, pack_server) VALUES (1, ?, ?, ?, ?, ?, ?)",
				Statement.RETURN_GENERATED_KEYS );
			ps.setString( 1, inf.getType() );
			ps.setString( 2, inf.getName() );
			ps.setString( 3, inf.getTitle() == null ? inf.getName() : inf.getTitle() );
			ps.setString( 4, version == null ? "" : version );
			ps.setString( 5, inf.getPackageClient() );
			ps.setString( 6, inf.getPackageServer() );
			ps.executeUpdate();
			id = ServerUtils.lastInsertId( ps );
			ps.close();
		}

		// A plugin gets its row id, whether the row is new or updated; a module does not.
		if( "plugin".equals( inf.getType() ) )
		{
			inf.setPluginId( id );
		}
	}

	/**
	 * Runs the statements of the module's init.sql not yet run for this module instance.
	 * Nothing happens when the module is unknown or has no init.sql.
	 */
	public static void initModule( Connection con, String moduleName, int mid )
		throws SQLException
	{
		String packServer = null;
		// Only rows of type 'module' match, so a plugin name finds nothing and nothing runs.
		PreparedStatement ps = con.prepareStatement( "SELECT pack_server FROM installed_modules WHERE name=? AND type='module'" );
		ps.setString( 1, moduleName );
		ResultSet rs = ps.executeQuery();
		if( rs.next() )
		{
			packServer = rs.getString( 1 );
		}
		rs.close();
		ps.close();

		if( Utils.isBlankString( packServer ) )
		{
			return;
		}

		// pack_server "x.y" gives the classpath resource "/x/y/init.sql".
		String script = readResource( "/" + packServer.replace( '.', '/' ) + "/" + INIT_SQL );
		if( script == null )
		{
			return;
		}

		// For mid 7, the hash id is "m7" and every "${mid}" becomes "7" before the statements are
		// split and hashed.
		runScript( con, "m" + mid, script.replace( "${mid}", String.valueOf( mid ) ) );
	}

	/**
	 * Forgets the init.sql statements run for the module instance being deleted, so that a new
	 * instance with the same id runs them again.
	 */
	public static void uninstallModuleInstance( Connection con, String moduleName, int mid )
		throws SQLException
	{
		// Same id as initModule uses, "m" + mid. Nothing is committed here; the caller's
		// transaction decides.
		PreparedStatement ps = con.prepareStatement( "DELETE FROM installer_sql_hash WHERE id=?" );
		ps.setString( 1, "m" + mid );
		ps.executeUpdate();
		ps.close();
	}

	private static String readResource( String name )
	{
		// A missing resource and a read error both give null, and initModule then does nothing.
		InputStream is = InstallerModule.class.getResourceAsStream( name );
		if( is == null )
		{
			return null;
		}
		try
		{
			StringBuilder result = new StringBuilder();
			Reader reader = new InputStreamReader( is, StandardCharsets.UTF_8 );
			char[] buf = new char[4096];
			int len;
			while( ( len = reader.read( buf ) ) > 0 )
			{
				result.append( buf, 0, len );
			}
			reader.close();
			return result.toString();
		}
		catch( Exception e )
		{
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * Splits the script into statements and runs each one not yet recorded under hashId, recording
	 * it after it runs.
	 */
	private static void runScript( Connection con, String hashId, String script )
		throws SQLException
	{
		List<String> statements = new ArrayList<String>();
		StringBuilder current = new StringBuilder();
		for( String line : script.split( "\r?\n" ) )
		{
			String trimmed = line.trim();
			// Comment lines are dropped whole, even in the middle of a statement. A "--" after
			// code on the same line stays in the statement.
			if( trimmed.startsWith( "--" ) || trimmed.startsWith( "#" ) )
			{
				continue;
			}
			current.append( line ).append( '\n' );
			// A statement ends only at a line ending with ";". The line "A; B;" gives the one
			// statement "A; B".
			if( trimmed.endsWith( ";" ) )
			{
				String statement = current.toString().trim();
				// Only the final ";" is removed.
				statements.add( statement.substring( 0, statement.length() - 1 ) );
				current.setLength( 0 );
			}
		}
		// Text after the last ";" still runs as a statement.
		if( current.toString().trim().length() > 0 )
		{
			statements.add( current.toString().trim() );
		}

		PreparedStatement psCheck = con.prepareStatement( "SELECT 1 FROM installer_sql_hash WHERE id=? AND hash=?" );
		PreparedStatement psAdd = con.prepareStatement( "INSERT INTO installer_sql_hash (id, hash) VALUES (?, ?)" );
		Statement st = con.createStatement();
		try
		{
			for( String statement : statements )
			{
				// The hash covers the trimmed text after ${mid} replacement. Any change, even
				// inner whitespace, makes it a new statement that runs again. A statement repeated
				// in the script runs once.
				String hash = md5( statement );
				psCheck.setString( 1, hashId );
				psCheck.setString( 2, hash );
				ResultSet rs = psCheck.executeQuery();
				boolean done = rs.next();
				rs.close();
				if( done )
				{
					continue;
				}
				// If this throws, the hash is not stored and the script stops here, so a later run
				// tries this statement again.
				st.execute( statement );
				psAdd.setString( 1, hashId );
				psAdd.setString( 2, hash );
				psAdd.executeUpdate();
			}
		}
		finally
		{
			st.close();
			psCheck.close();
			psAdd.close();
		}
	}

	private static String md5( String text )
	{
		try
		{
			// Every Java platform must provide MD5, so the catch is not expected to fire.
			MessageDigest md = MessageDigest.getInstance( "MD5" );
			return Utils.bytesToHexString( md.digest( text.getBytes( StandardCharsets.UTF_8 ) ) );
		}
		catch( Exception e )
		{
			throw new IllegalStateException( e );
		}
	}

	/**
	 * Forgets which SQL statements were run for the id: "0" - kernel, "m&lt;mid&gt;" - module
	 * instance, "&lt;id&gt;" - plugin.
	 */
	public static void clearHashById( String id )
	{
		// Errors are printed, not thrown, and the connection is always closed.
		Connection con = Setup.getSetup().getDBConnectionFromPool();
		try
		{
			PreparedStatement ps = con.prepareStatement( "DELETE FROM installer_sql_hash WHERE id=?" );
			ps.setString( 1, id );
			ps.executeUpdate();
			ps.close();
			commit( con );
		}
		catch( SQLException e )
		{
			e.printStackTrace();
		}
		finally
		{
			ServerUtils.closeConnection( con );
		}
	}

	/**
	 * Prints the files the installation replaced; each old copy was saved beside it as
	 * &lt;file&gt;.bak.&lt;time&gt;.
	 */
	public static void replacedReport( List<String> replacedFiles )
	{
		// A null or empty list prints nothing.
		if( replacedFiles == null || replacedFiles.isEmpty() )
		{
			return;
		}
		System.out.println( "Replaced files (old copies saved as <file>.bak.<time>):" );
		for( String file : replacedFiles )
		{
			System.out.println( "\t" + file );
		}
	}

	private static void commit( Connection con )
		throws SQLException
	{
		// Under autocommit each statement is already committed, and a JDBC commit() would throw.
		if( !con.getAutoCommit() )
		{
			con.commit();
		}
	}
}
