/*
 * Stores a free-text address for an object parameter without picking a house from the directory.
 * The request's address and comment go into an AddressParamValue with format key "0" and empty
 * flat and room, and ParamValueManager then writes it through updateParamValue.
 */
package seltevo.billing.server.contract.object.action;

import seltevo.billing.server.contract.object.action.base.ActionBase;
import seltevo.billing.server.contract.object.bean.AddressParamValue;
import seltevo.billing.server.contract.object.bean.ParamValueManager;

/**
 * метод добавления нового адреса без выбора изз списка
 */
public class ActionAddAddressCustom extends ActionBase
{
    @Override
    public void doAction() throws Exception
    {
        // No id check is made here, so a missing object or param reaches the manager as -1. A
        // missing address or comment stays null.
        String address = getParameter("address", null);
        String comment = getParameter("comment", null);
        int objectId = getIntParameter("object", -1);
        int paramId = getIntParameter("param", -1);

        AddressParamValue paramValue = new AddressParamValue();
        paramValue.setObjectId(objectId);
        paramValue.setParamId(paramId);
        paramValue.setFormatKey(String.valueOf(0));
        paramValue.setAddress(address);
        paramValue.setComment(comment);
        
        paramValue.setFlat("");
        paramValue.setRoom("");

        // Writes directly through the manager on the action's connection, passing 0 as the second
        // argument, rather than through changeObjectParam.
        ParamValueManager manager = new ParamValueManager(con);
        manager.updateParamValue(paramValue, 0);
    }

}
