/*
 * Lazy iterable in two kinds. Kind 1 pairs a CharSequence with a two-argument function and is
 * walked by SequenceIterator. Kind 0 wraps another TransformedIterable with a one-argument mapper
 * that KeyOrValueIterator applies to each element.
 */
package iter;

import iteration.SequenceIterator;

import java.util.Iterator;

import kotlin.Function;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.functions.Function2;

public final class TransformedIterable implements Iterable {
    public final int kind;
    public final Object source;
    public final Function transform;

    public TransformedIterable(CharSequence charSequence, Function2 function) {
        this.kind = 1;
        // A null input fails at construction with a message naming the parameter.
        java.util.Objects.requireNonNull(charSequence, "input");
        this.source = charSequence;
        this.transform = function;
    }

    public TransformedIterable(TransformedIterable transformedIterable, Function1 mapper) {
        this.kind = 0;
        this.source = transformedIterable;
        this.transform = mapper;
    }

    @Override
    public final Iterator iterator() {
        switch (kind) {
            case 1:
                return new SequenceIterator(this);
            default:
                return new KeyOrValueIterator(this);
        }
    }
}
