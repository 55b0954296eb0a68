/*
 * Attaches modules to the current contract: one id from "module_id" and a comma-style list from
 * "module_ids" are passed in turn to addContractModule. That method adds each positive id through
 * ContractModuleManager and queues a ContractModifiedEvent to be published after the commit.
 */
package seltevo.billing.server.contract.action;

import seltevo.billing.server.contract.action.base.ActionBase;
import seltevo.billing.server.contract.bean.ContractModuleManager;

import java.sql.SQLException;
import java.util.List;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.common.BGIllegalArgumentException;
import ru.seltevo.bgbilling.kernel.contract.api.common.event.ContractModifiedEvent;
import ru.seltevo.common.Utils;

/**
 * Добавление модуля для договора.
 */
public class ActionContractModuleAdd extends ActionBase {

    @Override
    public void doAction() throws SQLException, BGException {
        int moduleId = getIntParameter("module_id", 0);
        List<String> moduleIds = Utils.toList(getParameter("module_ids", ""));
        // A non-positive contract id is rejected before any module is touched.
        if (cid <= 0) {
            throw new BGIllegalArgumentException();
        }

        addContractModule(moduleId);

        for (String id : moduleIds) {
            // List entries that fail to parse become -1 and are then skipped by the guard in
            // addContractModule.
            addContractModule(Utils.parseInt(id, -1));
        }
    }

    private void addContractModule(int moduleId) throws BGException{
        // Ids of 0 or below are ignored without error; these are the defaults for absent or
        // unparsable input.
        if(moduleId > 0){
            ContractModuleManager manager = new ContractModuleManager(con);
            manager.addContractModule(cid, moduleId);
            // One event is queued for each module added.
            context.publishAfterCommit(new ContractModifiedEvent(userID, cid));
        }
    }
}
