/*
 * Maps each key to an array of distinct values that is not changed once stored: writers copy it,
 * edit the copy and swap it in with putIfAbsent, replace or remove, retrying when another thread
 * got there first. Subclasses can scan the array they fetched without locking. Subclasses also
 * create the arrays, because a generic array cannot be built here.
 */
package ru.seltevo.common.util;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

public abstract class CopyOnWriteArrayMap<K, V> {

    protected final ConcurrentMap<K, V[]> arrayMap;

    public CopyOnWriteArrayMap(int mapInitialCapacity) {
        arrayMap = new ConcurrentHashMap<K, V[]>(mapInitialCapacity);
    }

    public int size() {
        return arrayMap.size();
    }

    protected abstract V[] newArray(int length);

    protected abstract V[] newArray(V value);

    public boolean add(final K key, final V value) {
        final ConcurrentMap<K, V[]> map = arrayMap;
        for (;;) {
            V[] array = map.get(key);
            if (array == null) {
                array = newArray(value);
                // Fails if another thread stored a first array meanwhile; the loop then retries
                // and appends to that array.
                if (map.putIfAbsent(key, array) == null)
                    return true;
            } else {
                for (int i = 0, size = array.length; i < size; i++) {
                    // value must not be null; a value already present, by equals, is not added
                    // again.
                    if (value.equals(array[i]))
                        return false;
                }
                V[] newArray = newArray(array.length + 1);
                System.arraycopy(array, 0, newArray, 0, array.length);
                newArray[array.length] = value;
                // Arrays compare by identity, so this succeeds only if the same array is still
                // stored.
                if (map.replace(key, array, newArray)) {
                    return true;
                }
            }
        }
    }

    public boolean remove(final K key, final V value) {
        final ConcurrentMap<K, V[]> map = arrayMap;
        retry:
        for (;;) {
            final V[] array = map.get(key);
            if (array == null) {
                return false;
            }
            for (int i = 0, size = array.length; i < size; i++) {
                if (value.equals(array[i])) {
                    // found
                    if (size == 1) {
                        // Removing the last value removes the key itself, so no key maps to an
                        // empty array.
                        if (map.remove(key, array))
                            return true;
                        continue retry; // repeat
                    } else {
                        final V[] newArray = newArray(array.length - 1);
                        System.arraycopy(array, 0, newArray, 0, i);
                        // Removing index 1 of [a, b, c] copies a, then copies c into index 1.
                        System.arraycopy(array, i + 1, newArray, i, array.length - i - 1);
                        if (map.replace(key, array, newArray)) {
                            return true;
                        }
                        continue retry;
                    }
                }
            }
            return false;
        }
    }

    @Override
    public String toString() {
        return arrayMap.toString();
    }
}
