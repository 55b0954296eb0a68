/*
 * Adds or replaces one menu restriction for a group. With new=false, the entry named by old_value
 * is deleted first; then menu_id is added with its hide flag.
 */
package seltevo.billing.server.admin.bgsecure.action;

import seltevo.billing.server.admin.bgsecure.action.base.ActionBase;
import seltevo.billing.server.admin.bgsecure.bean.MenuRestrictManager;

import java.sql.SQLException;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.common.BGIllegalArgumentException;
import ru.seltevo.common.Utils;

public class ActionUpdateGroupMenuRestriction extends ActionBase {

	@Override
	public void doAction() throws SQLException, BGException, BGException {
		int id = getIntParameter("id", -1);
		String menu_id = getParameter("menu_id", "");
		boolean hide = getBooleanParameter("hide", false);
		// new defaults to true, so a request without it only adds.
		boolean isNew = getBooleanParameter("new", true);
		String oldValue = getParameter("old_value", null);

		if (id < 0 || Utils.isBlankString(menu_id)) { throw new BGIllegalArgumentException(); }

		MenuRestrictManager msm = new MenuRestrictManager(con);
		if (!isNew) {
			// Deleting before adding lets an edit change the menu id: old_value "a" with menu_id
			// "b" leaves only "b".
			msm.deleteGroupMenuRestriction(id, oldValue);
		}
		msm.addGroupMenuRestriction(id, menu_id, hide);
	}

}
