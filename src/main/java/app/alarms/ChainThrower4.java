package app.alarms;

import work.WorkUtils;
import app.handlers.Handler2;

public final class ChainThrower4 implements Handler2 {
    public static final ChainThrower4 INSTANCE = new ChainThrower4();

    static {
        // Builds five levels of nested single-entry maps (wrapper 1, then holders 2 to 5). If the
        // check throws, class initialization fails.
        WorkUtils.verifyUnmodifiableCopy(WorkUtils.singletonMapOf(ChainedRoot.class, WorkUtils.newFrozenMapHolder(WorkUtils.singletonMapOf(ChainedRoot.class, WorkUtils.newFrozenMapHolder(WorkUtils.singletonMapOf(ChainedRoot.class, WorkUtils.newFrozenMapHolder(WorkUtils.singletonMapOf(ChainedRoot.class, WorkUtils.newFrozenMapHolder(WorkUtils.singletonMapOf(ChainedRoot.class, new ChainWrapper(1)), 2)), 3)), 4)), 5)));
    }

    @Override  // app.handlers.Handler2
    public final void handle(Object obj, Object obj2) {
        // Always throws; obj2 is ignored.
        throw WorkUtils.newClassCastError(obj);
    }
}
