/*
 * Detaches the module given by "module_id" from the current contract through ContractModuleManager
 * and queues a ContractModifiedEvent to be published after the commit.
 */
package seltevo.billing.server.contract.action;

import seltevo.billing.server.contract.action.base.ActionBase;
import seltevo.billing.server.contract.bean.ContractModuleManager;

import java.sql.SQLException;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.common.BGIllegalArgumentException;
import ru.seltevo.bgbilling.kernel.contract.api.common.event.ContractModifiedEvent;

/**
 * Удаление модуля у договора.
 */
public class ActionContractModuleDelete extends ActionBase {

    @Override
    public void doAction() throws SQLException, BGException {
        int moduleId = getIntParameter("module_id", 0);
        // Both ids must be positive; otherwise the action fails with an illegal-argument error
        // instead of returning quietly.
        if ( cid > 0 && moduleId > 0 ) {
            ContractModuleManager manager = new ContractModuleManager(con);
            manager.deleteContractModule(cid, moduleId);
            context.publishAfterCommit(new ContractModifiedEvent(userID, cid));
        }else{
            throw new BGIllegalArgumentException();
        }
    }
}
