/*
 * Saves the chosen list value for an object parameter through changeObjectParam with the current
 * user.
 */
package seltevo.billing.server.contract.object.action;

import seltevo.billing.server.contract.object.action.base.ActionBase;
import seltevo.billing.server.contract.object.bean.ListParamValue;

import java.sql.SQLException;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.common.BGIllegalArgumentException;

public class ActionListParamValueUpdate extends ActionBase
{
    @Override
    public void doAction() throws SQLException, BGException
    {
        int objectId = getIntParameter("object", -1);
        int paramId = getIntParameter("param", -1);
        int value = getIntParameter("value", -1);

        // The object and param ids must be positive, but the value only non-negative, so 0, the
        // placeholder offered by ActionListParamValueGet, is accepted.
        if(objectId <= 0 || paramId <= 0 || value < 0)
        {
            throw new BGIllegalArgumentException();
        }

        ListParamValue paramValue = new ListParamValue();
        paramValue.setObjectId(objectId);
        paramValue.setParamId(paramId);
        paramValue.setValue(value);

        changeObjectParam(objectId, paramId, paramValue, userID);
    }
}
