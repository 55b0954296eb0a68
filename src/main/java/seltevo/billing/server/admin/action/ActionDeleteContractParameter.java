/*
 * Deletes a contract parameter by id in three steps through the request's connection: its current
 * value, its change history, and its preference entry.
 */
package seltevo.billing.server.admin.action;

import seltevo.billing.server.admin.action.base.ActionBase;
import seltevo.billing.server.admin.bean.ContractParameterPrefManager;
import seltevo.billing.server.contract.bean.ContractParameterManager;

import ru.seltevo.bgbilling.common.BGException;

public class ActionDeleteContractParameter
	extends ActionBase
{
	@Override
	public void doAction()
		throws BGException
	{
		int id = getIntParameter( "id", -1 );

		// удаляем текущее значение параметра
		ContractParameterManager cpm = new ContractParameterManager( con );
		cpm.deleteParam( id );

		// удаляем историю изменений параметра
		cpm.deleteParamLog( id );

		// Preference removal runs last, so an exception from either earlier delete skips it.
		new ContractParameterPrefManager( con ).deleteContractParameterPref( id );
	}
}
