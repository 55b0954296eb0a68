/*
 * Returns one tariff group's settings as result attributes and its plan list as the result list,
 * reading through a manager built once after construction.
 */
package ru.seltevo.bgbilling.kernel.tariff.server.action;

import java.sql.SQLException;

import javax.annotation.PostConstruct;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.common.BGMessageException;
import ru.seltevo.bgbilling.kernel.container.web.action.AbstractAction;
import ru.seltevo.bgbilling.kernel.tariff.common.bean.TariffGroupTariff;
import ru.seltevo.bgbilling.kernel.tariff.server.bean.TariffGroup;
import ru.seltevo.bgbilling.kernel.tariff.server.bean.TariffGroupManager;
import ru.seltevo.common.model.Result;

public class ActionGetTariffGroup
		extends AbstractAction
{
	TariffGroupManager manager;

	@PostConstruct
	protected void init()
	{
		manager = new TariffGroupManager( con );
	}

	public Result<TariffGroupTariff> execute()
			throws SQLException, BGException
	{
		Result<TariffGroupTariff> result =new Result<TariffGroupTariff>();

		// Only positive ids are looked up; a missing id defaults to -1 and, like 0, raises a
		// message exception.
		int id = req.getInt("id", -1);

		if( id > 0 )
		{
			TariffGroup group = manager.getTariffGroupById(id);

			// An unknown id yields an empty result rather than an error.
			if( group!=null )
			{
				result.setAttribute("title", group.getTitle());
				// Numeric fields are sent as strings under short keys: tm holds the transfer mode
				// and days_forward the days forward.
				result.setAttribute("tm", String.valueOf(group.getTransferMode()));
				result.setAttribute("pos", String.valueOf(group.getPos()));
				result.setAttribute("days_forward", String.valueOf(group.getDaysForward()));

				result.setList(group.getPlanList());
			}

			return result;
		}
		else
			throw new BGMessageException("ошибка параметра");
	}
}
