/*
 * Saves a date parameter value. The request date is converted to a Calendar, and the object and
 * param ids must be positive. The DateParamValue built from them goes through changeObjectParam
 * with the current user.
 */
package seltevo.billing.server.contract.object.action;

import seltevo.billing.common.TimeUtils;
import seltevo.billing.server.contract.object.action.base.ActionBase;
import seltevo.billing.server.contract.object.bean.DateParamValue;

import java.sql.SQLException;
import java.util.Calendar;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.common.BGIllegalArgumentException;

public class ActionDateParamValueUpdate extends ActionBase
{
    @Override
    public void doAction() throws SQLException, BGException
    {
        int objectId = getIntParameter("object", -1);
        int paramId = getIntParameter("param", -1);
        Calendar value = TimeUtils.convertDateToCalendar(getDateParameter("value"));

        if(objectId <= 0 || paramId <= 0)
        {
            throw new BGIllegalArgumentException();
        }

        DateParamValue paramValue = new DateParamValue();
        paramValue.setObjectId(objectId);
        paramValue.setParamId(paramId);
        paramValue.setValue(value);

        // Follows the same inherited save path as the other parameter types, passing userID.
        changeObjectParam(objectId, paramId, paramValue, userID);
    }
}
