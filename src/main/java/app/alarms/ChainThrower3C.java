/*
 * Singleton ObjectEncoder that rejects every value passed to encode; loading the class first hands
 * WorkUtils.verifyUnmodifiableCopy singleton ChainedRoot maps nested four levels deep. They are
 * built outward from ChainWrapper(1), and each level is wrapped by newFrozenMapHolder with 2, then
 * 3, then 4.
 */
package app.alarms;

import work.WorkUtils;
import com.google.firebase.encoders.ObjectEncoder;

public final class ChainThrower3C implements ObjectEncoder {
    public static final ChainThrower3C INSTANCE = new ChainThrower3C();

    static {
        WorkUtils.verifyUnmodifiableCopy(WorkUtils.singletonMapOf(ChainedRoot.class, WorkUtils.newFrozenMapHolder(WorkUtils.singletonMapOf(ChainedRoot.class, WorkUtils.newFrozenMapHolder(WorkUtils.singletonMapOf(ChainedRoot.class, WorkUtils.newFrozenMapHolder(WorkUtils.singletonMapOf(ChainedRoot.class, new ChainWrapper(1)), 2)), 3)), 4)));
    }

    @Override  // com.google.firebase.encoders.Encoder
    public final void encode(Object value, Object context) {
        // Always throws; context is ignored.
        throw WorkUtils.newClassCastError(value);
    }
}
