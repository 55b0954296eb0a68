/*
 * Runs one additional action on a contract through the event processor and puts its report into
 * the response. It first asks for the actions allowed for this user and contract. A disallowed id
 * gets a fixed refusal report and stops there. Otherwise a non-empty report from the action event
 * is parsed as XML and imported whole, and an empty one goes out as plain text lines.
 */
package seltevo.billing.server.contract.action;

import seltevo.billing.server.contract.action.base.ActionBase;

import java.io.StringReader;
import java.sql.SQLException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.common.BGIllegalArgumentException;
import ru.seltevo.bgbilling.kernel.event.EventProcessor;
import ru.seltevo.bgbilling.kernel.event.events.AdditionalActionEvent;
import ru.seltevo.bgbilling.kernel.event.events.GetAdditionalActionListEvent;
import ru.seltevo.common.Utils;
import ru.seltevo.common.XMLUtils;

public class ActionAdditionalAction
    extends ActionBase
{
    @Override
    public void doAction()
        throws SQLException, BGException
    {
        int actionId = getIntParameter("action_id", 0);
        // Both ids must be positive, so zero, which is the action_id default, counts as missing.
        if( cid <= 0 || actionId <= 0 )
            throw new BGIllegalArgumentException();

        // проверяем, что действие выполнимо
        GetAdditionalActionListEvent event = new GetAdditionalActionListEvent(userID, cid);
        event = EventProcessor.getInstance().request(event);

        StringBuilder report = new StringBuilder();
        if (!event.actionAllowed(actionId))
        {
            report.append("Действие не разрешено!");
            Element reportEl = createElement(rootNode, "report");
            stringToLines(reportEl, report.toString());
            // Returns without throwing, so the client receives the refusal as a normal report
            // element.
            return;
        }

        AdditionalActionEvent eventAction = new AdditionalActionEvent(cid, actionId, userID);
        eventAction = EventProcessor.getInstance().request(eventAction);

        String reportText = eventAction.getReport();

        Document reportDoc = null;
        if( !Utils.isEmptyString(reportText) )
            reportDoc = XMLUtils.parseDocument( new InputSource( new StringReader( reportText ) ), false );
        // reportDoc stays null when the report text is empty, which sends that case to the
        // plain-text branch.
        if( reportDoc != null )
        {
            // A deep importNode is needed because a node owned by another DOM document cannot be
            // appended directly.
            Node node = rootNode.getOwnerDocument().importNode( reportDoc.getDocumentElement(), true );
            rootNode.appendChild( node );
        }
        else
        {
            // report is still empty at this point, so the element holds exactly the action's own
            // text.
            report.append( reportText );
            Element reportEl = createElement( rootNode, "report" );
            stringToLines( reportEl, report.toString() );

        }
    }
}
