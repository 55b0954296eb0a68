/*
 * Lists the uses of one number resource, one row per use, under table/data in the inherited
 * rootNode tree. Each row holds the contract id, title and comment, the period of use, and the
 * reservation date.
 */
package seltevo.billing.server.admin.resource.action;

import seltevo.billing.common.TimeUtils;
import seltevo.billing.server.admin.resource.action.base.ActionBase;
import seltevo.billing.server.admin.resource.bean.NumberResourceUse;
import seltevo.billing.server.admin.resource.bean.NumberResourceUseManager;

import java.sql.SQLException;
import java.util.List;

import org.w3c.dom.Element;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.common.BGIllegalArgumentException;

public class ActionNumberResourceUseHistory extends ActionBase
{

    @Override
    public void doAction() throws SQLException, BGException
    {
        // A missing resource_id defaults to 0, which the check below rejects.
        int resourceId = getIntParameter("resource_id", 0);

        if (mid <= 0 || resourceId <= 0)
            throw new BGIllegalArgumentException();

        Element table = createElement(rootNode, "table");
        Element data = createElement(table, "data");

        List<NumberResourceUse> resourceUseList = new NumberResourceUseManager(con, mid).getResourceUse(resourceId);
        for (NumberResourceUse ruse : resourceUseList)
        {
            Element row = createElement(data, "row");
            // The cid attribute is the numeric contract id, while contract holds its title.
            row.setAttribute("cid" , String.valueOf(ruse.getContractId()));
            row.setAttribute("contract", ruse.getContractTitle());
            row.setAttribute("contract_comment", ruse.getContractComment());
            row.setAttribute("period", TimeUtils.formatPeriod(ruse.getDateFrom(), ruse.getDateTo()));
            // The reservation date is formatted on its own with formatDate, separate from the
            // period of use.
            row.setAttribute("reserve", TimeUtils.formatDate(ruse.getDateReserve()));
        }
    }
}
