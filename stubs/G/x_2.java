// Stands in for androidx.work.WorkRequest.Builder: the worker class and the work spec (b) the caller fills in;
// b() builds the real request.
package G;

import androidx.work.ListenableWorker;

public abstract class x_2 {
    public final a0.o_2 b = new a0.o_2();
    protected final Class<? extends ListenableWorker> workerClass;

    protected x_2(Class<? extends ListenableWorker> workerClass) {
        this.workerClass = workerClass;
    }

    public abstract Object b();
}
