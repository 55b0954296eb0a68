/*
 * Maps each key to a list of values with ranges given by Ranger, and finds values whose range
 * holds a point c. Writers copy the key's list, edit the copy and swap it in with putIfAbsent,
 * replace or remove, retrying when the key changed in between; readers scan whatever list they
 * fetched without locking. Stored lists are not modified after being put in the map.
 */
package ru.seltevo.common.util;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import ru.seltevo.common.RangeUtils;

/**
 * Быстрая работа с массивом, заточен под конкретное применение:
 * Запросы: get, list.
 * Модификация: add, remove.
 * Объект значения имеет диапазон определяемый интерфейсом Ranger.
 */
public final class CopyOnWriteRangeListMap<K, V, C extends Comparable<C>> {

    private final int initialListCapacity;
    private final ConcurrentMap<K, List<V>> map;
    private final Ranger<V, C> ranger;

    public CopyOnWriteRangeListMap(Ranger<V, C> ranger) {
        // Lists for new keys start with room for 4 values.
        this.initialListCapacity = 4;
        this.map = new ConcurrentHashMap<K, List<V>>();
        this.ranger = ranger;
    }

    /**
     * @param ranger диапазонизатор для типа V.
     * @param initialCapacity Хэш-таблица
     * @param initialListCapacity размер массива в таблице.
     */
    public CopyOnWriteRangeListMap(Ranger<V, C> ranger, int initialCapacity, int initialListCapacity) {
        this.initialListCapacity = initialListCapacity;
        this.map = new ConcurrentHashMap<K, List<V>>(initialCapacity);
        this.ranger = ranger;
    }

    public void add(K key, V value) {
        for (;;) {
            final List<V> oldList = map.get(key);
            if (oldList != null) {
                final List<V> newList = new ArrayList<V>(oldList.size() + 1);
                newList.addAll(oldList);
                // Duplicates are kept; nothing checks for an equal value.
                newList.add(value);
                // ConcurrentHashMap compares lists with equals, so replace succeeds while the
                // stored list has the same elements in the same order, even if it is another
                // instance.
                if (map.replace(key, oldList, newList))
                    return;
            } else {
                // First list for a key; if another thread stored one meanwhile, putIfAbsent fails
                // and the loop appends to that list.
                final List<V> newList = new ArrayList<V>(initialListCapacity);
                newList.add(value);
                if (map.putIfAbsent(key, newList) == null)
                    return;
            }
        }
    }

    public boolean remove(K key, V value) {
        for (;;) {
            final List<V> oldList = map.get(key);
            if (oldList == null)
                return false;
            final List<V> newList = new ArrayList<V>(oldList);
            // Removes only the first equal element; no match returns false with the map unchanged.
            if (!newList.remove(value))
                return false;
            // The last value removes the key, so no key maps to an empty list.
            if (newList.size() == 0) {
                if (map.remove(key, oldList))
                    return true;
            } else {
                if (map.replace(key, oldList, newList))
                    return true;
            }
        }
    }

    public List<V> get(K key) {
        // Returns the stored list itself, or null; callers must not modify it, since other readers
        // and later copies share it.
        return map.get(key);
    }

    public V get(K key, C c) {
        final List<V> list = map.get(key);
        if (list != null) {
            for (int i = 0, size = list.size(); i < size; i++) {
                V value = list.get(i);
                // c is passed as both ends of the range checked against the value's bounds; the
                // first match in insertion order wins.
                if (RangeUtils.inRange(c, c, ranger.getMinValue(value), ranger.getMaxValue(value)))
                    return value;
            }
        }
        return null;
    }

    public V get(K key, C c, Matcher<V> matcher) {
        final List<V> list = map.get(key);
        if (list != null) {
            for (int i = 0, size = list.size(); i < size; i++) {
                V value = list.get(i);
                if (RangeUtils.inRange(c, c, ranger.getMinValue(value), ranger.getMaxValue(value)) && matcher.matched(value))
                    return value;
            }
        }
        return null;
    }

    public V get(K key, Matcher<V> matcher, C c) {
        final List<V> list = map.get(key);
        if (list != null) {
            for (int i = 0, size = list.size(); i < size; i++) {
                V value = list.get(i);
                // Matcher before range test, the reverse of the overload above.
                if (matcher.matched(value) && RangeUtils.inRange(c, c, ranger.getMinValue(value), ranger.getMaxValue(value)))
                    return value;
            }
        }
        return null;
    }

    /**
     * Empty list, not null, when the key is absent or nothing matches.
     */
    public List<V> list(K key, C c) {
        final List<V> result = new ArrayList<V>();
        final List<V> list = map.get(key);
        if (list != null) {
            for (int i = 0, size = list.size(); i < size; i++) {
                V value = list.get(i);
                if (RangeUtils.inRange(c, c, ranger.getMinValue(value), ranger.getMaxValue(value)))
                    result.add(value);
            }
        }
        return result;
    }

    /**
     * Очистка массива.
     *
     */
    public void clear() {
        map.clear();
    }
}
