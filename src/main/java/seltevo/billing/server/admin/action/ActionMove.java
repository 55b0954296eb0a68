/*
 * Moves a contract parameter, chosen by id, in the direction given by the request, leaving the
 * reordering to ContractParameterPrefManager.moveParam.
 */
package seltevo.billing.server.admin.action;

import seltevo.billing.server.admin.action.base.ActionBase;
import seltevo.billing.server.admin.bean.ContractParameterPrefManager;

import java.sql.SQLException;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.common.BGIllegalArgumentException;

public class ActionMove extends ActionBase {

    @Override
    public void doAction() throws SQLException, BGException {
        int id = getIntParameter("id", -1);
        int direction = getIntParameter("direction", 0);
        // A missing or negative id is rejected; a missing direction is passed on as 0.
        if (id < 0) {
            throw new BGIllegalArgumentException();
        }
        new ContractParameterPrefManager(con).moveParam(id, direction);
    }
}
