/*
 * Passes every read and write straight to the backing Directory without caching. Each update or
 * delete increments the module's version counter, held by ServerDirectoryInfo, and publishes a
 * modified event carrying the old and new values. Because CachedDirectory instances built for the
 * module share that counter, getCacheVersion reflects writes made through this view.
 */
package ru.seltevo.bgbilling.kernel.directory.api.server;

import java.util.List;
import java.util.concurrent.atomic.AtomicLong;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.kernel.container.managed.ServerContext;
import ru.seltevo.bgbilling.kernel.directory.api.common.Directory;
import ru.seltevo.bgbilling.kernel.directory.api.common.DirectoryItemModifiedEvent;
import ru.seltevo.common.model.Id;

/**
 * Локальная реализация интерфейса {@link ru.seltevo.bgbilling.kernel.directory.api.common.Directory}
 * без кеширования, с увеличением версии кеша при изменениях.
 */
class ServerDirectoryView<K extends Id> implements Directory<K> {

	private final ServerDirectoryInfo<K> info;
	private final int moduleId;
	private final ServerContext context;
	private final Directory<K> service;
	private final AtomicLong version;

	public ServerDirectoryView(ServerContext context, ServerDirectoryInfo<K> info, int moduleId, Directory<K> service)
			throws BGException {
		this.info = info;
		this.moduleId = moduleId;
		this.context = context;
		this.service = service;
		// The live per-module counter from ServerDirectoryInfo, the same object shared with that
		// module's caches.
		this.version = info.getVersion(moduleId);
	}

	@Override
	public K get(int id) throws BGException {
		return service.get(id);
	}

	@Override
	public K get(String title) throws BGException {
		return service.get(title);
	}

	@Override
	public List<K> list() throws BGException {
		return service.list();
	}

	@Override
	public void update(K k) throws BGException {
		// Fetched before the write so that the event carries the state prior to the change.
		K oldValue = service.get(k.getId());
		service.update(k);		
		fireModified(oldValue, k);
	}

	@Override
	public int delete(int id) throws BGException {
		K oldValue = service.get(id);
		int result = service.delete(id);		
		// A null new value marks a deletion in the event.
		fireModified(oldValue, null);	
		return result;
	}	
	
	private void fireModified( K oldValue, K newValue) throws BGException {
		// The counter is incremented immediately, before the event is built, even if building it
		// then throws; the event itself goes only to context.publishAfterCommit.
		version.incrementAndGet();
		DirectoryItemModifiedEvent<?> modifiedEvent = info.newModifiedEvent(moduleId, context.getUserId(), oldValue, newValue);
		if (modifiedEvent != null) {
			context.publishAfterCommit(modifiedEvent);				
		}
	}	
}
