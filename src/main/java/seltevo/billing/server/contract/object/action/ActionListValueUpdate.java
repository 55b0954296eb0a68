/*
 * Writes one list value, with its id, owning parameter and title, through
 * ListValueManager.updateValue.
 */
package seltevo.billing.server.contract.object.action;

import seltevo.billing.server.contract.object.action.base.ActionBase;
import seltevo.billing.server.contract.object.bean.ListValue;
import seltevo.billing.server.contract.object.bean.ListValueManager;

import java.sql.SQLException;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.common.BGIllegalArgumentException;
import ru.seltevo.common.Utils;

public class ActionListValueUpdate extends ActionBase
{
    @Override
    public void doAction() throws SQLException, BGException
    {
        int id = getIntParameter("id", -1);
        int paramId = getIntParameter("param_id", -1);
        String title = getParameter("title");

        // id 0 passes while negative ids fail; param_id must be positive and the title non-blank,
        // so a blank title is rejected before the manager is called.
        if(id < 0 || paramId <= 0 || Utils.isBlankString(title))
        {
            throw new BGIllegalArgumentException();
        }

        ListValue value = new ListValue();
        value.setId(id);
        value.setParamId(paramId);
        value.setTitle(title);

        new ListValueManager(con).updateValue(value);
    }
}
