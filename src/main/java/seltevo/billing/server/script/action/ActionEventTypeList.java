/*
 * Builds a "list" element of event types for the client. Each item is keyed as moduleId_eventId
 * and labelled with the type's title. The types come from an EventScriptService obtained through
 * ServiceFactory, using a ServerContext that wraps this action's setup, connection, module id and
 * user.
 */
package seltevo.billing.server.script.action;

import seltevo.billing.server.ActionBase;

import java.sql.SQLException;

import org.w3c.dom.Element;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.kernel.container.managed.ServerContext;
import ru.seltevo.bgbilling.kernel.container.service.server.ServiceFactory;
import ru.seltevo.bgbilling.kernel.script.common.EventScriptService;
import ru.seltevo.bgbilling.kernel.script.common.bean.EventType;
import ru.seltevo.common.sql.ConnectionSet;

public class ActionEventTypeList extends ActionBase
{
    @Override
    public void doAction() throws SQLException, BGException
    {
        boolean globalScript = getBooleanParameter("globalScript", false);

        // A true "globalScript" flag gives mode 0 and false gives 1; the value is passed unchanged
        // to getEventTypeList.
        int mode = globalScript ? 0 : 1;

        // получим службу работы с событийными скриптами
        ServerContext context = new ServerContext(setup, ConnectionSet.newInstance(setup, con, false), mid, userID);
        EventScriptService ws = ServiceFactory.newService(context, EventScriptService.class, mid);

        // получим список типов событий
        Element list = createElement(rootNode, "list");
        for(EventType et : ws.getEventTypeList(mode, false))
            addListItem(list, et.getModuleId() + "_" + et.getEventId(), et.getTitle());

    }
}
