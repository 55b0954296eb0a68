/*
 * Saves a group's title and comment for the request's id through GroupManager.updateGroup. It then
 * reports the id held by the group object as the id attribute of the response root.
 */
package seltevo.billing.server.admin.bgsecure.action;

import seltevo.billing.server.admin.bgsecure.action.base.ActionBase;
import seltevo.billing.server.admin.bgsecure.bean.Group;
import seltevo.billing.server.admin.bgsecure.bean.GroupManager;

import java.sql.SQLException;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.common.BGIllegalArgumentException;
import ru.seltevo.common.Utils;

public class ActionUpdateGroup extends ActionBase {

	@Override
	public void doAction() throws SQLException, BGException {
		int id = getIntParameter("id", -1);
		String title = getParameter("title");
		String comment = getParameter("comment", "");

		// An id of 0 passes this check. The id reported afterwards is read from the group object
		// after updateGroup, not from the request.
		if (id < 0 || Utils.isBlankString(title)) { throw new BGIllegalArgumentException(); }

		Group group = new Group();
		group.setId(id);
		group.setTitle(title);
		group.setComment(comment);

		new GroupManager(con).updateGroup(group);

		rootNode.setAttribute("id", String.valueOf(group.getId()));
	}

}
