/*
 * Clears the stored change history of one object parameter. After requiring positive object and
 * param ids, it hands them and the optional pt value to ParamValueManager.clearParameterHistory.
 */
package seltevo.billing.server.contract.object.action;

import seltevo.billing.server.contract.action.base.ActionBase;
import seltevo.billing.server.contract.object.bean.ParamValueManager;

import java.sql.SQLException;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.common.BGIllegalArgumentException;

public class ActionClearParamHistory
    extends ActionBase
{
    @Override
    public void doAction()
        throws SQLException, BGException, BGException
    {
        int cid = getIntParameter("object", -1);
        int pid = getIntParameter("param", -1);
        // pt is not validated and reaches the manager as -1 when absent.
        int pt  = getIntParameter("pt", -1);
        if (cid<=0||pid<=0)
            throw new BGIllegalArgumentException();

        ParamValueManager man = new ParamValueManager(con);
        man.clearParameterHistory(cid, pid, pt);
    }
}
