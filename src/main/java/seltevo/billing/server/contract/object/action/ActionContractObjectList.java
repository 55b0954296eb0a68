/*
 * Lists a contract's super objects and makes sure a given current object is among them.
 * ObjectManager supplies the list, filtered by showAll (default true). When currentObjectId is
 * positive and missing from the list, that object is loaded and appended before buildList writes
 * the XML.
 */
package seltevo.billing.server.contract.object.action;

import seltevo.billing.server.contract.object.action.base.ActionBase;
import seltevo.billing.server.contract.object.bean.ContractObject;
import seltevo.billing.server.contract.object.bean.ObjectManager;

import java.sql.SQLException;
import java.util.List;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.common.BGIllegalArgumentException;

public class ActionContractObjectList extends ActionBase
{
    @Override
    public void doAction() throws SQLException, BGException
    {
        // cid is the inherited contract id and must be positive.
        if(cid <= 0)
        {
            throw new BGIllegalArgumentException();
        }
        int currentObjectId = getIntParameter("currentObjectId", 0);
        ObjectManager objectManager = new ObjectManager(con);
        List<ContractObject> superObjectList = objectManager.getSuperObjectList(cid, getBooleanParameter("showAll", true));
        boolean exist = false;
        // Example: list ids 3 and 5 with currentObjectId 7 give 3, 5, 7; with currentObjectId 5
        // the list is unchanged.
        if (currentObjectId > 0)
        {
            for (ContractObject co : superObjectList)
            {
                if (co.getId() == currentObjectId)
                {
                    exist = true;
                    break;
                }
            }
            if (!exist)
                superObjectList.add(objectManager.getObject(currentObjectId));
        }
        buildList(rootNode, superObjectList);
    }
}
