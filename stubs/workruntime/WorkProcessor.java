// Stands in for WorkManager's Processor: its lock, its execution listeners, and stopWork.
package workruntime;

import java.util.ArrayList;
import java.util.List;

public final class WorkProcessor {
    public final Object lock = new Object();
    public final List<CompletionListener> listeners = new ArrayList<>();

    /** A stopped run is reported to every listener as ended and not to be rescheduled. */
    public void stop(RunToken token, int reason) {
        synchronized (lock) {
            for (CompletionListener listener : listeners) {
                listener.onCompleted(token.key, false);
            }
        }
    }
}
