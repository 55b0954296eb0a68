/*
 * Writes one group into a <group> element under the response root. The element carries the title,
 * the contract-group value converted by Utils.maskToEnum, the mode, the contract and object
 * parameter lists as strings, and the permitted actions serialized by actionsListToString.
 */
package seltevo.billing.server.admin.bgsecure.action;

import seltevo.billing.server.admin.bgsecure.action.base.ActionBase;
import seltevo.billing.server.admin.bgsecure.bean.Group;
import seltevo.billing.server.admin.bgsecure.bean.GroupManager;
import seltevo.billing.server.admin.bgsecure.bean.GroupPermitionsManager;

import java.sql.SQLException;

import org.w3c.dom.Element;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.common.BGIllegalArgumentException;
import ru.seltevo.common.Utils;

public class ActionGetGroup extends ActionBase {

	@Override
	public void doAction() throws SQLException, BGException {
		int id = getIntParameter("id", -1);

		// A non-positive or missing id throws before any element is created.
		if (id <= 0) { throw new BGIllegalArgumentException(); }

		Element groupEl = createElement(rootNode, "group");

		Group group = new GroupManager(con).getGroupById(id);
		groupEl.setAttribute("title", group.getTitle());
		groupEl.setAttribute("contractGroups", Utils.maskToEnum(group.getContractGroups()));
		groupEl.setAttribute("contractGroupsMode", String.valueOf(group.getContractGroupsMode()));
		groupEl.setAttribute("pids", Utils.toString(group.getRuleAccessContractParameter()));
        groupEl.setAttribute("opids", Utils.toString( group.getRuleAccessObjectParameter() ) );

		// The actions come from a separate permissions store keyed by the same group id.
		GroupPermitionsManager manager = new GroupPermitionsManager(con);

		String actions = actionsListToString(manager.getGroupActions(id));
		groupEl.setAttribute("actions", actions);
	}

}
