/*
 * Builds the limit settings of one login in a module. It first lists the contract's services that
 * belong to that module, then adds each limit row of the login with its time conditions nested
 * inside. Limit elements are indexed by id in a map, and their ids are joined into a list for the
 * IN clause of the last query. That query's conditions are attached to the matching limit element
 * through the map.
 */
package seltevo.billing.server.call.action;

import seltevo.billing.common.TimeUtils;
import seltevo.billing.server.call.action.base.ActionBase;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;

import org.w3c.dom.Element;

import ru.seltevo.bgbilling.common.BGException;

public class ActionListServicesLimit extends ActionBase
{

	
	@Override
	public void doAction() throws SQLException, BGException
	{
		int mid = getIntParameter("mid", -1);
		int cid = getIntParameter("cid", -1);
		int lid = getIntParameter("lid", -1);
				
		// If any of the three ids is missing or negative, the call ends with an empty response.
		if( lid < 0 || mid < 0 || cid < 0)
			return;
		
		// список услуг по договору из таблицы contract_service
		Element listServices = createElement(rootNode,"services");

		// все услуги по договору из таблицы contract_service
		String query = 
			"SELECT t2.id, t2.title" +
			" FROM contract_service as t1, service as t2" +
			" WHERE t1.sid=t2.id and t1.cid=? and t2.mid=?";
		PreparedStatement ps = con.prepareStatement(query);
		ps.setInt(1, cid);
		ps.setInt(2, mid);
		ResultSet rs = ps.executeQuery();
		while (rs.next())
		{
			addListItem(listServices, rs.getString(1), rs.getString(2));
		}
		rs.close();
		ps.close();
		
		Element limit = createElement(rootNode,"limit");
	
		// ограничения по услугам из user_login_limit_<mid>
		Map<String, Element> services = new HashMap<String, Element>();
		// идентификаторы ограничений через запятую для выборки из user_login_condition_<mid>
		StringBuffer buf = new StringBuffer();
	
		// ORDER BY num fixes the order of the service elements, since the DOM keeps insertion
		// order.
		query = "SELECT id, sid, date1, date2, param1, param2, comment, type_con"
				+ " FROM user_login_limit_" + mid
				+ " WHERE lid=? ORDER BY num";
		ps = con.prepareStatement(query);
		ps.setInt(1, lid);
		rs = ps.executeQuery();
		while (rs.next())
		{
			String id = rs.getString(1);
			// The separator goes before every id but the first, so ids 4, 7 and 9 give "4, 7, 9".
			if( buf.length() > 0)
				buf.append(", ");
			buf.append(id);
			Element service = createElement(limit, "service");
			service.setAttribute("id", id);
			service.setAttribute("sid", rs.getString(2));
			service.setAttribute("date1", TimeUtils.formatDate(rs.getDate(3)));
			service.setAttribute("date2", TimeUtils.formatDate(rs.getDate(4)));
			service.setAttribute("param1", rs.getString(5));
			service.setAttribute("param2", rs.getString(6));
			service.setAttribute("comment", rs.getString(7));
			service.setAttribute("type", rs.getString(8));
			services.put(id, service);
		}
		rs.close();
		ps.close();
		
		// ограничения по времени по услугам из user_login_condition_<mid>
		if( buf.length() > 0)
		{
			// This runs only when buf has at least one id, so the IN clause is never sent with an
			// empty list.
			query = "SELECT llid, hh, dw, dm, mm"
				+ " FROM user_login_condition_" + mid
				+ " WHERE llid IN ( " + buf.toString() + " )" ;
			ps = con.prepareStatement(query);
			rs = ps.executeQuery();
			while (rs.next())
			{
				String id = rs.getString(1);
				Element service = services.get(id);
				// A condition whose llid has no limit element is ignored, and several conditions
				// for one limit each become a separate item.
				if( service != null)
				{
					Element item = createElement(service, "item");
					item.setAttribute("hh", rs.getString("hh"));
					item.setAttribute("dw", rs.getString("dw"));
					item.setAttribute("dm", rs.getString("dm"));
					item.setAttribute("mm", rs.getString("mm"));
				}
			}
			rs.close();
			ps.close();
		}

	}

}
