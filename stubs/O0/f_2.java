// Stands in for Play services Tasks' executor-bound success and failure listener entries: once the
// task completes, the entry runs its listener on its executor if the outcome is its kind.
package O0;

import java.util.concurrent.Executor;

public final class f_2 {

    private final Executor executor;
    private final c onSuccess;
    private final b_2 onFailure;

    public f_2(Executor executor, c onSuccess) {
        this.executor = executor;
        this.onSuccess = onSuccess;
        this.onFailure = null;
    }

    public f_2(Executor executor, b_2 onFailure) {
        this.executor = executor;
        this.onSuccess = null;
        this.onFailure = onFailure;
    }

    void onComplete(final j_2 task) {
        final Exception error = task.getException();
        if (error == null && onSuccess != null) {
            final Object result = task.getResult();
            executor.execute(() -> onSuccess.j(result));
        } else if (error != null && onFailure != null) {
            executor.execute(() -> onFailure.b(error));
        }
    }
}
