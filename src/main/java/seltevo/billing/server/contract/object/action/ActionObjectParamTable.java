/*
 * Builds the parameter table for one contract object. The object is loaded to find its type.
 * ObjectManager.addObjectParams then fills the table element using that type and the current user
 * id. The table element is created before the lookups, so a missing object or type leaves it
 * empty.
 */
package seltevo.billing.server.contract.object.action;

import seltevo.billing.server.contract.object.action.base.ActionBase;
import seltevo.billing.server.contract.object.bean.ContractObject;
import seltevo.billing.server.contract.object.bean.ObjectManager;
import seltevo.billing.server.contract.object.bean.ObjectType;
import seltevo.billing.server.contract.object.bean.ObjectTypeManager;

import java.sql.SQLException;

import org.w3c.dom.Element;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.common.BGIllegalArgumentException;

public class ActionObjectParamTable extends ActionBase
{
    @Override
    public void doAction() throws SQLException, BGException
    {
        int objectId = getIntParameter("object", -1);
        if (objectId <= 0)
            throw new BGIllegalArgumentException();

        Element table = createElement(rootNode, "table");

        ContractObject object = new ObjectManager(con).getObject(objectId);
        if (object != null) {
            ObjectTypeManager typeManager = new ObjectTypeManager(con);
            ObjectType type = typeManager.getType(object.getTypeId());
            if (type != null) {
                // addObjectParams is static and is given the connection directly rather than going
                // through an ObjectManager instance.
                ObjectManager.addObjectParams(con, objectId, table, type, userID);
            }
        }
    }
}
