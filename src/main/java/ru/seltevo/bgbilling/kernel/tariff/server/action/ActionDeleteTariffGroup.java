/*
 * Deletes one tariff group, chosen by the request's id parameter, through TariffGroupManager on
 * the action's connection.
 */
package ru.seltevo.bgbilling.kernel.tariff.server.action;

import seltevo.billing.server.ActionBase;

import java.sql.SQLException;

import ru.seltevo.bgbilling.kernel.tariff.server.bean.TariffGroupManager;

public class ActionDeleteTariffGroup
	extends ActionBase
{
	@Override
	public void doAction()
		throws SQLException
	{
		// A missing id defaults to -1 and is passed on without a check.
		int id = getIntParameter( "id", -1 );

		new TariffGroupManager( con ).deleteTariffGroup( id );
	}
}
