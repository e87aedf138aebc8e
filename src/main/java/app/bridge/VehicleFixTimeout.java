/*
 * Timeout step for one location sample, identified by requestId and stage.
 */
package app.bridge;

import android.location.LocationManager;

import cz.solvaren.app.GpsTrackingService;

public final class VehicleFixTimeout implements Runnable {
    public final GpsTrackingService service;
    public final long requestId;
    public final int stage;

    public VehicleFixTimeout(GpsTrackingService service, long requestId, int stage) {
        this.service = service;
        this.requestId = requestId;
        this.stage = stage;
    }

    @Override
    public void run() {
        // Does nothing when sampling has stopped or when sampleToken no longer equals the id this
        // timeout was created with.
        if (!service.sampling || requestId != service.sampleToken) return;
        service.stopLocationRequests();
        // First timeout falls back to the network provider; the second one gives up.
        if (stage == 0) {
            service.requestLocation(1, requestId, LocationManager.NETWORK_PROVIDER);
            return;
        }
        // A cached location can still complete the sample; the sample is reported as failed only
        // when no cached location is used.
        if (!service.useCachedLocation(requestId)) {
            service.completeSample("Nepodařilo se získat čerstvou polohu", false);
        }
    }
}
