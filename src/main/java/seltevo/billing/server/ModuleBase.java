/*
 * Supplies default implementations of the ApplicationModule methods so a concrete module overrides
 * only what it needs. Most defaults do nothing or return an empty or null value. The real
 * behaviour is limited to two methods. On a contract deletion, moduleAction removes that
 * contract's services for the module. getWebMenuItems builds the web menu from the installed
 * module's WebMenu extension XML, filtered and retitled by the module configuration.
 */
package seltevo.billing.server;

import seltevo.billing.server.bean.MenuItem;
import seltevo.billing.server.contract.bean.ContractServiceManager;
import seltevo.billing.server.contract.object.bean.ModuleEntity;

import java.math.BigDecimal;
import java.net.URL;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.naming.Context;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

import org.w3c.dom.Element;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.kernel.container.managed.ServerContext;
import ru.seltevo.bgbilling.kernel.contract.runtime.ContractRuntime;
import ru.seltevo.bgbilling.kernel.event.Event;
import ru.seltevo.bgbilling.kernel.event.events.system.ContractDeleteEvent;
import ru.seltevo.bgbilling.kernel.module.common.bean.BGModule;
import ru.seltevo.bgbilling.kernel.module.server.ModuleCache;
import ru.seltevo.bgbilling.server.WebMenu;
import ru.seltevo.bgbilling.server.WebMenuBase;
import ru.seltevo.bgbilling.server.util.ModuleSetup;
import ru.seltevo.bgbilling.server.util.Setup;
import ru.seltevo.common.Utils;
import ru.seltevo.common.XMLUtils;

/**
 * Базовая реалзация серверной части модуля. 
 */
public abstract class ModuleBase extends WebMenuBase implements ApplicationModule
{

	/**
	 * Writes no tables, so a module that does not override this adds nothing to the contract's
	 * serialized XML.
	 */
	@Override
	public void serializeContract(Connection con, int cid, int mid, XMLStreamWriter tables, boolean onlyCurrent) throws SQLException, XMLStreamException 
	{
	}
	
	@Override
	public String getStatus(Connection con, int mid, int cid) throws BGException 
	{
		// An empty string means the module reports no status text for the contract.
		return "";
	}
	
	@Override
	public void moduleAction(ServerContext ctx, int mid, Event event) throws Exception
	{
		// Any event other than ContractDeleteEvent is ignored here.
		if(event instanceof ContractDeleteEvent)
		{
			ContractDeleteEvent cdEvent = (ContractDeleteEvent)event;
			
			Connection con = ctx.getConnection();
			
			// The check pass of a deletion leaves the data untouched; services are removed only on
			// the real delete.
			if(!cdEvent.isCheck())
				deleteContractServices(con, event.getContractId(), mid);				
		}
	}
	
	@Override
	public List<ModuleEntity> getObjectEntities( Connection con, int mid, int objectId ) throws BGException
	{
		// Returns null rather than an empty list, so a caller iterating the result must test for
		// null first.
		return null;
	}
	
	@Override
	public void lockServiceNow( Connection con, int mid, ContractRuntime contractRuntime, BigDecimal balance, BigDecimal limit, boolean lightweight) throws BGException 
	{
		// All four lock and unlock methods in this class are no-ops.
		return;		
	}
	
	@Override
	public void lockService(Connection con, int mid, ContractRuntime contractRuntime, BigDecimal balance, BigDecimal limit, boolean lightweight) throws BGException 
	{
		return;		
	}
	
	@Override
	public void unlockService(Connection con, int mid, ContractRuntime contractRuntime, BigDecimal balance, BigDecimal limit, boolean lightweight) throws BGException 
	{
		return;		
	}

	@Override
	public void unlockServiceNow( Connection con, int mid, ContractRuntime contractRuntime, BigDecimal balance, BigDecimal limit, boolean lightweight) throws BGException 
	{
		return;		
	}
	
	@Override
	public List<URL> getDeployment()
	{
		return Collections.emptyList();
	}
	
	@Override
	public void start(Connection con, Context ctx, BGModule bgModule) throws BGException {}
	
	/**
	 * Удаляет все услуги модуля с указанным кодом. 
	 * @see deleteContractService in {@link seltevo.billing.server.contract.bean.ContractServiceManager}
	 * @param con соединение c БД
	 * @param cid код договора
	 * @param mid код модуля
	 */
	public void deleteContractServices(Connection con, int cid, int mid)
	{
		new ContractServiceManager(con).deleteContractService(cid, mid);
	}
	
	
	
	@Override
	public List<MenuItem> getWebMenuItems(Connection con, String module, int moduleId, boolean all) throws BGException
	{
		List<MenuItem> list = new ArrayList<>();
		
		ModuleSetup moduleSetup = Setup.getSetup().getModuleSetup(moduleId);
		
		// Система использует конфигурацию из extension
		final Element extension = ModuleCache.getInstance().getInstalledModule(module).getExtensionMap().get(WebMenu.class.getName());
		// A module without a WebMenu extension gets an empty menu, not null.
		if(extension == null)
			return list;
		
		for(Element itemElement : XMLUtils.selectElements(extension, "item"))
		{
			final MenuItem menuItem = new MenuItem();
			menuItem.setId(Utils.parseInt(itemElement.getAttribute("id")));
			String title = itemElement.getAttribute("titleDefault");
			// With all set, every item is kept under its titleDefault. Otherwise the key
			// web.menuItem<id> decides. A value of "none" hides the item, and any other value
			// replaces the title. When the key is absent, defaultVisible="0" hides the item.
			// Example: for id 3 with web.menuItem3=none, item 3 is skipped.
			if(!all)
			{
				String webMenuItemTitle = moduleSetup.get("web.menuItem" + menuItem.getId(), null);
				if(webMenuItemTitle != null)
				{
					if("none".equals(webMenuItemTitle))
						continue;
					title = webMenuItemTitle;
				}
				else
				{
					if("0".equals(itemElement.getAttribute("defaultVisible")))
						continue;
				}
			}
			menuItem.setTitle(title);
			menuItem.setAction(itemElement.getAttribute("action"));
			menuItem.setModule(module);
			menuItem.setModuleId(moduleId);
			list.add(menuItem);
		}
		// Items keep the order of the item elements in the extension.
		return list;
	}
}
