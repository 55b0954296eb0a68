/*
 * Deletes one limit-change task by id through LimitManager. A missing or non-positive id is
 * rejected with BGIllegalArgumentException before anything is deleted.
 */
package seltevo.billing.server.contract.action;

import seltevo.billing.server.contract.action.base.ActionBase;
import seltevo.billing.server.contract.bean.LimitManager;

import java.sql.SQLException;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.common.BGIllegalArgumentException;

public class ActionLimitChangeTaskDelete extends ActionBase
{
	@Override
	public void doAction() throws SQLException, BGException
	{
		int id = getIntParameter("id", 0);
		if( id <= 0 )
		{
			throw new BGIllegalArgumentException();
		}
		try
		{
			new LimitManager( con ).deleteMoveTask( id );
		}
		catch (BGException e)
		{
			// The caller receives a plain BGException that carries only the original message.
			throw new BGException(e.getMessage());
		}
	}
}
