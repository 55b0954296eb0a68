/*
 * Deletes a global script by id. A missing or negative id is rejected. Otherwise the script's
 * stored backups are removed through the action's own connection, and then the script itself is
 * deleted through the context's connection set.
 */
package seltevo.billing.server.script.global.action;

import seltevo.billing.server.ActionBase;
import seltevo.billing.server.script.global.bean.GlobalScriptManager;

import java.sql.SQLException;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.common.BGIllegalArgumentException;
import ru.seltevo.bgbilling.kernel.base.server.DefaultContext;
import ru.seltevo.bgbilling.kernel.container.managed.ServerContext;
import ru.seltevo.bgbilling.kernel.script.server.bean.ScriptBackupManager;
import ru.seltevo.common.sql.ConnectionSet;

public class ActionDeleteGlobalScript extends ActionBase
{
	@Override
	public void doAction() throws SQLException, BGException
	{
		// The -1 default makes an absent parameter fail the check below, as any negative id does.
		int id = getIntParameter("id", -1);

		if (id < 0)
		{
			throw new BGIllegalArgumentException();
		}

		final DefaultContext context = ServerContext.get(DefaultContext.class);
        final ConnectionSet connectionSet = context.getConnectionSet();

        new ScriptBackupManager(con).deleteBackups(id, 0);
        new GlobalScriptManager(connectionSet).deleteScript(id);
	}
}
