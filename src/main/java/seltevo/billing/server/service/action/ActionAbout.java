/*
 * Builds an informational XML report in two parts. The first is one "module" element for each
 * installed module or plugin name read from the database. The second is a "server" element
 * describing the running OS and JVM, followed by the server's own version data. Every name is
 * looked up through VersionInfo, so module entries and the server entry carry the same four
 * version attributes.
 */
package seltevo.billing.server.service.action;

import seltevo.billing.common.VersionInfo;
import seltevo.billing.server.service.action.base.ActionBase;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import org.w3c.dom.Element;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.common.Utils;

public class ActionAbout extends ActionBase
{
	@Override
	public void doAction( ) throws SQLException, BGException
	{
		Element modules = createElement( rootNode, "modules" );
		// Only rows typed 'module' or 'plugin' are listed, and they are sorted by name, so the
		// client receives modules in alphabetical order.
		String query = "SELECT name FROM installed_modules WHERE type IN ('module', 'plugin') ORDER BY name";
		Statement st = con.createStatement( );
		ResultSet rs = st.executeQuery( query );
		while( rs.next( ) )
		{
			String name = rs.getString( 1 );
			Element element = createElement( modules, "module" );
			element.setAttribute( "name", name );
			VersionInfo vi = VersionInfo.getVersionInfo( name );
			element.setAttribute( "version", vi.getVersion( ) );
			element.setAttribute( "build.time", vi.getBuildTime( ) );
			element.setAttribute( "build.number", vi.getBuildNumber( ) );
			element.setAttribute( "versionstring", vi.getVersionString( ) );
		}
		rs.close( );
		st.close( );
		
		Element server = createElement( rootNode, "server" );
		server.setAttribute( "server","os: "+System.getProperty("os.name")
		                       +"; java: "+System.getProperty("java.vm.name")
		                       +", v."+System.getProperty("java.version") );
		
		// A failed Java check does not abort the action. Its message is appended to the existing
		// "server" attribute on a new line after a fixed prefix, so the report is still produced.
		try
		{
		    Utils.checkJava( );
		}
		catch( BGException e )
		{
		    server.setAttribute( "server", server.getAttribute( "server" ) + "\n    ВНИМАНИЕ: " + e.getMessage( ) );
		}
		


		// This is the same VersionInfo lookup used for each module, here with the fixed key
		// "server".
		VersionInfo vi = VersionInfo.getVersionInfo( "server" );
		server.setAttribute( "version", vi.getVersion( ) );
		server.setAttribute( "build.time", vi.getBuildTime( ) );
		server.setAttribute( "build.number", vi.getBuildNumber( ) );
		server.setAttribute( "versionstring", vi.getVersionString( ) );
	}
}
