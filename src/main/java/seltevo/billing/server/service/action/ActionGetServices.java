/*
 * Returns the services of one module as a table of rows, with id, title and the isusing flag in f0
 * to f2, ordered by title.
 */
package seltevo.billing.server.service.action;

import seltevo.billing.server.service.action.base.ActionBase;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import org.w3c.dom.Element;

import ru.seltevo.bgbilling.common.BGException;

public class ActionGetServices extends ActionBase
{

	@Override
	public void doAction() throws SQLException, BGException
	{
		int mid = getIntParameter("mid", -1);
		
		// Only a positive mid produces output. The -1 default and 0 both leave the response empty,
		// without even a table element.
		if(mid>0)
		{
			Element table = createElement(rootNode, "table");
			Element data = createElement(table, "data");
			String query="SELECT id, title, isusing FROM service WHERE mid = ? ORDER BY title";
			PreparedStatement ps = con.prepareStatement(query);
			ps.setInt(1, mid);
			ResultSet rs = ps.executeQuery( );
			while (rs.next())
			{
				Element row = createElement( data, "row" );
				row.setAttribute("f0", rs.getString(1));
				row.setAttribute("f1", rs.getString(2));
				row.setAttribute("f2", rs.getString(3));
			}
			rs.close( );
			ps.close( );
		}
	}

}
