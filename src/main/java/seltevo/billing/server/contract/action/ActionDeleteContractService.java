/*
 * Deletes one contract service by id. A closed-period check and a before-delete event come first.
 * After the delete, a services-changed event for cid is queued to be published after commit.
 */
package seltevo.billing.server.contract.action;

import seltevo.billing.server.contract.action.base.ActionBase;
import seltevo.billing.server.contract.bean.ContractService;
import seltevo.billing.server.contract.bean.ContractServiceManager;

import java.sql.SQLException;
import java.util.Calendar;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.kernel.event.EventProcessor;
import ru.seltevo.bgbilling.kernel.event.events.BeforeServiceDeleteEvent;
import ru.seltevo.bgbilling.kernel.event.events.ContractServicesChangedEvent;
import ru.seltevo.bgbilling.server.util.ClosedDateChecker;

public class ActionDeleteContractService
	extends ActionBase
{
	@Override
	public void doAction()
		throws SQLException, BGException
	{
		int id = getIntParameter( "id", -1 );
		// A missing id, or an id with no service record, ends the action without doing anything.
		if( id > -1 )
		{
		    ContractServiceManager csm = new ContractServiceManager( con );
		    ContractService contractService = csm.getContractServiceById( id );
		    if( contractService != null )
		    {
			    // Проверка закрытых периодов
			    Calendar closedDate = null;
			    // A closing date comes back only when checking applies to this action for mid and
			    // userID. checkDatesForDelete then compares it with the service's start date
			    // before anything is removed.
			    if( ( closedDate = ClosedDateChecker.getClosePeriodDateIfChecking( "ActionDeleteContractService", mid, userID ) ) != null )
				ClosedDateChecker.checkDatesForDelete( closedDate, contractService.getDateFrom() );
			    
			    // The before-delete event is sent through request while the service still exists,
			    // and only then is the row deleted.
			    EventProcessor.getInstance().request( new BeforeServiceDeleteEvent( userID.intValue(), contractService ) );
			    csm.deleteContractService( id );
			    context.publishAfterCommit( new ContractServicesChangedEvent( cid ) );
		    }
		}
	}
}
