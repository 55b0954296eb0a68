/*
 * Lists every group as an item under a <list> element. When addUsersCount=true, each item also
 * gets a users attribute from a map of members per group.
 */
package seltevo.billing.server.admin.bgsecure.action;

import seltevo.billing.server.admin.bgsecure.action.base.ActionBase;
import seltevo.billing.server.admin.bgsecure.bean.GroupManager;

import java.util.List;
import java.util.Map;

import org.w3c.dom.Element;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.common.model.ListItem;

public class ActionGroupList extends ActionBase {

	@Override
	public void doAction() throws BGException {
	    Map<Integer,Integer> groupUsers = null;
		GroupManager groupManager = new GroupManager(con);
		if (getBooleanParameter("addUsersCount", false)) {
		    groupUsers = groupManager.getGroupUserCount();
		}
		
		Element listElement = createElement(rootNode, "list");

		List<ListItem> list = groupManager.getGroupList();
		
		for (ListItem listItem : list)
		{
		    Element itemElement = addListItem(listElement, listItem.getId(), listItem.getTitle());
		    if (groupUsers != null) {
		        // A group missing from the count map gets the text "null", because String.valueOf
		        // receives a null Integer.
		        itemElement.setAttribute("users", String.valueOf(groupUsers.get(listItem.getId())));
		    }
		}
	}
}
