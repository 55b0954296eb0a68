/*
 * Deletes a payment by passing the id parameter to the PaymentService obtained for the current
 * mid; a missing id is forwarded as -1.
 */
package seltevo.billing.server.contract.action;

import seltevo.billing.server.contract.action.base.ActionBase;

import java.sql.SQLException;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.kernel.contract.balance.common.PaymentService;

/**
 * Удаление платежа.
 */
@Deprecated
public class ActionDeleteContractPayment
	extends ActionBase
{
	public ActionDeleteContractPayment()
	{
	}

	@Override
	public void doAction()
		throws SQLException, BGException
	{
		context.getService( PaymentService.class, mid ).paymentDelete( getIntParameter( "id", -1 ) );
	}
}
