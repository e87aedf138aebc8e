// Stands in for WorkManager's operation block (kind 0) that enqueues unique periodic work, updating an existing
// chain in place: WorkManager.enqueueUniquePeriodicWork(name, ExistingPeriodicWorkPolicy.UPDATE, request).
package S;

import androidx.work.ExistingPeriodicWorkPolicy;
import androidx.work.Operation;

import java.util.function.Function;

public final class x_2 implements Function<String, Operation> {
    private final int kind;
    private final u_2 workManager;
    private final R.C_2 request;

    public x_2(int kind, u_2 workManager, R.C_2 request) {
        this.kind = kind;
        this.workManager = workManager;
        this.request = request;
    }

    @Override
    public Operation apply(String uniqueWorkName) {
        if (kind != 0) throw new IllegalArgumentException("Unknown operation kind " + kind);
        return workManager.manager.enqueueUniquePeriodicWork(uniqueWorkName, ExistingPeriodicWorkPolicy.UPDATE, request.request);
    }
}
