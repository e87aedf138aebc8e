package app.alarms;

import work.WorkUtils;
import app.handlers.Handler2;

public final class ChainThrower3C implements Handler2 {
    public static final ChainThrower3C INSTANCE = new ChainThrower3C();

    static {
        // Builds four levels: wrapper 1 inside holders 2 to 4. If the check throws, class
        // initialization fails.
        WorkUtils.verifyUnmodifiableCopy(WorkUtils.singletonMapOf(ChainedRoot.class, WorkUtils.newFrozenMapHolder(WorkUtils.singletonMapOf(ChainedRoot.class, WorkUtils.newFrozenMapHolder(WorkUtils.singletonMapOf(ChainedRoot.class, WorkUtils.newFrozenMapHolder(WorkUtils.singletonMapOf(ChainedRoot.class, new ChainWrapper(1)), 2)), 3)), 4)));
    }

    @Override  // app.handlers.Handler2
    public final void handle(Object obj, Object obj2) {
        // Always throws; obj2 is ignored.
        throw WorkUtils.newClassCastError(obj);
    }
}
