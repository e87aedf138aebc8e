package app.alarms;

import work.WorkUtils;
import app.handlers.Handler2;

public final class ChainThrower1D implements Handler2 {
    public static final ChainThrower1D INSTANCE = new ChainThrower1D();

    static {
        // Builds two levels: wrapper 1 inside holder 2. If the check throws, class initialization
        // fails.
        WorkUtils.verifyUnmodifiableCopy(WorkUtils.singletonMapOf(ChainedRoot.class, WorkUtils.newFrozenMapHolder(WorkUtils.singletonMapOf(ChainedRoot.class, new ChainWrapper(1)), 2)));
    }

    @Override  // app.handlers.Handler2
    public final void handle(Object obj, Object obj2) {
        // Always throws; obj2 is ignored.
        throw WorkUtils.newClassCastError(obj);
    }
}
