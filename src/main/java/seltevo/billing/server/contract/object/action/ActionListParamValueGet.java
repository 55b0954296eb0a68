/*
 * Returns the choices of a list parameter and the current choice for one object. A placeholder
 * item with id "0" comes first, then the parameter's values from ListValueManager. The stored
 * ListParamValue, if there is one, sets the "value" attribute.
 */
package seltevo.billing.server.contract.object.action;

import seltevo.billing.server.contract.object.action.base.ActionBase;
import seltevo.billing.server.contract.object.bean.ListParamValue;
import seltevo.billing.server.contract.object.bean.ListValue;
import seltevo.billing.server.contract.object.bean.ListValueManager;
import seltevo.billing.server.contract.object.bean.ParamValueManager;

import java.sql.SQLException;

import org.w3c.dom.Element;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.common.BGIllegalArgumentException;

public class ActionListParamValueGet extends ActionBase
{
    @Override
    public void doAction() throws SQLException, BGException
    {
        int object = getIntParameter("object", -1);
        int param = getIntParameter("param", -1);

        if(object <= 0 || param <= 0)
        {
            throw new BGIllegalArgumentException();
        }

        Element values = createElement(rootNode, "values");

        // ActionListParamValueUpdate accepts this "0" placeholder as a value, because it rejects
        // only negative values.
        addListItem(values, "0", "-- не указано --");

        for(ListValue listValue : new ListValueManager(con).getValues(param))
        {
            addListItem(values, listValue.getId(), listValue.getTitle());
        }

        ListParamValue value = new ParamValueManager(con).getListParamValue(object, param);
        // With no stored value, the attribute is left unset.
        if(value != null)
        {
            values.setAttribute("value", String.valueOf(value.getValue()));
        }
    }
}
