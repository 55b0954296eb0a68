/*
 * Emits the known contract statuses as id and title items under a "list" element, taken from the
 * StatusCache singleton.
 */
package seltevo.billing.server.contract.status.action;

import seltevo.billing.server.contract.status.action.base.ActionBase;

import java.util.List;

import org.w3c.dom.Element;

import ru.seltevo.bgbilling.kernel.contract.status.common.bean.Status;
import ru.seltevo.bgbilling.kernel.contract.status.server.StatusCache;

public class ActionStatusList extends ActionBase
{
	@Override
	public void doAction() throws Exception
	{
		List<Status> statusList = null;
		
		// When the onlyManual request parameter is absent it defaults to false, so the full status
		// list is returned.
		if (getBooleanParameter("onlyManual", false)) {
			statusList = StatusCache.getInstance().getManualStatusList();
		} else {
			statusList = StatusCache.getInstance().getStatusList();
		}
		
		Element list = createElement(rootNode, "list");
		
		for (Status status : statusList) {
			addListItem(list, status.getId(), status.getTitle());
		}
	}
}
