/*
 * Deletes a charge by handing the id parameter to the ChargeService obtained for the current mid;
 * a missing id is forwarded as -1.
 */
package seltevo.billing.server.contract.action;

import seltevo.billing.server.contract.action.base.ActionBase;

import java.sql.SQLException;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.kernel.contract.balance.common.ChargeService;

/**
 * Удаление расхода.
 */
@Deprecated
public class ActionDeleteContractCharge
    extends ActionBase
{
    public ActionDeleteContractCharge()
    {
    }

    @Override
	public void doAction()
        throws SQLException, BGException
    {
    	context.getService( ChargeService.class, mid ).chargeDelete( getIntParameter( "id", -1 ) );
    }
}
