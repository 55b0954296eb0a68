/*
 * Lists the modules enabled for the current contract, each with its id, title and the client
 * package name of its installed module.
 */
package seltevo.billing.server.contract.action;

import seltevo.billing.server.contract.action.base.ActionBase;
import seltevo.billing.server.contract.bean.ContractModuleManager;

import java.sql.SQLException;

import org.w3c.dom.Element;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.kernel.module.common.bean.BGModule;

public class ActionGetPackageName extends ActionBase
{
    @Override
    public void doAction()
            throws SQLException, BGException
    {
        Element packages = createElement(rootNode, "packages");

        for (BGModule module : new ContractModuleManager(con).getContractModules(cid))
        {
            Element item = createElement(packages, "item");
            item.setAttribute("id", String.valueOf(module.getId()));
            item.setAttribute("title", module.getTitle());
            item.setAttribute("package", module.getInstalledModule().getPackageClient());
        }
    }
}
