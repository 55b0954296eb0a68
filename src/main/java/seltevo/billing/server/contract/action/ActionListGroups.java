/*
 * Returns the enabled contract groups as list items (id and title) under a "groups" element, in
 * the order getEnableGroupList yields them. With no enabled groups the element is still written,
 * just empty.
 */
package seltevo.billing.server.contract.action;

import seltevo.billing.server.contract.action.base.ActionBase;
import seltevo.billing.server.contract.bean.ContractGroup;
import seltevo.billing.server.contract.bean.ContractGroupManager;

import org.w3c.dom.Element;

import ru.seltevo.bgbilling.common.BGException;

/**
 * Получение списка групп договоров.
 */
public class ActionListGroups
	extends ActionBase
{
	@Override
	public void doAction()
		throws BGException
	{
		final Element groupsElement = createElement( rootNode, "groups" );

		for( ContractGroup contractGroup : new ContractGroupManager( con ).getEnableGroupList() )
		{
			addListItem( groupsElement, contractGroup.getId(), contractGroup.getTitle() );
		}
	}
}
