/*
 * Changes one contract object's position in the contract's object list by passing its id and a
 * direction flag to ObjectManager.orderObject.
 */
package seltevo.billing.server.contract.object.action;

import seltevo.billing.server.contract.object.action.base.ActionBase;
import seltevo.billing.server.contract.object.bean.ObjectManager;

import java.sql.SQLException;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.common.BGIllegalArgumentException;

/**
 * Изменение позиции объекта в списке объектов договоров.
 */
public class ActionObjectOrder  extends ActionBase {
    @Override
    public void doAction() throws SQLException, BGException {
        int id = getIntParameter("id", -1);

        if (id <= 0) {
            throw new BGIllegalArgumentException();
        }

        // Only the exact string "1" means up. The default is "1", so a missing parameter gives
        // up=true, while any other value such as "0" or "true" gives up=false.
        boolean up = "1".equals(getParameter("up", "1"));

        new ObjectManager(con).orderObject(id, up);
    }
}
