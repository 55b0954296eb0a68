/*
 * Assigns the parameter group given in request parameter pgid to an existing contract and saves
 * it.
 */
package seltevo.billing.server.contract.action;

import seltevo.billing.server.contract.action.base.ActionBase;
import seltevo.billing.server.contract.bean.Contract;
import seltevo.billing.server.contract.bean.ContractManager;

import java.sql.SQLException;

import ru.seltevo.bgbilling.common.BGException;

public class ActionSetGrContract extends ActionBase {

    @Override
    public void doAction() throws SQLException, BGException {
        int paramGroupId = getIntParameter("pgid", -1);
        // Requires a positive inherited cid. A pgid of 0 passes this test; only a missing or
        // negative pgid is ignored without an error.
        if ((cid > 0) && (paramGroupId > -1)) {
            ContractManager contractManager = new ContractManager(con);
            Contract contract = contractManager.getContractById(cid);
            contract.setParamGroup(paramGroupId);
            contractManager.updateContract(contract);
        }
    }
}
