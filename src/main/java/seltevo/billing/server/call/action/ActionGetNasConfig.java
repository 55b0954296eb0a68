/*
 * Reads one configuration record of a module from its per-module table by id and puts the record's
 * title, plus its text split into lines by stringToLines, under a config element of the response.
 */
package seltevo.billing.server.call.action;

import seltevo.billing.server.call.action.base.ActionBase;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import org.w3c.dom.Element;

public class ActionGetNasConfig extends ActionBase
{

	/**
	 * Возвращает текст конфигурации оборудования из параметра
	 */
	@Override
	public void doAction() throws SQLException
	{
		// идентификатор модуля, требуется для таблицы конфигураций
		int mid = getIntParameter("mid", -1);
		// идентификатор текста конфигурации
		int config_id = getIntParameter("config_id", 0);
		// A negative mid, as when the parameter is absent, returns before any element is created.
		if (mid < 0 || config_id < 0)
		{
			return;
		}
		
		Element config = createElement(rootNode, "config");
		
		String query = 
			"SELECT title, config FROM nas_config_"+mid+" WHERE id=? LIMIT 1";
		
		PreparedStatement ps = con.prepareStatement(query);
		ps.setInt(1, config_id);
		ResultSet rs = ps.executeQuery();
		// With LIMIT 1 this runs at most once; when no id matches, the config element stays empty.
		while (rs.next())
		{
			config.setAttribute("title", rs.getString(1));
			stringToLines(config, rs.getString(2));
		}
		rs.close();
		ps.close();
		
	}

}
