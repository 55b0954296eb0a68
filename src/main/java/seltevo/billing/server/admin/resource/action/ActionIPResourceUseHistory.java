/*
 * Shows the use history of one IP resource. It validates the ids, asks IPNResourceManager for the
 * uses that match the resource, item and address bounds, and appends one row per use under
 * table/data in the inherited rootNode tree.
 */
package seltevo.billing.server.admin.resource.action;

import seltevo.billing.common.IPUtils;
import seltevo.billing.common.TimeUtils;
import seltevo.billing.server.admin.resource.action.base.ActionBase;
import seltevo.billing.server.admin.resource.bean.ip.IPResourceRangeUse;
import seltevo.billing.server.ipn.bean.IPNResourceManager;

import java.sql.SQLException;
import java.util.List;

import org.w3c.dom.Element;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.common.BGIllegalArgumentException;

public class ActionIPResourceUseHistory extends ActionBase
{

    @Override
    public void doAction() throws SQLException, BGException
    {
        // Only resource_id must be positive. item_id, ip1 and ip2 default to 0 and are passed to
        // the query unchecked.
        int resourceId = getIntParameter("resource_id", 0);
        int itemId = getIntParameter("item_id", 0);
        long ip1 = getLongParameter("ip1", 0);
        long ip2 = getLongParameter("ip2", 0);

        if (mid <= 0 || resourceId <= 0)
            throw new BGIllegalArgumentException();

        Element table = createElement(rootNode, "table");
        Element data = createElement(table, "data");

        List<IPResourceRangeUse> resourceUseList = new IPNResourceManager(con, mid).getResourceUse(resourceId,itemId,ip1,ip2);
        for (IPResourceRangeUse ruse : resourceUseList)
        {
            Element row = createElement(data, "row");
            row.setAttribute("cid" , String.valueOf(ruse.getContractId()));
            row.setAttribute("contract", ruse.getContractTitle());
            row.setAttribute("contract_comment", ruse.getContractComment());
            row.setAttribute("period", TimeUtils.formatPeriod(ruse.getDateFrom(), ruse.getDateTo()));
            // The range is written as the start address and the end address joined by a hyphen,
            // start first.
            row.setAttribute("ip_range", new StringBuilder(String.valueOf(IPUtils.convertLongIpToString(ruse.getIp1()))).append("-").append(IPUtils.convertLongIpToString(ruse.getIp2())).toString());
        }
    }
}
