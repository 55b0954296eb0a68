/*
 * Loads one saved module configuration by id and returns its title and its text, with the text
 * split into one "row" element per line.
 */
package seltevo.billing.server.service.action;

import seltevo.billing.server.service.action.base.ActionBase;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.StringTokenizer;

import org.w3c.dom.Element;

import ru.seltevo.common.XMLUtils;

/**
 * Получает сохраненную конфигурацию.
 */
public class ActionGetModuleConfig extends ActionBase
{
	@Override
	public void doAction() throws SQLException
	{
        int mid = getIntParameter("mid", -1);
        int config_id = getIntParameter("config_id", 0);

        // config_id defaults to 0 rather than -1, so a request without it passes this check and
        // queries id 0. Only a missing mid or a negative value returns nothing.
        if (mid < 0 || config_id < 0)
        {
            return;
        }

        // The "config" element is created before the query, so it appears even when no row
        // matches, just without a title.
        Element config = createElement(rootNode, "config");

        String query = "SELECT title, config FROM module_config WHERE id=? ";
        PreparedStatement ps = con.prepareStatement(query);
        ps.setInt(1, config_id);
        ResultSet rs = ps.executeQuery();
        while (rs.next())
        {
            config.setAttribute("title", rs.getString(1));
            // StringTokenizer skips empty tokens, so blank lines in the stored text produce no
            // rows, and a trailing carriage return would stay inside a line.
            StringTokenizer st = new StringTokenizer(rs.getString(2), "\n");
            while (st.hasMoreTokens())
            {
                Element row = createElement(config, "row");
                XMLUtils.createTextNode(row, st.nextToken());
            }
        }
        rs.close();
        ps.close();
	}
}
