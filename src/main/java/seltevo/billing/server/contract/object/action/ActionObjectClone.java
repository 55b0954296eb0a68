/*
 * Copies an existing contract object and its parameter values into a new object. The source is
 * loaded by id, its id is set to 0, and it is saved through updateObject. The id then read from
 * the bean is the target for copyObjectParams, so the save must come before the parameter copy.
 */
package seltevo.billing.server.contract.object.action;

import seltevo.billing.server.contract.object.action.base.ActionBase;
import seltevo.billing.server.contract.object.bean.ContractObject;
import seltevo.billing.server.contract.object.bean.ObjectManager;
import seltevo.billing.server.contract.object.bean.ParamValueManager;

import java.sql.SQLException;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.common.BGIllegalArgumentException;
import ru.seltevo.bgbilling.common.BGMessageException;

public class ActionObjectClone extends ActionBase {

    @Override
    public void doAction() throws SQLException, BGException {
        int id = getIntParameter("id", -1);
        if (id <= 0) {
            throw new BGIllegalArgumentException();
        }
        // When clonePeriod is false the copy gets no start or end date; it defaults to true.
        boolean clonePeriod = getBooleanParameter("clonePeriod", true);
        ObjectManager objectManager = new ObjectManager(con);
        ParamValueManager paramValueManager = new ParamValueManager(con);
        ContractObject object = objectManager.getObject(id);
        if (object == null) {
            throw new BGMessageException("Объект не найден");
        }
        object.setTitle(object.getTitle());
        object.setId(0);
        if (!clonePeriod) {
            object.setDate1(null);
            object.setDate2(null);
        }
        objectManager.updateObject(object);
        // id still holds the source object id, while object.getId() is read after updateObject and
        // so gives whatever id the save left on the bean.
        paramValueManager.copyObjectParams(id, object.getId());
    }
}
