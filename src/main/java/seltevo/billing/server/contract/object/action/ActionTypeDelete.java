/*
 * Deletes one object type by id through ObjectTypeManager.deleteType, after a missing or
 * non-positive id is rejected with BGIllegalArgumentException.
 */
package seltevo.billing.server.contract.object.action;

import seltevo.billing.server.contract.object.action.base.ActionBase;
import seltevo.billing.server.contract.object.bean.ObjectTypeManager;

import java.sql.SQLException;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.common.BGIllegalArgumentException;

public class ActionTypeDelete extends ActionBase {
    @Override
    public void doAction() throws SQLException, BGException {
        int id = getIntParameter("id", -1);
        if (id <= 0) {
            throw new BGIllegalArgumentException();
        }

        new ObjectTypeManager(con).deleteType(id);
    }
}
