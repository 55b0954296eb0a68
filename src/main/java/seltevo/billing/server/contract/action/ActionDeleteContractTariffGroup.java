/*
 * Deletes a contract tariff group by id. When closed-period checking is enabled for this action,
 * it first checks the group's date1 against the closing date.
 */
package seltevo.billing.server.contract.action;

import seltevo.billing.server.contract.action.base.ActionBase;
import seltevo.billing.server.contract.bean.ContractTariffGroup;
import seltevo.billing.server.contract.bean.ContractTariffGroupManager;

import java.sql.SQLException;
import java.util.Calendar;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.server.util.ClosedDateChecker;

/**
 * Удаление контрактной тарифной группы
 */
public class ActionDeleteContractTariffGroup
	extends ActionBase
{
	@Override
	public void doAction()
		throws SQLException, BGException
	{
		int id = getIntParameter( "id", -1 );
		ContractTariffGroupManager man = new ContractTariffGroupManager(con);
		
		//  Проверка закрытых периодов
		Calendar closedDate = null;
		// The group is loaded only when a closing date is returned. An unknown id skips the date
		// check and still reaches deleteContractTariffGroup.
		if( ( closedDate = ClosedDateChecker.getClosePeriodDateIfChecking( "ActionDeleteContractTariffGroup", mid, userID ) ) != null )
		{
		    ContractTariffGroup tar = man.getContractTariffGroupById( id );
		    if( tar != null )
			ClosedDateChecker.checkDatesForDelete( closedDate, tar.getDate1() );
		}
		man.deleteContractTariffGroup( id );
	}
}
