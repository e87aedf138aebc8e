// Stands in for kotlinx.coroutines Channel.Factory's default capacity: BUFFERED lets ChannelKt pick it.
package I1;

import kotlinx.coroutines.channels.Channel;

public final class g_2 {
    public static final int b = Channel.BUFFERED;
}
