// Stands in for androidx.work.impl.utils.SerialExecutorImpl: a handle on WorkManager's real serial task executor.
package G;

import java.util.concurrent.Executor;

public final class z_2 {
    public final Executor executor;

    public z_2(Executor executor) {
        this.executor = executor;
    }
}
