package ru.seltevo.bgbilling.kernel.directory.api.server;

import java.sql.Connection;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.kernel.container.managed.ServerContext;
import ru.seltevo.bgbilling.kernel.directory.api.common.Directory;
import ru.seltevo.common.model.Id;

/**
 * Фабрика для создания реализаций декоратора справочника, удобных для
 * использования в модулях на сервере
 */
public class ServerDirectoryFactory {

	/**
	 * Создание реализации декоратора справочника, доступной только для чтения,
	 * удобной для использования в модулях на сервере
	 * 
	 * @param clazz
	 *            класс элемента справочника
	 * @param con
	 *            connection, на операции которого будет использоваться
	 *            создаваемый провайдер
	 * @param moduleId модуль для которого создается провайдер
	 */
	public static <K extends Id> Directory<K> newUnmodifiableDirectory(Class<K> clazz, Connection con, int moduleId, boolean cached)
			throws BGException {
		try {
			ServerDirectoryInfo<K> info = ServerDirectoryInfo.getInstance(clazz);
			Directory<K> dao = info.newDao(con, moduleId);
			// The read-only view always passes a null context; that is safe only because update
			// and delete, the only users of the context, are overridden to throw.
			return new UnmodifiableServerDirectoryView<K>(info, moduleId, dao, cached);
		} catch (Exception e) {
			throw new BGException(e);
		}
	}

	/**
	 * Создание реализации декоратора справочника, удобной для использования на
	 * сервере
	 * 
	 * @param clazz
	 *            класс элемента справочника
	 * @param con
	 *            connection, на операции которого будет использоваться
	 *            создаваемый провайдер
	 * @param moduleId модуль для которого создается провайдер
	 */
	public static <K extends Id> Directory<K> newDirectory(ServerContext context, Class<K> clazz, Connection con, int moduleId, boolean cached)
			throws BGException {
		try {
			ServerDirectoryInfo<K> info = ServerDirectoryInfo.getInstance(clazz);
			Directory<K> dao = info.newDao(con, moduleId);
			// The cached branch gives a view built on the shared module cache. The other gives an
			// uncached view that still increments the module's version on each change.
			if( cached ){
				return new CachedServerDirectoryView<K>(context, info, moduleId, dao, cached);
			} else {
				return new ServerDirectoryView<K>(context, info, moduleId, dao);
			}
		} catch (Exception e) {
			// Any failure, including reflection errors while building the info or DAO, is wrapped
			// into BGException.
			throw new BGException(e);
		}
	}
	
	/**
	 * Возвращает версию кеша для работы с указанным классом элемента справочника.
	 */
	public static long getVersion(Class<? extends Id> directoryItemClass, int moduleId) throws BGException {
		ServerDirectoryInfo<?> info = ServerDirectoryInfo.getInstance(directoryItemClass);
		// Asking for the version creates the module entry if it is missing, so the first call
		// fixes its random starting value.
		return info.getCacheVersion(moduleId);
	}
}
