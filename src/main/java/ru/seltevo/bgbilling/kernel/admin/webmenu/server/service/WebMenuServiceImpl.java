/*
 * Exposes web-menu management as a web service, with every method opening its own WebMenuDao on
 * the connection from getConnection(). The menu groups are listed with per-group contract counts,
 * or for one contract with its current group marked, and a group's info and data can be read,
 * updated or deleted. Separately, three methods collect the menu entries that can be offered: from
 * installed modules by reflection, from the kernel's extension map and from plugin extensions. All
 * three flatten these into WebMenuModuleItem arrays that carry the owning module's id, name and
 * title beside each action and title.
 */
package ru.seltevo.bgbilling.kernel.admin.webmenu.server.service;

import seltevo.billing.server.bean.MenuItem;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.jws.WebService;

import org.w3c.dom.Element;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.kernel.admin.webmenu.common.bean.WebMenuItem;
import ru.seltevo.bgbilling.kernel.admin.webmenu.common.bean.WebMenuModuleItem;
import ru.seltevo.bgbilling.kernel.admin.webmenu.common.service.WebMenuService;
import ru.seltevo.bgbilling.kernel.admin.webmenu.server.bean.WebMenuDao;
import ru.seltevo.bgbilling.kernel.container.service.server.AbstractService;
import ru.seltevo.bgbilling.kernel.contract.api.server.Module;
import ru.seltevo.bgbilling.kernel.module.common.bean.BGInstalledModule;
import ru.seltevo.bgbilling.kernel.module.common.bean.BGModule;
import ru.seltevo.bgbilling.kernel.module.server.ModuleCache;
import ru.seltevo.bgbilling.kernel.plugin.common.BGPlugInElement;
import ru.seltevo.bgbilling.kernel.plugin.server.BGPluginManagerServer;
import ru.seltevo.bgbilling.server.WebMenu;
import ru.seltevo.bgbilling.server.WebMenuBase;
import ru.seltevo.common.XMLUtils;

/**
 * Реализация сервиса работы с меню веб-приложения.
 */
@WebService(endpointInterface = "ru.seltevo.bgbilling.kernel.admin.webmenu.common.service.WebMenuService")
public class WebMenuServiceImpl extends AbstractService implements WebMenuService {
    @Override
    public List<WebMenuItem> webMenuList(boolean loadCount) throws BGException {
        // получение списка
        WebMenuDao webMenuDao = new WebMenuDao(getConnection());
        List<WebMenuItem> list = webMenuDao.list();
        // The DAO is recycled before getContractCount is called, so the count lookup relies on the
        // DAO still working after recycle().
        webMenuDao.recycle();

        // заполнение количества договоров
        Map<Integer, Integer> countMap = webMenuDao.getContractCount();
        for (WebMenuItem webMenuItem : list) {
            Integer count = countMap.get(webMenuItem.getId());
            // A missing map entry becomes 0. For example, with counts {3→12}, group 3 gets 12 and
            // group 4 gets 0.
            webMenuItem.setCount(count == null ? 0 : count);
        }

        return list;
    }

    @Override
    public List<WebMenuItem> webMenuContractList(int contractId) throws BGException {
        List<WebMenuItem> list = new ArrayList<>();
        // получение списка групп, с отмеченной текущей
        WebMenuDao webMenuDao = new WebMenuDao(getConnection());
        // The id read here is compared with each group id below. The value -1 is treated as "no
        // group assigned" by the default entry added afterwards.
        int webMenuId = webMenuDao.getWebMenuIdForContract(contractId);
        for (WebMenuItem webMenuItem : webMenuDao.list()) {
            // At most one group can match webMenuId, because the comparison is by id. If the
            // contract's id is absent from the list, no real group is selected.
            webMenuItem.setSelected(webMenuId == webMenuItem.getId());
            list.add(webMenuItem);
        }

        // пункт "по умолчанию" отмечен, если нет группы
        WebMenuItem webMenuItem = new WebMenuItem();
        // The id -1 marks the synthetic default entry. It is never loaded from the DAO and exists
        // only in this returned list.
        webMenuItem.setId(-1);
        webMenuItem.setSelected(webMenuId == -1);
        webMenuItem.setTitle("По умолчанию");
        // Inserting at index 0 puts the default entry ahead of all real groups. If the contract
        // has group 5, group 5 is selected and this entry is not; if it returns -1, only this
        // entry is selected.
        list.add(0, webMenuItem);
        webMenuDao.recycle();

        return list;
    }

    @Override
    public WebMenuItem webMenuInfoUpdate(WebMenuItem webMenuItem) throws BGException {
        return new WebMenuDao(getConnection()).updateInfo(webMenuItem);
    }

    @Override
    public WebMenuItem webMenuInfoGet(int webMenuItemId) throws BGException {
        return new WebMenuDao(getConnection()).get(webMenuItemId);
    }

    @Override
    public void setWebMenuIdForContract(int webMenuItemId, int contractId) throws BGException {
        WebMenuDao webMenuDao = new WebMenuDao(getConnection());
        webMenuDao.setWebMenuIdForContract(webMenuItemId, contractId);
        webMenuDao.recycle();
    }

    @Override
    public void webMenuDataUpdate(int webMenuItemId, String webMenuItemData) throws BGException {
        new WebMenuDao(getConnection()).updateData(webMenuItemId, webMenuItemData);
    }

    @Override
    public String webMenuDataGet(int webMenuItemId) throws BGException {
        return new WebMenuDao(getConnection()).getData(webMenuItemId);
    }

    @Override
    public void webMenuDataDelete(int webMenuItemId) throws BGException {
        new WebMenuDao(getConnection()).deleteData(webMenuItemId);
    }

    @Override
    public WebMenuModuleItem[] webMenuModuleItems() throws BGException {
        List<WebMenuModuleItem> list = new ArrayList<>();

        Connection con = getConnection();

        for (BGModule module : ModuleCache.getInstance().getModulesList()) {
            try {
                String packServer = module.getInstalledModule().getPackageServer();

                // Each module is expected to provide a class named "<server package>.Module".
                // asSubclass throws ClassCastException if that class does not extend WebMenuBase.
                Class<?> result = Class.forName(packServer + ".Module");
                Class<? extends WebMenuBase> menuBaseClass = result.asSubclass(WebMenuBase.class);
                WebMenuBase menuBase = menuBaseClass.newInstance();
                // The cached module's name and id are passed to the menu base, and each returned
                // MenuItem is copied with that module's identity attached.
                for (MenuItem menuItem : menuBase.getWebMenuItems(con, module.getName(), module.getId(), true)) {
                    WebMenuModuleItem item = new WebMenuModuleItem();
                    item.setModuleId(module.getId());
                    item.setModuleName(module.getName());
                    item.setModuleTitle(module.getTitle());
                    item.setAction(menuItem.getAction());
                    item.setTitle(menuItem.getTitle());
                    list.add(item);
                }
            } catch (Exception e) {
            }
        }

        return list.toArray(new WebMenuModuleItem[0]);
    }

    @Override
    public WebMenuModuleItem[] webMenuKernelItems() throws BGException {
        List<WebMenuModuleItem> list = new ArrayList<>();

        // A BGInstalledModule is built by hand to describe the kernel, using the package of the
        // contract Module class and the name "contract". Its extension map is then queried like
        // that of a real module.
        BGInstalledModule kernel = new BGInstalledModule();
        kernel.setType("module");
        kernel.setPackageServer(Module.class.getPackage().getName());
        kernel.setName("contract");

        Element extension = kernel.getExtensionMap().get(WebMenu.class.getName());
        // If the kernel declares no WebMenu extension, the result is an empty array.
        if (extension != null) {
            // Only "item" elements selected by XMLUtils are used, and each takes its action and
            // titleDefault attributes.
            List<Element> itemList = XMLUtils.selectElements(extension, "item");
            for (Element itemElement : itemList) {
                WebMenuModuleItem item = new WebMenuModuleItem();
                // Kernel items use module id 0, the same id that plugin items get below. Only
                // moduleName and moduleTitle tell kernel items and plugin items apart.
                item.setModuleId(0);
                item.setModuleName("contract");
                item.setModuleTitle("Ядро");
                item.setAction(itemElement.getAttribute("action"));
                item.setTitle(itemElement.getAttribute("titleDefault"));
                list.add(item);
            }
        }

        return list.toArray(new WebMenuModuleItem[0]);
    }

    @Override
    public WebMenuModuleItem[] webMenuPluginItems() throws BGException {
        List<WebMenuModuleItem> list = new ArrayList<>();

        for(BGPlugInElement extension : BGPluginManagerServer.getManager_2().getExtensions(WebMenu.class.getName(), false)) {
            // Null entries from the extension list are skipped.
            if (extension != null) {
                List<Element> itemList = XMLUtils.selectElements(extension.getElement(), "item");
                for (Element itemElement : itemList) {
                    WebMenuModuleItem item = new WebMenuModuleItem();
                    item.setModuleId(0);
                    // The plugin's id serves as the module name, and the plugin's name serves as
                    // the module title.
                    item.setModuleName(extension.getPlugin().getId());
                    item.setModuleTitle(extension.getPlugin().getName());
                    item.setAction(itemElement.getAttribute("action"));
                    item.setTitle(itemElement.getAttribute("titleDefault"));
                    list.add(item);
                }
            }
        }

        return list.toArray(new WebMenuModuleItem[0]);
    }
}
