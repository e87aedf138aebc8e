/*
 * Singleton ObjectEncoder that rejects every value passed to encode; loading the class first hands
 * WorkUtils.verifyUnmodifiableCopy singleton ChainedRoot maps nested five levels deep. They are
 * built outward from ChainWrapper(1), and each successive level is wrapped by newFrozenMapHolder
 * with 2, 3, 4 and finally 5.
 */
package app.alarms;

import work.WorkUtils;
import com.google.firebase.encoders.ObjectEncoder;

public final class ChainThrower4 implements ObjectEncoder {
    public static final ChainThrower4 INSTANCE = new ChainThrower4();

    static {
        WorkUtils.verifyUnmodifiableCopy(WorkUtils.singletonMapOf(ChainedRoot.class, WorkUtils.newFrozenMapHolder(WorkUtils.singletonMapOf(ChainedRoot.class, WorkUtils.newFrozenMapHolder(WorkUtils.singletonMapOf(ChainedRoot.class, WorkUtils.newFrozenMapHolder(WorkUtils.singletonMapOf(ChainedRoot.class, WorkUtils.newFrozenMapHolder(WorkUtils.singletonMapOf(ChainedRoot.class, new ChainWrapper(1)), 2)), 3)), 4)), 5)));
    }

    @Override  // com.google.firebase.encoders.Encoder
    public final void encode(Object value, Object context) {
        // Always throws; context is ignored.
        throw WorkUtils.newClassCastError(value);
    }
}
