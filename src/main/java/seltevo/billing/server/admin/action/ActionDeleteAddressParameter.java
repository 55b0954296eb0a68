/*
 * Removes an address parameter from the current contract (cid from the action base) through
 * AddressManager. pid must be positive, so a missing or zero pid does nothing.
 */
package seltevo.billing.server.admin.action;

import seltevo.billing.server.admin.action.base.ActionBase;
import seltevo.billing.server.admin.bean.AddressManager;

import java.sql.SQLException;

import ru.seltevo.bgbilling.common.BGException;

/**
 * удаление параметра адреса у контракта
 */
public class ActionDeleteAddressParameter
	extends ActionBase
{
	@Override
	public void doAction()
		throws SQLException, BGException
	{
		int pid = getIntParameter( "pid", -1 );

		if( pid > 0 )
		{
			AddressManager manager = new AddressManager( con, setup );
			manager.deleteAddressParam( cid, pid );
		}
	}
}
