package ru.seltevo.bgbilling.kernel.module.server;

import seltevo.billing.server.ApplicationModule;
import seltevo.billing.server.ModuleAuth;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;
import org.w3c.dom.Element;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.kernel.event.EventListener;
import ru.seltevo.bgbilling.kernel.event.EventListenerContext;
import ru.seltevo.bgbilling.kernel.event.EventProcessor;
import ru.seltevo.bgbilling.kernel.module.common.bean.BGInstalledModule;
import ru.seltevo.bgbilling.kernel.module.common.bean.BGModule;
import ru.seltevo.bgbilling.kernel.module.common.bean.Service;
import ru.seltevo.bgbilling.kernel.module.server.bean.ModuleManager;
import ru.seltevo.bgbilling.kernel.module.server.bean.ServiceDao;
import ru.seltevo.bgbilling.kernel.module.server.event.ModulesChangedEvent;
import ru.seltevo.bgbilling.kernel.module.server.event.ServicesChangedEvent;
import ru.seltevo.bgbilling.server.util.ServerUtils;
import ru.seltevo.bgbilling.server.util.Setup;
import ru.seltevo.common.Utils;

/**
 * Process-wide cache of installed modules and services, built when the class is first used. Each
 * reload builds new collections and only then assigns the fields, so readers see either the old or
 * the new object.
 */
public class ModuleCache
{
	private static final Logger log = Logger.getLogger(ModuleCache.class);

	private static final ModuleCache instance = new ModuleCache();

	/**
	 * Список установленных модулей.
	 */
	private volatile List<BGInstalledModule> installedModules;
	/**
	 * Соответствие имени модуля и объекта BGInstalledModule.
	 */
	private volatile Map<String, BGInstalledModule> installedModulesMap;
	/**
	 * Объекты ApplicationModule по имени модуля.
	 */
	private volatile Map<String, ApplicationModule> applicationModulesMap;
	/**
	 * Объекты ModuleAuth по имени модуля.
	 */
	private volatile Map<String, ModuleAuth> authModulesMap;

	/**
	 * Таблица установленных модулей.
	 */
	private volatile Map<Integer, BGModule> moduleMap;
	/**
	 * Список установленных модулей, отсортированный по названию.
	 */
	private volatile List<BGModule> moduleListTitleSorted;
	/**
	 * Список установленных модулей, отсортированный в том же порядке, в котором происходит запуск при старте системы.
	 */
	private volatile List<BGModule> moduleListProcessOrderSorted;
	/**
	 * Все справочник услуг
	 */
	private volatile List<Service> serviceList;
	/**
	 * справочник услуг по модулям
	 */
	private volatile Map<Integer, List<Service>> moduleServicesMap;
	/**
	 * строка с id услуг через запятую
	 */
	private volatile Map<Integer, String> moduleServicesStringMap;

	/**
	 * Услуги, используемые системой
	 */
	private volatile List<Service> usedServiceList;
	/**
	 * Услуги, используемые системой, по модулям
	 */
	private volatile Map<Integer, List<Service>> moduleUsedServicesMap;
	/**
	 * строка с id используемых услуг через запятую
	 */
	private volatile Map<Integer, String> moduleUsedServicesStringMap;

	public static ModuleCache getInstance()
	{
		return instance;
	}

	/**
	 * The data loads before the listeners are registered. If registration fails, the error is
	 * logged and the cache keeps its startup data with no automatic refresh.
	 */
	private ModuleCache()
	{
		reloadModules();
		reloadServices();
		reloadUsedServices();

		try
		{
			EventProcessor.getInstance().addListener(new EventListener<ModulesChangedEvent>()
			{
				@Override
				public void notify(ModulesChangedEvent e, EventListenerContext ctx) throws BGException
				{
					// Runs under this instance's lock, so it is serialised with the getters and
					// other reloads.
					reloadModules();
				}
			}, ModulesChangedEvent.class);

			EventProcessor.getInstance().addListener(new EventListener<ServicesChangedEvent>()
			{
				@Override
				public void notify(ServicesChangedEvent e, EventListenerContext ctx) throws BGException
				{
					reloadServices();
					reloadUsedServices();
				}
			}, ServicesChangedEvent.class);
		}
		catch (BGException e)
		{
			log.error(e.getMessage(), e);
		}
	}

	/**
	 * Возвращает список расширений определенных модулями для определенной точки расширения
	 *
	 * @param point - Точка расширения
	 */
	public List<Element> extensionListForPoint(String point)
	{
		List<Element> list = new ArrayList<>();

		// A null point gives an empty list. Otherwise results follow the order of
		// installedModules.
		if (point != null)
		{
			for (BGInstalledModule installedModule : installedModules)
			{
				Element extension = installedModule.getExtensionMap().get(point);
				if (extension != null)
				{
					list.add(extension);
				}
			}

			return list;
		}
		else
		{
			return list;
		}

	}

	public static void removeModuleInstalledFlag(Connection con)
	{
		ServerUtils.removeSetupValue(con, "20");
	}

	/**
	 * Перезагрузка данных о установленных модулях.
	 */
	public synchronized void reloadModules(Connection con)
	{
		try
		{
			// Collections are filled locally and assigned only after the loop, so a failure inside
			// the loop leaves all four fields unchanged.
			ModuleManager mm = new ModuleManager(con);

			List<BGInstalledModule> installedModules = mm.getInstalledModules("module");
			Map<String, BGInstalledModule> installedModulesMap = new HashMap<>();

			Map<String, ApplicationModule> applicationModulesMap = new HashMap<>();
			Map<String, ModuleAuth> authModulesMap = new HashMap<>();

			for (BGInstalledModule iModule : installedModules)
			{
				installedModulesMap.put(iModule.getName(), iModule);

				// The class name comes from the server package, e.g. "a.b" gives "a.b.Module".
				String moduleClass = iModule.getPackageServer() + ".Module";

				ApplicationModule module = Utils.newInstance(moduleClass, ApplicationModule.class);
				// A module without an instance is left out of the map, and getApplicationModule
				// then returns null for it.
				if (module != null)
				{
					applicationModulesMap.put(iModule.getName(), module);
				}

				String authClass = iModule.getPackageServer() + ".ModuleAuth";
				ModuleAuth moduleAuth = Utils.newInstance(authClass, ModuleAuth.class);

				if (moduleAuth != null)
				{
					authModulesMap.put(iModule.getName(), moduleAuth);
				}
			}

			// installedModulesMap must be assigned before setInstalledModules runs, because that
			// method reads the field.
			this.installedModules = installedModules;
			this.installedModulesMap = installedModulesMap;
			this.applicationModulesMap = applicationModulesMap;
			this.authModulesMap = authModulesMap;

			// If anything below throws, the installed-module fields already hold new data while
			// moduleMap and the two lists keep their previous values.
			Map<Integer, BGModule> moduleMap = mm.getModulesMap();
			List<BGModule> moduleListProcessOrderSorted = mm.getModules();
			List<BGModule> moduleListTitleSorted = mm.getModules(null);

			// Links each BGModule to its installed record by name. The link is null when no record
			// has that name.
			setInstalledModules(moduleMap.values());
			setInstalledModules(moduleListProcessOrderSorted);
			setInstalledModules(moduleListTitleSorted);

			this.moduleMap = moduleMap;
			this.moduleListProcessOrderSorted = moduleListProcessOrderSorted;
			// Only the title-sorted list is wrapped as unmodifiable.
			this.moduleListTitleSorted = Collections.unmodifiableList(moduleListTitleSorted);
		}
		catch (Exception e)
		{
			log.error(e.getMessage(), e);
		}
	}

	/**
	 * Перезагрузка данных о установленных модулях.
	 */
	private synchronized void reloadModules()
	{
		// Borrows a pooled connection and always returns it, even when the reload throws.
		Connection con = Setup.getSetup().getDBConnectionFromPool();
		try
		{
			reloadModules(con);
		}
		finally
		{
			ServerUtils.closeConnection(con);
		}
	}

	/**
	 * Перезагрузка данных об используемых услугах.
	 */
	private synchronized void reloadUsedServices()
	{
		Connection con = Setup.getSetup().getDBConnectionFromPool();

		try
		{
			ServiceDao serviceDao = new ServiceDao(con);

			// On any failure the catch only logs, so the previous used-service data stays in
			// place.
			List<Service> serviceList = serviceDao.listUsing();

			Map<Integer, List<Service>> serviceMap = new HashMap<>();
			Map<Integer, String> moduleSids = new HashMap<>();
			fillServiceData(serviceList, serviceMap, moduleSids);

			usedServiceList = serviceList;
			moduleUsedServicesMap = serviceMap;
			moduleUsedServicesStringMap = moduleSids;
		}
		catch (Exception e)
		{
			log.error(e.getMessage(), e);
		}
		finally
		{
			ServerUtils.closeConnection(con);
		}
	}

	/**
	 * Перезагрузка данных об услугах.
	 */
	private synchronized void reloadServices()
	{
		Connection con = Setup.getSetup().getDBConnectionFromPool();

		try
		{
			ServiceDao serviceDao = new ServiceDao(con);

			// On any failure the catch only logs, so the previous service data stays in place.
			List<Service> serviceList = serviceDao.list();

			Map<Integer, List<Service>> serviceMap = new HashMap<>();
			Map<Integer, String> moduleSids = new HashMap<>();
			fillServiceData(serviceList, serviceMap, moduleSids);

			this.serviceList = serviceList;
			moduleServicesMap = serviceMap;
			moduleServicesStringMap = moduleSids;
		}
		catch (Exception e)
		{
			log.error(e.getMessage(), e);
		}
		finally
		{
			ServerUtils.closeConnection(con);
		}
	}

	/**
	 * Groups services by module id, keeping list order. A module gets an entry only when it has at
	 * least one service, so no empty lists are stored.
	 */
	private void fillServiceData(List<Service> serviceList, Map<Integer, List<Service>> serviceMap, Map<Integer, String> moduleSids)
	{
		for (Service service : serviceList)
		{
			List<Service> moduleServices = serviceMap.get(service.getModuleId());
			if (moduleServices == null)
			{
				moduleServices = new ArrayList<>();
				serviceMap.put(service.getModuleId(), moduleServices);
			}

			moduleServices.add(service);
		}

		for (Map.Entry<Integer, List<Service>> me : serviceMap.entrySet())
		{
			// Builds comma-joined ids such as "3,7", in the order of the id set. A blank result
			// becomes "-1".
			String ids = Utils.toString(Utils.getIdSet(me.getValue()), ",");
			if (Utils.isBlankString(ids))
				ids = "-1";
			moduleSids.put(me.getKey(), ids);
		}
	}

	/**
	 * Установка данных об установленных модулях в переданный список модулей.
	 */
	private synchronized void setInstalledModules(Collection<BGModule> modules)
	{
		for (BGModule module : modules)
		{
			module.setInstalledModule(this.installedModulesMap.get(module.getName()));
		}
	}

	/**
	 * Возвращает все установленные модули, отсортированные по названию.
	 */
	public synchronized List<BGModule> getModulesList()
	{
		// Returns the shared unmodifiable list, not a copy.
		return getModulesList(null);
	}

	/**
	 * Возвращает список установленных модулей с определённым названием, отсортированный по названию.
	 *
	 * @param name имя модуля
	 */
	public synchronized List<BGModule> getModulesList(String name)
	{
		if (name == null)
		{
			return moduleListTitleSorted;
		}

		// A name filter always gives a new list, empty when nothing matches.
		List<BGModule> result = new ArrayList<>();
		for (BGModule module : moduleListTitleSorted)
		{
			if (module.getName().equals(name))
			{
				result.add(module);
			}
		}

		return result;
	}

	public synchronized List<BGModule> getModulesListWithIds(Set<Integer> ids)
	{
		List<BGModule> result = new ArrayList<>();
		// ids must not be null. Results keep title order.
		for (BGModule module : getModulesList())
		{
			if (ids.contains(module.getId()))
			{
				result.add(module);
			}
		}

		return result;
	}

	/**
	 * Возвращает все установленные модули, отсортированные в том же порядке, в котором происходит запуск при старте системы.
	 */
	public synchronized List<BGModule> getModulesListProcessSorted()
	{
		// Returns the cached list itself, which is not wrapped as unmodifiable.
		return moduleListProcessOrderSorted;
	}

	public synchronized List<BGModule> getModulesListProcessSorted(Set<Integer> ids)
	{
		List<BGModule> result = new ArrayList<>();
		// ids must not be null. Results keep start-up order.
		for (BGModule module : getModulesListProcessSorted())
		{
			if (ids.contains(module.getId()))
			{
				result.add(module);
			}
		}

		return result;
	}

	/**
	 * Возвращает модуль установленный в системе по его ID. Если такого модуля не найдено, то возвращается {@code null}.
	 *
	 * @param id ID искомого модуля.
	 * @return Найденный модуль или {@code null}.
	 */
	public synchronized BGModule getModule(final int id)
	{
		return moduleMap.get(id);
	}

	/**
	 * Возвращает таблицу установленных модулей, где ключом является ID модуля.
	 */
	public synchronized Map<Integer, BGModule> getModuleMap()
	{
		return moduleMap;
	}

	/**
	 * Возвращает список используемых услуг с данным ID модуля.
	 *
	 * @param moduleId ID искомого модуля.
	 * @return Список используемых услуг.
	 */
	public synchronized List<Service> getModuleUsedServicesList(int moduleId)
	{
		// Id 0 means all used services. An id with no used services gives an immutable empty list.
		if (moduleId == 0)
		{
			return usedServiceList;
		}
		else if (moduleUsedServicesMap.containsKey(moduleId))
		{
			return moduleUsedServicesMap.get(moduleId);
		}
		return Collections.emptyList();
	}

	/**
	 * Возвращает список услуг с данным ID модуля.
	 *
	 * @param moduleId ID искомого модуля.
	 * @return Список услуг.
	 */
	public synchronized List<Service> getModuleServicesList(int moduleId)
	{
		// Id 0 means all services. An id with no services gives an immutable empty list.
		if (moduleId == 0)
		{
			return serviceList;
		}
		else if (moduleServicesMap.containsKey(moduleId))
		{
			return moduleServicesMap.get(moduleId);
		}
		return Collections.emptyList();
	}

	public synchronized String getModuleUsedServicesString(int moduleId)
	{
		// A module with no used services gets "-1", matching the fallback in fillServiceData.
		if (moduleUsedServicesStringMap.containsKey(moduleId))
		{
			return moduleUsedServicesStringMap.get(moduleId);
		}
		else
			return "-1";
	}

	public synchronized String getModuleServicesString(int moduleId)
	{
		// A module with no services gets "-1", matching the fallback in fillServiceData.
		if (moduleServicesStringMap.containsKey(moduleId))
		{
			return moduleServicesStringMap.get(moduleId);
		}
		else
			return "-1";
	}

	/**
	 * Возвращает сведения об установленном модуле по его имени.
	 *
	 * @param name Имя искомого модуля.
	 * @return Сведения об установленном модуле или {@code null}, если такого модуля нет.
	 */
	public synchronized BGInstalledModule getInstalledModule(String name)
	{
		return installedModulesMap.get(name);
	}

	/**
	 * Возвращает список сведения об установленных модулях.
	 *
	 * @return Список сведений об установленных модулях.
	 */
	public synchronized List<BGInstalledModule> getInstalledModulesList()
	{
		return this.installedModules;
	}

	/**
	 * Возвращает объект ApplicationModule соответствующий имени модуля.
	 *
	 * @param name Имя искомого модуля.
	 * @return Объект ApplicationModule Модуля.
	 */
	public synchronized ApplicationModule getApplicationModule(String name)
	{
		// Returns null for an unknown name or when no Module instance was created for it.
		return applicationModulesMap.get(name);
	}

	/**
	 * Возвращает модуль авторизации/регистрации клиентов.
	 */
	public synchronized ModuleAuth getAuthModule(String name)
	{
		// Returns null for an unknown name or when no ModuleAuth instance was created for it.
		return authModulesMap.get(name);
	}
}
