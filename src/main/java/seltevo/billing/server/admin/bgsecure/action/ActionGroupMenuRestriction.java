/*
 * Returns the menu restrictions of group id as a table with one row per menu id, where hide is 1
 * or 0.
 */
package seltevo.billing.server.admin.bgsecure.action;

import seltevo.billing.server.admin.bgsecure.action.base.ActionBase;
import seltevo.billing.server.admin.bgsecure.bean.MenuRestrictManager;

import java.sql.SQLException;
import java.util.Map;

import org.w3c.dom.Element;

import ru.seltevo.bgbilling.common.BGException;

public class ActionGroupMenuRestriction extends ActionBase {

	@Override
	public void doAction() throws SQLException, BGException, BGException {
		int id = getIntParameter("id", -1);

		// A missing or negative id returns without adding a table. The delete and update actions
		// throw in that case instead.
		if (id < 0) { return; }

		MenuRestrictManager mrm = new MenuRestrictManager(con);
		Map<String, Boolean> restrictions = mrm.getMenuRestrictionsForGroup(id);

		Element table = createElement(rootNode, "table");
		Element data = createElement(table, "data");
		for (Map.Entry<String, Boolean> entry : restrictions.entrySet()) {
			Element row = createElement(data, "row");
			row.setAttribute("menu_id", entry.getKey());
			row.setAttribute("hide", entry.getValue() ? "1" : "0");
		}
	}

}
