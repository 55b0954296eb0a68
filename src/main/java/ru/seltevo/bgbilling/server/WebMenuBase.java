/*
 * Builds web menu items for a module from the "item" elements of its plugin's WebMenu extension.
 * Unless all items are requested, each item is filtered and retitled against the plugin setup
 * preferences. The contract variant ignores the contract id and returns the same filtered list.
 * Subclasses can prune that list by id with disableContractWebMenuItems. A module without the
 * extension yields an empty list.
 */
package ru.seltevo.bgbilling.server;

import seltevo.billing.server.bean.MenuItem;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.w3c.dom.Element;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.kernel.plugin.common.BGPlugInElement;
import ru.seltevo.bgbilling.kernel.plugin.server.BGPluginManagerServer;
import ru.seltevo.common.Preferences;
import ru.seltevo.common.Utils;
import ru.seltevo.common.XMLUtils;

public class WebMenuBase implements WebMenu {
	@Override
	public final List<MenuItem> getWebMenuItems(Connection conn, String module, int mid) throws BGException {
		// Fixed to the filtered view; only the four-argument overload can return all items.
		return getWebMenuItems(conn, module, mid, false);
	}
	
	public List<MenuItem> getWebMenuItems(Connection conn, String module, int mid, boolean allItems) throws BGException {
		final List<MenuItem> list = new ArrayList<MenuItem>();
		
		Preferences pluginSetup = BGPluginManagerServer.getManagerInstance().getPlugin(module).getSetup();
		
		BGPlugInElement pluginMenu = BGPluginManagerServer.getManager().getExtension(module, WebMenu.class.getName());
		if (pluginMenu != null) {

			for (Element itemEl : XMLUtils.selectElements(pluginMenu.getElement(), "item")) {
				
				MenuItem item = new MenuItem();
				item.setId(Utils.parseInt(itemEl.getAttribute("id")));
				String title = itemEl.getAttribute("titleDefault");
				
				// проверяем возможность пользователя видеть пункт меню, включен ли он для пользователя
				if (!allItems) {
					// Example: item id 5 reads key web.menuItem5. The value "none" drops the item,
					// and any other value replaces titleDefault. With no key, the item is dropped
					// only when defaultVisible is "0".
					String userItemTitle = pluginSetup.get("web.menuItem"+item.getId(), null);
					if (userItemTitle!=null) {
						if ("none".equals(userItemTitle)) {
							continue;
						} else {
							title = userItemTitle;
						}
					} else {
						if ("0".equals(itemEl.getAttribute("defaultVisible"))) {
							continue;
						}
					}
				}

				item.setTitle(title);
				item.setAction(itemEl.getAttribute("action"));
				item.setModule(module);
				item.setModuleId(mid);
				list.add(item);
			}
		}
		
		return list;
	}

	@Override
	public List<MenuItem> getContractWebMenuItems(Connection conn, String module, int mid, int cid) throws BGException {
		return getWebMenuItems(conn, module, mid);
	}
	
	/**
	 * Убирает из меню items пункты меню с id-ами, указанными в disableItems. 
	 */
	protected List<MenuItem> disableContractWebMenuItems(List<MenuItem> items, Set<Integer> disableItems) {
		List<MenuItem> ret = new ArrayList<MenuItem>();
		if (items != null) {
			for (MenuItem item : items) {
				// A null disableItems keeps every item, and a null items list gives an empty
				// result. The input list itself is not modified.
				if (disableItems != null && disableItems.contains(item.getId())) {
					continue;
				} else {
					ret.add(item);
				}
			}
		}
		return ret;
	}
}
