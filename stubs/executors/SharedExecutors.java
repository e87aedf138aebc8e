// Stands in for androidx.arch.core ArchTaskExecutor (its delegate's disk-IO executor); hands on to it.
package executors;

import androidx.arch.core.executor.ArchTaskExecutor;

import java.util.concurrent.Executor;

public final class SharedExecutors {
    private static final SharedExecutors INSTANCE = new SharedExecutors();
    public final Delegate delegate = new Delegate();

    public static SharedExecutors getInstance() {
        return INSTANCE;
    }

    public static final class Delegate {
        public final Executor backgroundExecutor = ArchTaskExecutor.getIOThreadExecutor();
    }
}
