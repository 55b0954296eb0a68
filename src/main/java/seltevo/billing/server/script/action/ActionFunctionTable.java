/*
 * Renders a table of one script's functions, with one row per function giving its id, title and a
 * readable list of its event types. For each function, its event type ids are joined into a string
 * and handed to EventTypeManager. Each returned type's title gets the name of its owning plugin or
 * module in front, unless the module id is "0".
 */
package seltevo.billing.server.script.action;

import seltevo.billing.server.ActionBase;
import seltevo.billing.server.script.bean.Function;
import seltevo.billing.server.script.bean.FunctionManager;

import java.sql.SQLException;
import java.util.List;

import org.w3c.dom.Element;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.common.BGIllegalArgumentException;
import ru.seltevo.bgbilling.kernel.module.common.bean.BGModule;
import ru.seltevo.bgbilling.kernel.module.server.ModuleCache;
import ru.seltevo.bgbilling.kernel.plugin.server.BGPluginManagerServer;
import ru.seltevo.bgbilling.kernel.plugin.server.BGPluginServer;
import ru.seltevo.bgbilling.kernel.script.common.bean.EventType;
import ru.seltevo.bgbilling.kernel.script.server.bean.EventTypeManager;
import ru.seltevo.common.Utils;

public class ActionFunctionTable extends ActionBase
{
    @Override
    public void doAction() throws SQLException, BGException
    {
        final int scriptId = getIntParameter("script_id", -1);
        // Only negative ids are rejected: a missing parameter defaults to -1 and fails here, while
        // 0 passes.
        if (scriptId < 0) {
            throw new BGIllegalArgumentException();
        }

        final EventTypeManager etm = new EventTypeManager(con);

        final Element table = createElement(rootNode, "table");
        final Element data = createElement(table, "data");

        for (final Function f : new FunctionManager(con).getScriptFunctions(scriptId)) {
            final Element row = createElement(data, "row");

            // Collects the titles with "; " between them, for example "Title1; Модуль Name =>
            // Title2" for two types.
            final StringBuffer eventTypes = new StringBuffer(100);
            final List<EventType> eventTypesList = etm.getEventTypeList(Utils.toString(f.getEventTypeIdList()));
            for (final EventType et : eventTypesList) {
                if (eventTypes.length() != 0) {
                    eventTypes.append("; ");
                }

                String title = et.getTitle();

                final String moduleID = et.getModuleId();
                if (!moduleID.equals("0")) {
                    // A module id such as "p12" means the plugin with UID 12: the text after "p"
                    // is parsed and looked up in the plugin manager. Any other id is parsed as a
                    // number and looked up in ModuleCache. When either lookup returns null, the
                    // bare title is kept.
                    if (moduleID.startsWith("p")) {
                        final int pluginUid = Utils.parseInt(moduleID.substring(1));
                        final BGPluginServer plugin = BGPluginManagerServer.getManager_2().getPluginByUID(pluginUid);
                        if (plugin != null) {
                            title = "Плагин " + plugin.getName() + " => " + title;
                        }
                    } else {
                        final BGModule module = ModuleCache.getInstance().getModule(Utils.parseInt(moduleID));
                        if (module != null) {
                            title = "Модуль " + module.getTitle() + " => " + title;
                        }
                    }
                }

                eventTypes.append(title);
            }

            // Row attributes are set after the event type string is complete, so a row with no
            // event types gets an empty "event_type".
            row.setAttribute("id", String.valueOf(f.getId()));
            row.setAttribute("title", f.getTitle());
            row.setAttribute("event_type", eventTypes.toString());
        }
    }
}
