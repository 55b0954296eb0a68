/*
 * Removes a scheduled task from the run-task queue by id. A missing or negative id is rejected
 * with BGIllegalArgumentException before the database is touched, while id 0 is let through.
 */
package seltevo.billing.server.admin.action;

import seltevo.billing.server.admin.action.base.ActionBase;
import seltevo.billing.server.task.bean.RunTaskDataManager;

import java.sql.SQLException;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.common.BGIllegalArgumentException;

public class ActionDeleteCurrentScheduledTask
	extends ActionBase
{
	@Override
	public void doAction()
		throws SQLException, BGException
	{
		int id = getIntParameter( "id", -1 );

		if( id < 0 )
			throw new BGIllegalArgumentException();

		new RunTaskDataManager( con ).removeTask( id );
	}
}
