/*
 * Sends the values of one list parameter, read by ListValueManager, as an XML list. The id comes
 * from param_id, not from param as in the value actions.
 */
package seltevo.billing.server.contract.object.action;

import seltevo.billing.server.contract.object.action.base.ActionBase;
import seltevo.billing.server.contract.object.bean.ListValueManager;

import java.sql.SQLException;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.common.BGIllegalArgumentException;

public class ActionListValueList extends ActionBase
{
    @Override
    public void doAction() throws SQLException, BGException
    {
        int paramId = getIntParameter("param_id", -1);

        // A missing or non-positive param_id raises BGIllegalArgumentException instead of
        // returning an empty list.
        if(paramId > 0)
        {
            buildList(rootNode, new ListValueManager(con).getValues(paramId));
        }
        else
        {
            throw new BGIllegalArgumentException();
        }
    }
}
