/*
 * Removes the menu restriction named by the request parameter value from the group given by id,
 * through MenuRestrictManager on the action's connection.
 */
package seltevo.billing.server.admin.bgsecure.action;

import seltevo.billing.server.admin.bgsecure.action.base.ActionBase;
import seltevo.billing.server.admin.bgsecure.bean.MenuRestrictManager;

import java.sql.SQLException;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.common.BGIllegalArgumentException;
import ru.seltevo.common.Utils;

public class ActionDeleteGroupMenuRestriction extends ActionBase {

	@Override
	public void doAction() throws SQLException, BGException, BGException {
		int id = getIntParameter("id", -1);
		String value = getParameter("value", null);

		// An id of 0 is accepted; a negative or missing id or a blank value throws.
		if (id < 0 || Utils.isBlankString(value)) { throw new BGIllegalArgumentException(); }

		MenuRestrictManager msm = new MenuRestrictManager(con);
		msm.deleteGroupMenuRestriction(id, value);
	}

}
