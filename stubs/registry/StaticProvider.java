// Stands in for transport-runtime ExecutionModule_ExecutorFactory: a new single-thread executor.
package registry;

import java.util.concurrent.Executors;

import provider.DelegateProvider;

public final class StaticProvider implements DelegateProvider {
    public static final StaticProvider INSTANCE = new StaticProvider();

    @Override
    public Object get() {
        return Executors.newSingleThreadExecutor();
    }
}
