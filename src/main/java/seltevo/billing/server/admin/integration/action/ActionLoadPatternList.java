/*
 * Lists the available register load patterns as XML list items, each keyed by its id followed by
 * ":enc" and labelled with its title.
 */
package seltevo.billing.server.admin.integration.action;

import seltevo.billing.server.admin.integration.action.base.ActionBase;
import seltevo.billing.server.admin.integration.bean.RegisterLoadPattern;

import java.sql.SQLException;

import org.w3c.dom.Element;

import ru.seltevo.bgbilling.common.BGException;

public class ActionLoadPatternList
    extends ActionBase
{
	public void doAction()
		throws SQLException, BGException
	{
		Element list = createElement(rootNode, "list");
		for (RegisterLoadPattern pattern : getLoadPatterns())
		{
    		addListItem(list, pattern.getId() + ":enc", pattern.getTitle());
    	}
	}
}
