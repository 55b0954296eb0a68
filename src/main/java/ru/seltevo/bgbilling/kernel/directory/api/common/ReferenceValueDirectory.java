/*
 * Keeps, for each directory item id, a value derived from the item by subclasses and held in an
 * AtomicReference. init loads the full item list from a server-side directory, runs the onUpdate
 * hook, and then writes a fresh value for each item into the map. When constructed with realtime
 * set, it registers a listener that reruns init for its module whenever the item-modified event
 * named in the class's DirectoryItem annotation arrives.
 */
package ru.seltevo.bgbilling.kernel.directory.api.common;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.atomic.AtomicReference;

import org.apache.log4j.Logger;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.kernel.directory.api.server.ServerDirectoryFactory;
import ru.seltevo.bgbilling.kernel.event.EventListener;
import ru.seltevo.bgbilling.kernel.event.EventListenerContext;
import ru.seltevo.bgbilling.kernel.event.EventProcessor;
import ru.seltevo.common.model.IdTitle;

public abstract class ReferenceValueDirectory<K extends IdTitle, V> {
    
    /**
     * Reruns init on item-modified events; the listener compares module ids itself and ignores
     * events from other modules.
     */
    final class ModifiedListener implements EventListener<DirectoryItemModifiedEvent<?>> {

        final Class<K> clazz;

        final int moduleId;

        public ModifiedListener(Class<K> clazz, int moduleId) {
            this.clazz = clazz;
            this.moduleId = moduleId;
        }

        @Override
        public void notify(DirectoryItemModifiedEvent<?> e, EventListenerContext ctx) throws BGException {
            if (this.moduleId == e.getModuleId()) {
                log.info("Reinit directory moduleId:" + this.moduleId + "; class: " + this.clazz.getName());
                init(ctx.getConnection(), this.moduleId, this.clazz);
            }
        }

        @Override
        public String toString() {
            return "Directory" + clazz.getSimpleName() + "ModifiedListener" + "@" + System.identityHashCode(this);
        }
    }
    
    private static final Logger log = Logger.getLogger(ReferenceValueDirectory.class);

    /**
     * Each reference is created once per id and afterwards only reset, so a holder obtained from
     * getRef sees later values. Ids that disappear from the directory are never removed and keep
     * their last value.
     */
    private final ConcurrentMap<Integer, AtomicReference<V>> map = new ConcurrentHashMap<Integer, AtomicReference<V>>();
    
    /**
     * Throws IllegalArgumentException when clazz lacks the DirectoryItem annotation. The map stays
     * empty until init runs.
     */
    public ReferenceValueDirectory(boolean realtime, Connection con, int moduleId, Class<K> clazz) throws BGException {
        final DirectoryItem directoryItem = clazz.getAnnotation(DirectoryItem.class);
        if (directoryItem == null) {
            throw new IllegalArgumentException("Annotation DirectoryItem not found!");
        }
        if (realtime) {
            EventProcessor.getInstance().addListener(new ModifiedListener(clazz, moduleId), directoryItem.eventClass(), moduleId, null);
        }
    }
    
    /**
     * Вызывается перед применением нового значения
     * 
     * @param list
     * @throws BGException 
     */
    protected void onUpdate(Connection con, int moduleId, List<K> list) throws BGException {
        onUpdate(list);
    }
    
    protected void onUpdate(List<K> list) throws BGException {
        
    }
    
    protected void init(Connection con, int moduleId, Class<K> clazz) throws BGException {
        Directory<K> directory = ServerDirectoryFactory.newDirectory(null, clazz, con, moduleId, false);
        List<K> list = directory.list();
        onUpdate(con, moduleId, list);
        directoryUpdate(con, moduleId, map, list);
    }
    
    protected V newValue(Connection con, int moduleId, K value) {
        return newValue(value);
    }
    
    protected abstract V newValue(K value);
    
    /**
     * For a new id, putIfAbsent races with a concurrent init; if another thread inserted first,
     * that reference is reused and overwritten with this value.
     */
    private void directoryUpdate(Connection con, int moduleId, ConcurrentMap<Integer, AtomicReference<V>> map, List<K> list) throws BGException {
    	for (K k : list) {
    		V newValue = newValue(con, moduleId, k);
            AtomicReference<V> ref = map.get(k.getId());
            if (ref == null) {
                AtomicReference<V> newRef = new AtomicReference<V>(newValue);
                ref = map.putIfAbsent(k.getId(), newRef);
                if (ref == null) {
                    ref = newRef;
                } else {
                    ref.set(newValue);
                }
            } else {
                ref.set(newValue);
            }
		}
    }
    
    public V get(int id) throws BGException {
        AtomicReference<V> ref = map.get(id);
        return ref != null ? ref.get() : null;
    }
    
    public AtomicReference<V> getRef(int id) {
        return map.get(id);
    }
    
    /**
     * Builds a new list on each call, in map iteration order rather than directory order, skipping
     * null values.
     */
    public List<V> list() {
        List<V> result = new ArrayList<V>();
        for (AtomicReference<V> ref : map.values()) {
            V v = ref.get();
            if (v != null) {
                result.add(v);
            }
        }
        return result;
    }
}
