/*
 * Reads a module_config row by config_id into a config element. The title goes into an attribute,
 * and the stored config text becomes one row element per newline-separated line, each holding that
 * line as a text node.
 */
package seltevo.billing.server.call.action;

import seltevo.billing.server.call.action.base.ActionBase;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.StringTokenizer;

import org.w3c.dom.Element;

import ru.seltevo.common.XMLUtils;

public class ActionGetModuleConfig extends ActionBase
{
	@Override
	public void doAction() throws SQLException
	{
        int mid = getIntParameter( "mid", -1 );
        int config_id = getIntParameter( "config_id", 0 );
        // A missing config_id defaults to 0 and still runs the query; a missing mid returns before
        // any element is created.
        if(  mid < 0 || config_id < 0 )
			return;

		Element config = createElement( rootNode, "config" );

        String query = "SELECT title, config FROM module_config WHERE id=? ";
        PreparedStatement ps = con.prepareStatement( query );
		ps.setInt( 1, config_id );
		ResultSet rs = ps.executeQuery();
		// With no matching row the config element stays empty; if more than one row came back, the
		// last title would win and the lines of all rows would be added.
		while( rs.next() )
		{
			config.setAttribute( "title", rs.getString( 1 ) );
			// Only '\n' separates lines, so a "\r" at the end of a line stays in its text, and
			// empty lines are skipped.
			StringTokenizer st = new StringTokenizer( rs.getString( 2 ), "\n" );
			while( st.hasMoreTokens() )
			{
				Element row = createElement( config, "row" );
				XMLUtils.createTextNode( row, st.nextToken() );
			}
		}
		rs.close();
		ps.close();
	}
}
