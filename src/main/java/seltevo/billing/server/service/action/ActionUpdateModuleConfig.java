/*
 * Saves configuration text for a module and returns a "config" element describing the stored
 * entry, then announces the change. It creates a new row when config_id is absent or not positive,
 * and otherwise overwrites that row. The returned element carries the title, user name, save time
 * and id. The time comes from the server clock while the row uses the database now(), so the two
 * values can differ slightly.
 */
package seltevo.billing.server.service.action;

import seltevo.billing.common.TimeUtils;
import seltevo.billing.server.service.action.base.ActionBase;

import java.sql.PreparedStatement;
import java.sql.Timestamp;
import java.util.Date;

import org.w3c.dom.Element;

import ru.seltevo.bgbilling.kernel.event.EventProcessor;
import ru.seltevo.bgbilling.kernel.event.events.system.ModuleConfigModifiedEvent;
import ru.seltevo.bgbilling.server.util.ServerUtils;

/**
 * Обновляет текущую или записывает новую конфигурацию сервера в заданном разделе.
 */
public class ActionUpdateModuleConfig extends ActionBase
{
	@Override
	public void doAction() throws Exception
	{
        int config_id = getIntParameter("config_id", 0);
        int mid = getIntParameter("mid", -1);
        String title = getParameter("title");
        String config = getParameter("config");

        // mid, title and config are all required; if any is missing the action returns with no
        // output and no error.
        if (mid < 0 || title == null || config == null)
        {
            return;
        }

        String query = "";

        Element configElement = createElement(rootNode, "config");
        configElement.setAttribute("title", title);
        configElement.setAttribute("user", userName);
        Date now = new Date();
        Timestamp ts = new Timestamp(now.getTime());
        configElement.setAttribute("dt", TimeUtils.formatFullDate(ts));

        // New rows get a null id so the database assigns one, and are stored inactive (active 0);
        // activation is a separate action.
        if (config_id <= 0)
        {
            query = "INSERT INTO module_config (id, mid, dt, title, uid, config, active) VALUES ( null, ?, now(), ?, ?, ?,0 )";
            PreparedStatement ps = con.prepareStatement(query);
            ps.setInt(1, mid);
            ps.setString(2, title);
            ps.setInt(3, userID);
            ps.setString(4, config);
            ps.executeUpdate();
            ps.close();

            // lastInsertId is read on the same connection right after the insert, so it reports
            // this row's generated id.
            configElement.setAttribute("id", String.valueOf(ServerUtils.lastInsertId(con)));
        }
        else
        {
            // Only the time, title, author and text are replaced; mid and active stay as they
            // were. A config_id with no matching row changes nothing, yet its id is still echoed
            // back.
            query = "UPDATE module_config  SET dt=now(), title=?, uid=?, config=? WHERE id=?";
            PreparedStatement ps = con.prepareStatement(query);
            ps.setString(1, title);
            ps.setInt(2, userID);
            ps.setString(3, config);
            ps.setInt(4, config_id);
            ps.executeUpdate();
            ps.close();

            configElement.setAttribute("id", String.valueOf(config_id));
        }

        EventProcessor.getInstance().publishAfterCommit( new ModuleConfigModifiedEvent( mid, userID ));
	}
}
