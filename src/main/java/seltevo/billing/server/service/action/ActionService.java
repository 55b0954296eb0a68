/*
 * Prepares an edit form for one service. It returns a list of base modules headed by a zero
 * placeholder, followed, for an existing service, by an "item" element with its id, module id and
 * title. The id "new" yields only the list, and a missing id yields nothing.
 */
package seltevo.billing.server.service.action;

import seltevo.billing.server.service.action.base.ActionBase;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import org.w3c.dom.Element;

import ru.seltevo.bgbilling.common.BGException;

public class ActionService extends ActionBase
{
	@Override
	public void doAction() throws SQLException, BGException
	{
		String id=getParameter("id");
		if(id==null) return;
		Element baseServices=createElement( rootNode, "baseServices" );
		addListItem( baseServices, "service", "0", "выберите базовую услугу" );
		// Modules are read from the module table sorted by title; the "0" item is added first as
		// the unselected choice.
		String query="select id, title from module order by title";
		PreparedStatement ps=con.prepareStatement(query);
		ResultSet rs=ps.executeQuery( );
		while(rs.next())
		{
			addListItem( baseServices, "service", rs.getString(1), rs.getString(2) );
		}
		rs.close();
		ps.close();
		if(!("new".equals(id)))
		{
			// id is bound as a string, so any text is accepted; an id with no matching row simply
			// produces no item.
			query="select * from service where id=?";
			ps=con.prepareStatement( query );
			ps.setString(1, id);
			rs=ps.executeQuery( );
			while(rs.next())
			{
				Element service=createElement( rootNode, "item" );
				service.setAttribute("id", rs.getString("id"));
				service.setAttribute("mid", rs.getString("mid"));
				service.setAttribute("name", rs.getString("title"));
			}
			rs.close();
			ps.close();
		}

	}
}
