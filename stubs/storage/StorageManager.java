// Stands in for Dagger InstanceFactory around the application context in the transport-runtime component.
package storage;

import android.content.Context;

public final class StorageManager {
    public final Context context;

    public StorageManager(Context context) {
        this.context = context;
    }
}
