/*
 * Lists every module held in ModuleCache as a table of rows. Columns f0 to f5 carry the module id,
 * its title, the installed module's title, the module name, and the installed module's client and
 * server package names. The data comes from the cache, so no query is run.
 */
package seltevo.billing.server.service.action;

import seltevo.billing.server.service.action.base.ActionBase;

import java.sql.SQLException;

import org.w3c.dom.Element;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.kernel.module.common.bean.BGModule;
import ru.seltevo.bgbilling.kernel.module.server.ModuleCache;

/**
 * Получает список модулей.
 */
public class ActionGetModules extends ActionBase
{
	@Override
    public void doAction() throws SQLException, BGException
	{
		Element table = createElement(rootNode, "table");
		Element data = createElement(table, "data");

		// Row order follows the order returned by getModulesList.
		for( BGModule bgModule : ModuleCache.getInstance().getModulesList() )
		{
			Element row = createElement(data, "row");
			row.setAttribute("f0", String.valueOf(bgModule.getId()));
			row.setAttribute("f1", bgModule.getTitle());
			row.setAttribute("f2", bgModule.getInstalledModule().getTitle());
			row.setAttribute("f3", bgModule.getName());
			row.setAttribute("f4", bgModule.getInstalledModule().getPackageClient());
			row.setAttribute("f5", bgModule.getInstalledModule().getPackageServer());
		}
	}
}
