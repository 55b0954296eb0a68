package seltevo.billing.server.installer;

import java.io.File;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.w3c.dom.Document;

import ru.seltevo.bgbilling.server.util.ServerUtils;
import ru.seltevo.bgbilling.server.util.Setup;
import ru.seltevo.common.XMLUtils;

/**
 * "update [set]" of the installer: updates every installed module (plugin) from the module zips
 * of the update folder - update/ in the working folder, or its subfolder update/&lt;set&gt; for a
 * set. A zip whose module.xml names an installed module (plugin) of the same type is installed
 * again with {@link InstallerModule}; zips of modules not installed are skipped (install them by
 * name), installed modules without a zip are left as they are.
 */
public class Update
	extends InstallerBase
{
	public static final String UPDATE_DIR = "update";

	public Update()
	{
		this( null );
	}

	public Update( String set )
	{
		// Set "a" gives update/a, relative to the working folder.
		File dir = set == null ? new File( UPDATE_DIR ) : new File( UPDATE_DIR, set );
		System.out.println( "Updating installed modules from " + dir.getAbsolutePath() );

		// Null when the folder is missing or is not a folder.
		File[] zips = dir.listFiles();
		if( zips == null )
		{
			System.out.println( MESSAGE_ERROR + ": folder " + dir + " not found" );
			return;
		}
		// Zips are installed in path-name order.
		Arrays.sort( zips );

		// A database error leaves this empty, so every zip is skipped.
		Set<String> installed = getInstalled();
		// One list collects the files of all installs and is reported once at the end.
		List<String> replacedFiles = new ArrayList<String>();
		int updated = 0;
		for( File zip : zips )
		{
			if( !zip.isFile() || !zip.getName().endsWith( ".zip" ) )
			{
				continue;
			}
			String key = null;
			try
			{
				Document document = InstallerModule.readModuleXml( zip );
				if( document != null )
				{
					// Same "type:name" form as getInstalled builds, so both sides compare equal.
					key = XMLUtils.selectText( document, "/module/information/@type" ) + ":"
						+ XMLUtils.selectText( document, "/module/information/@name" );
				}
			}
			catch( Exception e )
			{
				System.out.println( MESSAGE_ERROR + ": " + zip.getName() + ": " + e.getMessage() );
				continue;
			}
			if( key == null || !installed.contains( key ) )
			{
				System.out.println( "Skip " + zip.getName() + ": " + ( key == null ? "no module.xml" : key + " is not installed" ) );
				continue;
			}
			System.out.println( "Update " + key + " from " + zip.getName() );
			// The installer prints its own errors; the zip is counted as updated either way.
			new InstallerModule( zip, replacedFiles );
			updated++;
		}
		InstallerModule.replacedReport( replacedFiles );
		System.out.println( "Updated: " + updated );
	}

	/**
	 * "type:name" of every installed module and plugin.
	 */
	private static Set<String> getInstalled()
	{
		Set<String> result = new HashSet<String>();
		Connection con = Setup.getSetup().getDBConnectionFromPool();
		try
		{
			PreparedStatement ps = con.prepareStatement( "SELECT type, name FROM installed_modules" );
			ResultSet rs = ps.executeQuery();
			while( rs.next() )
			{
				result.add( rs.getString( 1 ) + ":" + rs.getString( 2 ) );
			}
			rs.close();
			ps.close();
		}
		catch( Exception e )
		{
			System.out.println( MESSAGE_ERROR + ": " + e.getMessage() );
		}
		finally
		{
			ServerUtils.closeConnection( con );
		}
		return result;
	}
}
