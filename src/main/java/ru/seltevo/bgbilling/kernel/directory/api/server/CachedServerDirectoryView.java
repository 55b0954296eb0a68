/*
 * Serves reads and writes for one directory item class and module through a CachedDirectory placed
 * over a backing Directory, and publishes a modification event after each write. Every call hands
 * the backing service to the cache along with the request. Update and delete first fetch the old
 * value through the cache, so the event carries both the old and the new state. The cache is
 * either the module's shared one from ServerDirectoryInfo or a private one with its own counter.
 */
package ru.seltevo.bgbilling.kernel.directory.api.server;

import java.util.List;
import java.util.concurrent.atomic.AtomicLong;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.kernel.container.managed.ServerContext;
import ru.seltevo.bgbilling.kernel.directory.api.common.CachedDirectory;
import ru.seltevo.bgbilling.kernel.directory.api.common.Directory;
import ru.seltevo.bgbilling.kernel.directory.api.common.DirectoryItemModifiedEvent;
import ru.seltevo.common.model.Id;

/**
 * Локальная реализация интерфейса {@link ru.seltevo.bgbilling.kernel.directory.api.common.Directory}
 * с доступом к данным справочника через кеш.
 */
class CachedServerDirectoryView<K extends Id> implements Directory<K> {
	
	private final ServerDirectoryInfo<K> info;
	private final int moduleId;
	private final ServerContext context;
	private final Directory<K> service;
	private final CachedDirectory<K> cache;
	
	public CachedServerDirectoryView(ServerContext context, ServerDirectoryInfo<K> info, int moduleId,
		Directory<K> service, boolean cached) throws BGException {
		this.info = info;
		this.moduleId = moduleId;
		this.context = context;
		this.service = service;
		if( cached ){
			// The shared cache is taken once and kept in a final field. If ServerDirectoryInfo
			// later drops it, this view still uses the instance it got here.
			cache = info.getCache(moduleId);
		} else {
			// A private cache whose counter starts at 0 and is not tied to the module's version,
			// so no other view sees its contents.
			cache = new CachedDirectory<K>(new AtomicLong());
		}
	}

	@Override
	public K get(int id) throws BGException {
		return cache.get(service, id);		
	}

	@Override
	public K get(String title) throws BGException {
		return cache.get(service, title);		
	}

	@Override
	public List<K> list() throws BGException {
		return cache.list(service);		
	}
	
	@Override
	public void update(K k) throws BGException {
		// The old value is read before the write, so the event holds the state from before the
		// change.
		K oldValue = cache.get(service, k.getId());
		cache.update(service, k);		
		fireModified(oldValue, k);
	}

	@Override
	public int delete(int id) throws BGException {
		K oldValue = cache.get(service, id);
		int result = cache.delete(service, id);		
		// A null new value marks the event as a deletion.
		fireModified(oldValue, null);	
		return result;
	}	
	
	private void fireModified( K oldValue, K newValue) throws BGException {
		// The context is null in UnmodifiableServerDirectoryView. Its overrides of update and
		// delete keep this method from being reached there.
		DirectoryItemModifiedEvent<?> modifiedEvent = info.newModifiedEvent(moduleId, context.getUserId(), oldValue, newValue);
		if (modifiedEvent != null) {
			context.publishAfterCommit(modifiedEvent);				
		}
	}	

}
