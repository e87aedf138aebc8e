// Stands in for WorkManager's Processor: its lock, its execution listeners, and stopWork.
package workruntime;

import androidx.work.impl.ExecutionListener;
import androidx.work.impl.StartStopToken;

import java.util.ArrayList;
import java.util.List;

public final class WorkProcessor {
    public final Object lock = new Object();
    public final List<ExecutionListener> listeners = new ArrayList<>();

    /** A stopped run is reported to every listener as ended and not to be rescheduled. */
    public void stop(StartStopToken token, int reason) {
        synchronized (lock) {
            for (ExecutionListener listener : listeners) {
                listener.onExecuted(token.getId(), false);
            }
        }
    }
}
