/*
 * Lists the saved configurations of one module, newest first, as table rows and marks which one is
 * active. Each row holds the id, an empty f1, the formatted save time, the title, and the title of
 * the saving user looked up by uid in UserMap. The active configuration's id goes on a separate
 * "config" element.
 */
package seltevo.billing.server.service.action;

import seltevo.billing.common.TimeUtils;
import seltevo.billing.server.ActionBase;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import org.w3c.dom.Element;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.server.util.UserMap;

/**
 * Получает информацию о ранее сохраненной конфигурациях.
 */
public class ActionModuleInfo extends ActionBase
{
	@Override
	public void doAction() throws SQLException, BGException
	{
        int mid = getIntParameter("mid", -1);

        // Any negative mid, including the -1 default, returns nothing.
        if (mid <= -1)
        {
            return;
        }

        ResultSet rs = null;

        Element config = createElement(rootNode, "config");
        Element table = createElement(rootNode, "table");
        Element data = createElement(table, "data");

        String config_id = null;
        String query = "SELECT id, dt, title, uid, active FROM module_config WHERE mid=? ORDER BY dt desc";
        PreparedStatement ps = con.prepareStatement(query);
        ps.setInt(1, mid);
        rs = ps.executeQuery();
        while (rs.next())
        {
            Element row = createElement(data, "row");
            config_id = rs.getString(1);
            row.setAttribute("f0", config_id);
            row.setAttribute("f1", "");
            row.setAttribute("f2", TimeUtils.formatFullDate(rs.getTimestamp(2)));
            row.setAttribute("f3", rs.getString(3));
            row.setAttribute("f4", UserMap.getUser(new Integer(rs.getInt(4))).getTitle());
            // If several rows have active = 1, the attribute is overwritten each time, so the last
            // in date order (the oldest) remains. With none active, "config" has no config_id
            // attribute.
            if (rs.getInt(5) == 1)
            {
                config.setAttribute("config_id", config_id);
            }
        }
        rs.close();
        ps.close();
	}
}
