/*
 * For an existing plugin id, writes a module element with its enabled flag and a config element
 * holding the stored config text split by stringToLines. The id "new", which is also the default,
 * writes nothing.
 */
package seltevo.billing.server.admin.plugincfg.action;

import seltevo.billing.server.ActionBase;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import org.w3c.dom.Element;

import ru.seltevo.bgbilling.common.BGException;

public class ActionGetPluginInfoConfig
    extends ActionBase
{

    public void doAction()
        throws SQLException, BGException
    {

// get params
String id = getParameter("id", "new");
if( !id.equals( "new" ) )
{

// create xml output
Element module = null;

	final String query = "SELECT t1.enabled" +
						 " FROM installed_modules as t1" +
						 " WHERE t1.id = ?" +
						 " AND t1.type='plugin'";
	PreparedStatement ps = con.prepareStatement( query );
	ps.setString( 1, id );
	ResultSet rs = ps.executeQuery( );
	// The module element is added only when the id names an installed plugin. The config query
	// runs regardless, so a non-new id always yields a config element, empty when there is no
	// config row.
	if( rs.next() )
	{
		module = createElement( rootNode, "module" );
		module.setAttribute( "enabled", rs.getString( 1 ) );
	}
	rs.close( );
	ps.close( );

	// create xml output
	Element config = createElement( rootNode, "config" );

	// read plugin config
	final String query2 = "SELECT config FROM plugin_config WHERE pid=? ";
	PreparedStatement ps2 = con.prepareStatement( query2 );
	ps2.setString( 1, id );
	// The first result set is already closed, so the variable can be reused for the second query.
	rs = ps2.executeQuery( );
	if( rs.next() )
	{
		stringToLines( config, rs.getString( 1 ) );
	}
	rs.close( );
	ps2.close( );

}

    }

}//public class ActionGetPluginInfoConfig extends ActionBase
