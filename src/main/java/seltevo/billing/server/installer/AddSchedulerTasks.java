/*
 * Registers scheduled task classes listed in one entry of an installation zip into the
 * scheduled_class table. It scans the zip for the entry whose name equals param and reads it as
 * UTF-8 lines. Each line holding exactly two tab-separated tokens, class name then title, is
 * checked with a select and inserted only if the class is absent, so rerunning the same list adds
 * no duplicate rows. Errors are printed, and the pooled connection is released in finally.
 */
package seltevo.billing.server.installer;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.StringTokenizer;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import ru.seltevo.bgbilling.server.util.ServerUtils;
import ru.seltevo.bgbilling.server.util.Setup;

public class AddSchedulerTasks implements InstallationCall
{

	@Override
	public boolean call( Setup setup, File zip, String param )
	{
		boolean result = false;
		Connection con = setup.getDBConnectionFromPool();
		
		String query = null;
		PreparedStatement psSelect = null;
		PreparedStatement psInsert = null;
		try
		{
			query = "SELECT class FROM scheduled_class WHERE class=?";
			psSelect = con.prepareStatement( query );
			
			query = "INSERT INTO scheduled_class( title, class ) VALUES(?, ?)";
			psInsert = con.prepareStatement( query );
			
			FileInputStream fis = new FileInputStream( zip );
			ZipInputStream zis = new ZipInputStream( fis );
			ZipEntry ze = null;
			while( (ze = zis.getNextEntry()) != null )
			{
				if( ze.getName().equals( param ) )
				{
					// The zip stream yields only the current entry's bytes, so readLine returns
					// null at that entry's end.
					BufferedReader br = new BufferedReader( new InputStreamReader( zis, "UTF-8" ) );
					String line = null;
					while( (line = br.readLine()) != null )
					{
						// StringTokenizer merges consecutive tabs, so "a.b.Task\t\tNightly" still
						// gives two tokens, while a line with three fields is skipped.
						StringTokenizer st = new StringTokenizer( line, "\t" );
						if( st.countTokens() != 2 )
							continue;
						
						String className = st.nextToken();
						String title = st.nextToken();
						
						psSelect.setString( 1, className );
						ResultSet rs = psSelect.executeQuery();
						if( rs.next() )
						{
							System.out.println( "Scheduled class " + className + " already exists!" );
							continue;
						}
						
						// Title binds first and class second, matching the column order in the
						// insert query.
						psInsert.setString( 1, title );
						psInsert.setString( 2, className );
						if( psInsert.executeUpdate() > 0 )
							System.out.println( "Scheduled class " + className + " inserted into database." );
					}
				}
			}
			fis.close();
		}
		catch( Exception ex )
		{
			System.out.println( "Error in call: " + ex.getMessage() );
		}
		finally
		{
			// Runs on success or failure, so the connection always goes back to the pool.
			ServerUtils.closeConnection( con );
		}
		return result;
	}

}
