/*
 * Picks an I1.d_2 or I1.o_2 instance from a capacity and an overflow code, after flag bit 1 resets
 * capacity to 0 and flag bit 2 resets the code to 1.
 */
package app.alarms;

public abstract class ChannelFactory {
    public static I1.d_2 create(int capacity, int onBufferOverflow, int flags) {
        // Flag bits mark arguments left at their defaults.
        if ((flags & 1) != 0) {
            capacity = 0;
        }
        if ((flags & 2) != 0) {
            onBufferOverflow = 1;
        }
        // Capacity -2 with code 1 takes its size from I1.g_2.b; any other code gets I1.o_2 with
        // size 1.
        if (capacity == -2) {
            if (onBufferOverflow == 1) {
                Object unused = I1.d_2.c;
                I1.h_2.a.getClass();
                return new I1.d_2(I1.g_2.b);
            }
            return new I1.o_2(1, onBufferOverflow);
        } else if (capacity == -1) {
            if (onBufferOverflow == 1) {
                return new I1.o_2(1, 2);
            }
            throw new IllegalArgumentException("CONFLATED capacity cannot be used with non-default onBufferOverflow");
        } else if (capacity != 0) {
            // Integer.MAX_VALUE ignores onBufferOverflow; other nonzero capacities follow the
            // code-1 rule.
            if (capacity != Integer.MAX_VALUE) {
                if (onBufferOverflow == 1) {
                    return new I1.d_2(capacity);
                }
                return new I1.o_2(capacity, onBufferOverflow);
            }
            return new I1.d_2(Integer.MAX_VALUE);
        } else {
            // Capacity 0 with any other code becomes I1.o_2 with size 1 rather than 0.
            if (onBufferOverflow == 1) {
                return new I1.d_2(0);
            }
            return new I1.o_2(1, onBufferOverflow);
        }
    }
}
