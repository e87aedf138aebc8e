/*
 * Forwards each location to GpsTrackingService.onSampleLocation together with the request id and
 * attempt number fixed at construction, so every callback carries the request it was created for.
 * Provider callbacks are ignored.
 */
package app.bridge;

import android.location.Location;
import android.location.LocationListener;
import android.os.Bundle;

import cz.solvaren.app.GpsTrackingService;

public final class GpsTrackingListener implements LocationListener {
    public final GpsTrackingService service;
    public final long requestId;
    public final int attempt;

    public GpsTrackingListener(GpsTrackingService service, long requestId, int attempt) {
        this.service = service;
        this.requestId = requestId;
        this.attempt = attempt;
    }

    @Override
    public void onLocationChanged(Location loc) {
        // Null locations are passed on unchanged; this listener does no filtering.
        service.onSampleLocation(requestId, attempt, loc);
    }

    @Override
    public void onProviderEnabled(String provider) {
    }

    @Override
    public void onProviderDisabled(String provider) {
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
    }
}
