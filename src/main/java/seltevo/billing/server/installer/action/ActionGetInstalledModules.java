/*
 * Adds an installed_modules element under the response root, with one item per module that
 * ScanUtils reports over the current connection. Each item copies the module's name, version and
 * build, and writes its packet name under the attribute module_name.
 */
package seltevo.billing.server.installer.action;

import seltevo.billing.server.ActionBase;
import seltevo.billing.server.installer.ScanUtils;

import java.sql.SQLException;

import org.w3c.dom.Element;

import ru.seltevo.bgbilling.common.BGException;

public class ActionGetInstalledModules
    extends ActionBase
{
    public void doAction()
        throws SQLException, BGException
    {
        Element installedModules = this.createElement( rootNode, "installed_modules" );

        for( ScanUtils.ModuleInfo mi : new ScanUtils( con ).getModulesInfo( null ) ) {
            Element item = this.createElement( installedModules, "item" );
            item.setAttribute( "name", mi.name );
            item.setAttribute( "version", mi.version );
            item.setAttribute( "build", mi.build );
            item.setAttribute( "module_name", mi.packetName );
        }
    }
}
