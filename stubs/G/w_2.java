// Stands in for WorkManager's operation block (kind 4) that cancels unique work by name:
// WorkManager.cancelUniqueWork(name).
package G;

import androidx.work.Operation;

import java.util.function.Function;

public final class w_2 implements Function<String, Operation> {
    private final int kind;
    private final S.u_2 workManager;

    public w_2(int kind, S.u_2 workManager) {
        this.kind = kind;
        this.workManager = workManager;
    }

    @Override
    public Operation apply(String uniqueWorkName) {
        if (kind != 4) throw new IllegalArgumentException("Unknown operation kind " + kind);
        return workManager.manager.cancelUniqueWork(uniqueWorkName);
    }
}
