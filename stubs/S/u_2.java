// Stands in for WorkManagerImpl as AlarmScheduler reaches it: the app's real (androidx.work) WorkManager, with
// handles on its configuration's tracer (b.m) and its task executor's serial executor (d.b).
package S;

import android.content.Context;

import androidx.work.impl.WorkManagerImpl;

public final class u_2 {

    /** Stands in for Configuration: holds its tracer. */
    public static final class Config {
        public final R.h_2 m;

        Config(R.h_2 m) {
            this.m = m;
        }
    }

    /** Stands in for the WorkManager task executor: holds its serial executor. */
    public static final class TaskExecutor {
        public final G.z_2 b;

        TaskExecutor(G.z_2 b) {
            this.b = b;
        }
    }

    public final WorkManagerImpl manager;
    public final Config b;
    public final TaskExecutor d;

    private u_2(WorkManagerImpl manager) {
        this.manager = manager;
        this.b = new Config(new R.h_2(manager.getConfiguration().getTracer()));
        this.d = new TaskExecutor(new G.z_2(manager.getWorkTaskExecutor().getSerialTaskExecutor()));
    }

    /** WorkManager.getInstance(context): throws IllegalStateException when WorkManager is not initialised. */
    public static u_2 a(Context context) {
        return new u_2(WorkManagerImpl.getInstance(context));
    }
}
