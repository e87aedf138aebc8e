// Stands in for WorkManager's ExecutionListener.onExecuted(id, needsReschedule).
package workruntime;

import common.WorkKey;

public interface CompletionListener {
    void onCompleted(WorkKey key, boolean needsReschedule);
}
