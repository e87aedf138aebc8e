// Stands in for Play services Tasks' Task implementation: completes once with a result or an
// exception and hands the outcome to the listeners queued in b.
package O0;

public final class j_2 {

    /** Listeners waiting for the outcome. */
    public final g_2 b = new g_2();

    private final Object lock = new Object();
    private boolean complete;
    private Object result;
    private Exception exception;

    /** Runs the queued listeners if the task has completed; later listeners run when it does. */
    public void i() {
        synchronized (lock) {
            if (!complete) return;
        }
        b.flush(this);
    }

    public void setResult(Object value) {
        synchronized (lock) {
            if (complete) throw new IllegalStateException("Task is already complete");
            complete = true;
            result = value;
        }
        b.flush(this);
    }

    public void setException(Exception error) {
        synchronized (lock) {
            if (complete) throw new IllegalStateException("Task is already complete");
            complete = true;
            exception = error;
        }
        b.flush(this);
    }

    Object getResult() {
        synchronized (lock) {
            return result;
        }
    }

    Exception getException() {
        synchronized (lock) {
            return exception;
        }
    }
}
