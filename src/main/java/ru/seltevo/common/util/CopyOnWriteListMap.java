/*
 * Maps each key to a list of values that readers get as a read-only snapshot without locking.
 * Every write copies the current list into a new Holder, edits the copy and swaps the Holder in
 * with putIfAbsent, replace or remove, looping until no other thread changed the key in between. A
 * stored list is not modified afterwards, so a list returned by get stays the same. Keys whose
 * list becomes empty are removed, and get then returns null for them.
 */
package ru.seltevo.common.util;

import java.util.AbstractSet;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

public class CopyOnWriteListMap<K, V> {

    private final ConcurrentMap<K, Holder<V>> map;

    /**
     * Pairs the list that writers copy from with the read-only view given to callers.
     */
    static final class Holder<V> {

        final List<V> unmodifiable;
        final List<V> value;

        /**
         * For a list that already cannot be modified, such as the singletonList stored for a new
         * key, the list serves as its own view.
         */
        public Holder(List<V> value, boolean alreadyUnmodifiable) {
            this.value = value;
            this.unmodifiable = value;
        }

        public Holder(List<V> value) {
            this.value = value;
            this.unmodifiable = Collections.unmodifiableList(value);
        }
    }

    /**
     * @param initialCapacity Хэш-таблица
     */
    public CopyOnWriteListMap(int initialCapacity, int initialListCapacity) {
        map = new ConcurrentHashMap<K, Holder<V>>(initialCapacity);
    }

    /**
     * Несинхронизированный метод.
     *
     * @param key
     * @return null, если ничего нет.
     */
    public List<V> get(K key) {
        final Holder<V> holder = map.get(key);
        return holder != null ? holder.unmodifiable : null;
    }

    /**
     * Appends value even if an equal one is present; addIfAbsent is the variant that skips
     * duplicates.
     */
    public void add(K key, V value) {
        for (;;) {
            final Holder<V> oldHolder = map.get(key);
            if (oldHolder != null) {
                // Copies into a fresh ArrayList even when the old list is a singletonList, so the
                // stored list is never changed in place.
                Holder<V> newHolder = new Holder<V>(new ArrayList<V>(oldHolder.value.size()));
                newHolder.value.addAll(oldHolder.value);
                newHolder.value.add(value);
                // Holder has no equals of its own, so replace compares by identity and fails if
                // another write swapped a Holder in since the get.
                if (map.replace(key, oldHolder, newHolder))
                    return;
            } else {
                Holder<V> newHolder = new Holder<V>(Collections.singletonList(value), true);
                if (map.putIfAbsent(key, newHolder) == null)
                    return;
            }
        }
    }

    public boolean addIfAbsent(K key, V value) {
        for (;;) {
            final Holder<V> oldHolder = map.get(key);
            if (oldHolder != null) {
                List<V> oldList = oldHolder.value;
                int size = oldList.size();
                // Duplicate check by equals, so value must not be null.
                for (int i = 0; i < size; i++) {
                    if (value.equals(oldList.get(i)))
                        return false;
                }
                Holder<V> newHolder = new Holder<V>(new ArrayList<V>(oldHolder.value.size() + 1));
                newHolder.value.addAll(oldHolder.value);
                newHolder.value.add(value);
                if (map.replace(key, oldHolder, newHolder))
                    return true;
            } else {
                Holder<V> newHolder = new Holder<V>(Collections.singletonList(value), true);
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
            final Holder<V> newHolder = new Holder<V>(new ArrayList<V>(oldHolder.value));
            // Removes only the first equal element; with no match nothing changes and false is
            // returned.
            if (!newHolder.value.remove(value))
                return false;
            // An emptied list drops the key, so get then returns null rather than an empty list.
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
     * Несинхронизированный метод!
     *
     * @param key
     * @return null, если ничего нет.
     */
    public List<V> remove(K key) {
        // Removes the whole key at once and returns its last snapshot.
        Holder<V> holder = map.remove(key);
        return holder != null ? holder.unmodifiable : null;
    }

    /**
     * Несинхронизированный метод.
     */
    public void clear() {
        map.clear();
    }

    /**
     * Live view over the backing map's entries with weakly consistent iteration, each entry
     * showing the read-only list of its Holder; setValue is refused and the iterator's remove
     * drops the whole key.
     */
    public Set<Map.Entry<K, List<V>>> entrySet() {
        return new AbstractSet<Map.Entry<K, List<V>>>() {

            final Set<Map.Entry<K, Holder<V>>> set;

            {
                set = map.entrySet();
            }

            @Override
            public Iterator<Map.Entry<K, List<V>>> iterator() {
                final Iterator<Map.Entry<K, Holder<V>>> iterator = set.iterator();
                return new Iterator<Map.Entry<K, List<V>>>() {

                    @Override
                    public boolean hasNext() {
                        return iterator.hasNext();
                    }

                    @Override
                    public Map.Entry<K, List<V>> next() {
                        final Map.Entry<K, Holder<V>> entry = iterator.next();
                        return new Map.Entry<K, List<V>>() {

                            @Override
                            public K getKey() {
                                return entry.getKey();
                            }

                            @Override
                            public List<V> getValue() {
                                return entry.getValue().unmodifiable;
                            }

                            @Override
                            public List<V> setValue(List<V> value) {
                                throw new UnsupportedOperationException();
                            }
                        };
                    }

                    @Override
                    public void remove() {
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

    public int size() {
        return map.size();
    }
}
