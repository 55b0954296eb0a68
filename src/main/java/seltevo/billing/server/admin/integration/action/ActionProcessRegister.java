/*
 * Processes a register for the current user: a missing id is rejected, an id with no register is
 * ignored, and an already processed register is refused with a message, so this action never
 * processes one twice.
 */
package seltevo.billing.server.admin.integration.action;

import seltevo.billing.server.admin.integration.action.base.ActionBase;
import seltevo.billing.server.admin.integration.bean.Register;
import seltevo.billing.server.admin.integration.bean.RegisterManager;

import java.sql.SQLException;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.common.BGIllegalArgumentException;
import ru.seltevo.bgbilling.common.BGMessageException;

public class ActionProcessRegister
    extends ActionBase
{
	public void doAction()
		throws SQLException, BGException
	{
		int id = getIntParameter("id", -1);
        if (id < 0)
            throw new BGIllegalArgumentException();

        RegisterManager prm = new RegisterManager(con);
        Register pr = prm.getRegisterById(id);
        if (pr != null)
        {
        	if (pr.isProcessed())
        		throw new BGMessageException("Реестр уже проведен!");
        	
        	// The acting user's id goes to the manager together with the loaded register.
        	prm.processRegister(userID, pr);
		}
	}
}
