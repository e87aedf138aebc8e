/*
 * Consumer form of the same forwarding: each accepted location, including null, goes to
 * GpsTrackingService.onSampleLocation with the request id and attempt captured at construction.
 */
package app.bridge;

import android.location.Location;

import cz.solvaren.app.GpsTrackingService;

import java.util.function.Consumer;

public final class LocationConsumer implements Consumer<Location> {
    public final GpsTrackingService service;
    public final long requestId;
    public final int attempt;

    public LocationConsumer(GpsTrackingService service, long requestId, int attempt) {
        this.service = service;
        this.requestId = requestId;
        this.attempt = attempt;
    }

    @Override
    public void accept(Location loc) {
        service.onSampleLocation(requestId, attempt, loc);
    }
}
