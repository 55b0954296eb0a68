/*
 * Deletes one personal tariff of a contract. It loads the record by id, applies the closed-period
 * check to its start date, deletes its tariff tree and the contract_tree_link rows pointing at
 * that tree, then deletes the record itself. Change events are queued so they publish only after
 * the transaction commits.
 */
package seltevo.billing.server.contract.tariff.action;

import seltevo.billing.server.contract.bean.PersonalTariff;
import seltevo.billing.server.contract.bean.PersonalTariffManager;
import seltevo.billing.server.contract.tariff.action.base.ActionBase;
import seltevo.billing.server.tariff.TariffTreeBuilder;

import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.Calendar;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.common.BGIllegalArgumentException;
import ru.seltevo.bgbilling.kernel.event.events.PersonalTariffDeleteEvent;
import ru.seltevo.bgbilling.kernel.tariff.server.event.ContractTariffChangedEvent;
import ru.seltevo.bgbilling.server.util.ClosedDateChecker;
import ru.seltevo.common.Utils;

/**
 * Данные по тарифам контрактов
 */
public class ActionDeletePersonalTariff
	extends ActionBase
{

	@Override
	public void doAction()
		throws SQLException, BGException
	{

		// The default -1 and any zero or negative id are rejected before the database is touched.
		int id = getIntParameter( "id", -1 );
		if( id <= 0 )
			throw new BGIllegalArgumentException();

		PersonalTariffManager manager = new PersonalTariffManager( con );
		PersonalTariff personalTariff = manager.getPersonalTariff( id );
		// An id with no stored tariff ends quietly, with nothing deleted and no error returned.
		if( personalTariff != null )
		{
	        Calendar closedDate = null;
	        //проверка закрытого периода
	        if( ( closedDate = ClosedDateChecker.getClosePeriodDateIfChecking( "ActionDeletePersonalTariff", mid, userID ) ) != null )
	        {
	            // This check runs before any delete, so if it throws, nothing has been removed
	            // yet.
	            ClosedDateChecker.checkDatesForDelete( closedDate, personalTariff.getDate1() );
	        }

			//удаляем дерево тарифа
			TariffTreeBuilder tb = new TariffTreeBuilder( con );
			String error = tb.deleteTree( personalTariff.getTreeId() );

			// A non-blank message from deleteTree aborts the action before the links and the
			// record are removed.
			if( Utils.notBlankString( error ) )
				throw new BGException( error );

			//удаляем ссылки на дерево тарифа
			final String treeLinksSQL = "DELETE FROM contract_tree_link WHERE tree_id=?";
			PreparedStatement ps = con.prepareStatement( treeLinksSQL );
			ps.setInt( 1, personalTariff.getTreeId() );
			ps.executeUpdate();
			ps.close();

			manager.deletePersonalTariff( id );

			context.publishAfterCommit( new ContractTariffChangedEvent( cid ) );
			context.publishAfterCommit( new PersonalTariffDeleteEvent( userID, cid, id ) );
		}
	}
}
