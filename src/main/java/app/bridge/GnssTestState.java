/*
 * Holds the state of one GNSS test as static fields guarded by lock and shared by the status and
 * fix listeners, and renders that state as JSON for callers and the diagnostic log. startTest
 * cancels any pending timeout on the main-thread handler, unregisters the listeners, stamps the
 * new state and message, and logs a status snapshot. buildStatusJson derives the running flag,
 * remaining time and rounded signal values from the raw fields. stopListeners detaches the
 * callbacks from the location manager.
 */
package app.bridge;

import android.content.Context;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;

import app.gps.GpsBackgroundTask;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class GnssTestState {
    /**
     * Bound to the main looper; startTest cancels pendingTimeout by removing it from this
     * handler's queue.
     */
    public static final Handler handler = new Handler(Looper.getMainLooper());
    public static final Object lock = new Object();

    public static Context appContext;
    public static LocationManager locationManager;
    public static GnssStatusListener gnssCallback;
    public static GpsFixListener locationCallback;
    public static GpsBackgroundTask pendingTimeout;
    private static final String STATE_IDLE = "idle";
    private static final String STATE_STARTING = "starting";
    private static final String STATE_RUNNING = "running";
    public static final long GPS_TEST_MAX_MS = 30000L;

    public static String state = STATE_IDLE;
    public static String message = "Test ještě nebyl spuštěn.";
    public static long startedAt = 0L;
    public static long updatedAt = 0L;
    public static long finishedAt = 0L;
    public static long firstFixAt = 0L;
    public static int firstFixTimeMs = 0;
    public static int satellitesVisible = 0;
    public static int satellitesUsedInFix = 0;
    public static float bestCn0 = 0f;
    public static float averageCn0 = 0f;
    public static long lastLocationAt = 0L;
    /**
     * A value of -1 means no accuracy is known, and buildStatusJson emits it as JSON null.
     */
    public static float accuracyM = -1f;
    public static String provider = "";
    public static boolean providerEnabled = false;
    public static boolean gnssStarted = false;
    public static boolean hasGpsFix = false;

    /**
     * Ends any running test: the timeout is cancelled and the listeners removed before the state
     * changes, and finishedAt is set to the same moment as updatedAt. The caller supplies the
     * state and the message.
     */
    public static void startTest(Context context, String newState, String newMessage) {
        if (pendingTimeout != null) {
            handler.removeCallbacks(pendingTimeout);
            pendingTimeout = null;
        }
        stopListeners();

        final long now = System.currentTimeMillis();
        synchronized (lock) {
            state = newState;
            message = newMessage;
            updatedAt = now;
            finishedAt = now;
        }

        // Logging failures are swallowed, so they cannot undo or block the state change already
        // made.
        try {
            GpsDiagnosticLog.appendLog(
                    context,
                    now,
                    "gnss_test",
                    newMessage,
                    buildStatusJson()
            );
        } catch (Exception ignored) {}
    }

    /**
     * Restores every field to its initial value and leaves the listeners, the manager and the
     * pending timeout as they are.
     */
    public static void reset() {
        state = STATE_IDLE;
        message = "Test ještě nebyl spuštěn.";
        startedAt = 0L;
        updatedAt = 0L;
        finishedAt = 0L;
        firstFixAt = 0L;
        firstFixTimeMs = 0;
        satellitesVisible = 0;
        satellitesUsedInFix = 0;
        bestCn0 = 0f;
        averageCn0 = 0f;
        lastLocationAt = 0L;
        accuracyM = -1f;
        provider = "";
        providerEnabled = false;
        gnssStarted = false;
        hasGpsFix = false;
    }

    public static JSONObject buildStatusJson() {
        final JSONObject out = new JSONObject();
        synchronized (lock) {
            final long now = System.currentTimeMillis();
            final boolean starting = STATE_STARTING.equals(state);
            // A starting test counts as running, so its remaining time is reported as well.
            final boolean running = starting || STATE_RUNNING.equals(state);
            final long elapsed = startedAt > 0L ? Math.max(0L, now - startedAt) : 0L;
            // Example: 12,300 ms after the start the remaining time is 17,700 ms, reported below
            // as ceil(17.7) = 18 seconds. An idle or finished test reports 0.
            final long remaining = running ? Math.max(0L, GPS_TEST_MAX_MS - elapsed) : 0L;

            // A JSONException leaves the object holding only the keys put before it.
            try {
                out.put("state", state);
                out.put("running", running);
                out.put("message", message);
                out.put("startedAt", startedAt);
                out.put("updatedAt", updatedAt);
                out.put("finishedAt", finishedAt);
                out.put("durationSeconds", GPS_TEST_MAX_MS / 1000L);
                out.put("remainingSeconds", (int) Math.ceil(remaining / 1000.0));
                out.put("providerEnabled", providerEnabled);
                out.put("gnssStarted", gnssStarted);
                out.put("satellitesVisible", satellitesVisible);
                out.put("satellitesUsedInFix", satellitesUsedInFix);
                // Rounded to one decimal place, so 31.46 becomes round(314.6) / 10.0 = 31.5.
                out.put("bestCn0DbHz", Math.round(bestCn0 * 10f) / 10.0);
                out.put("averageCn0DbHz", Math.round(averageCn0 * 10f) / 10.0);
                out.put("firstFixAt", firstFixAt);
                out.put("firstFixTimeMs", firstFixTimeMs);
                // A recorded first fix also counts, even when the latest location came from
                // another provider.
                out.put("hasGpsFix", hasGpsFix || firstFixAt > 0L);
                out.put("lastLocationAt", lastLocationAt);
                out.put("lastLocationAgeMs", lastLocationAt > 0L ? Math.max(0L, now - lastLocationAt) : 0L);
                out.put("accuracyM", accuracyM >= 0f ? (Object) (Math.round(accuracyM * 10f) / 10.0) : JSONObject.NULL);
                out.put("provider", provider);
            } catch (JSONException ignored) {}
        }
        return out;
    }

    public static void stopListeners() {
        LocationManager manager;
        GnssStatusListener statusCallback;
        GpsFixListener fixCallback;
        // The callbacks are read and cleared under the lock and unregistered outside it;
        // locationManager itself stays set.
        synchronized (lock) {
            manager = locationManager;
            statusCallback = gnssCallback;
            fixCallback = locationCallback;
            gnssCallback = null;
            locationCallback = null;
        }

        // Without a manager, the already-cleared callbacks are just dropped. Each unregistration
        // failure is ignored so that the other one still runs.
        if (manager == null) return;
        if (statusCallback != null) {
            try {
                manager.unregisterGnssStatusCallback(statusCallback);
            } catch (Exception ignored) {}
        }
        if (fixCallback != null) {
            try {
                manager.removeUpdates(fixCallback);
            } catch (Exception ignored) {}
        }
    }
}
