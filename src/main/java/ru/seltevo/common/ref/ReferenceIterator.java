package ru.seltevo.common.ref;

import java.lang.ref.Reference;
import java.util.Iterator;

/**
 * Iterates the referents of a reference iterator, skipping null references and cleared ones, so
 * next() never yields null while hasNext() is true.
 */
public class ReferenceIterator<V> implements Iterator<V> {

    private final Iterator<Reference<V>> iterator;
    private V next;

    public ReferenceIterator(Iterator<Reference<V>> iterator) {
        this.iterator = iterator;
        // Looks ahead one element so that hasNext() can answer without touching the source
        // iterator.
        advance();
    }

    private void advance() {
        while (iterator.hasNext()) {
            Reference<V> next = iterator.next();
            if (next != null) {
                V v = next.get();
                if (v != null) {
                    this.next = v;
                    return;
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
    public V next() {
        V result = next;
        advance();
        return result;
    }

    @Override
    public void remove() {
        // Acts on the source iterator, which has already moved past the returned element, so it
        // removes whatever was read ahead.
        iterator.remove();
    }

}
