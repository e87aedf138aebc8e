// Stands in for the Kotlin getNextMatch lambda of DelimitedRangesSequence: {index, length} of the next
// delimiter at or after from, or null when there is none.
package iteration;

import checks.Transform;

public interface CharSequenceFunction extends Transform {
    int[] nextMatch(CharSequence input, int from);
}
