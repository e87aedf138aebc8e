// Stands in for ML Kit's MlKitComponentDiscoveryService: a service that only carries the registrar
// meta-data in the manifest; it is never bound.
package com.google.mlkit.common.internal;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public final class MlKitComponentDiscoveryService extends Service {
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
