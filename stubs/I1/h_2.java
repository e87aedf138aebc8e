// Stands in for the kotlinx.coroutines Channel.Factory companion object.
package I1;

import kotlinx.coroutines.channels.Channel;

public final class h_2 {
    public static final Object a = Channel.Factory;
}
