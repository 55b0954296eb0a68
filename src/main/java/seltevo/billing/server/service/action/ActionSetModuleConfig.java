/*
 * Makes one saved configuration the active one for a module and then announces the change after
 * commit.
 */
package seltevo.billing.server.service.action;

import seltevo.billing.server.service.action.base.ActionBase;

import java.sql.PreparedStatement;

import ru.seltevo.bgbilling.kernel.event.EventProcessor;
import ru.seltevo.bgbilling.kernel.event.events.system.ModuleConfigModifiedEvent;

/**
 * Устанавливает заданную конфигурацию активной.
 */
public class ActionSetModuleConfig extends ActionBase
{
	@Override
	public void doAction() throws Exception
	{
        int config_id = getIntParameter("config_id", 0);
        int mid = getIntParameter("mid", -1);

        // config_id defaults to 0, so without it the action still runs and sets id 0 active.
        if (config_id < 0 || mid < 0)
        {
            return;
        }

        // Clearing the current active row first keeps at most one active row per mid from these
        // updates. Reversed, this statement would also reset the newly activated row, since it
        // would then match active=1 and mid.
        String query = "UPDATE module_config SET active=0 WHERE active=1 and mid=?";
        PreparedStatement ps = con.prepareStatement(query);
        ps.setInt(1, mid);
        ps.executeUpdate();
        ps.close();

        // This update filters on id only, so mid serves here to clear the previous active row and
        // to label the event.
        query = "UPDATE module_config SET active=1 WHERE id=?";
        ps = con.prepareStatement(query);
        ps.setInt(1, config_id);
        ps.executeUpdate();
        ps.close();

        EventProcessor.getInstance().publishAfterCommit( new ModuleConfigModifiedEvent( mid, userID ));
	}
}
