/*
 * Sets a contract's limit management mode to the numeric value from the request through
 * LimitManager.
 */
package seltevo.billing.server.contract.action;

import seltevo.billing.server.contract.action.base.ActionBase;
import seltevo.billing.server.contract.bean.LimitManager;

import java.sql.SQLException;

import ru.seltevo.bgbilling.common.BGException;

public class ActionUpdateContractLimitManage extends ActionBase {

    @Override
    public void doAction() throws SQLException, BGException {
        int cid = getIntParameter("cid", -1);
        int value = getIntParameter("value", -1);

        // Invalid input returns without an error or any write. A value of 0 is accepted.
        if ((cid <= 0) || (value < 0))
            return;

        new LimitManager(con).setLimitManageMode(userID, cid, value);
    }
}
