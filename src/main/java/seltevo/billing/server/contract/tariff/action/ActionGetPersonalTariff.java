/*
 * Returns one personal tariff, looked up by the id parameter, as a single tariff element with its
 * title, formatted start and end dates, tree id and position.
 */
package seltevo.billing.server.contract.tariff.action;

import seltevo.billing.common.TimeUtils;
import seltevo.billing.server.contract.bean.PersonalTariff;
import seltevo.billing.server.contract.bean.PersonalTariffManager;
import seltevo.billing.server.contract.tariff.action.base.ActionBase;

import java.sql.SQLException;

import org.w3c.dom.Element;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.common.BGIllegalArgumentException;

/**
 * Данные по тарифам контрактов
 */
public class ActionGetPersonalTariff
	extends ActionBase
{

	@Override
	public void doAction()
		throws SQLException, BGException
	{
		// Missing or non-positive ids fail with an argument error before any lookup.
		int id = getIntParameter( "id", -1 );
		if( id <= 0 )
			throw new BGIllegalArgumentException();

		PersonalTariffManager manager = new PersonalTariffManager( con );
		PersonalTariff personalTariff = manager.getPersonalTariff( id );
		// When no tariff has this id, the response stays empty rather than failing.
		if( personalTariff != null )
		{
			Element tariffEl = createElement( rootNode, "tariff" );
			tariffEl.setAttribute( "title", personalTariff.getTitle() );
			tariffEl.setAttribute( "date1", TimeUtils.formatDate( personalTariff.getDate1() ) );
			tariffEl.setAttribute( "date2", TimeUtils.formatDate( personalTariff.getDate2() ) );
			tariffEl.setAttribute( "tree_id", String.valueOf( personalTariff.getTreeId() ) );
			tariffEl.setAttribute( "pos", String.valueOf( personalTariff.getPos() ) );
		}
	}
}
