/*
 * Extends the container context with per-request caches and deferred work. Services and
 * directories are cached by class plus module or type id. Commitables and events are queued until
 * `commit`, which commits the connections, then the resource manager, then the commitables, and
 * only then publishes the events. Child contexts created from a parent share the parent's event
 * list, commitable list, service and directory caches, service factory and resource manager,
 * creating them on the parent when missing. Because of this sharing, work queued in a child is
 * committed by the parent and vice versa. `recycle` clears all of this for reuse of the instance.
 */
package ru.seltevo.bgbilling.kernel.container.managed;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.naming.Context;
import javax.naming.NamingException;

import org.apache.log4j.Logger;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.kernel.container.resource.ResourceManager;
import ru.seltevo.bgbilling.kernel.container.service.server.ServiceFactory;
import ru.seltevo.bgbilling.kernel.directory.api.common.Directory;
import ru.seltevo.bgbilling.kernel.directory.api.server.ServerDirectoryFactory;
import ru.seltevo.bgbilling.kernel.event.Event;
import ru.seltevo.bgbilling.kernel.event.EventProcessor;
import ru.seltevo.bgbilling.server.util.DefaultServerSetup;
import ru.seltevo.bgbilling.server.util.Setup;
import ru.seltevo.common.ParameterMap;
import ru.seltevo.common.model.Id;
import ru.seltevo.common.sql.ConnectionSet;
import ru.seltevo.common.worker.Commitable;
import ru.seltevo.common.worker.CommitableHandler;
import ru.seltevo.common.worker.Recyclable;

/**
 * Реализация контекст с поддержкой локального и сессионного контекста
 *
 */
public class ServerContext extends ContainerContext implements Recyclable, Commitable, CommitableHandler {
	private static final Logger logger = Logger.getLogger(ServerContext.class);
	
	private static final Context ENVIRONMENT;
	
	static {
		// Read once per class load. A naming failure is logged and every context is then built
		// with a null environment.
		Context env = null;
		try {
			env = DefaultServerSetup.getEnvironment();
		} catch (NamingException e) {
			logger.error(e.getMessage(), e);
		}
		ENVIRONMENT = env;
	}
	
	static final class Key {
		final Class<?> clazz;
		final int moduleId;
		
		public Key(Class<?> clazz, int moduleId) {
			this.clazz = clazz;
			this.moduleId = moduleId;
		}
		
		@Override
		public int hashCode() {
			// Combines the class hash and module id, for example a class hash of 10 and module 3
			// give 31*41+3 = 1274.
			return 31*(31 + clazz.hashCode()) + moduleId;
		}
		
		@Override
		public boolean equals(Object obj) {
			if (this == obj) return true;
			if (obj == null) return false;
			final Key other = (Key)obj;
			if (!clazz.equals(other.clazz)) return false;
			if (moduleId != other.moduleId) return false;
			return true;
		}
	}
	
	/**
	 * Список событий, которые будут опубликованы после завершения транзакции
	 */
	private List<Event> publishAfterCommitEventList = null;
	// коллекция объектов, предсотовленных к commit()
	private List<Commitable> commitableList = null;
	// кэш сервисов
	private Map<Key, Object> serviceMap = null;
	// кэш справочников
	private Map<Key, Object> directoryMap = null;
	// фабрика сервисов
	private ServiceFactory serviceFactory;
	
	protected ServerContext(final ServerContext parent){
		// Keeps the parent's module and its already loaded module settings.
		this(parent, parent.getModuleId(), parent.getModuleSetup());
	}
	
	protected ServerContext(final ServerContext parent, int moduleId){
		// Passes null settings so that `getModuleSetup` loads them for the new module id.
		this(parent, moduleId, null);
	}
	
	private ServerContext(final ServerContext parent, int moduleId, final ParameterMap moduleSetup){
		super(ENVIRONMENT, parent.getNamingContext(), parent.getSetup(), moduleSetup, parent.getConnectionSet(), moduleId, parent.getUserId(), parent.getResourceManager());
		// Each shared structure is created on the parent first when missing, so the parent and all
		// its children end up holding the same instance.
		if (parent.publishAfterCommitEventList != null) {
			publishAfterCommitEventList = parent.publishAfterCommitEventList;
		} else {
			publishAfterCommitEventList = parent.publishAfterCommitEventList = new ArrayList<Event>(4);
		}
		if (parent.commitableList != null) {
			commitableList = parent.commitableList;
		} else {
			commitableList = parent.commitableList = new ArrayList<Commitable>(4);
		}
		if (parent.serviceFactory != null) {
			serviceFactory = parent.serviceFactory;
		} else {
			// Creates the factory on the parent so the parent and child share it.
			serviceFactory = parent.getServiceFactory();
		}
		if (parent.serviceMap != null) {
			serviceMap = parent.serviceMap;
		} else {
			serviceMap = parent.serviceMap = new HashMap<Key, Object>(8);
		}
		if (parent.directoryMap != null) {
			directoryMap = parent.directoryMap;
		} else {
			directoryMap = parent.directoryMap = new HashMap<Key, Object>(8);
		}
	}
	
	private ServerContext(Context context, Setup setup, ParameterMap moduleSetup, ConnectionSet connectionSet, int moduleId, int userId, ResourceManager resourceManager) {
		super(ENVIRONMENT, context, setup, moduleSetup, connectionSet, moduleId, userId, resourceManager);
	}
	
	public ServerContext(final Setup setup, final ConnectionSet connectionSet, int moduleId, int userId) {
		// Leaves the naming context, module settings and resource manager null, to be resolved
		// lazily on first use.
		this(null, setup, null, connectionSet, moduleId, userId, null);
	}
	
	public ServerContext(final Setup setup, int moduleId, int userId) {
		// Opens its own connection set from the setup.
		this(null, setup, null, ConnectionSet.newInstance(setup, false), moduleId, userId, null);
	}
	
	public ResourceManager getResourceManager() {
		if (resourceManager == null) {
			// Created lazily here; the `commit` and `recycle` methods skip it while it is still
			// null.
			resourceManager = new ResourceManager();
		}
		return resourceManager;
	}
	
	private ServiceFactory getServiceFactory() {
		if (serviceFactory == null) {
			serviceFactory = new ServiceFactory();
		}
		return serviceFactory;
	}
	
	/**
	 * Возвращает сервис для заданного класса. Если данный сервис уже доступен, то возвращаем существующий.
	 * @param <T>
	 * @param clazz класс сервиса
	 * @param moduleId id moule context
	 * @return сервис
	 * @throws BGException
	 */
	@SuppressWarnings("unchecked")
	public <T> T getService(Class<T> clazz, int moduleId) throws BGException {
		if (serviceMap == null) {
			serviceMap = new HashMap<Key, Object>();
		}
		final Key key = new Key(clazz, moduleId);
		// Cached per class and module pair, so asking for the same class under two module ids
		// yields two services. A null result from the factory is stored but not reused, so the
		// next call asks the factory again.
		T result = (T)serviceMap.get(key);
		if (result == null) {
			result = getServiceFactory().create(this, clazz, moduleId);
			serviceMap.put(key, result);
		}
		return result;
	}
	
	/**
	 * Создает сервис для заданного класса.
	 * @param <T>
	 * @param clazz класс сервиса
	 * @param moduleId id moule context
	 * @return сервис
	 * @throws BGException
	 */
	public <T> T newService(Class<T> clazz, int moduleId) throws BGException {
		// Always goes to the factory and leaves the cache untouched.
		return getServiceFactory().create(this, clazz, moduleId);
	}
	
	public <K extends Id> Directory<K> getDirectory(Class<K> clazz, int typeOrMid) throws BGException {
		// Builds an uncached directory on the current connection every time.
		return ServerDirectoryFactory.newDirectory(this, clazz, connectionSet.getConnection(), typeOrMid, false);
	}
	
	@SuppressWarnings("unchecked")
	public <K extends Id> Directory<K> getDirectory(Class<K> clazz, int typeOrMid, boolean cached) throws BGException {
		// Cached directories are keyed by class and the type or module id. Uncached requests
		// neither read nor fill the cache.
		if (cached) {
			if (directoryMap == null) {
				directoryMap = new HashMap<Key, Object>(8);
			}
			final Key key = new Key(clazz, typeOrMid);
			Directory<K> result = (Directory<K>)directoryMap.get(key);
			if (result == null) {
				result = ServerDirectoryFactory.newDirectory(this, clazz, connectionSet.getConnection(), typeOrMid, cached);
				directoryMap.put(key, result);
			}
			return result;
		} else {
			return ServerDirectoryFactory.newDirectory(this, clazz, connectionSet.getConnection(), typeOrMid, cached);
		}
	}
	
	/**
	 * Добавляет событие, которое будет опубликовано после завершения транзакции.
	 * @param e событие
	 */
	public void publishAfterCommit(Event e) {
		if (publishAfterCommitEventList == null) {
			publishAfterCommitEventList = new ArrayList<Event>(4);
		}
		publishAfterCommitEventList.add(e);
	}
	
	@Override
	public void addCommitable(Commitable commitable) {
		if (commitableList == null) {
			commitableList = new ArrayList<Commitable>(4);
		}
		commitableList.add(commitable);
	}
	
	@Override
	public void commit() throws BGException {
		// The database commit comes first, so commitables and events only run once the data is
		// stored.
		connectionSet.commit();
		if (resourceManager != null) {
			resourceManager.commit();
		}
		// Commitable
		if (commitableList != null && commitableList.size() > 0) {
			// A failing commitable stops the loop and is rethrown as a `BGException`. The list is
			// then not cleared and the events are not published.
			for (int i = 0, size = commitableList.size(); i < size; i++) {
				final Commitable commitable = commitableList.get(i);
				try {
					commitable.commit();
				} catch (BGException e) {
					throw e;
				} catch (Exception e) {
					throw new BGException(e);
				}
			}
			commitableList.clear();
		}
		// Publish events
		if (publishAfterCommitEventList != null && publishAfterCommitEventList.size() > 0) {
			// Events are published only after every commitable succeeded, in the order they were
			// queued.
			EventProcessor ep = EventProcessor.getInstance();
			for (int i = 0, size = publishAfterCommitEventList.size(); i < size; i++) {
				Event e = publishAfterCommitEventList.get(i);
				ep.publish(e);
			}
			publishAfterCommitEventList.clear();
		}
	}
	
	@Override
	public void recycle() {
		// The lists and caches may be shared with a parent or child context, so clearing them here
		// also clears them for those contexts.
		if (resourceManager != null) {
			resourceManager.recycle();
		}
		if (publishAfterCommitEventList != null) {
			publishAfterCommitEventList.clear();
		}
		if (commitableList != null) {
			commitableList.clear();
		}
		if (serviceFactory != null) {
			serviceFactory.recycle();
		}
		if (serviceMap != null) {
			serviceMap.clear();
		}
		if (directoryMap != null) {
			directoryMap.clear();
		}
		connectionSet.recycle();
	}
	
	@Override
    public void init() {
		super.init();
    }
    
    @Override
    public void destroy() {
    	// Unlike `recycle`, this leaves the service and directory caches and the connection set to
    	// the superclass.
    	if (resourceManager != null) {
			resourceManager.recycle();
		}
		if (publishAfterCommitEventList != null) {
			publishAfterCommitEventList.clear();
		}
		if (commitableList != null) {
			commitableList.clear();
		}
		super.destroy();
    }
    
}
