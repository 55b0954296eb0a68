/*
 * Sorts every module known to ModuleCache into one of two XML lists for the current contract.
 * Modules already attached, according to ContractModuleManager, go to "list_select" and the rest
 * go to "list_avaliable", both in cache order.
 */
package seltevo.billing.server.contract.action;

import seltevo.billing.server.contract.action.base.ActionBase;
import seltevo.billing.server.contract.bean.ContractModuleManager;

import java.sql.SQLException;
import java.util.Set;

import org.w3c.dom.Element;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.common.BGIllegalArgumentException;
import ru.seltevo.bgbilling.kernel.module.common.bean.BGModule;
import ru.seltevo.bgbilling.kernel.module.server.ModuleCache;

/**
 * Список модулей для договора.
 */
public class ActionContractModuleList extends ActionBase {

    @Override
    public void doAction() throws SQLException, BGException {
        // A non-positive contract id is rejected before any element is written.
        if (cid <= 0) {
            throw new BGIllegalArgumentException();
        }

        Element selectList = createElement(rootNode, "list_select");
        Element avaliableList = createElement(rootNode, "list_avaliable");

        Set<Integer> existModules;

        ContractModuleManager manager = new ContractModuleManager(con);
        // The attached set is loaded once, so the loop below checks membership in memory instead
        // of querying once per module.
        existModules = manager.getContractModuleSet(cid);

        // Each module's id and title become the value and label of its list item.
        for ( BGModule module : ModuleCache.getInstance().getModulesList() ) {
            if ( existModules.contains( module.getId() ) ) {
                addListItem(selectList, String.valueOf(module.getId()), module.getTitle());
            } else {
                addListItem(avaliableList, String.valueOf(module.getId()), module.getTitle());
            }
        }
    }
}
