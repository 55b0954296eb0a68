/*
 * Deletes one saved module configuration row by its id and then announces a configuration change
 * for the given module.
 */
package seltevo.billing.server.service.action;

import seltevo.billing.server.service.action.base.ActionBase;

import java.sql.PreparedStatement;

import ru.seltevo.bgbilling.kernel.event.EventProcessor;
import ru.seltevo.bgbilling.kernel.event.events.system.ModuleConfigModifiedEvent;

/**
 * Удаляет сохраненную конфигурацию.
 */
public class ActionDeleteModuleConfig extends ActionBase
{
	@Override
	public void doAction() throws Exception
	{
        int config_id = getIntParameter("config_id", -1);
        int mid = getIntParameter("mid", -1);

        // Both parameters default to -1, so the action silently does nothing unless both are
        // supplied and non-negative; no exception is raised.
        if (mid < 0 || config_id < 0)
        {
            return;
        }

        // The delete filters on id alone; mid is used only to label the event.
        String query = "DELETE FROM module_config WHERE id=?";
        PreparedStatement ps = con.prepareStatement(query);
        ps.setInt( 1, config_id);
        ps.executeUpdate();
        ps.close( );

        // The event is registered with publishAfterCommit, so it is tied to the transaction commit
        // rather than sent immediately.
        EventProcessor.getInstance().publishAfterCommit( new ModuleConfigModifiedEvent( mid, userID ));
	}
}
