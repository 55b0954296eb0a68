/*
 * Sets a contract's end date by delegating to ContractManager.closeContract, together with the
 * module and the acting user.
 */
package seltevo.billing.server.contract.action;

import seltevo.billing.server.contract.action.base.ActionBase;
import seltevo.billing.server.contract.bean.ContractManager;

import java.sql.SQLException;
import java.util.Date;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.common.BGIllegalArgumentException;

public class ActionUpdateContractDate2 extends ActionBase {

    @Override
    public void doAction() throws SQLException, BGException {
        int id = getIntParameter("id", -1);
        Date date = getDateParameter("value");

        // A missing or non-positive id is rejected before the manager is created.
        if (id <= 0) {
            throw new BGIllegalArgumentException();
        }

        ContractManager cm = new ContractManager(con);
        cm.closeContract(id, mid, userID, date);
    }
}
