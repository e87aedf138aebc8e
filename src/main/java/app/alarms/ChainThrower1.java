/*
 * Singleton ObjectEncoder that rejects every value passed to encode; loading the class first hands
 * WorkUtils.verifyUnmodifiableCopy a ChainedRoot map two levels deep, the inner ChainWrapper(1)
 * map wrapped by newFrozenMapHolder with 2.
 */
package app.alarms;

import work.WorkUtils;
import com.google.firebase.encoders.ObjectEncoder;

public final class ChainThrower1 implements ObjectEncoder {
    public static final ChainThrower1 INSTANCE = new ChainThrower1();

    static {
        WorkUtils.verifyUnmodifiableCopy(WorkUtils.singletonMapOf(ChainedRoot.class, WorkUtils.newFrozenMapHolder(WorkUtils.singletonMapOf(ChainedRoot.class, new ChainWrapper(1)), 2)));
    }

    @Override  // com.google.firebase.encoders.Encoder
    public final void encode(Object value, Object context) {
        // Always throws; context is ignored.
        throw WorkUtils.newClassCastError(value);
    }
}
