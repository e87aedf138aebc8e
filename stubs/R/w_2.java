// Stands in for androidx.work.PeriodicWorkRequest.Builder (kind 1): b() builds the real PeriodicWorkRequest from
// the interval (h), flex (i) and initial delay (g) set on the work spec, in milliseconds.
package R;

import androidx.work.ListenableWorker;
import androidx.work.PeriodicWorkRequest;

import java.util.concurrent.TimeUnit;

public final class w_2 extends G.x_2 {

    public w_2(Class<? extends ListenableWorker> workerClass, int kind) {
        super(workerClass);
        if (kind != 1) throw new IllegalArgumentException("Unknown request kind " + kind);
    }

    @Override
    public C_2 b() {
        return new C_2(new PeriodicWorkRequest.Builder(workerClass, b.h, TimeUnit.MILLISECONDS, b.i, TimeUnit.MILLISECONDS)
                .setInitialDelay(b.g, TimeUnit.MILLISECONDS)
                .build());
    }
}
