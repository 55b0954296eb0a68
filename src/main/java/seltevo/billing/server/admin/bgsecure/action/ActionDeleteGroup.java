/*
 * Deletes the security group given by the request parameter id. It clears the group's permitted
 * actions first, then removes the group, then queues a modules-changed event that is published
 * only after the transaction commits.
 */
package seltevo.billing.server.admin.bgsecure.action;

import seltevo.billing.server.admin.bgsecure.action.base.ActionBase;
import seltevo.billing.server.admin.bgsecure.bean.GroupManager;
import seltevo.billing.server.admin.bgsecure.bean.GroupPermitionsManager;

import java.sql.SQLException;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.common.BGIllegalArgumentException;
import ru.seltevo.bgbilling.kernel.module.server.event.ModulesChangedEvent;

public class ActionDeleteGroup extends ActionBase {

	@Override
	public void doAction() throws SQLException, BGException {
		int id = getIntParameter("id", -1);

		// A missing id (default -1) or a non-positive id is rejected before anything changes.
		if (id <= 0) { throw new BGIllegalArgumentException(); }

		// удаляем информацию о разрешенных действиях для группы
		new GroupPermitionsManager(con).updateGroupActions(id, null);
		new GroupManager(con).deleteGroup(id);
		context.publishAfterCommit(new ModulesChangedEvent(context.getUserId()));
	}
}
