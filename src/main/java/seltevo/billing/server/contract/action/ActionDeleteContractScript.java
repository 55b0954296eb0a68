/*
 * Deletes a contract script by the id parameter through ContractScriptManager; when the parameter
 * is absent, -1 is passed as the id.
 */
package seltevo.billing.server.contract.action;

import seltevo.billing.server.contract.action.base.ActionBase;
import seltevo.billing.server.contract.bean.ContractScriptManager;

import java.sql.SQLException;

import ru.seltevo.bgbilling.common.BGException;

@Deprecated
public class ActionDeleteContractScript
	extends ActionBase
{
	@Override
	public void doAction()
		throws SQLException, BGException
	{
		int id = getIntParameter("id", -1);
		new ContractScriptManager( con ).deleteContractScript( id );
	}
}
