/*
 * Lists the services linked to one nas_id as table rows by joining each link with its service
 * record. Each row carries the link id, the link's two params joined by " - ", the service title
 * and the service id.
 */
package seltevo.billing.server.call.action;

import seltevo.billing.server.call.action.base.ActionBase;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import org.w3c.dom.Element;

public class ActionGetNasServices extends ActionBase
{

	/**
	 * Возвращает список услуг в поставщиках
	 */
	@Override
	public void doAction() throws SQLException
	{
		// идентификатор поставщика
		int nas_id = getIntParameter("nas_id", -1);
		
		// создать элемент для передачи данных
		Element table = createElement(rootNode,"table");
		Element data = createElement(table,"data");
		
		// The table and data elements exist before this check, so a missing or non-positive nas_id
		// still answers with an empty table.
		if (nas_id <= 0)
		{
			return;
		}
		
		// запрос списка услуг
		String query = 
			"SELECT t1.id, t1.param1, t1.param2, t2.title, t2.id FROM nas_service_link as t1, service as t2 "+
			" WHERE t1.nas_id=? and t2.id=t1.sid";
			
		PreparedStatement ps = con.prepareStatement(query);
		ps.setInt(1, nas_id);
		ResultSet rs = ps.executeQuery();
		// f steps through the five columns and is reset after each row; the two f++ calls in f1
		// run left to right, so param1 comes before param2.
		int f = 1;
		while (rs.next())
		{			
			Element row = createElement(data,"row");
			row.setAttribute("f0", rs.getString(f++));
			row.setAttribute("f1", rs.getString(f++)+" - "+rs.getString(f++));
			row.setAttribute("f2", rs.getString(f++));
			row.setAttribute("f3", rs.getString(f++));
			f = 1;
		}
		rs.close();
		ps.close();
		
	}
}
