package ru.seltevo.bgbilling.kernel.directory.api.server;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.kernel.directory.api.common.Directory;
import ru.seltevo.common.model.Id;

/**
 * Локальная реализация интерфейса {@link Directory} предназначенная только на
 * чтение от декоратора создаваемого в фабрике
 * {@link ServerDirectoryFactory}.
 */
public class UnmodifiableServerDirectoryView<K extends Id> extends CachedServerDirectoryView<K> {

	public UnmodifiableServerDirectoryView(ServerDirectoryInfo<K> info, int moduleId, Directory<K> service, boolean cached)
			throws BGException {
		// A null context is passed; the context is used only by update and delete, which throw
		// below.
		super(null, info, moduleId, service, cached); // context = null
	}

	@Override
	public void update(K k) throws BGException {
		// It throws the unchecked UnsupportedOperationException, not BGException.
		throw new UnsupportedOperationException();
	}

	@Override
	public int delete(int id) throws BGException {
		throw new UnsupportedOperationException();
	}
}
