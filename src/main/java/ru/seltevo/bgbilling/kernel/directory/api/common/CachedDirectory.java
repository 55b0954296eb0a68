/*
 * Caches one directory's items in memory in front of a Directory backend that is passed into each
 * call. While no full list has been fetched, up to ten id misses are fetched one by one and kept
 * in preloadIdMap, and the next miss loads the whole list and builds idMap from it. The title map
 * is built from the list on the first title lookup. delete and update call the backend first, then
 * patch the list, title map and active id map, and bump the version counter.
 */
package ru.seltevo.bgbilling.kernel.directory.api.common;

import java.util.List;
import java.util.RandomAccess;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.common.model.Id;
import ru.seltevo.common.model.IdTitle;

public class CachedDirectory<K extends Id> {
    
    /**
     * Budget of single-item backend fetches allowed before the full list is loaded.
     */
    private final AtomicInteger loaded = new AtomicInteger(10);
    /**
     * Supplied by the caller, so it may be shared; incremented after every delete or update that
     * the backend accepts.
     */
    private final AtomicLong version;
    
    protected volatile CopyOnWriteArrayList<K> list;
    
    protected final ConcurrentMap<Integer, K> preloadIdMap = new ConcurrentHashMap<Integer, K>();
    protected volatile ConcurrentMap<Integer, K> idMap;
    protected volatile ConcurrentMap<String, K> titleMap;
    
    public CachedDirectory(AtomicLong version) {
        this.version = version;
    }

    public long getVersion() {
        return version.get();
    }

    /**
     * With the counter at 10, the first ten misses take it to 9..0 and call service.get(id); the
     * eleventh gets -1 and falls through to the full load. A null result is not cached but still
     * uses up a fetch.
     */
    public K get(Directory<K> service, Integer id) throws BGException {
        final ConcurrentMap<Integer, K> idMap = this.idMap;
        if (idMap != null) return idMap.get(id);
        K result = preloadIdMap.get(id);
        if (result != null) return result;
        List<K> list = this.list;
        if (list == null && loaded.decrementAndGet() >= 0) {
            result = service.get(id.intValue());
            if (result != null) preloadIdMap.put(id, result);
            return result;
        }
        if (list == null)
            list = this.list = new CopyOnWriteArrayList<K>(service.list());
        ConcurrentMap<Integer, K> map = new ConcurrentHashMap<Integer, K>(list.size() + 10);
        // Both branches fill the same map; if two items share an id, the later one wins.
        if (list instanceof java.util.RandomAccess) {
            for (int i = 0, size = list.size(); i < size; i++) {
                final K k = list.get(i);
                map.put(k.getId(), k);
            }
        } else {
            for (final K k : list) {
                map.put(k.getId(), k);
            }
        }
        // Once idMap is published it answers all id lookups, and preloadIdMap is no longer read or
        // patched.
        this.idMap = map;
        return map.get(id);
    }

    /**
     * Expects the list to be loaded already and every item to be an IdTitle, since items are cast;
     * with duplicate titles the last item wins.
     */
    public K get(Directory<K> service, String title) {
        ConcurrentMap<String, K> map = this.titleMap;
        if (map == null) {
            map = new ConcurrentHashMap<String, K>(list.size() + 10);
            List<K> list = this.list;
            if (list instanceof RandomAccess) {
                for (int i = 0, size = list.size(); i < size; i++) {
                    final K k = list.get(i);
                    map.put(((IdTitle) k).getTitle(), k);
                }
            } else {
                for (final K k : list) {
                    map.put(((IdTitle) k).getTitle(), k);
                }
            }
            this.titleMap = map;
        }
        return map.get(title);
    }

    public List<K> list(Directory<K> service) throws BGException {
        List<K> l = this.list;
        if (l == null)
            l = this.list = new CopyOnWriteArrayList<K>(service.list());
        return l;
    }
    
    public int delete(Directory<K> service, int id) throws BGException {
        int result = service.delete(id);
        List<K> l = this.list;
        // Locking on the list instance makes delete and update run one at a time, while readers
        // use the copy-on-write list without the lock.
        if (l != null) synchronized (l) {
            int size = l.size();
            for (int i = 0; i < size; i++) {
                final K k = l.get(i);
                if (k.getId() == id) {
                    l.remove(i);
                    ConcurrentMap<String, K> map = this.titleMap;
                    if (map != null) {
                        // If the title key now maps to another object, the entry is removed by
                        // value instead.
                        if (!map.remove(((IdTitle) k).getTitle(), k)) {
                            map.values().remove(k);
                        }
                    }
                    break;
                }
            }
        }
        // Only the id map in use is patched: idMap once it is built, otherwise preloadIdMap.
        ConcurrentMap<Integer, K> m = this.idMap;
        if (m != null) {
            m.remove(id);
        } else {
            preloadIdMap.remove(id);
        }
        version.incrementAndGet();
        return result;
    }
    
    public void update(Directory<K> service, K u) throws BGException {
        service.update(u);
        List<K> l = this.list;
        if (l != null) synchronized (l) {
            // An id not found in the list is appended; otherwise the item is replaced in place and
            // its title entry swapped.
            boolean add = true;
            int id = u.getId();
            for (int i = 0, size = l.size(); i < size; i++) {
                final K k = l.get(i);
                if (k.getId() == id) {
                    l.set(i, u);
                    ConcurrentMap<String, K> map = this.titleMap;
                    if (map != null) {
                        if (!map.remove(((IdTitle) k).getTitle(), k)) {
                            map.values().remove(k);
                        }
                        map.put(((IdTitle) u).getTitle(), u);
                    }
                    add = false;
                    break;
                }
            }
            if (add){
                l.add(u);
                ConcurrentMap<String, K> map = this.titleMap;
                if (map != null) {
                    map.put(((IdTitle) u).getTitle(), u);
                }
            }
        }
        ConcurrentMap<Integer, K> m = this.idMap;
        if (m != null) {
            m.put(u.getId(), u);
        } else {
            preloadIdMap.put(u.getId(), u);
        }
        version.incrementAndGet();
    }
}
