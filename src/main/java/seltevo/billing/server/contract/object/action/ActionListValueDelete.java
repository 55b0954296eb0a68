/*
 * Deletes one list value by its id through ListValueManager, after requiring the id to be
 * positive.
 */
package seltevo.billing.server.contract.object.action;

import seltevo.billing.server.contract.object.action.base.ActionBase;
import seltevo.billing.server.contract.object.bean.ListValueManager;

import java.sql.SQLException;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.common.BGIllegalArgumentException;

public class ActionListValueDelete extends ActionBase
{
    @Override
    public void doAction() throws SQLException, BGException
    {
        // A missing id defaults to -1 and is rejected.
        int id = getIntParameter("id", -1);

        if(id <= 0)
        {
            throw new BGIllegalArgumentException();
        }

        new ListValueManager(con).deleteValue(id);
    }
}
