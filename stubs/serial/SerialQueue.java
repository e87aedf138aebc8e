// Stands in for Room's TransactionExecutor: runs the given commands one at a time on an executor.
package serial;

import app.gps.DeferredAction;

import java.util.ArrayDeque;
import java.util.concurrent.Executor;

public final class SerialQueue implements Executor {
    private final Executor executor;
    private final ArrayDeque<Runnable> tasks = new ArrayDeque<>();
    private Runnable active;

    public SerialQueue(Executor executor) {
        this.executor = executor;
    }

    @Override
    public synchronized void execute(Runnable command) {
        // DeferredAction kind 1 runs the command, then calls runNext.
        tasks.offer(new DeferredAction(1, command, this));
        if (active == null) {
            runNext();
        }
    }

    public synchronized void runNext() {
        active = tasks.poll();
        if (active != null) {
            executor.execute(active);
        }
    }
}
