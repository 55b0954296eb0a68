/*
 * Deletes the contract memo given by the id parameter; without it, -1 is passed to
 * ContractMemoManager.
 */
package seltevo.billing.server.contract.action;

import seltevo.billing.server.contract.action.base.ActionBase;
import seltevo.billing.server.contract.bean.ContractMemoManager;

import java.sql.SQLException;

public class ActionDeleteContractMemo
	extends ActionBase
{
	@Override
	public void doAction()
		throws SQLException
	{
		int id = getIntParameter("id", -1);
		new ContractMemoManager( con ).deleteMemo( id );
	}
}
