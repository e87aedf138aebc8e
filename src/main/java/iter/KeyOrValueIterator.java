/*
 * Iterator with two modes. Mode 1 walks map entries from a given iterator and returns each key. It
 * remembers the entry so that remove() can drop it and empty its collection value. Mode 0 walks
 * the inner sequence of a nested TransformedIterable and maps each element through the outer one's
 * one-argument function, and it cannot remove.
 */
package iter;

import iteration.SequenceIterator;

import java.util.Collection;
import java.util.Iterator;
import java.util.Map;

import support.KeyedCollections;

import kotlin.jvm.functions.Function1;

public final class KeyOrValueIterator implements Iterator {
    public final int mode;
    public Object current;
    public final Iterator delegate;

    public KeyOrValueIterator(KeyedCollections map, Iterator it) {
        this.mode = 1;
        delegate = it;
    }

    public KeyOrValueIterator(TransformedIterable transformedIterable) {
        this.mode = 0;
        current = transformedIterable;
        // The outer iterable's source must itself be a TransformedIterable; current keeps the
        // outer one so that next() can reach its transform.
        TransformedIterable transformedIterable2 = (TransformedIterable) transformedIterable.source;
        delegate = new SequenceIterator(transformedIterable2);
    }

    @Override
    public final boolean hasNext() {
        switch (mode) {
            case 1:
                return delegate.hasNext();
            default:
                return delegate.hasNext();
        }
    }

    @Override
    public final Object next() {
        switch (mode) {
            case 1:
                Object object = delegate.next();
                Map.Entry entry = (Map.Entry) object;
                current = entry;
                return entry.getKey();
            default:
                Object next = delegate.next();
                return ((Function1) ((TransformedIterable) current).transform).invoke(next);
        }
    }

    @Override
    public final void remove() {
        switch (mode) {
            case 1:
                Map.Entry entry = (Map.Entry) current;
                // remove needs a call to next() since the last remove. Clearing current afterwards
                // makes a second remove throw IllegalStateException. The entry's value must be a
                // Collection.
                boolean isPresent = entry != null;
                if (isPresent) {
                    Collection values = (Collection) entry.getValue();
                    delegate.remove();
                    values.size();
                    // The value collection is cleared after its entry has left the backing
                    // iterator.
                    values.clear();
                    current = null;
                    return;
                } else {
                    throw new IllegalStateException("no calls to next() since the last call to remove()");
                }
            default:
                throw new UnsupportedOperationException("Operation is not supported for read-only collection");
        }
    }
}
