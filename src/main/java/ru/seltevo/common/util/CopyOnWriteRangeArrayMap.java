/*
 * Adds lookups by a point c to the copy-on-write array map: Ranger gives each value a minimum and
 * maximum, and a value matches when RangeUtils.inRange accepts c against them. Each lookup fetches
 * the key's array once and scans that snapshot, so concurrent adds and removes do not disturb it.
 */
package ru.seltevo.common.util;

import java.util.ArrayList;
import java.util.List;

import ru.seltevo.common.RangeUtils;

/**
 * Быстрая работа с массивом значений имеющих диапазон,
 * за счет:<br>
 * 1. ConcurrentHashMap.<br>
 */
public abstract class CopyOnWriteRangeArrayMap<K, V, C extends Comparable<C>> extends CopyOnWriteArrayMap<K, V> {

    private final Ranger<V, C> ranger;

    public CopyOnWriteRangeArrayMap(Ranger<V, C> ranger, int initialCapacity) {
        super(initialCapacity);
        this.ranger = ranger;
    }

    public CopyOnWriteRangeArrayMap(Ranger<V, C> ranger) {
        this(ranger, 16);
    }

    public V get(K key, C c) {
        final V[] list = arrayMap.get(key);
        if (list != null) {
            for (int i = 0, size = list.length; i < size; i++) {
                V value = list[i];
                // c is passed as both ends of the searched range; the first match in array order
                // wins, and add appends at the end.
                if (RangeUtils.inRange(c, c, ranger.getMinValue(value), ranger.getMaxValue(value)))
                    return value;
            }
        }
        return null;
    }

    public V get(K key, C c, Matcher<V> matcher) {
        final V[] list = arrayMap.get(key);
        if (list != null) {
            for (int i = 0, size = list.length; i < size; i++) {
                V value = list[i];
                // Range test first, then matcher, so the matcher runs only on values in range.
                if (RangeUtils.inRange(c, c, ranger.getMinValue(value), ranger.getMaxValue(value)) && matcher.matched(value))
                    return value;
            }
        }
        return null;
    }

    public V get(K key, Matcher<V> matcher, C c) {
        final V[] list = arrayMap.get(key);
        if (list != null) {
            for (int i = 0, size = list.length; i < size; i++) {
                V value = list[i];
                // Matcher first here, so it runs on every value until one passes both tests.
                if (matcher.matched(value) && RangeUtils.inRange(c, c, ranger.getMinValue(value), ranger.getMaxValue(value)))
                    return value;
            }
        }
        return null;
    }

    /**
     * Returns all matching values in array order; an unknown key or no match gives an empty list,
     * never null.
     */
    public List<V> list(K key, C c) {
        final List<V> result = new ArrayList<V>();
        final V[] list = arrayMap.get(key);
        if (list != null) {
            for (int i = 0, size = list.length; i < size; i++) {
                V value = list[i];
                if (RangeUtils.inRange(c, c, ranger.getMinValue(value), ranger.getMaxValue(value)))
                    result.add(value);
            }
        }
        return result;
    }
}
