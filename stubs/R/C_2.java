// Stands in for androidx.work.PeriodicWorkRequest: holds the real request.
package R;

import androidx.work.PeriodicWorkRequest;

public final class C_2 {
    public final PeriodicWorkRequest request;

    C_2(PeriodicWorkRequest request) {
        this.request = request;
    }
}
