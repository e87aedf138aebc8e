// Stands in for the stop job WorkManager's TimeLimiter schedules: the processor to stop a run on.
package scheduling;

import workruntime.WorkProcessor;

public final class PendingStop {
    public final WorkProcessor target;

    public PendingStop(WorkProcessor target) {
        this.target = target;
    }
}
