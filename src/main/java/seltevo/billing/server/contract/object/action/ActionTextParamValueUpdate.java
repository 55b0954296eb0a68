/*
 * Sets a text parameter value on a contract object. Both the object and parameter ids must be
 * positive. The value is wrapped in a TextParamValue and handed, with the current user id, to
 * changeObjectParam from ActionBase.
 */
package seltevo.billing.server.contract.object.action;

import seltevo.billing.server.contract.object.action.base.ActionBase;
import seltevo.billing.server.contract.object.bean.TextParamValue;

import java.sql.SQLException;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.common.BGIllegalArgumentException;

public class ActionTextParamValueUpdate extends ActionBase {
    @Override
    public void doAction() throws SQLException, BGException {

        int objectId = getIntParameter("object", -1);
        int paramId = getIntParameter("param", -1);
        // An absent value becomes an empty string, so the stored text is cleared rather than the
        // call failing.
        String value = getParameter("value", "");

        if (objectId <= 0 || paramId <= 0) {
            throw new BGIllegalArgumentException();
        }

        TextParamValue paramValue = new TextParamValue();
        paramValue.setObjectId(objectId);
        paramValue.setParamId(paramId);
        paramValue.setValue(value);

        changeObjectParam(objectId, paramId, paramValue, userID);
    }
}
