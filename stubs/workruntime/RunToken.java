// Stands in for WorkManager's StartStopToken: the run of one work item.
package workruntime;

import common.WorkKey;

public final class RunToken {
    public final WorkKey key;

    public RunToken(WorkKey key) {
        this.key = key;
    }
}
