/*
 * Saves a flag parameter. With positive object and param ids, the text value is parsed to a
 * boolean, and the FlagParamValue is saved through changeObjectParam with the current user.
 */
package seltevo.billing.server.contract.object.action;

import seltevo.billing.server.contract.object.action.base.ActionBase;
import seltevo.billing.server.contract.object.bean.FlagParamValue;

import java.sql.SQLException;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.common.BGIllegalArgumentException;
import ru.seltevo.common.Utils;

public class ActionFlagParamValueUpdate extends ActionBase
{
    @Override
    public void doAction() throws SQLException, BGException
    {
        int objectId = getIntParameter("object", -1);
        int paramId = getIntParameter("param", -1);
        // A missing value arrives as an empty string; Utils.parseBoolean is given false as its
        // fallback.
        String value = getParameter("value", "");

        if(objectId <= 0 || paramId <= 0)
        {
            throw new BGIllegalArgumentException();
        }

        FlagParamValue paramValue = new FlagParamValue();
        paramValue.setObjectId(objectId);
        paramValue.setParamId(paramId);
        paramValue.setValue(Utils.parseBoolean(value, false));

        changeObjectParam(objectId, paramId, paramValue, userID);
    }
}
