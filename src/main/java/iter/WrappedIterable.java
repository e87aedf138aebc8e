/*
 * Iterable view that gives each iterator() call a new SequenceIterator over the wrapped
 * TransformedIterable, adding no mapping of its own.
 */
package iter;

import iteration.SequenceIterator;

import java.util.Iterator;

public final class WrappedIterable implements Iterable {
    public final TransformedIterable source;

    public WrappedIterable(TransformedIterable transformedIterable) {
        this.source = transformedIterable;
    }

    @Override
    public final Iterator iterator() {
        TransformedIterable transformedIterable = this.source;
        return new SequenceIterator(transformedIterable);
    }
}
