/*
 * JSP action that shows the additional web actions for contract cid and can run one of them. An
 * action_id from the request is checked against the list from a first
 * GetAdditionalWebActionListEvent. It is then run as an AdditionalActionEvent, and its report goes
 * into dataMap. A fresh list is requested afterwards and put under "actionList".
 */
package seltevo.billing.server.contract.action.web;

import seltevo.billing.server.ActionResultContentType;
import seltevo.billing.server.contract.action.base.ActionBase;

import java.sql.SQLException;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.kernel.event.EventProcessor;
import ru.seltevo.bgbilling.kernel.event.events.AdditionalActionEvent;
import ru.seltevo.bgbilling.kernel.event.events.GetAdditionalWebActionListEvent;
import ru.seltevo.common.Utils;

public class ActionAdditionalAction extends ActionBase
{
    @Override
    public void doAction() throws SQLException, BGException
    {
        request.setAttribute("contentType", ActionResultContentType.jsp);
        // This first list only serves the permission check below.
        GetAdditionalWebActionListEvent getActionListEvent = new GetAdditionalWebActionListEvent(cid, request);
        getActionListEvent = EventProcessor.getInstance().request(getActionListEvent);

        // A missing or non-positive action_id means nothing is run and only the list is shown.
        int actionId = getIntParameter("action_id", 0);
        if (actionId > 0)
        {
            if (!getActionListEvent.actionAllowed(actionId))
            {
                // Returning here leaves "actionList" out of dataMap for a refused action.
                dataMap.put("report", "Действие не разрешено!");
                return;
            }
            AdditionalActionEvent event = new AdditionalActionEvent(cid, actionId, -1);
            event = EventProcessor.getInstance().request(event);
            final String reportText = event.getReport();
            // A null or empty report adds no "report" key.
            if (!Utils.isEmptyString(reportText))
            {
                dataMap.put("report", reportText);
            }
        }

        // The list is rebuilt after the action runs. The request result is not kept, so
        // getActionList reads the event object passed in.
        getActionListEvent = new GetAdditionalWebActionListEvent(cid, request);
        EventProcessor.getInstance().request(getActionListEvent);
        dataMap.put("actionList", getActionListEvent.getActionList());
    }
}
