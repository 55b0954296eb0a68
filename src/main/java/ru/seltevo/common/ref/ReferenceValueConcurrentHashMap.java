/*
 * Keeps a concurrent map whose values are held through references built by the subclass hook
 * newReference, so a value can vanish once its referent is cleared while its key stays in the
 * backing ConcurrentHashMap. Every read unwraps the stored reference and treats a cleared one as
 * an absent value. clean drains the shared queue and drops each key that still maps to the very
 * reference that was polled. put, putAll, putIfAbsent, size, equals and hashCode run clean first,
 * while get, containsKey, isEmpty and the remove and replace methods do not. The entry set, its
 * iterator and the write-through entries are inner views over the same backing map.
 */
package ru.seltevo.common.ref;

import java.lang.ref.Reference;
import java.lang.ref.ReferenceQueue;
import java.util.AbstractMap;
import java.util.AbstractSet;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

abstract class ReferenceValueConcurrentHashMap<K, V> implements ConcurrentMap<K, V> {

    /**
     * Each reference that reaches the queue must implement this, since clean casts polled
     * references to it and needs the key to find the mapping.
     */
    interface ReferenceValue<K> {
        K getKey();
    }

    final class WriteThroughEntry extends AbstractMap.SimpleEntry<K, V> {
        WriteThroughEntry(K k, V v) {
            super(k, v);
        }
        /**
         * Rejects null, updates this snapshot, then writes through the outer put, which also runs
         * clean; the value returned is the snapshot's previous value, not the map's.
         */
        public V setValue(V value) {
            if (value == null) throw new NullPointerException();
            V v = super.setValue(value);
            put(getKey(), value);
            return v;
        }
    }

    /**
     * Walks the backing entry set and yields only entries whose reference still holds a value,
     * wrapping each in a fresh WriteThroughEntry; one ready entry always waits in next, so hasNext
     * needs no work.
     */
    final class EntryIterator implements Iterator<Entry<K, V>> {

        private final Iterator<Entry<K,Reference<V>>> iterator;
        private WriteThroughEntry next;
        private WriteThroughEntry last;

        public EntryIterator(Iterator<Entry<K, Reference<V>>> iterator) {
            this.iterator = iterator;
            advance();
        }

        /**
         * Skips null entries, null references and cleared references; when the source runs out,
         * next becomes null, which hasNext reads as the end.
         */
        private void advance() {
            while (iterator.hasNext()) {
                Entry<K,Reference<V>> next = iterator.next();
                if (next != null) {
                    Reference<V> ref = next.getValue();
                    if (ref != null) {
                        V v = ref.get();
                        if (v != null) {
                            this.next = new WriteThroughEntry(next.getKey(), v);
                            return;
                        }
                    }
                }
            }
            this.next = null;
        }

        @Override
        public boolean hasNext() {
            return next != null;
        }

        @Override
        public Entry<K, V> next() {
            // Reads ahead right after handing out an entry; past the end this returns null rather
            // than throwing.
            Entry<K, V> result = next;
            last = next;
            advance();
            return result;
        }

        @Override
        public void remove() {
            // Removes the mapping of the entry last returned by next.
            if (last == null) throw new IllegalStateException();
            // Removes by key from the backing map, so whatever mapping the key has now goes, even
            // one put after this entry was read.
            map.remove(last.getKey());
            last = null;
        }

    }

    final class EntrySet extends AbstractSet<Entry<K,V>> {

        private final Set<Map.Entry<K,Reference<V>>> entrySet;

        EntrySet(Set<Entry<K, Reference<V>>> entrySet) {
            this.entrySet = entrySet;
        }

        public Iterator<Entry<K,V>> iterator() {
            return new EntryIterator(entrySet.iterator());
        }

        /**
         * An entry with a null value, or a key whose reference is cleared, gives false.
         */
        public boolean contains(Object o) {
            if (!(o instanceof Entry))
                return false;
            Entry<?,?> e = (Entry<?,?>)o;
            V v = get(e.getKey());
            if (v != null && v.equals(e.getValue()))
                return true;
            else
                return false;
        }

        public boolean remove(Object o) {
            if (!(o instanceof Entry))
                return false;
            Entry<?,?> e = (Entry<?,?>)o;
            // Hands over the entry's raw value, which the map's remove compares with the live value.
            return ReferenceValueConcurrentHashMap.this.remove(e.getKey(), e.getValue());
        }

        public int size() {
            return ReferenceValueConcurrentHashMap.this.size();
        }

        public void clear() {
            ReferenceValueConcurrentHashMap.this.clear();
        }
    }

    /**
     * Backing map from key to reference; subclasses reach it directly.
     */
    protected final ConcurrentHashMap<K, Reference<V>> map;
    /**
     * A reference lands here only if it was built with this queue, so clean drops nothing unless
     * newReference ties its references to it.
     */
    protected final ReferenceQueue<V> queue;

    ReferenceValueConcurrentHashMap(ConcurrentHashMap<K, Reference<V>> map) {
        this.map = map;
        this.queue = new ReferenceQueue<V>();
    }

    public ReferenceValueConcurrentHashMap(int initialCapacity, float loadFactor) {
        this(new ConcurrentHashMap<K, Reference<V>>(initialCapacity, loadFactor));
    }

    public ReferenceValueConcurrentHashMap(int initialCapacity) {
        this(new ConcurrentHashMap<K, Reference<V>>(initialCapacity));
    }

    public ReferenceValueConcurrentHashMap() {
        this(new ConcurrentHashMap<K, Reference<V>>());
    }

    /**
     * clean needs each polled reference to return this key from getKey.
     */
    protected abstract Reference<V> newReference(K key, V value);

    /**
     * Удаляет из карты записи, значения которых собраны сборщиком мусора.
     */
    protected void clean() {
        ReferenceValue<K> ref;
        // The cast throws ClassCastException for any polled reference that does not implement
        // ReferenceValue.
        while ((ref = (ReferenceValue<K>) queue.poll()) != null) {
            // The two-argument remove drops the key only while it still maps to this exact
            // reference, so a newer value put under the same key survives the cleanup.
            map.remove(ref.getKey(), ref);
        }
    }

    @Override
    public void clear() {
        map.clear();
    }

    @Override
    public boolean containsKey(Object key) {
        // A key whose reference is cleared but not yet cleaned counts as absent.
        Reference<V> ref = map.get(key);
        if (ref != null) {
            return ref.get() != null;
        } else {
            return false;
        }
    }

    @Override
    public boolean containsValue(Object value) {
        // Checks against the live values held by the stored references.
        for (Reference<V> ref : map.values()) {
            V v = ref.get();
            if (v != null && v.equals(value)) return true;
        }
        return false;
    }

    /**
     * Built lazily by the first entrySet call and reused afterwards.
     */
    private EntrySet entrySet = null;

    @Override
    public Set<Entry<K, V>> entrySet() {
        Set<Entry<K, V>> es = entrySet;
        return es != null ? es : (entrySet = new EntrySet(map.entrySet()));
    }

    @Override
    public V get(Object key) {
        Reference<V> ref = map.get(key);
        return ref != null ? ref.get() : null;
    }

    @Override
    public boolean isEmpty() {
        // Answers from the backing map, so keys whose references are cleared but not yet cleaned
        // still make the map non-empty.
        return map.isEmpty();
    }

    @Override
    public Set<K> keySet() {
        // The backing map's own key set, which includes keys whose values are cleared.
        return map.keySet();
    }

    @Override
    public V put(K key, V value) {
        clean();
        return put0(key, value);
    }

    private V put0(K key, V value) {
        // The old value is returned only while its reference is live, so a cleared old value reads
        // the same as no old value.
        Reference<V> oldRef = map.put(key, newReference(key, value));
        if (oldRef != null) {
            V v = oldRef.get();
            if (v != null) {
                return v;
            } else {
                return null;
            }
        } else {
            return null;
        }
    }

    @Override
    public void putAll(Map<? extends K, ? extends V> m) {
        clean();
        // Cleans once up front, then puts each entry without further cleaning.
        for (Entry<? extends K, ? extends V> e : m.entrySet())
            put0(e.getKey(), e.getValue());
    }

    @Override
    public V putIfAbsent(K key, V value) {
        clean();
        // One reference is built before the loop and reused across retries.
        Reference<V> newRef = newReference(key, value);
        while (true) {
            // If the key holds a cleared reference R, replace swaps R for newRef only while the
            // key still maps to R and then returns null; if another thread changed the key in
            // between, replace fails, clean runs and the loop retries, for example finding that
            // thread's live value and returning it.
            Reference<V> oldRef = map.putIfAbsent(key, newRef);
            if (oldRef != null) {
                V v = oldRef.get();
                if (v != null) {
                    return v;
                } else if (map.replace(key, oldRef, newRef)) {
                    return null;
                } else {
                    clean();
                }
            } else {
                return null;
            }
        }
    }

    @Override
    public boolean remove(Object key, Object value) {
        Reference<V> ref = map.get(key);
        if (ref == null) return false;
        V v = ref.get();
        // The conditional remove targets the reference that was read, so if the key is reassigned
        // after the check, the new mapping stays and false is returned.
        return v != null && v.equals(value) && map.remove(key, ref);
    }

    @Override
    public V remove(Object key) {
        Reference<V> ref = map.remove(key);
        // Returns null both when the key was absent and when its value was already cleared.
        return ref != null ? ref.get() : null;
    }

    @Override
    public boolean replace(K key, V oldValue, V newValue) {
        // Compares the live value with oldValue, then swaps only the very reference that was read.
        Reference<V> ref = map.get(key);
        if (ref == null) return false;
        V v = ref.get();
        return v != null && v.equals(oldValue) && this.map.replace(key, ref, newReference(key, newValue));
    }

    @Override
    public V replace(K key, V value) {
        // A reference is built even when key has no mapping; then nothing is stored and null is
        // returned.
        Reference<V> ref = map.replace(key, newReference(key, value));
        return ref != null ? ref.get() : null;
    }

    @Override
    public int size() {
        // Cleaning first keeps enqueued references out of the count; references cleared but not
        // yet enqueued still count.
        clean();
        return map.size();
    }

    @Override
    public Collection<V> values() {
        return new ReferenceCollection<V>(map.values());
    }

    @Override
    public boolean equals(Object o) {
        clean();
        // Compares a snapshot of the live mappings with o.
        return o == this || new HashMap<K, V>(this).equals(o);
    }

    @Override
    public int hashCode() {
        clean();
        // Hashes the same kind of snapshot as equals, filled through entrySet, so cleared values
        // are left out of both.
        return new HashMap<K, V>(this).hashCode();
    }

}
