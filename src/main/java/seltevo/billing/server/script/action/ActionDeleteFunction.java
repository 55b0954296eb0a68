/*
 * Deletes a script function named by the "id" request parameter. Its backups are removed first,
 * then the function row, and the transaction is committed. Only after the commit is a
 * ScriptFunctionModifiedEvent published, so listeners reload a state that is already stored.
 */
package seltevo.billing.server.script.action;

import seltevo.billing.server.ActionBase;
import seltevo.billing.server.script.bean.FunctionManager;

import java.sql.SQLException;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.kernel.event.EventProcessor;
import ru.seltevo.bgbilling.kernel.script.common.ScriptFunctionModifiedEvent;
import ru.seltevo.bgbilling.kernel.script.server.bean.ScriptBackupManager;

public class ActionDeleteFunction extends ActionBase
{	
	public void doAction() throws SQLException, BGException
	{
		int id = getIntParameter("id", -1);
		
		new ScriptBackupManager(con).deleteBackups(id, 1); 
		
		FunctionManager fm = new FunctionManager(con);
		fm.deleteFunction(id);
		con.commit();

		EventProcessor.getInstance().publish(new ScriptFunctionModifiedEvent(id));
	}
}
