// Stands in for Play services Tasks' listener queue: listeners wait here until the task completes,
// then each runs once.
package O0;

import java.util.ArrayDeque;

public final class g_2 {

    private final ArrayDeque<f_2> listeners = new ArrayDeque<>();

    public synchronized void a(f_2 listener) {
        listeners.add(listener);
    }

    void flush(j_2 task) {
        while (true) {
            f_2 next;
            synchronized (this) {
                next = listeners.poll();
            }
            if (next == null) return;
            next.onComplete(task);
        }
    }
}
