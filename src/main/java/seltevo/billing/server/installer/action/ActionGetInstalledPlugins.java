/*
 * Lists the plugins known to the server plugin manager as a plugin_list element under the response
 * root. It adds one plugin child per value of the manager's plugins map, carrying only the plugin
 * id, in the order the map yields its values.
 */
package seltevo.billing.server.installer.action;

import seltevo.billing.server.ActionBase;

import java.sql.SQLException;

import org.w3c.dom.Element;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.kernel.plugin.common.BGPluginBase;
import ru.seltevo.bgbilling.kernel.plugin.server.BGPluginManagerServer;

public class ActionGetInstalledPlugins
    extends ActionBase
{
    public void doAction()
        throws SQLException, BGException
    {
        Element pluginList = this.createElement( rootNode, "plugin_list" );

        for( BGPluginBase plugin : BGPluginManagerServer.getManager_2().getPluginsMap().values() ) {
            Element pluginEl = this.createElement( pluginList, "plugin" );
            pluginEl.setAttribute( "id", plugin.getId() );
        }
    }
}
