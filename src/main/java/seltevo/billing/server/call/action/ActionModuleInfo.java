/*
 * Returns the saved configurations of one module and marks the active one. It first loads every
 * user id and login into a map, then writes the active config id onto the config element. Finally
 * it lists every config of the module, newest first, as table rows whose f4 shows the login looked
 * up from that map.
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

public class ActionModuleInfo extends ActionBase
{

	/**
	 * Возвращает список конфигураций модуля и текущую конфигурацию
	 */
	@Override
	public void doAction() throws SQLException, BGException
	{
		// идентификатор модуля
		int mid = getIntParameter("mid", -1);
		
		// A negative mid returns before any query or element is created, so the response stays
		// empty.
		if (mid < 0)
		{
			return;
		}
		
		// The user logins are loaded before the listing so that each row resolves its uid from
		// memory.
		Map<String, String> users = new HashMap<String, String>();
		String query = "SELECT id, login FROM user";
		PreparedStatement ps = con.prepareStatement(query);
		ResultSet rs = ps.executeQuery();
		while (rs.next())
		{
			users.put(rs.getString(1), rs.getString(2));
		}
		rs.close();
		ps.close();
				
		Element table = createElement(rootNode, "table");
		Element config = createElement(rootNode, "config");		
		Element data = createElement(table,"data");

		query = "SELECT id FROM module_config WHERE mid=? AND active=1";
		ps = con.prepareStatement(query);
		ps.setInt(1, mid);
		rs = ps.executeQuery();
		// If the module has no active config, config_id stays an empty string.
		String config_id = "";
		// If several configs are active, only the first row returned is used.
		if (rs.next())
		{
			config_id = rs.getString(1);
		}
		rs.close();
		ps.close();
		config.setAttribute("config_id", config_id);
		
		query = "SELECT id, dt, title, uid"+
			" FROM module_config" +
			" WHERE mid=? ORDER BY dt desc";
		ps = con.prepareStatement(query);
		ps.setInt(1, mid);
		rs = ps.executeQuery();
		while (rs.next())
		{
			Element row = createElement(data,"row");
			row.setAttribute("f0", rs.getString(1));
			// The f1 attribute is set to an empty string on every row.
			row.setAttribute("f1", "");
			row.setAttribute("f2", TimeUtils.formatFullDate(rs.getTimestamp(2)));
			row.setAttribute("f3", rs.getString(3));
			String userName = users.get(rs.getString(4));
			// A uid that is not in the map is shown as "???".
			row.setAttribute("f4", userName == null ? "???" : userName);
		}
		rs.close();
		ps.close();
		
	}
}
