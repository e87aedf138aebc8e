// Stands in for the iterators of Kotlin's DelimitedRangesSequence (kind 1: the pieces of the text between
// delimiters) and, for kind 0, of the sequence itself (x.iterator()).
package iteration;

import iter.TransformedIterable;

import java.util.Iterator;
import java.util.NoSuchElementException;

import kotlin.Pair;
import kotlin.jvm.functions.Function2;

public final class SequenceIterator implements Iterator {
    private final Iterator inner;
    private final CharSequence input;
    private final Function2 delimiter;
    private int start;
    /** Where the next delimiter search begins; -1 once the last piece is given out. */
    private int searchFrom;

    public SequenceIterator(TransformedIterable sequence) {
        boolean text = sequence.kind == 1;
        inner = text ? null : sequence.iterator();
        input = text ? (CharSequence) sequence.source : null;
        delimiter = text ? (Function2) sequence.transform : null;
    }

    @Override
    public boolean hasNext() {
        return inner != null ? inner.hasNext() : searchFrom >= 0;
    }

    @Override
    public Object next() {
        if (inner != null) {
            return inner.next();
        }
        if (searchFrom < 0) {
            throw new NoSuchElementException();
        }
        // The delimiter function gives the (index, length) of the next match, or null.
        Pair match = searchFrom > input.length() ? null : (Pair) delimiter.invoke(input, searchFrom);
        CharSequence piece = input.subSequence(start, match == null ? input.length() : (Integer) match.getFirst());
        if (match == null) {
            searchFrom = -1;
        } else {
            int length = (Integer) match.getSecond();
            start = (Integer) match.getFirst() + length;
            // An empty delimiter would match again at the same place, so the search moves on one.
            searchFrom = start + (length == 0 ? 1 : 0);
        }
        return piece;
    }
}
