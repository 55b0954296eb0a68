/*
 * Builds the client's main menu and toolbar into the response, along with the server time zone,
 * the firm title, the user name and the client GUI settings from setup. The menu starts from an
 * XML resource, gains menu items declared by plugin extensions plus one config and one report item
 * per module in ModuleCache, and is then pruned by the user's menu restrictions before being
 * copied into the response document. The toolbar is copied from its own XML resource unchanged.
 * Each of the two builders catches and prints its own exceptions, so a failure leaves that part
 * out without failing the request.
 */
package seltevo.billing.server.admin.action;

import seltevo.billing.server.admin.action.base.ActionBase;
import seltevo.billing.server.admin.bgsecure.bean.MenuRestrictManager;
import seltevo.billing.server.admin.bgsecure.bean.RestrictionMap;
import seltevo.billing.server.util.FileUtils;

import java.net.URL;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;
import java.util.TimeZone;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.kernel.module.common.bean.BGModule;
import ru.seltevo.bgbilling.kernel.module.server.ModuleCache;
import ru.seltevo.bgbilling.kernel.plugin.common.BGPlugInElement;
import ru.seltevo.bgbilling.kernel.plugin.server.BGPluginManagerServer;
import ru.seltevo.bgbilling.kernel.plugin.server.BGPluginServer;
import ru.seltevo.common.ParameterMap;

public class ActionMenuAndToolBar extends ActionBase {

    @Override
    public void doAction() throws SQLException, BGException {

        rootNode.setAttribute("timeZone", TimeZone.getDefault().getID());

        String firmTitle = FileUtils.getFileUtils().getFirmTitle();
        // The user name is sent only together with a firm title; without one neither attribute is
        // set.
        if (firmTitle != null) {
            rootNode.setAttribute("firmTitle", firmTitle);
            rootNode.setAttribute("user", userName);
        }

        Element params;
        params = createElement(rootNode, "params");

        // Every setup entry under the client.gui. prefix is sent as a key/value param, with keys
        // in the form ParameterMap.sub returns them.
        ParameterMap paramMap = setup.sub("client.gui.");
        Element param;

        for (Map.Entry<String, String> entry : paramMap.entrySet()) {
            param = createElement(params, "param");
            param.setAttribute("key", entry.getKey());
            param.setAttribute("value", entry.getValue());
        }

        // Fallback: when the client.gui key is absent and the plain key is set, its value is sent
        // under the full client.gui key name.
        String paramStr = setup.get("client.gui.payment.show.balance.for.credit.contract");

        if (paramStr == null) {
            paramStr = setup.get("payment.show.balance.for.credit.contract");
            if (paramStr != null) {
                param = createElement(params, "param");
                param.setAttribute("key", "client.gui.payment.show.balance.for.credit.contract");
                param.setAttribute("value", paramStr);
            }
        }

        // menuBar runs before toolBar, so the menu element precedes the toolbar in the response.
        menuBar();
        toolBar();
    }

    private void menuBar() throws SQLException {
        DocumentBuilderFactory dFactory;
        DocumentBuilder docBuilder = null;
        try {
            //модуль ограничений
            MenuRestrictManager msm = new MenuRestrictManager(con);
            // Loaded first so the pruning step at the end can look up each menu id and each
            // menuId.itemId pair, with true meaning hidden.
            RestrictionMap menuAccessMap = msm.getMenuAccessListForUser(userID);

            dFactory = DocumentBuilderFactory.newInstance();
            dFactory.setNamespaceAware(true);
            // External general and parameter entities are switched off, so parsing the menu file
            // does not pull in external content.
            dFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
            dFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            docBuilder = dFactory.newDocumentBuilder();
            // The resource path comes from setup key file.menu, defaulting to /data/menu.xml; if
            // no such resource exists url is null and the resulting exception skips the whole
            // menu.
            URL url = ActionMenuAndToolBar.class.getResource(setup.get("file.menu", "/data/menu.xml"));
            Document doc = docBuilder.parse(url.toString());
            Element menuBar = doc.getDocumentElement();

            NodeList menulist = menuBar.getElementsByTagName("menu");
            Element menu1, menuItem1, menuItem2;
            String id1;
            // Maps each menu id in the file, nested menus included, to its element so plugin items
            // can be appended to an existing menu.
            Map<String, Element> idElementMenu = new HashMap<>();
            for (int i = 0; i < menulist.getLength(); i++) {
                menu1 = (Element) menulist.item(i);
                id1 = menu1.getAttribute("id");
                if (id1 != null) {
                    idElementMenu.put(id1, menu1);
                }
            }

            // Running number for items added to the plugin menu, giving names such as "1. Title",
            // "2. Title" across all extensions.
            int i = 1;

            Element extensionElement;
            BGPluginServer plugin;
            NodeList menuList;
            String menuId;
            String menuTitle;
            NodeList menuItemList;
            Element menuElement;
            String menuItemClassName;
            Element menuItemElement;
            String menuItemTitle;

            // Each extension is handled inside its own try, so a failing plugin is printed and
            // skipped while the others still contribute.
            for (BGPlugInElement extension : BGPluginManagerServer.getManager_2().getExtensions(ActionMenuAndToolBar.class.getCanonicalName(), false)) {
                try {
                    // get plugin element
                    extensionElement = extension.getElement();
                    plugin = (BGPluginServer) extension.getPlugin();

                    // get menu's
                    menuList = extensionElement.getElementsByTagName("menu");
                    for (int index1 = 0; index1 < menuList.getLength(); index1++) {
                        menuElement = (Element) menuList.item(index1);
                        menuId = menuElement.getAttribute("id");
                        // Titles in plugin XML are resource keys, resolved through the plugin that
                        // declared them.
                        menuTitle = plugin.getResourceString(menuElement.getAttribute("title"));

                        // get menuItem's
                        menuItemList = menuElement.getElementsByTagName("menuItem");
                        for (int index2 = 0; index2 < menuItemList.getLength(); index2++) {
                            menuItemElement = (Element) menuItemList.item(index2);
                            menuItemClassName = menuItemElement.getAttribute("className");
                            menuItemTitle = plugin.getResourceString(menuItemElement.getAttribute("title"));

                            // create or get menu
                            if (!idElementMenu.containsKey(menuId)) {
                                menu1 = doc.createElement("menu");
                                menu1.setAttribute("id", menuId);
                                menu1.setAttribute("title", menuTitle);
                                menuBar.appendChild(menu1);
                                idElementMenu.put(menuId, menu1);
                            }

                            menuItem1 = doc.createElement("menuItem");
                            menuItem1.setAttribute("id", menuItemElement.getAttribute("id"));
                            menuItem1.setAttribute("title", menuItemTitle);
                            if ("plugin".equals(menuId)) {
                                menuItem1.setAttribute("name", (i++) + ". " + menuItemTitle);
                            }
                            menuItem1.setAttribute("className", menuItemClassName);

                            // add menuItem to menu
                            idElementMenu.get(menuId).appendChild(menuItem1);
                        }
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }

            // modules and reports are placeholder elements in the menu file: module items are
            // inserted just before them and the placeholders are removed afterwards. If the file
            // lacks one, that kind of item is not added.
            NodeList modulesList = menuBar.getElementsByTagName("modules");
            Element modules = modulesList != null && modulesList.getLength() > 0 ? (Element) modulesList.item(0) : null;
            NodeList reportsList = menuBar.getElementsByTagName("reports");
            Element reports = reportsList != null && reportsList.getLength() > 0 ? (Element) reportsList.item(0) : null;
            // Numbering restarts at 1 for module items.
            i = 1;
            for (BGModule bgModule : ModuleCache.getInstance().getModulesList()) {
                menuItem1 = doc.createElement("menuItem");
                menuItem1.setAttribute("id", String.valueOf(bgModule.getId()));
                menuItem1.setAttribute("mid", String.valueOf(bgModule.getId()));
                menuItem1.setAttribute("title", bgModule.getTitle());
                menuItem1.setAttribute("name", (i++) + ". " + bgModule.getTitle());

                String packageClient = bgModule.getInstalledModule().getPackageClient();
                if (modules != null) {
                    // The config class name is the module's client package plus
                    // .ActionServiceConfig; the report copy below differs only in using
                    // .ActionServiceReport.
                    menuItem1.setAttribute("className", packageClient + ".ActionServiceConfig");
                    modules.getParentNode().insertBefore(menuItem1, modules);
                }

                if (reports != null) {
                    // A deep clone keeps id, mid, title and name; the className set on the clone
                    // then replaces the copied value.
                    menuItem2 = (Element) menuItem1.cloneNode(true);
                    menuItem2.setAttribute("className", packageClient + ".ActionServiceReport");
                    reports.getParentNode().insertBefore(menuItem2, reports);
                }
            }

            if (modules != null) {
                modules.getParentNode().removeChild(modules);
            }

            if (reports != null) {
                reports.getParentNode().removeChild(reports);
            }

            //выбор видимых для данного пользователя элементов меню
            menuList = menuBar.getElementsByTagName("menu");
            for (int m = 0; m < menuList.getLength(); m++) {
                Element menu = (Element) menuList.item(m);
                String id = menu.getAttribute("id");
                if (id != null) {
                    // A missing or false entry keeps the menu; only an explicit true hides it.
                    Boolean hide = menuAccessMap.get(id);
                    if (hide == null || !hide) {
                        //меню доступно для данного пользователя
                        menuItemList = menu.getElementsByTagName("menuItem");
                        for (int j = 0; j < menuItemList.getLength(); j++) {
                            Element menuItem = (Element) menuItemList.item(j);
                            String itemId = menuItem.getAttribute("id");
                            if (itemId != null) {
                                hide = menuAccessMap.get(id + "." + itemId);
                                if (hide != null && hide) {
                                    //пункт меню не доступен для пользователя
                                    menuItem.getParentNode().removeChild(menuItem);
                                    // The live list shifts left after a removal, so the index
                                    // steps back to visit the element that moved into this slot.
                                    j--;
                                }
                            }
                        }
                    } else {
                        //меню не доступно для данного пользователя
                        menu.getParentNode().removeChild(menu);
                        // Same step back after removing a whole menu; its nested menus leave the
                        // live list along with it.
                        m--;
                    }
                }
            }
            // menuBar belongs to the parsed document, so it is imported into the response document
            // before it can be appended.
            rootNode.appendChild(rootNode.getOwnerDocument().importNode(menuBar, true));
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    private void toolBar() throws SQLException {
        DocumentBuilderFactory dFactory;
        DocumentBuilder docBuilder = null;
        try {
            dFactory = DocumentBuilderFactory.newInstance();
            dFactory.setNamespaceAware(true);
            dFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
            dFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            docBuilder = dFactory.newDocumentBuilder();
            // The toolbar resource comes from setup key file.toolbar, defaulting to
            // /data/toolbar.xml, and is copied without any filtering by user restrictions.
            URL url = ActionMenuAndToolBar.class.getResource(setup.get("file.toolbar", "/data/toolbar.xml"));
            Document doc = docBuilder.parse(url.toString());
            Element toolBar = doc.getDocumentElement();
            rootNode.appendChild(rootNode.getOwnerDocument().importNode(toolBar, true));
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }
}
