/*
 * Updates a personal tariff's title, dates and position from request parameters. It first
 * validates them and, when checking is enabled, tests the old and new dates against the closed
 * period. It then saves the tariff through the manager and queues tariff-changed and update events
 * for after commit.
 */
package seltevo.billing.server.contract.tariff.action;

import seltevo.billing.common.TimeUtils;
import seltevo.billing.server.contract.bean.PersonalTariff;
import seltevo.billing.server.contract.bean.PersonalTariffManager;
import seltevo.billing.server.contract.tariff.action.base.ActionBase;

import java.sql.SQLException;
import java.util.Calendar;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.common.BGIllegalArgumentException;
import ru.seltevo.bgbilling.kernel.event.events.PersonalTariffUpdateEvent;
import ru.seltevo.bgbilling.kernel.tariff.server.event.ContractTariffChangedEvent;
import ru.seltevo.bgbilling.server.util.ClosedDateChecker;
import ru.seltevo.common.Utils;

/**
 * Данные по тарифам контрактов
 */
public class ActionUpdatePersonalTariff
	extends ActionBase
{

	@Override
	public void doAction()
		throws SQLException, BGException
	{
		int id = getIntParameter( "id", -1 );
		// Position defaults to 0 when absent, while id defaults to -1, so a missing id fails the
		// check below.
		int pos = getIntParameter( "pos", 0 );
		String title = getParameter( "title" );
		Calendar date1 = TimeUtils.convertDateToCalendar( getDateParameter( "date1" ) );
		Calendar date2 = TimeUtils.convertDateToCalendar( getDateParameter( "date2" ) );

		// Unlike get and delete, an id of 0 passes here; cid must be positive and the title
		// non-blank.
		if( id >= 0 && cid > 0 && !Utils.isBlankString( title ) )
		{

			//проверка закрытого периода
			PersonalTariffManager manager = new PersonalTariffManager( con );
	        Calendar closedDate = null;
	        if( ( closedDate = ClosedDateChecker.getClosePeriodDateIfChecking( "ActionUpdatePersonalTariff", mid, userID ) ) != null )
	        {
	        	Calendar oldDate1 = null;
	        	Calendar oldDate2 = null;

	        	PersonalTariff personalTariff = manager.getPersonalTariff( id );
	        	// If no stored tariff has this id, the old dates stay null and are passed that way
	        	// to the check.
	        	if( personalTariff != null )
	        	{
	        		oldDate1 = personalTariff.getDate1();
	        		oldDate2 = personalTariff.getDate2();
	        	}

	            ClosedDateChecker.checkDatesForUpdate( closedDate, oldDate1, oldDate2, date1, date2 );
	        }

			// The bean is built from request values alone; its tree id is never set here.
			PersonalTariff personalTariff = new PersonalTariff();
			personalTariff.setId( id );
			personalTariff.setContractId( cid );
			personalTariff.setTitle( title );
			personalTariff.setDate1( date1 );
			personalTariff.setDate2( date2 );
			personalTariff.setPos( pos );

			manager.updatePersonalTariff( personalTariff );

			context.publishAfterCommit( new ContractTariffChangedEvent( cid ) );
			context.publishAfterCommit( new PersonalTariffUpdateEvent( userID, cid, personalTariff.getId() ) );
		}
		else
			throw new BGIllegalArgumentException();
	}

}
