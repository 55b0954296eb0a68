/*
 * Deletes a contract tariff plan by id after a closed-period check on its date1. It then queues a
 * tariff-changed event and a delete event, both published after commit.
 */
package seltevo.billing.server.contract.action;

import seltevo.billing.server.contract.action.base.ActionBase;
import seltevo.billing.server.contract.bean.ContractTariff;
import seltevo.billing.server.contract.bean.ContractTariffManager;

import java.sql.SQLException;
import java.util.Calendar;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.common.BGIllegalArgumentException;
import ru.seltevo.bgbilling.kernel.event.events.ContractTariffDeleteEvent;
import ru.seltevo.bgbilling.kernel.tariff.server.event.ContractTariffChangedEvent;
import ru.seltevo.bgbilling.server.util.ClosedDateChecker;

/**
 * Удаление контрактного тарифного плана
 */
public class ActionDeleteContractTariffPlan
	extends ActionBase
{
	@Override
	public void doAction()
		throws SQLException, BGException
	{
		int id = getIntParameter( "id", -1 );

		// Only the default -1 is rejected here; other negative ids reach the manager.
		if( id == -1 ) throw new BGIllegalArgumentException();

		ContractTariffManager man = new ContractTariffManager(con);
		
		//  Проверка закрытых периодов
		Calendar closedDate = null;
		// The tariff is loaded only when a closing date applies. If no tariff has this id, the
		// check is skipped, but the delete still runs.
		if( ( closedDate = ClosedDateChecker.getClosePeriodDateIfChecking( "ActionDeleteContractTariffPlan", mid, userID ) ) != null )
		{
		    ContractTariff tar = man.getContractTariffById( id );
		    if( tar != null )
			ClosedDateChecker.checkDatesForDelete( closedDate, tar.getDate1() );
		}
		man.deleteContractTariff( id );
		// Events are queued in this order: the changed event with cid, then the delete event with
		// userID, cid and the deleted id.
		context.publishAfterCommit( new ContractTariffChangedEvent( cid ) );
		context.publishAfterCommit( new ContractTariffDeleteEvent( userID, cid, id ) );
	}
}
