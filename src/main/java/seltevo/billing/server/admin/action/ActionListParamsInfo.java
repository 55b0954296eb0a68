/*
 * Writes the id/title pairs that ContractParameterPrefManager.getParamList returns for the
 * argument 7 as list items under a params element.
 */
package seltevo.billing.server.admin.action;

import seltevo.billing.server.admin.action.base.ActionBase;
import seltevo.billing.server.admin.bean.ContractParameterPrefManager;

import org.w3c.dom.Element;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.common.model.IdTitle;

public class ActionListParamsInfo extends ActionBase {

    @Override
    public void doAction() throws BGException {
        Element params = createElement(rootNode, "params");
        for (IdTitle idTitle : new ContractParameterPrefManager(con).getParamList(7)) {
            addListItem(params, idTitle.getId(), idTitle.getTitle());
        }
    }
}
