// Stands in for WorkManager's CancelWorkRunnable.forId; hands on to WorkManager.cancelWorkById.
package app.alarms;

import java.util.UUID;

import workruntime.WorkRuntime;

public final class WorkIdCommands {
    public static void run(WorkRuntime runtime, String id) {
        runtime.workManager.cancelWorkById(UUID.fromString(id));
    }
}
