// Stands in for kotlinx.coroutines BufferedChannel; hands on to kotlinx ChannelKt.Channel.
package I1;

import kotlinx.coroutines.channels.BufferOverflow;
import kotlinx.coroutines.channels.Channel;
import kotlinx.coroutines.channels.ChannelKt;

public class d_2 {
    /** The overflow strategy a plain buffered channel uses. */
    public static final Object c = BufferOverflow.SUSPEND;
    public final Channel<Object> channel;

    public d_2(int capacity) {
        this(capacity, BufferOverflow.SUSPEND);
    }

    protected d_2(int capacity, BufferOverflow onBufferOverflow) {
        this.channel = ChannelKt.Channel(capacity, onBufferOverflow, null);
    }
}
