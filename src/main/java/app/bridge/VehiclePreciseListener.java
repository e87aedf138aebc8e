/*
 * Handles location updates during precise vehicle tracking. Each fix is checked against the
 * confirmed vehicle session, counted in the health preferences, throttled, validated, stored as a
 * day point and tagged as a precise vehicle sample. The listener shares the service's
 * lastSampleStartAt, lastCallbackAt and lastFixCheckAt fields, and it stops precise tracking as
 * soon as the confirmed vehicle differs from service.vehicleId. Storage happens under the
 * DayRecordStore.class lock, and a current-day sync starts at most once per five minutes.
 */
package app.bridge;

import app.alarms.ActivityClassifier;

import android.content.Context;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationListener;
import android.os.Bundle;
import android.os.SystemClock;

import cz.solvaren.app.GpsTrackingService;

import java.util.Calendar;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class VehiclePreciseListener implements LocationListener {
    private static final String PREFS = "solvaren-gps-store";
    private static final String HEALTH_PREFS = "solvaren-gps-health";
    /**
     * Minimum spacing between stored fixes, also written into tagged entries as 5 seconds.
     */
    private static final long VEHICLE_PRECISE_MIN_MS = 5000L;
    private static final int VEHICLE_REQUEST_MIN_DISTANCE_METERS = 0;
    /**
     * Largest accepted gap between fix time and clock: 18,000,000 ms, which is five hours.
     */
    private static final long MAX_TIMESTAMP_DRIFT_MS = 18000000L;
    /**
     * 300,000 ms, or five minutes, between sync starts.
     */
    private static final long FIX_VERIFY_MIN_MS = 300000L;
    private static final String KEY_VEHICLE_PRECISE_TRACKING = "vehiclePreciseTracking";
    private static final String KEY_VEHICLE_TRACKING_VEHICLE_ID = "vehicleTrackingVehicleId";
    private static final String KEY_VEHICLE_TRACKING_INTERVAL_SECONDS = "vehicleTrackingIntervalSeconds";
    private static final String KEY_LAST_VEHICLE_PRECISE_FIX_AT = "lastVehiclePreciseFixAt";
    private static final String KEY_LAST_FIX_AT = "lastFixAt";
    private static final String KEY_VEHICLE_PRECISE_LAST_ERROR = "vehiclePreciseLastError";

    public final GpsTrackingService service;

    public VehiclePreciseListener(GpsTrackingService service) {
        this.service = service;
    }

    @Override
    public void onLocationChanged(Location loc) {
        if (loc == null) return;
        final JSONObject cfg = NativeBridge.readGpsConfig(service);
        final JSONObject session = BluetoothVehicleResolver.getConfirmedSession(service, cfg);
        final String activeVehicleId = session.optString("vehicleId", "").trim();
        // An empty or different confirmed vehicle ends precise tracking before anything is
        // recorded.
        if (activeVehicleId.isEmpty() || !activeVehicleId.equals(service.vehicleId)) {
            service.stopVehiclePrecise();
            return;
        }
        final long now = System.currentTimeMillis();
        service.lastCallbackAt = now;
        final float accuracy = loc.hasAccuracy() ? Math.max(0f, loc.getAccuracy()) : -1f;
        // Count callbacks per calendar day; the day key is year * 1000 + day of year.
        try {
            final SharedPreferences health = service.getSharedPreferences(HEALTH_PREFS, Context.MODE_PRIVATE);
            final Calendar calendar = Calendar.getInstance();
            final int dayKey = calendar.get(Calendar.YEAR) * 1000 + calendar.get(Calendar.DAY_OF_YEAR);
            // When the stored day key differs, the count restarts at 1 instead of continuing from
            // the previous day.
            final int countToday = health.getInt("vehiclePreciseCallbackDayKey", -1) == dayKey
                    ? health.getInt("vehiclePreciseCallbackCountToday", 0) + 1 : 1;
            health.edit().putInt("vehiclePreciseCallbackDayKey", dayKey)
                    .putInt("vehiclePreciseCallbackCountToday", countToday)
                    .putLong("lastVehiclePreciseCallbackAt", now)
                    .putFloat("lastVehiclePreciseCallbackAccuracyM", accuracy)
                    .apply();
        } catch (Exception ignored) {}
        final long fixAt = loc.getTime() > 0L ? loc.getTime() : now;
        // Throttle: if the last stored fix is at 10,000 ms, a fix at 13,000 ms is dropped (3,000 <
        // 5,000) and a fix at 15,000 ms is kept. Fixes that are not later than the last one are
        // not throttled.
        if (service.lastSampleStartAt > 0L && fixAt > service.lastSampleStartAt && fixAt - service.lastSampleStartAt < VEHICLE_PRECISE_MIN_MS) return;
        long ageMs;
        try {
            // The age uses the monotonic elapsed-realtime clock; if that fails, it falls back to
            // wall-clock time minus the fix time.
            ageMs = Math.max(0L, (SystemClock.elapsedRealtimeNanos() - loc.getElapsedRealtimeNanos()) / 1000000L);
        } catch (Exception e) {
            ageMs = Math.max(0L, System.currentTimeMillis() - (loc.getTime() > 0L ? loc.getTime() : System.currentTimeMillis()));
        }
        // Invalid fixes return before storage, so lastSampleStartAt does not advance for them.
        if (!ActivityClassifier.isValidFix(loc.getLatitude(), loc.getLongitude(), loc.hasAccuracy() ? loc.getAccuracy() : Float.NaN, ageMs)) return;
        // The save and the patch of the last stored entry happen together under the DayRecordStore.class
        // lock.
        synchronized (DayRecordStore.class) {
            // The stored sample uses the fix time unless it is too far from the clock.
            long sampleAt = System.currentTimeMillis();
            final long time = loc.getTime();
            if (time > 0L && Math.abs(sampleAt - time) <= MAX_TIMESTAMP_DRIFT_MS) {
                sampleAt = time;
            }
            DayRecordStore.addPoint(service, loc, cfg);
            final SharedPreferences prefs = service.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
            // The day is read again after addPoint, so the last entry is the point just added, if
            // addPoint stored one.
            final JSONArray arr = DayRecordStore.readDay(prefs);
            final JSONObject item = arr.length() > 0 ? arr.optJSONObject(arr.length() - 1) : null;
            // The entry is tagged only if its time (or at) equals sampleAt and it names a
            // connected vehicle; otherwise the stored point stays untagged.
            if (item != null && item.optLong("time", item.optLong("at", 0L)) == sampleAt
                    && !item.optString("vehicleId", "").trim().isEmpty()
                    && item.optBoolean("vehiclePhysicalConnected", false)) {
                try {
                    item.put("vehiclePrecise", true);
                    item.put("vehiclePreciseIntervalSeconds", (int) (VEHICLE_PRECISE_MIN_MS / 1000L));
                    item.put("vehiclePreciseMinDistanceM", VEHICLE_REQUEST_MIN_DISTANCE_METERS);
                    DayRecordStore.saveArray(prefs, arr);
                } catch (JSONException ignored) {}
            }
        }
        // Advanced even when no entry was tagged, and set to fixAt rather than sampleAt, so the
        // throttle measures from the fix time.
        service.lastSampleStartAt = fixAt;
        // Records healthy precise tracking and clears any earlier precise-tracking error.
        service.getSharedPreferences(HEALTH_PREFS, Context.MODE_PRIVATE).edit()
                .putBoolean(KEY_VEHICLE_PRECISE_TRACKING, true)
                .putString(KEY_VEHICLE_TRACKING_VEHICLE_ID, service.vehicleId)
                .putLong(KEY_VEHICLE_TRACKING_INTERVAL_SECONDS, VEHICLE_PRECISE_MIN_MS / 1000L)
                .putLong(KEY_LAST_VEHICLE_PRECISE_FIX_AT, service.lastSampleStartAt)
                .putLong(KEY_LAST_FIX_AT, service.lastSampleStartAt)
                .remove(KEY_VEHICLE_PRECISE_LAST_ERROR)
                .apply();
        final long checkNow = System.currentTimeMillis();
        // lastFixCheckAt is updated before the sync starts, so a second callback within five
        // minutes skips the sync.
        if (checkNow - service.lastFixCheckAt >= FIX_VERIFY_MIN_MS) {
            service.lastFixCheckAt = checkNow;
            GpsDaySync.startCurrentDaySyncIfEnabled(service);
        }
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
