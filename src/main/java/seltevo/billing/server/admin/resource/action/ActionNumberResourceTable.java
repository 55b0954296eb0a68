/*
 * Builds a table of number resources for one category, filtered by status and an optional number
 * range. Rows are appended under table/data in the inherited rootNode tree. The status chooses
 * which NumberResourceManager query runs. Each row carries the period, number, id, contract title
 * and comment, and reservation date and comment.
 */
package seltevo.billing.server.admin.resource.action;

import seltevo.billing.common.TimeUtils;
import seltevo.billing.server.admin.resource.action.base.ActionBase;
import seltevo.billing.server.admin.resource.bean.NumberResource;
import seltevo.billing.server.admin.resource.bean.NumberResourceManager;

import java.sql.SQLException;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;

import org.w3c.dom.Element;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.common.BGIllegalArgumentException;
import ru.seltevo.common.Utils;

public class ActionNumberResourceTable extends ActionBase
{

    @Override
    public void doAction() throws SQLException, BGException
    {
        int categoryId = getIntParameter("category_id", -1);
        Calendar onDate = TimeUtils.convertDateToCalendar(getDateParameter("on_date"));
        String status = getParameter("status");

        String fromNumber = getParameter("from_number");
        String toNumber = getParameter("to_number");
        getBooleanParameter("inc_reserved", false);

        // A missing category_id defaults to -1 and is rejected here, and a blank status is refused
        // before the equals calls below.
        if (categoryId < 0 || mid <= 0 || Utils.isBlankString(status))
            throw new BGIllegalArgumentException();

        Element table = createElement(rootNode, "table");
        Element data = createElement(table, "data");

        List<NumberResource> resourceList = null;
        NumberResourceManager resourceManager = new NumberResourceManager(con, mid);
        // "free" and "busy" call the free and busy queries with false. "free_reserve" and
        // "busy_reserve" call the same queries with true.
        if (status.equals("free"))
            resourceList = resourceManager.getFreeNumberList(categoryId, onDate, fromNumber, toNumber, false);
        else if (status.equals("busy"))
            resourceList = resourceManager.getBusyNumberList(categoryId, onDate, fromNumber, toNumber, false);
        else if (status.equals("free_reserve"))
            resourceList = resourceManager.getFreeNumberList(categoryId, onDate, fromNumber, toNumber, true);
        else if (status.equals("busy_reserve"))
            resourceList = resourceManager.getBusyNumberList(categoryId, onDate, fromNumber, toNumber, true);
        else if (status.equals("lastuse"))
            resourceList = resourceManager.getLastUseNumberList(categoryId, new GregorianCalendar(), fromNumber, toNumber, onDate);
        else if (status.equals("reserved"))
            resourceList = resourceManager.getReservedNumberList(categoryId, onDate, fromNumber, toNumber);
        else
            resourceList = resourceManager.getResourceList(categoryId, fromNumber, toNumber);

        for (NumberResource resource : resourceList)
        {
            Element row = createElement(data, "row");
            row.setAttribute("period", TimeUtils.formatPeriod(resource.getDateFrom(), resource.getDateTo()));
            row.setAttribute("number", resource.getNumber());
            row.setAttribute("id", String.valueOf(resource.getId()));
            row.setAttribute("title", resource.getContractTitle());
            row.setAttribute("comment", resource.getContractComment());
            // The reservation date goes through TimeUtils.formatDate, while the validity period
            // goes through formatPeriod.
            row.setAttribute("dateReserve", TimeUtils.formatDate(resource.getDateReserve()));
            row.setAttribute("reserveComment", resource.getReserveComment());
        }
    }
}
