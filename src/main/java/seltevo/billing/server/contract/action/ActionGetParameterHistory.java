/*
 * Returns the change history of one contract parameter as table rows of value, author and time.
 */
package seltevo.billing.server.contract.action;

import seltevo.billing.common.TimeUtils;
import seltevo.billing.server.contract.action.base.ActionBase;
import seltevo.billing.server.contract.bean.ContractParameterManager;
import seltevo.billing.server.contract.bean.ParameterHistoryEntry;

import java.sql.SQLException;
import java.util.List;

import org.w3c.dom.Element;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.common.BGIllegalArgumentException;
import ru.seltevo.bgbilling.kernel.container.security.server.PermissionChecker;

public class ActionGetParameterHistory extends ActionBase
{

    @Override
    public void doAction() throws SQLException, BGException, BGException
    {
        int pid = getIntParameter("pid", -1);

        // Both the contract id and pid must be positive. Otherwise the request fails with an
        // illegal argument error before any query runs.
        if (cid <= 0 || pid <=0)
        {
            throw new BGIllegalArgumentException();
        }

        ContractParameterManager man = new ContractParameterManager(con);

        List<ParameterHistoryEntry> history = man.getParameterHistory(cid, pid);

        Element table = createElement(rootNode, "table");
        Element data = createElement(table, "data");

        for (ParameterHistoryEntry entry : history)
        {
            Element row = createElement(data, "row");
            // The permission check takes only pid and user, so its result is the same for every
            // row.
            boolean parameterAllowed = PermissionChecker.checkReadContractParameter(pid, userID);
            // Readable entries show their value, or "УДАЛЕНО" (deleted) when the value is null.
            // Without permission, every value is replaced by "<СКРЫТО>" (hidden), while the author
            // and time stay visible.
            row.setAttribute("value", parameterAllowed ? (entry.getValue() == null ? "УДАЛЕНО" : entry.getValue()) : "<СКРЫТО>");
            row.setAttribute("who", entry.getUser());
            // The time is given to the second, as day.month.year hours:minutes:seconds.
            row.setAttribute("when", TimeUtils.format(entry.getDate(), "dd.MM.yyyy HH:mm:ss"));
        }

    }
}
