/*
 * Writes one table row per contract group, in the order getGroupList returns them. Each row has
 * the id in f0, the title in f2, and the enabled and editable flags in f1 and f3.
 */
package seltevo.billing.server.admin.action;

import seltevo.billing.server.admin.action.base.ActionBase;
import seltevo.billing.server.contract.bean.ContractGroup;
import seltevo.billing.server.contract.bean.ContractGroupManager;

import org.w3c.dom.Element;

import ru.seltevo.bgbilling.common.BGException;

/**
 * Выдает список групп договоров
 */
public class ActionGetContractGroupList extends ActionBase
{
    @Override
    public void doAction() throws BGException
    {
        Element table = createElement(rootNode, "table");
        Element data = createElement(table, "data");

        for(ContractGroup contractGroup: new ContractGroupManager(con).getGroupList())
        {
            Element element = createElement(data, "row");
            element.setAttribute("f0", String.valueOf(contractGroup.getId()));
            // The flags are written as the literal strings "true" or "false", not as 1/0.
            element.setAttribute("f1", contractGroup.isEnabled() ? "true" : "false");
            element.setAttribute("f2", contractGroup.getTitle());
            element.setAttribute("f3", contractGroup.isEditable() ? "true" : "false");
        }
    }
}
