/*
 * Replaces a group's permitted actions and its contract access settings in one request. The
 * actions string is parsed into BGSAction entries and stored; then the contract-group value, the
 * mode and the pids and opids lists are saved; last, a modules-changed event is queued for after
 * commit.
 */
package seltevo.billing.server.admin.bgsecure.action;

import seltevo.billing.server.admin.bgsecure.action.base.ActionBase;
import seltevo.billing.server.admin.bgsecure.bean.GroupManager;
import seltevo.billing.server.admin.bgsecure.bean.GroupPermitionsManager;

import java.util.List;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.common.BGIllegalArgumentException;
import ru.seltevo.bgbilling.kernel.module.common.bean.BGSAction;
import ru.seltevo.bgbilling.kernel.module.server.event.ModulesChangedEvent;
import ru.seltevo.common.Utils;

public class ActionUpdateGroupActions extends ActionBase {

	@Override
	public void doAction() throws BGException {
		int id = getIntParameter("id", -1);
		String actions = getParameter("actions");

		long groups = getLongParameter("groups", -1L);

		// groups must be present, but 0 is valid; only the -1 default and other negatives are
		// rejected.
		if (id <= 0 || actions == null || groups < 0) { throw new BGIllegalArgumentException(); }

		List<BGSAction> actionList = stringActionsToList(actions);

		GroupPermitionsManager manager = new GroupPermitionsManager(con);
		manager.updateGroupActions(id, actionList);
		// contractGroupsMode defaults to 1 when it is absent.
		new GroupManager(con).updateGroupPermitions(id, groups, getIntParameter("contractGroupsMode", 1), Utils.toList(getParameter("pids")), Utils.toList(getParameter("opids")));
		context.publishAfterCommit(new ModulesChangedEvent(context.getUserId()));
	}

}
