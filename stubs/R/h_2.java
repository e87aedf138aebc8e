// Stands in for androidx.work.Tracer (Configuration.getTracer()): a handle on WorkManager's real tracer.
package R;

import androidx.work.Tracer;

public final class h_2 {
    public final Tracer tracer;

    public h_2(Tracer tracer) {
        this.tracer = tracer;
    }
}
