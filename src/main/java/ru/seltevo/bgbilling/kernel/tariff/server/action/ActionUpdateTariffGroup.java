/*
 * Builds a TariffGroup from request parameters and saves it with updateTariffGroup. Every
 * parameter has a default, so a missing one becomes 0 or an empty string.
 */
package ru.seltevo.bgbilling.kernel.tariff.server.action;

import seltevo.billing.server.ActionBase;

import java.sql.SQLException;
import java.util.List;

import ru.seltevo.bgbilling.kernel.tariff.common.bean.TariffGroupTariff;
import ru.seltevo.bgbilling.kernel.tariff.server.bean.TariffGroup;
import ru.seltevo.bgbilling.kernel.tariff.server.bean.TariffGroupManager;

public class ActionUpdateTariffGroup
	extends ActionBase
{
	@Override
	public void doAction()
		throws SQLException
	{
		// id defaults to 0, and how updateTariffGroup treats 0 is decided there.
		int id = getIntParameter( "id", 0 );
		String title = getParameter( "title", "" );
		int tm = getIntParameter( "tm", 0 );
		int pos = getIntParameter( "pos", 0 );
		// df becomes the group's days forward and tm its transfer mode.
		int df = getIntParameter( "df", 0 );
		// TariffGroupTariff.stringToTariffs turns the tariff_list string into group tariff
		// entries, and an empty string is passed when the parameter is absent.
		List<TariffGroupTariff> tariffList = TariffGroupTariff.stringToTariffs( getParameter( "tariff_list", "" ) );

		TariffGroupManager manager = new TariffGroupManager( con );

		TariffGroup group = new TariffGroup();
		group.setId( id );
		group.setTitle( title );
		group.setTransferMode( tm );
		group.setPos( pos );
		group.setPlanList( tariffList );
		group.setDaysForward( df );

		manager.updateTariffGroup( group );
	}
}
