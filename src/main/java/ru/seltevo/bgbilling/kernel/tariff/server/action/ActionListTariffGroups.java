/*
 * Writes the tariff groups returned by TariffGroupManager as child nodes under the response root
 * via buildList.
 */
package ru.seltevo.bgbilling.kernel.tariff.server.action;

import seltevo.billing.server.ActionBase;

import java.sql.SQLException;

import ru.seltevo.bgbilling.kernel.tariff.server.bean.TariffGroupManager;

public class ActionListTariffGroups
	extends ActionBase
{
	@Override
	public void doAction()
		throws SQLException
	{
		buildList( rootNode, new TariffGroupManager( con ).getTariffGroupList() );
	}
}
