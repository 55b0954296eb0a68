/*
 * Deletes one IP resource by its id, unless IPNResourceManager reports it as used; in that case
 * the user is told to remove its uses first.
 */
package seltevo.billing.server.admin.resource.action;

import seltevo.billing.server.admin.resource.action.base.ActionBase;
import seltevo.billing.server.ipn.bean.IPNResourceManager;

import java.sql.SQLException;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.common.BGIllegalArgumentException;
import ru.seltevo.bgbilling.common.BGMessageException;
import ru.seltevo.common.Utils;

public class ActionIPResourceDelete extends ActionBase
{
	@Override
	public void doAction() throws SQLException, BGException
	{
		String id = getParameter("id");

		if(Utils.isBlankString(id) || mid <= 0)
			throw new BGIllegalArgumentException();

		// The usage check runs before the deletion, each through its own manager on the same
		// inherited connection, and a used resource is left untouched.
		boolean wasUsed = new IPNResourceManager(con, mid).wasResourceUsed(id);
		if(wasUsed)
			throw new BGMessageException("Ресурс был использован, можно удалить только после удаления использований");
		new IPNResourceManager(con, mid).deleteResource(id);
	}
}
