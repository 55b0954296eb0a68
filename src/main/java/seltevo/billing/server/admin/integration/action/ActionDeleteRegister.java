/*
 * Deletes an unprocessed register together with its items; a processed register is refused with a
 * message, and an id with no register is ignored without error.
 */
package seltevo.billing.server.admin.integration.action;

import seltevo.billing.server.admin.integration.action.base.ActionBase;
import seltevo.billing.server.admin.integration.bean.Register;
import seltevo.billing.server.admin.integration.bean.RegisterItemManager;
import seltevo.billing.server.admin.integration.bean.RegisterManager;

import java.sql.SQLException;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.common.BGIllegalArgumentException;
import ru.seltevo.bgbilling.common.BGMessageException;

public class ActionDeleteRegister
    extends ActionBase
{
	public void doAction()
		throws SQLException, BGException
	{
		int id = getIntParameter("id", -1);
        if (id < 0)
            throw new BGIllegalArgumentException();

        RegisterManager prm = new RegisterManager(con);
        RegisterItemManager prim = new RegisterItemManager(con);
        
        Register pr = prm.getRegisterById(id);
        if (pr != null)
        {
        	if (pr.isProcessed())
        		throw new BGMessageException("Нельзя удалять проведенный реестр!");
        	
        	// Items go first, while the register object still identifies them, and the register
        	// row is removed last.
        	prim.deleteRegisterItems(pr);
        	prm.deleteRegister(id);
		}
	}
}
