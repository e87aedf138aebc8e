/*
 * A Runnable bound to one GpsTrackingService that reads the GPS config through NativeBridge,
 * passes it to the service and then repaints the notification.
 */
package app.callbacks;

import app.bridge.NativeBridge;

import cz.solvaren.app.GpsTrackingService;

/**
 * Posted by requestVehicleRefresh to a running service: re-evaluates the precise car listener
 * from the current config and repaints the notification, as a refresh start command does.
 */
public final class RefreshTask implements Runnable {
    public final int variant;
    public final GpsTrackingService service;

    public RefreshTask(int variant, GpsTrackingService service) {
        this.variant = variant;
        this.service = service;
    }

    @Override
    public void run() {
        // The config is read again on each run, so settings saved after the service started take
        // effect.
        service.refreshVehicleTracking(NativeBridge.readGpsConfig(service));
        service.updateNotification(false);
    }
}
