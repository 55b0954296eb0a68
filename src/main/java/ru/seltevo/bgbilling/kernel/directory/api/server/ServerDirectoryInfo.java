/*
 * Holds per-item-class metadata: one instance per class, registered as a listener for that class's
 * modified-event type. The constructor reads the DirectoryItem annotation to find the event class
 * and picks an event constructor, either with or without moduleId. It derives the server-side
 * Manager or Dao class name from the item's package and picks a DAO constructor taking
 * (Connection, int) or (Connection). Per module it keeps a ModuleInfo holding a version counter
 * and a softly referenced cache. notify drops the cache of the event's module, so the next
 * getCache builds a fresh one that shares the same counter.
 */
package ru.seltevo.bgbilling.kernel.directory.api.server;

import java.lang.ref.SoftReference;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.sql.Connection;
import java.util.Random;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.atomic.AtomicLong;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.kernel.directory.api.common.CachedDirectory;
import ru.seltevo.bgbilling.kernel.directory.api.common.Directory;
import ru.seltevo.bgbilling.kernel.directory.api.common.DirectoryItem;
import ru.seltevo.bgbilling.kernel.directory.api.common.DirectoryItemModifiedEvent;
import ru.seltevo.bgbilling.kernel.event.Event;
import ru.seltevo.bgbilling.kernel.event.EventListenerContext;
import ru.seltevo.bgbilling.kernel.event.EventProcessor;
import ru.seltevo.bgbilling.kernel.event.SystemEventListener;
import ru.seltevo.common.model.Id;

final class ServerDirectoryInfo<K extends Id> implements SystemEventListener<Event> {

	/**
	 * Registry keyed by item class, filled lazily by getInstance.
	 */
	private static final ConcurrentMap<Class<?>, ServerDirectoryInfo<?>> DIRECTORY_INFO_MAP = new ConcurrentHashMap<Class<?>, ServerDirectoryInfo<?>>();
	private static final Random RANDOM = new Random();

	@SuppressWarnings("unchecked")
	public static <K extends Id> ServerDirectoryInfo<K> getInstance(Class<K> clazz) throws BGException {
		ServerDirectoryInfo<K> result = (ServerDirectoryInfo<K>) DIRECTORY_INFO_MAP.get(clazz);
		if (result == null) {
			ServerDirectoryInfo<K> newResult = new ServerDirectoryInfo<K>(clazz);
			// A thread that loses the putIfAbsent race throws its instance away. Only the winner
			// registers as a listener, so each class is registered once, though the reflective
			// constructor may run more than once.
			result = (ServerDirectoryInfo<K>) DIRECTORY_INFO_MAP.putIfAbsent(clazz, newResult);
			if (result == null) {
				result = newResult;				
				EventProcessor.getInstance().addListener(result, result.eventClass);
			}
		}
		return result;
	}	

	final Class<K> clazz;
	/**
	 * Taken from the annotation and used for two things: building events and filtering which
	 * events reach notify.
	 */
	final Class<? extends DirectoryItemModifiedEvent<?>> eventClass;

	private final EventFactory eventFactory;
	private final DaoFactory daoFactory;
	
	private final ConcurrentMap<Integer, ModuleInfo> moduleMap = new ConcurrentHashMap<Integer, ModuleInfo>();

	class ModuleInfo {

		/**
		 * Starts at a random value from 0 to 99999, for example 4217. getCacheVersion reports this
		 * value until ServerDirectoryView increments it. Every CachedDirectory built for the
		 * module by getCache gets this same counter.
		 */
		final AtomicLong version = new AtomicLong(RANDOM.nextInt(100000));
		/**
		 * The garbage collector may clear the soft reference under memory pressure, and clearCache
		 * sets the field to null. volatile makes both of these visible to getCache in other
		 * threads.
		 */
		volatile SoftReference<? extends CachedDirectory<K>> cache;
		
		public ModuleInfo() {}
	}

	@SuppressWarnings("unchecked")
	private ServerDirectoryInfo(Class<K> clazz) throws BGException {
		this.clazz = clazz;

		final DirectoryItem directoryItem = clazz.getAnnotation(DirectoryItem.class);
		// Throws IllegalArgumentException rather than BGException. The factory methods that create
		// views wrap it, but ServerDirectoryFactory.getVersion passes it on unwrapped.
		if (directoryItem == null) {
			throw new IllegalArgumentException("Annotation " + DirectoryItem.class.getSimpleName() + " not found in "
					+ clazz + "!");
		}

		// проверка есть ли конструктор для создания событий редактирования
		// новой версии FactoryEvent
		this.eventClass = directoryItem.eventClass();
		EventFactory eventFactory;
		try {
			// Preferred form: (int moduleId, int userId, K oldValue, K newValue).
			final Constructor<? extends DirectoryItemModifiedEvent<?>> eventConstructor = eventClass.getConstructor(
					int.class, int.class /* moduleId, userId */, clazz, clazz /* oldValue, newValue */);
			eventFactory = new EventFactory(eventConstructor) {
				@Override
				public DirectoryItemModifiedEvent<?> newInstance(int moduleId, int userId, K oldValue, K newValue)
						throws IllegalArgumentException, InstantiationException, IllegalAccessException,
						InvocationTargetException {

					return this.constructor.newInstance(moduleId, userId, oldValue, newValue);
				}

			};
		} catch (Exception ex) {
			// проверка есть ли конструктор для создания событий редактирования
			// старой версии FactoryEvent
			try {
				// Fallback form without moduleId. The moduleId given to newInstance is dropped.
				final Constructor<? extends DirectoryItemModifiedEvent<?>> eventConstructor = eventClass
						.getConstructor(int.class /* userId */, clazz, clazz /* oldValue, newValue */);
				eventFactory = new EventFactory(eventConstructor) {
					@Override
					public DirectoryItemModifiedEvent<?> newInstance(int moduleId, int userId, K oldValue, K newValue)
							throws IllegalArgumentException, InstantiationException, IllegalAccessException,
							InvocationTargetException {

						// Checked only when assertions are enabled. Otherwise a nonzero moduleId
						// is silently ignored.
						assert moduleId == 0;
						return this.constructor.newInstance(userId, oldValue, newValue);
					}

				};
			} catch (Exception ex1) {
				// The cause attached here is the failure of the first, four-argument lookup.
				throw new BGException("Event constructor not found!", ex);
			}
		}
		this.eventFactory = eventFactory;

		// поиск и конструктор Dao для данного инстанса
		try {
			final String commonClassName = clazz.getName();
			int index = commonClassName.lastIndexOf(".common.");
			// For an item class a.b.common.Foo, index points at ".common." and index + 8 skips its
			// eight characters, giving a.b.server.Foo. Without ".common." the index is -1,
			// substring throws, and the catch at the bottom turns that into a BGException.
			final String serverClassName = commonClassName.substring(0, index) + ".server." + commonClassName.substring(index + 8);

			Class<? extends Directory<K>> managerImplClazz = null;
			try {
				// The Manager class is tried first and the Dao class is the fallback. asSubclass
				// throws ClassCastException if the class found does not implement Directory.
				managerImplClazz = Class.forName(serverClassName + "Manager").asSubclass(Directory.class);
			} catch (ClassNotFoundException ex) {
				managerImplClazz = Class.forName(serverClassName + "Dao").asSubclass(Directory.class);
			}

			DaoFactory daoFactory;
			try {
				// The (Connection, int) constructor is preferred. The (Connection) fallback
				// ignores the moduleId passed to newInstance.
				Constructor<? extends Directory<K>> daoConstructor = managerImplClazz.getConstructor(Connection.class,
						int.class);
				daoFactory = new DaoFactory(daoConstructor) {
					@Override
					public Directory<K> newInstance(Connection con, int moduleId) throws IllegalArgumentException,
							InstantiationException, IllegalAccessException, InvocationTargetException {

						return this.constructor.newInstance(con, moduleId);
					}
				};
			} catch (NoSuchMethodException ex) {
				Constructor<? extends Directory<K>> daoConstructor = managerImplClazz.getConstructor(Connection.class);
				daoFactory = new DaoFactory(daoConstructor) {
					@Override
					public Directory<K> newInstance(Connection con, int moduleId) throws IllegalArgumentException,
							InstantiationException, IllegalAccessException, InvocationTargetException {

						return this.constructor.newInstance(con);
					}
				};
			}
			this.daoFactory = daoFactory;

		} catch (Exception e) {
			throw new BGException(e);
		}
	}

	// подкласс фабрика для создания нужного интерфейса
	// и получения конкретного конструктора из реализации
	abstract class EventFactory {
		protected final Constructor<? extends DirectoryItemModifiedEvent<?>> constructor;

		public EventFactory(Constructor<? extends DirectoryItemModifiedEvent<?>> constructor) {
			this.constructor = constructor;
		}

		public abstract DirectoryItemModifiedEvent<?> newInstance(int moduleId, int userId, K oldValue, K newValue)
				throws IllegalArgumentException, InstantiationException, IllegalAccessException,
				InvocationTargetException;
	}

	// подкласс фабрика для создания нужного интерфейса
	// и получения конкретного конструктора из реализации
	abstract class DaoFactory {
		protected final Constructor<? extends Directory<K>> constructor;

		public DaoFactory(Constructor<? extends Directory<K>> constructor) {
			this.constructor = constructor;
		}

		public abstract Directory<K> newInstance(Connection con, int moduleId) throws IllegalArgumentException,
				InstantiationException, IllegalAccessException, InvocationTargetException;
	}

	/**
	 * Reflection failures, including exceptions thrown inside the event constructor, come out as
	 * BGException.
	 */
	public DirectoryItemModifiedEvent<?> newModifiedEvent(int moduleId, int userId, K oldValue, K newValue)
			throws BGException {
		try {
			return eventFactory.newInstance(moduleId, userId, oldValue, newValue);
		} catch (Exception e) {
			throw new BGException(e);
		}
	}

	public Directory<K> newDao(Connection con, int moduleId) throws BGException {
		try {
			return daoFactory.newInstance(con, moduleId);
		} catch (Exception e) {
			throw new BGException(e);
		}
	}

	// слушатель событий, отслеживает изменения в данных
	@Override
	public void notify(Event event, EventListenerContext context) throws BGException {
		int moduleId = event.getModuleId();
		// Only the cache is dropped; the version counter keeps its value. Cache and counter are
		// per module, so other modules keep their caches.
		clearCache(moduleId);
	}

	private ModuleInfo getModuleInfo(Integer moduleId) {
		ModuleInfo result = moduleMap.get(moduleId);
		if (result == null) {
			ModuleInfo newResult = new ModuleInfo();
			// Same putIfAbsent pattern as getInstance, so concurrent callers for one module always
			// end up with the same ModuleInfo and counter.
			result = moduleMap.putIfAbsent(moduleId, newResult);
			if (result == null) {
				result = newResult;
			}
		}
		return result;
	}
	
	/**
	 * Сбрасывает текущий кеш для указанного модуля, при следующем обращении
	 * к нему, будет сформирован новый.
	 */
	public void clearCache(int moduleId) {
		// Uses get rather than getModuleInfo, so clearing a module that was never used creates no
		// entry.
		ModuleInfo result = moduleMap.get(moduleId);
		if (result != null) {
			result.cache = null;
		}		
	}
	
	
	/**
	 * Возвращает ТЕКУЩИЙ кеш для данного модуля. Если его нет, то создается
	 * новый.
	 */
	@SuppressWarnings("unchecked")
	public CachedDirectory<K> getCache(Integer moduleId) {
		ModuleInfo moduleInfo = getModuleInfo(moduleId);		
		CachedDirectory<K> cache = null;
		// Two separate checks: the reference may be null, either never built or cleared by
		// clearCache, or its referent may have been collected.
		if( moduleInfo.cache != null ){
			cache = moduleInfo.cache.get();
		}
		if( cache == null ){
			// Two threads can both build a cache here; the last write to the field wins and each
			// caller keeps its own. Both share the module's counter. The raw SoftReference is what
			// the unchecked suppression covers.
			moduleInfo.cache = new SoftReference(cache = new CachedDirectory<K>(moduleInfo.version));
		}
		return cache;
	}
	
	/**
	 * Возвращает счетчик версии кеша для указанного модуля.
	 */
	AtomicLong getVersion(Integer moduleId) {
		// Returns the live counter rather than a copy of its value, so increments made by
		// ServerDirectoryView reach every holder.
		ModuleInfo moduleInfo = getModuleInfo(moduleId);		
		return moduleInfo.version;
	}

	/**
	 * Возвращает версию кеша для данного модуля. Инкрементируется
	 * при обновлении данных.
	 */
	public long getCacheVersion(int moduleId) {
		ModuleInfo moduleInfo = getModuleInfo(moduleId);		
		// A snapshot; it can change right after it is read.
		return moduleInfo.version.get();
	}

}
