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
    private boolean pending;

    public ReferenceIterator(Iterator<Reference<V>> iterator) {
        this.iterator = iterator;
        // Looks ahead one element so that the first hasNext() can answer without touching the
        // source iterator; later look-aheads wait until hasNext() or next() needs them.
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
        if (pending) {
            pending = false;
            advance();
        }
        return next != null;
    }

    @Override
    public V next() {
        if (pending) {
            advance();
        }
        V result = next;
        pending = true;
        return result;
    }

    @Override
    public void remove() {
        // Acts on the source iterator, which stays on the returned element only until hasNext()
        // reads ahead.
        if (!pending) {
            throw new IllegalStateException();
        }
        iterator.remove();
    }

}
