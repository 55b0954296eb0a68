/*
 * Wraps another Directory and passes every call through, adding change tracking to writes. After
 * an update or delete succeeds, it increments a per-class counter in the static versionMap and
 * calls the listener given at construction. The counter is shared by all views in the JVM,
 * whatever their module.
 */
package ru.seltevo.bgbilling.kernel.directory.api.common;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.atomic.AtomicLong;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.common.model.IdTitle;

class DirectoryView<K extends IdTitle> implements Directory<K> {
    
    static final ConcurrentMap<Class<? extends IdTitle>, AtomicLong> versionMap = new ConcurrentHashMap<>();

    private final Class<? extends IdTitle> clazz;
    
    private final int moduleId;
    
    private final Directory<K> support;
    
    private final PropertyChangeListener listener;
    
    public DirectoryView(Class<? extends IdTitle> clazz, int moduleId, Directory<K> support, PropertyChangeListener listener) {
        this.clazz = clazz;
        this.moduleId = moduleId;
        this.support = support;
        this.listener = listener;
    }

    /**
     * Creates the counter lazily. putIfAbsent settles a race between two threads that both found
     * no entry: the loser adopts the winner's counter, so no increment is lost. The event has the
     * class as its source and the module id as both the old and the new value.
     */
    protected long modified(Class<? extends IdTitle> clazz) {
        AtomicLong version = versionMap.get(clazz);        
        if (version == null) {
            AtomicLong newVersion = new AtomicLong();
            version = versionMap.putIfAbsent(clazz, newVersion);
            if (version == null) {
                version = newVersion;
            }
        }
        long result = version.incrementAndGet();
        listener.propertyChange(new PropertyChangeEvent(clazz, "directory", moduleId, moduleId));
        return result;
    }

    @Override
    public int delete(int id) throws BGException {
        // The counter is bumped and the listener told after the backend call. Neither happens if
        // delete or update throws.
        int result = support.delete(id);
        modified(clazz);
        return result;
    }

    @Override
    public void update(K k) throws BGException {
        support.update(k);
        modified(clazz);
    }

    @Override
    public K get(int id) throws BGException {
        return support.get(id);
    }

    @Override
    public K get(String title) throws BGException {
        return support.get(title);
    }

    @Override
    public List<K> list() throws BGException {
        return support.list();
    }
    
    
}
