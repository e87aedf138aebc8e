/*
 * A self-rescheduling check loop for the GPS service. Each run reads the config once and passes
 * that same object to the profile check and to the tracking refresh. It then repaints the
 * notification and queues itself again.
 */
package app.tasks;

import app.bridge.BluetoothVehicleResolver;
import app.bridge.NativeBridge;

import cz.solvaren.app.GpsTrackingService;

import org.json.JSONObject;

/**
 * The service's in-process watchdog, posted 5 s after each start command. It checks that an
 * audio profile still backs the car session, re-evaluates the precise car listener, repaints the
 * notification and posts itself again; the service removes it when it stops.
 */
public final class WatchdogTask implements Runnable {
    public final int variant;
    public final GpsTrackingService service;

    public WatchdogTask(int variant, GpsTrackingService service) {
        this.variant = variant;
        this.service = service;
    }

    @Override
    public void run() {
        // Reading the config once keeps the profile check and the refresh working from the same
        // settings.
        JSONObject config = NativeBridge.readGpsConfig(service);
        BluetoothVehicleResolver.checkProfileWatchdog(service, config);
        service.refreshVehicleTracking(config);
        service.updateNotification(false);
        // Reposting the same instance means one removeCallbacks call on it stops the loop. The
        // 5000 ms delay counts from the end of each run, so checks come every 5 s plus run time.
        service.handler.postDelayed(this, 5000L);
    }
}
