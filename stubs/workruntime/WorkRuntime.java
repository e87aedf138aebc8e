// Stands in for WorkManagerImpl; holds the public WorkManager it acts through.
package workruntime;

import androidx.work.WorkManager;

public final class WorkRuntime {
    public final WorkManager workManager;

    public WorkRuntime(WorkManager workManager) {
        this.workManager = workManager;
    }
}
