/*
 * Returns the change history of one object parameter as a table. ParamValueManager supplies the
 * entries for the object, param and optional pt, and each entry becomes a row with value, user and
 * timestamp. Values are masked when the user lacks read permission on the parameter, and a null
 * value is shown with a deleted marker.
 */
package seltevo.billing.server.contract.object.action;

import seltevo.billing.common.TimeUtils;
import seltevo.billing.server.contract.action.base.ActionBase;
import seltevo.billing.server.contract.bean.ParameterHistoryEntry;
import seltevo.billing.server.contract.object.bean.ParamValueManager;

import java.sql.SQLException;
import java.util.List;

import org.w3c.dom.Element;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.common.BGIllegalArgumentException;
import ru.seltevo.bgbilling.kernel.container.security.server.PermissionChecker;

public class ActionGetParamHistory
    extends ActionBase
{
    @Override
    public void doAction() throws SQLException, BGException, BGException
    {
        int cid = getIntParameter("object", -1);
        int pid = getIntParameter("param", -1);
        // pt is passed to the manager without a check, as -1 when absent.
        int pt  = getIntParameter("pt", -1);
        if (cid<=0||pid<=0)
            throw new BGIllegalArgumentException();

        ParamValueManager man = new ParamValueManager(con);
        List<ParameterHistoryEntry> history = man.getParameterHistory(cid, pid, pt);

        Element table = createElement(rootNode, "table");
        Element data  = createElement(table, "data");
        for (ParameterHistoryEntry entry:history)
        {
            Element row = createElement(data, "row");
            // The check depends only on pid and userID, so all rows of one response are either
            // shown or masked alike.
            boolean parameterAllowed = PermissionChecker.checkReadObjectParameter(pid, userID);

            // Permission is tested first: without it, the hidden marker replaces every value,
            // including null ones. With it, a null value becomes the deleted marker.
            row.setAttribute("value",
                             parameterAllowed ? (entry.getValue()==null ? "УДАЛЕНО" : entry.getValue()) :
                                                "<СКРЫТО>");
            row.setAttribute("who",   entry.getUser());
            // Formats the time as day.month.year followed by 24-hour time to the second.
            row.setAttribute("when",  TimeUtils.format(entry.getDate(),"dd.MM.yyyy HH:mm:ss"));
        }
    }
}
