/*
 * Lists every installed plugin as a row element with fixed attribute names: f0 id, f1 title, f2
 * version, f3 a status label and f4 name. The attributes do not follow the column order of the
 * query.
 */
package seltevo.billing.server.admin.plugincfg.action;

import seltevo.billing.server.ActionBase;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import org.w3c.dom.Element;

import ru.seltevo.bgbilling.common.BGException;

public class ActionGetPlugins
    extends ActionBase
{

    public void doAction()
        throws SQLException, BGException
    {

// create xml output
Element table = createElement( rootNode, "table" );
Element data = createElement( table, "data" );

final String query = "SELECT t1.id, t1.title, t1.name, t1.version, t1.enabled" +
					 " FROM installed_modules as t1" +
					 " WHERE type='plugin'";
PreparedStatement ps = con.prepareStatement( query );
ResultSet rs = ps.executeQuery( );
while( rs.next() )
{
	Element row = createElement( data, "row" );
	row.setAttribute( "f0", rs.getString( 1 ) );
	row.setAttribute( "f1", rs.getString( 2 ) );
	row.setAttribute( "f2", rs.getString( 4 ) );
	// Enabled text "1" selects the first of two fixed labels, and any other value selects the
	// second.
	row.setAttribute( "f3", rs.getString( 5 ).equals("1") ? "включен" : "выключен" );
	row.setAttribute( "f4", rs.getString( 3 ) );
}
rs.close( );
ps.close( );

    }

}//public class ActionGetPlugins extends ActionBase
