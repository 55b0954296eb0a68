/*
 * Server module descriptor that builds web menu entries for the contract kernel. getWebMenuItems
 * reads the item elements of the WebMenu extension from a module record whose type is "module" and
 * whose server package is this class's package. It turns each item into a MenuItem and takes the
 * title from the setup first, then from the item's titleDefault attribute. For non-web callers,
 * items titled "none" are left out.
 */
package ru.seltevo.bgbilling.kernel.contract.api.server;

import seltevo.billing.server.ModuleBase;
import seltevo.billing.server.bean.MenuItem;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Element;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.kernel.module.common.bean.BGInstalledModule;
import ru.seltevo.bgbilling.server.WebMenu;
import ru.seltevo.bgbilling.server.util.Setup;
import ru.seltevo.common.ParameterMap;
import ru.seltevo.common.Utils;
import ru.seltevo.common.XMLUtils;

public class Module
    extends ModuleBase
{
    @Override
    public String[] getServerPackages()
    {
        // Declares no server packages.
        return null;
    }


    @Override
    public List<MenuItem> getWebMenuItems( final Connection con, final String module, final int moduleId, boolean web ) throws BGException
    {
        // The module record is built in place from the module name and this package instead of
        // being read through the connection.
        final BGInstalledModule kernel = new BGInstalledModule();
        kernel.setType( "module" );
        kernel.setPackageServer( Module.class.getPackage().getName() );
        kernel.setName( module );
        final Setup setup = Setup.getSetup();
        final ParameterMap moduleSetup;
        // Module id 0 reads titles from the global setup; any other id reads them from that
        // module's own setup.
        if( moduleId == 0 )
        {
            moduleSetup = setup;
        }
        else
        {
            moduleSetup = setup.getModuleSetup( moduleId );
        }
        final List<MenuItem> list = new ArrayList<>();
        final Element ex = kernel.getExtensionMap().get( WebMenu.class.getName() );
        // Without the extension the result is an empty list, never null.
        if( ex != null )
        {
            for( final Element itemEx : XMLUtils.selectElements( ex, "item" ) )
            {
                final MenuItem menuItem;
                menuItem = new MenuItem();
                menuItem.setId( Utils.parseInt( itemEx.getAttribute( "id" ) ) );
                menuItem.setAction( itemEx.getAttribute( "action" ) );
                // Setup key is "web.menuItem" plus the numeric id, e.g. "web.menuItem3"; when the
                // key is missing, titleDefault is used.
                menuItem.setTitle( moduleSetup.get( "web.menuItem" + menuItem.getId(), itemEx.getAttribute( "titleDefault" ) ) );
                menuItem.setModule( module );
                menuItem.setModuleId( moduleId );
                // Only non-web callers drop items titled "none"; web callers keep them.
                if( !web && "none".equals( menuItem.getTitle() ) )
                    continue;
                list.add( menuItem );
            }
            return list;
        }
        else
        {
            return list;
        }
    }
}
