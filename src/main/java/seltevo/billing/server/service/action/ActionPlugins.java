/*
 * Lists the plugins held by the server plugin manager, one "plugin" element each, carrying its id,
 * its numeric UID as text and its name. Only the map values are read; the keys are ignored, and
 * order follows the iteration of the map from getPluginsMap.
 */
package seltevo.billing.server.service.action;

import seltevo.billing.server.service.action.base.ActionBase;

import java.sql.SQLException;
import java.util.Map;

import org.w3c.dom.Element;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.kernel.plugin.server.BGPluginManagerServer;
import ru.seltevo.bgbilling.kernel.plugin.server.BGPluginServer;

public class ActionPlugins extends ActionBase
{
	@Override
	public void doAction() throws SQLException, BGException
	{
		Element plugins = createElement( rootNode, "plugins" );
        for( Map.Entry<String, BGPluginServer> e : BGPluginManagerServer.getManager_2().getPluginsMap().entrySet() )
        {
        	BGPluginServer plugin = e.getValue();
        	Element pluginEl = createElement( plugins, "plugin" );
        	pluginEl.setAttribute("id", plugin.getId());
        	pluginEl.setAttribute("uid", String.valueOf( plugin.getPluginUID() ));
        	pluginEl.setAttribute("title", plugin.getName());
        }
	}
}
