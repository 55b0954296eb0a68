/*
 * Maps each key to a set of distinct values that readers get as a read-only snapshot without
 * locking. Each write copies the current HashSet into a new Holder, changes the copy and swaps it
 * in with putIfAbsent, replace or remove, retrying when another thread changed the key in between.
 * A stored set is not modified afterwards, and a key whose set becomes empty is removed.
 */
package ru.seltevo.common.util;

import java.util.AbstractSet;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

public class CopyOnWriteSetMap<K, V> {

    private final int initialSetCapacity;
    private final ConcurrentMap<K, Holder<V>> map;

    /**
     * Pairs the set that writers copy from with the read-only view handed out.
     */
    static final class Holder<V> {

        final Set<V> unmodifiable;
        final Set<V> value;

        public Holder(Set<V> value) {
            this.value = value;
            this.unmodifiable = Collections.unmodifiableSet(value);
        }
    }

    /**
     * @param initialCapacity Хэш-таблица
     * @param initialSetCapacity размер набора на ключе.
     */
    public CopyOnWriteSetMap(int initialCapacity, int initialSetCapacity) {
        this.initialSetCapacity = initialSetCapacity;
        this.map = new ConcurrentHashMap<K, Holder<V>>(initialCapacity);
    }

    /**
     * Несинхронизированный метод.
     *
     * @param key
     * @return null, если ничего нет.
     */
    public Set<V> get(K key) {
        final Holder<V> holder = map.get(key);
        return holder != null ? holder.unmodifiable : null;
    }

    public boolean add(K key, V value) {
        for (;;) {
            final Holder<V> oldHolder = map.get(key);
            if (oldHolder != null) {
                Holder<V> newHolder = new Holder<V>(new HashSet<V>(oldHolder.value));
                // HashSet.add returns false for a value already present, and the map is then left
                // as it was.
                if (newHolder.value.add(value)) {
                    // Holder does not override equals, so replace succeeds only if no other write
                    // swapped the Holder since the get; otherwise the copy is rebuilt.
                    if (map.replace(key, oldHolder, newHolder))
                        return true;
                } else {
                    return false;
                }
            } else {
                // First set for a key, sized by initialSetCapacity; if another thread stored one
                // first, the loop retries against it.
                Holder<V> newHolder = new Holder<V>(new HashSet<V>(initialSetCapacity));
                newHolder.value.add(value);
                if (map.putIfAbsent(key, newHolder) == null)
                    return true;
            }
        }
    }

    public boolean remove(K key, V value) {
        for (;;) {
            final Holder<V> oldHolder = map.get(key);
            if (oldHolder == null)
                return false;
            final Holder<V> newHolder = new Holder<V>(new HashSet<V>(oldHolder.value));
            // A value not in the set leaves the map unchanged.
            if (!newHolder.value.remove(value))
                return false;
            // An emptied set drops the key instead of storing an empty set.
            if (newHolder.value.size() == 0) {
                if (map.remove(key, oldHolder))
                    return true;
            } else {
                if (map.replace(key, oldHolder, newHolder))
                    return true;
            }
        }
    }

    /**
     * Несинхронизированный метод.
     */
    public void clear() {
        map.clear();
    }

    /**
     * Live view of the backing map's entries with weakly consistent iteration; each entry shows
     * the read-only set of its Holder, setValue is refused, and the iterator's remove deletes the
     * whole key.
     */
    public Set<Map.Entry<K, Set<V>>> entrySet() {
        return new AbstractSet<Map.Entry<K, Set<V>>>() {

            final Set<Map.Entry<K, Holder<V>>> set;

            {
                set = map.entrySet();
            }

            @Override
            public Iterator<Map.Entry<K, Set<V>>> iterator() {
                final Iterator<Map.Entry<K, Holder<V>>> iterator = set.iterator();
                return new Iterator<Map.Entry<K, Set<V>>>() {

                    @Override
                    public boolean hasNext() {
                        return iterator.hasNext();
                    }

                    @Override
                    public Map.Entry<K, Set<V>> next() {
                        final Map.Entry<K, Holder<V>> entry = iterator.next();
                        return new Map.Entry<K, Set<V>>() {

                            @Override
                            public K getKey() {
                                return entry.getKey();
                            }

                            @Override
                            public Set<V> getValue() {
                                return entry.getValue().unmodifiable;
                            }

                            @Override
                            public Set<V> setValue(Set<V> value) {
                                throw new UnsupportedOperationException();
                            }
                        };
                    }

                    @Override
                    public void remove() {
                        // Removes the key and its whole set from the backing map.
                        iterator.remove();
                    }
                };
            }

            @Override
            public int size() {
                return set.size();
            }
        };
    }
}
