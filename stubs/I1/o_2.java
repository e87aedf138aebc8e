// Stands in for kotlinx.coroutines ConflatedBufferedChannel; overflow code 1 suspends, 2 drops oldest, 3 drops latest.
package I1;

import kotlinx.coroutines.channels.BufferOverflow;

public final class o_2 extends d_2 {
    public o_2(int capacity, int onBufferOverflow) {
        super(capacity, BufferOverflow.values()[onBufferOverflow - 1]);
    }
}
