/*
 * Lists every personal tariff of the current contract as rows under table/data. Each tariff gets
 * one row carrying its id, tree id, title, formatted period and position.
 */
package seltevo.billing.server.contract.tariff.action;

import seltevo.billing.common.TimeUtils;
import seltevo.billing.server.contract.bean.PersonalTariff;
import seltevo.billing.server.contract.bean.PersonalTariffManager;
import seltevo.billing.server.contract.tariff.action.base.ActionBase;

import java.sql.SQLException;
import java.util.List;

import org.w3c.dom.Element;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.common.BGIllegalArgumentException;

/**
 * Данные по тарифам контрактов
 */
public class ActionPersonalTariffTable
	extends ActionBase
{

	@Override
	public void doAction()
		throws SQLException, BGException
	{
		// The contract id must be positive, and the table elements are only built after this
		// check.
		if( cid <= 0 )
			throw new BGIllegalArgumentException();

		Element table = createElement( rootNode, "table" );
		Element data = createElement( table, "data" );

		PersonalTariffManager manager = new PersonalTariffManager( con );
		List<PersonalTariff> list = manager.getPersonalTariffList( cid );

		// An empty list leaves an empty data element, so the client still receives the table
		// structure.
		for( PersonalTariff personalTariff : list )
		{
			Element row = createElement( data, "row" );
			row.setAttribute( "id", String.valueOf( personalTariff.getId() ) );
			row.setAttribute( "tree_id", String.valueOf( personalTariff.getTreeId() ) );
			row.setAttribute( "title", personalTariff.getTitle() );
			// Both dates go into one period string here, instead of the separate date1 and date2
			// attributes of the single-tariff response.
			row.setAttribute( "period", TimeUtils.formatPeriod( personalTariff.getDate1(), personalTariff.getDate2() ) );
			row.setAttribute( "pos", String.valueOf( personalTariff.getPos() ) );
		}
	}
}
