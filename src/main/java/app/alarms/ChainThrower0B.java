package app.alarms;

import work.WorkUtils;
import app.handlers.Handler2;

public final class ChainThrower0B implements Handler2 {
    public static final ChainThrower0B INSTANCE = new ChainThrower0B();

    static {
        // Builds a single map around wrapper 1. If the check throws, class initialization fails.
        WorkUtils.verifyUnmodifiableCopy(WorkUtils.singletonMapOf(ChainedRoot.class, new ChainWrapper(1)));
    }

    @Override  // app.handlers.Handler2
    public final void handle(Object obj, Object obj2) {
        // Always throws; obj2 is ignored.
        throw WorkUtils.newClassCastError(obj);
    }
}
