/*
 * Lists the additional actions open to the current user on the current contract. It requests them
 * through the event processor using the user and contract ids, then writes them into the response
 * as a list.
 */
package seltevo.billing.server.contract.action;

import seltevo.billing.server.contract.action.base.ActionBase;

import java.sql.SQLException;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.kernel.event.EventProcessor;
import ru.seltevo.bgbilling.kernel.event.events.GetAdditionalActionListEvent;

public class ActionAdditionalActionList
    extends ActionBase
{
    @Override
    public void doAction()
        throws SQLException, BGException
    {
        GetAdditionalActionListEvent event = new GetAdditionalActionListEvent(userID, cid);
        // The request returns the event with its list filled, so the reference is replaced before
        // reading it.
        event = EventProcessor.getInstance().request(event);

        buildList(rootNode, event.getActionList());
    }
}
