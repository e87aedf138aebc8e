/*
 * Singleton ObjectEncoder that rejects every value passed to encode; loading the class first hands
 * WorkUtils.verifyUnmodifiableCopy a one-entry map from ChainedRoot to ChainWrapper(1).
 */
package app.alarms;

import work.WorkUtils;
import com.google.firebase.encoders.ObjectEncoder;

public final class ChainThrower0 implements ObjectEncoder {
    public static final ChainThrower0 INSTANCE = new ChainThrower0();

    static {
        WorkUtils.verifyUnmodifiableCopy(WorkUtils.singletonMapOf(ChainedRoot.class, new ChainWrapper(1)));
    }

    @Override  // com.google.firebase.encoders.Encoder
    public final void encode(Object value, Object context) {
        // Always throws; context is ignored.
        throw WorkUtils.newClassCastError(value);
    }
}
