/*
 * Lists every global script returned by the manager as rows under a table/data element. Each row
 * holds only the script id and title, with no code, and an empty list yields an empty data
 * element.
 */
package seltevo.billing.server.script.global.action;

import seltevo.billing.server.ActionBase;
import seltevo.billing.server.script.global.bean.GlobalScript;
import seltevo.billing.server.script.global.bean.GlobalScriptManager;

import java.sql.SQLException;
import java.util.List;

import org.w3c.dom.Element;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.kernel.base.server.DefaultContext;
import ru.seltevo.bgbilling.kernel.container.managed.ServerContext;
import ru.seltevo.common.sql.ConnectionSet;

public class ActionGlobalScriptTable extends ActionBase
{
	@Override
	public void doAction() throws SQLException, BGException
	{
		final DefaultContext context = ServerContext.get(DefaultContext.class);
        final ConnectionSet connectionSet = context.getConnectionSet();
        GlobalScriptManager gsm = new GlobalScriptManager(connectionSet);

        List<GlobalScript> scriptList = gsm.getScripts();

        Element table = createElement(rootNode, "table");
		Element data = createElement(table, "data");
		for (GlobalScript gs : scriptList)
		{
			Element row = createElement(data, "row");
			// This id is the value the get, update and delete actions take in their id parameter.
			row.setAttribute("id", String.valueOf(gs.getId()));
			row.setAttribute("title", gs.getTitle());
		}
	}
}
