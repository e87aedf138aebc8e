/*
 * Runs an Android foreground service that takes one location fix per scheduled alarm and, while a
 * confirmed Bluetooth vehicle session exists, keeps a continuous one-second GPS listener and a
 * wake lock until the session ends. onStartCommand checks permissions and two config flags, then
 * uses the intent action and the age of the last fix to decide whether to sample, only reschedule,
 * or shut down. A sample runs startSample, then requestLocation on GPS and if needed on network,
 * then onSampleLocation or the last-known-location fallback, and ends in completeSample, which
 * records health, resets or counts failures and arms a backoff retry alarm. The sampling flag and
 * sampleToken make late callbacks from an earlier request be ignored. The "solvaren-gps-health"
 * preferences carry heartbeat, schedule, status and vehicle state, which the static helpers read
 * without an instance to redraw the notification and build diagnostics.
 */
package cz.solvaren.app;

import app.tasks.WatchdogTask;
import app.callbacks.RefreshTask;

import app.alarms.ActivityClassifier;
import app.alarms.AlarmScheduler;
import app.alarms.NotificationHelper;

import android.Manifest;
import android.app.AlarmManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Build;
import android.os.CancellationSignal;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;
import android.os.SystemClock;

import java.util.ArrayList;
import java.util.Locale;

import app.bridge.BluetoothVehicleResolver;
import app.bridge.DayRecordStore;
import app.bridge.GpsDaySync;
import app.bridge.GpsDiagnosticLog;
import app.bridge.GpsTrackingListener;
import app.bridge.LocationConsumer;
import app.bridge.NativeBridge;
import app.bridge.VehicleFixTimeout;
import app.bridge.VehiclePreciseListener;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Služba na popředí, která podle alarmů měří jednotlivé GPS body
 * a při aktivním autě drží kontinuální přesný GPS záznam.
 */
public class GpsTrackingService extends Service {
    /**
     * Used by startForeground and by every notify call, so each update replaces the one service
     * notification instead of adding another.
     */
    private static final int NOTIFICATION_ID = 1102;

    /**
     * Obtained in onCreate; requestLocation, useCachedLocation and refreshVehicleTracking test it
     * for null before use.
     */
    public LocationManager locationManager;
    /**
     * Timeout, watchdog and refresh tasks are posted here, and location callbacks are registered
     * on the main looper or main executor, so they run on the main thread together with the
     * lifecycle methods.
     */
    public final Handler handler = new Handler(Looper.getMainLooper());

    /**
     * Partial wake lock for one sample, acquired in startSample with a 70 s timeout and released
     * in completeSample, onDestroy or the disabled path of onStartCommand.
     */
    public PowerManager.WakeLock sampleWakeLock;
    /**
     * Held with no timeout while the vehicle listener is registered; only stopVehiclePrecise
     * releases it.
     */
    public PowerManager.WakeLock vehicleWakeLock;
    /**
     * Static so collectorStatus can report it without an instance, and volatile for reads from
     * other threads.
     */
    public static volatile boolean vehiclePreciseWakeLockHeld;
    /**
     * True from startSample until completeSample; while set, startSample returns at once, and
     * while clear, every request and callback for a sample is dropped.
     */
    public boolean sampling;
    /**
     * Incremented per sample and passed with every request, timeout and callback; a result whose
     * token no longer equals this field belongs to an earlier sample and is ignored. For example,
     * if sample 3 times out and sample 4 starts, a late fix tagged 3 fails the check.
     */
    public long sampleToken;
    /**
     * Rebuilt on every enabled onStartCommand after the old one is removed from the handler, so
     * only one is pending at a time.
     */
    public WatchdogTask watchdogTask;

    /**
     * Set only on API 30 and later, where getCurrentLocation is used; cancelling it abandons that
     * request.
     */
    public CancellationSignal cancellationSignal;
    /**
     * Set only below API 30, where requestSingleUpdate is used; stopLocationRequests unregisters
     * it.
     */
    public GpsTrackingListener singleUpdateListener;
    /**
     * Posted per request with that request's token and attempt; stopLocationRequests removes it
     * from the handler and clears the field.
     */
    public VehicleFixTimeout timeoutTask;

    /**
     * Non-null while continuous vehicle tracking is registered; refreshVehicleTracking treats it
     * as the sign that tracking already runs.
     */
    public VehiclePreciseListener vehicleListener;
    /**
     * Vehicle the listener was started for; compared with the current session to tell a debounce
     * case from a vehicle change, and emptied by stopVehiclePrecise.
     */
    public String vehicleId = "";
    /**
     * Read by the duplicate-alarm guard in onStartCommand and reset to 0 when vehicle tracking
     * starts.
     */
    public long lastSampleStartAt = 0L;
    /**
     * Combined with the persisted callback time in the 45 s debounce of refreshVehicleTracking;
     * reset to 0 when vehicle tracking starts.
     */
    public long lastCallbackAt = 0L;
    public long lastFixCheckAt = 0L;
    /**
     * Start time of the current vehicle listener; the persisted copy is used when this is 0.
     */
    public long vehicleStartedAt = 0L;
    /**
     * Set in onCreate and cleared in onDestroy; requestVehicleRefresh uses it to reach a running
     * service directly.
     */
    public static volatile GpsTrackingService instance;

    /**
     * Returns null, so clients can only start this service, not bind to it.
     */
    @Override
    public final IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public final void onCreate() {
        super.onCreate();
        // Published here so static callers can post work to this instance.
        instance = this;
        locationManager = (LocationManager) getSystemService(LOCATION_SERVICE);
    }

    /**
     * Called for every start, including alarm starts and system restarts after START_STICKY.
     */
    @Override
    public final int onStartCommand(Intent intent, int flags, int startId) {
        // Config is read on every start, so turning either tracking flag off takes effect at the
        // next start.
        JSONObject config = NativeBridge.readGpsConfig(this);
        // Either fine or coarse location is enough here; background location is checked only from
        // Android 10 (Q), and below that it is treated as granted.
        boolean permitted = checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
                || checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED;
        boolean backgroundPermitted = Build.VERSION.SDK_INT < Build.VERSION_CODES.Q
                || checkSelfPermission(Manifest.permission.ACCESS_BACKGROUND_LOCATION) == PackageManager.PERMISSION_GRANTED;

        // Any missing permission or either flag off shuts the service down: pending requests, the
        // watchdog task, vehicle tracking and the sample wake lock are all released before
        // stopping.
        if (!permitted || !backgroundPermitted || !config.optBoolean("gpsTrackingEnabled", false) || !config.optBoolean("gpsBackgroundEnabled", false)) {
            stopLocationRequests();
            if (watchdogTask != null) handler.removeCallbacks(watchdogTask);
            watchdogTask = null;
            stopVehiclePrecise();
            sampling = false;
            if (sampleWakeLock != null) {
                try { if (sampleWakeLock.isHeld()) sampleWakeLock.release(); } catch (Exception ignored) {}
                sampleWakeLock = null;
            }
            // Records the stop and its reason so collectorStatus and the UI show the service as
            // not running.
            getSharedPreferences("solvaren-gps-health", MODE_PRIVATE).edit()
                    .putBoolean("running", false)
                    .putBoolean("activelySampling", false)
                    .putString("lastSampleError", "GPS na pozadí není povolená")
                    .apply();
            // An alarm starts the service in the foreground, so it enters the foreground even
            // when it stops at once.
            try {
                // Both calls are wrapped so that an exception from either still lets stopSelf run.
                startForeground(NOTIFICATION_ID, NotificationHelper.buildGpsServiceNotification(
                        this, buildNotificationText(config), 0L, 1, false));
            } catch (Exception ignored) {}
            try { stopForeground(STOP_FOREGROUND_REMOVE); } catch (Exception ignored) {}
            stopSelf();
            // Not sticky, so the system does not recreate a service that has nothing to do.
            return START_NOT_STICKY;
        }

        // Example: a 300000 ms interval gives 5 minutes; an interval below one minute divides to 0
        // and is raised to 1.
        long intervalMs = AlarmScheduler.getSampleIntervalMs(this, config);
        int intervalMinutes = (int) Math.max(1, intervalMs / 60000L);
        // Both Bluetooth calls run before getConfirmedSession below, which decides whether vehicle
        // mode applies to this start.
        BluetoothVehicleResolver.resolveFromConnectedDevices(this, config);
        BluetoothVehicleResolver.requestProfileProxies(this, config, false);

        boolean vehicleActive = false;
        try {
            JSONObject activeVehicle = BluetoothVehicleResolver.getConfirmedSession(this, config);
            // A session counts as active only with a non-blank vehicleId; any exception leaves it
            // inactive.
            vehicleActive = !activeVehicle.optString("vehicleId", "").trim().isEmpty();
        } catch (Exception ignored) {}
        // Vehicle mode uses a 5 s cadence; otherwise the classifier's window length is used.
        long aggressiveInterval = vehicleActive ? 5000L : ActivityClassifier.getWindowMillis();

        // Chosen by value, so a classifier window of 5 s or less is also reported as continuous
        // vehicle mode.
        final boolean continuousVehicleMode = aggressiveInterval <= 5000L;

        // Refreshes the heartbeat and running flag before any branch; activelySampling stays false
        // until startSample sets it.
        saveSamplingState(false);
        // Stored in seconds, e.g. 5000 ms is written as 5.
        getSharedPreferences("solvaren-gps-health", MODE_PRIVATE).edit()
                .putLong("sampleIntervalSeconds", aggressiveInterval / 1000L)
                .putString("samplingMode", continuousVehicleMode ? "vehicle-5s-continuous-core" : "fixed-5m-anchored-one-fix")
                .apply();

        // A service started with startForegroundService must enter the foreground promptly, so
        // this precedes all sampling work; the builder gets the stored nextSampleAt.
        startForeground(NOTIFICATION_ID, NotificationHelper.buildGpsServiceNotification(
                this,
                buildNotificationText(config),
                getSharedPreferences("solvaren-gps-health", MODE_PRIVATE).getLong("nextSampleAt", 0L),
                intervalMinutes,
                false
        ));

        // String.valueOf turns a null action into the text "null", which matches none of the
        // actions below and falls through to the later branches.
        String action = intent == null ? "" : String.valueOf(intent.getAction());
        boolean sampleAction = "cz.solvaren.app.GPS_CORE_SAMPLE".equals(action);
        boolean retryAction = "cz.solvaren.app.GPS_CORE_RETRY".equals(action);
        boolean keepAliveAction = "cz.solvaren.app.GPS_CORE_KEEP_ALIVE".equals(action);
        boolean refreshVehicleAction = "cz.solvaren.app.GPS_VEHICLE_PRECISE_REFRESH".equals(action);

        long now = System.currentTimeMillis();
        // Wall-clock time of the last accepted fix, written in onSampleLocation. Example for the
        // restart case below: with a 300000 ms interval and a fix 360000 ms old, 360000 >= 300000,
        // so a sample starts at once.
        long lastSampleAt = getSharedPreferences("solvaren-gps-health", MODE_PRIVATE).getLong("lastFixAt", 0L);

        // Restart po START_STICKY přichází bez Intentu; zmeškaný bod se změří hned.
        boolean missedScheduledSampleOnColdStart = intent == null
                && (lastSampleAt <= 0L || now - lastSampleAt >= intervalMs);

        // Clamps a third of the interval to 60..120 s: 300000 ms gives 100000 ms, 120000 ms gives
        // 40000 raised to 60000, and 600000 ms gives 200000 cut to 120000. A keep-alive start then
        // samples only when the last fix is at least interval plus tolerance old, 400 s for a 5
        // minute interval.
        long toleranceMs = Math.max(60000L, Math.min(120L * 1000L, intervalMs / 3L));
        boolean missedKeepAliveSample = keepAliveAction
                && (lastSampleAt <= 0L || now - lastSampleAt >= intervalMs + toleranceMs);

        // Branches are checked in this order, so an explicit sample or retry wins over the
        // missed-sample checks, and each start takes exactly one branch.
        if (sampleAction) {
            // The schedule is realigned before the guard, so this happens even when the duplicate
            // is skipped.
            AlarmScheduler.alignSampleSchedule(this, config);
            // Krátký guard proti zdvojení alarmu, když běží přesný vozový listener.
            if (vehicleListener != null && lastSampleStartAt > 0L && now - lastSampleStartAt < 60000L) {
                // Ponechat běžící vozový sample.
            } else {
                // startSample itself returns at once if a sample is already running.
                startSample();
            }
        } else if (retryAction) {
            // The retry alarm that caused this start has fired, so its stored time is cleared
            // before sampling again.
            getSharedPreferences("solvaren-gps-health", MODE_PRIVATE).edit().remove("nextRetryAt").apply();
            // The regular sample alarm is ensured as well, independent of how this retry ends.
            AlarmScheduler.ensureSampleScheduled(2000L, this, config);
            startSample();
        } else if (refreshVehicleAction) {
            // Pouze pojistně dohlédnout další normální alarm.
            AlarmScheduler.ensureSampleScheduled(2000L, this, config);
        } else if (missedScheduledSampleOnColdStart || missedKeepAliveSample) {
            // A missed sample is measured now, after the schedule is realigned.
            AlarmScheduler.alignSampleSchedule(this, config);
            startSample();
        } else {
            // A plain start, including a keep-alive within tolerance, only makes sure the next
            // regular alarm exists.
            AlarmScheduler.ensureSampleScheduled(2000L, this, config);
        }

        // Runs on every enabled start after the branch, so the watchdog alarm and vehicle mode are
        // renewed whatever the action was.
        AlarmScheduler.scheduleWatchdogAlarm(this, config);
        refreshVehicleTracking(config);

        // Removing the old task first keeps a single pending watchdog even when starts arrive in
        // quick succession; the new one first runs after 5 s.
        if (watchdogTask != null) handler.removeCallbacks(watchdogTask);
        watchdogTask = new WatchdogTask(7, this);
        handler.postDelayed(watchdogTask, 5000L);

        // Redraws with the current text once the branch and vehicle refresh have run.
        updateNotification(false);
        // Sticky, so the system may restart the service with a null intent, which the cold-start
        // check above handles.
        return START_STICKY;
    }

    /**
     * Runs when the user removes the app's task; the UI is marked as not in the foreground and
     * both the sample alarm and a keep-alive alarm 2.5 s out are set.
     */
    @Override
    public final void onTaskRemoved(Intent rootIntent) {
        setUiForeground(this, false);
        AlarmScheduler.ensureSampleScheduled(5000L, this, NativeBridge.readGpsConfig(this));
        AlarmScheduler.scheduleKeepAliveAlarm(this, 2500L);
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public final void onDestroy() {
        // Only clears the reference if it still points here, so a newer instance is not unset.
        if (instance == this) instance = null;
        // Same teardown as the disabled path of onStartCommand.
        stopLocationRequests();
        if (watchdogTask != null) handler.removeCallbacks(watchdogTask);
        watchdogTask = null;
        stopVehiclePrecise();
        if (sampleWakeLock != null) {
            try { if (sampleWakeLock.isHeld()) sampleWakeLock.release(); } catch (Exception ignored) {}
            sampleWakeLock = null;
        }
        // running is set false so diagnostics stop reporting the service; the heartbeat is left as
        // it was.
        getSharedPreferences("solvaren-gps-health", MODE_PRIVATE).edit()
                .putBoolean("running", false)
                .putBoolean("activelySampling", false)
                .apply();

        JSONObject config = NativeBridge.readGpsConfig(this);
        // The sample alarm is ensured whatever the flags are; the keep-alive and watchdog alarms
        // only when both tracking flags are on.
        AlarmScheduler.ensureSampleScheduled(30000L, this, config);
        if (config.optBoolean("gpsTrackingEnabled", false) && config.optBoolean("gpsBackgroundEnabled", false)) {
            AlarmScheduler.scheduleKeepAliveAlarm(this, 5000L);
            AlarmScheduler.scheduleWatchdogAlarm(this, config);
        }
        super.onDestroy();
    }

    /**
     * Starts one sample; only one can run at a time, and a call during a running sample does
     * nothing.
     */
    public final void startSample() {
        if (sampling) return;
        sampling = true;
        // Each sample gets a fresh token before any request is made, so every callback of this
        // sample can be told apart from older ones.
        long token = ++sampleToken;
        saveSamplingState(true);
        long now = System.currentTimeMillis();
        // lastAttemptAt is recorded even if the sample later fails.
        getSharedPreferences("solvaren-gps-health", MODE_PRIVATE).edit().putLong("lastAttemptAt", now).apply();
        GpsDiagnosticLog.logEvent(this, now, "core_sample_attempt", "GPS CORE spustil nový pokus o polohu");
        // Shows the measuring text while the sample runs.
        updateNotification(true);

        try {
            PowerManager powerManager = (PowerManager) getSystemService(POWER_SERVICE);
            if (powerManager != null) {
                // The 70 s timeout covers the longest request chain, 45 s on GPS plus 15 s on
                // network, which is 60 s, with 10 s to spare; being non-counting means a single
                // release frees it.
                sampleWakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "SolvaRen:gps-core-sample");
                sampleWakeLock.setReferenceCounted(false);
                sampleWakeLock.acquire(70000L);
            }
        } catch (Exception ignored) {}

        // První pokus jde přes GPS provider, při neúspěchu následuje síťová poloha.
        requestLocation(0, token, LocationManager.GPS_PROVIDER);
    }

    /**
     * Starts one attempt: attempt 0 uses the given provider with a 45 s timeout, attempt 1 uses
     * network with 15 s. Attempt 1 never calls this again, so the chain is at most two deep before
     * the cached fallback or failure.
     */
    public final void requestLocation(final int attempt, final long token, final String provider) {
        // A call carrying an older token, or arriving after the sample ended, does nothing.
        if (!sampling || token != sampleToken || locationManager == null) return;
        // Clears any earlier timeout and request first, so at most one request and one timeout are
        // outstanding.
        stopLocationRequests();
        try {
            // A disabled provider moves straight to the next step without waiting for a timeout.
            if (!locationManager.isProviderEnabled(provider)) {
                if (attempt == 0) {
                    requestLocation(1, token, LocationManager.NETWORK_PROVIDER);
                } else if (!useCachedLocation(token)) {
                    completeSample("Poloha telefonu je vypnutá", false);
                }
                return;
            }

            long timeoutMs = attempt == 0 ? 45000L : 15000L;
            // The timeout carries token and attempt so its firing can be matched to this request.
            timeoutTask = new VehicleFixTimeout(this, token, attempt);
            handler.postDelayed(timeoutTask, timeoutMs);

            // From API 30 getCurrentLocation delivers on the main executor and can be cancelled;
            // older versions use requestSingleUpdate on the main looper. Either way the callback
            // object gets the token and attempt.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                cancellationSignal = new CancellationSignal();
                locationManager.getCurrentLocation(provider, cancellationSignal, getMainExecutor(), new LocationConsumer(this, token, attempt));
            } else {
                singleUpdateListener = new GpsTrackingListener(this, token, attempt);
                locationManager.requestSingleUpdate(provider, singleUpdateListener, Looper.getMainLooper());
            }
        } catch (SecurityException error) {
            // A missing permission ends the sample at once without trying network or the cache.
            completeSample("Chybí oprávnění polohy na pozadí", false);
        } catch (Exception error) {
            // Any other failure follows the same fallback as a disabled provider.
            if (attempt == 0) requestLocation(1, token, LocationManager.NETWORK_PROVIDER);
            else if (!useCachedLocation(token)) completeSample("Zdroj polohy není dostupný", false);
        }
    }

    /**
     * Last resort after both attempts: returns true if it found a valid last-known fix and handed
     * it on, false if the caller must record a failure.
     */
    public final boolean useCachedLocation(long token) {
        if (!sampling || token != sampleToken || locationManager == null) return false;
        // Pojistka: nejnovější platný bod z posledních známých poloh systému.
        String[] providers = {LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER, LocationManager.PASSIVE_PROVIDER};
        // Looks at GPS, network and passive providers and keeps the valid fix with the latest
        // timestamp.
        Location best = null;
        for (String provider : providers) {
            try {
                // A SecurityException from any provider ends the search with false; other
                // exceptions only skip that provider.
                Location location = locationManager.getLastKnownLocation(provider);
                if (location == null) continue;
                // Age uses the monotonic elapsed-realtime clock when the fix carries it and falls
                // back to wall-clock time; both clamp negatives to 0. Example: a fix taken 30 s of
                // elapsed time ago gives 30000000000 ns / 1000000 = 30000 ms.
                long ageMs = location.getElapsedRealtimeNanos() > 0
                        ? Math.max(0L, (SystemClock.elapsedRealtimeNanos() - location.getElapsedRealtimeNanos()) / 1000000L)
                        : Math.max(0L, System.currentTimeMillis() - location.getTime());
                // Missing accuracy is passed as NaN, leaving the decision to isValidFix.
                if (!ActivityClassifier.isValidFix(location.getLatitude(), location.getLongitude(), location.hasAccuracy() ? location.getAccuracy() : Float.NaN, ageMs)) continue;
                // Equal timestamps keep the provider checked first.
                if (best == null || location.getTime() > best.getTime()) best = location;
            } catch (SecurityException ignored) { return false; }
            catch (Exception ignored) {}
        }
        if (best == null) return false;
        GpsDiagnosticLog.logEvent(this, System.currentTimeMillis(), "core_sample_cached_fallback", "Čerstvý systémový bod použit jako pojistka po timeoutu aktivního měření");
        // Goes through the normal success path as attempt 1, so storage, status text and
        // completion all happen there.
        onSampleLocation(token, 1, best);
        return true;
    }

    /**
     * Cancels the timeout, the API 30+ request and the single-update listener, whichever exist,
     * and clears their fields; with nothing pending it changes nothing.
     */
    public final void stopLocationRequests() {
        if (timeoutTask != null) handler.removeCallbacks(timeoutTask);
        timeoutTask = null;
        if (cancellationSignal != null) {
            try { cancellationSignal.cancel(); } catch (Exception ignored) {}
            cancellationSignal = null;
        }
        if (singleUpdateListener != null && locationManager != null) {
            try { locationManager.removeUpdates(singleUpdateListener); } catch (Exception ignored) {}
            singleUpdateListener = null;
        }
    }

    /**
     * Accepts a fix, or null, for the sample identified by token and decides whether to store it
     * or fall back.
     */
    public final void onSampleLocation(long token, int attempt, Location location) {
        if (!sampling || token != sampleToken) return;
        // A null fix gets age Long.MAX_VALUE and is rejected below.
        long ageMs = location == null ? Long.MAX_VALUE : Math.max(0L, (SystemClock.elapsedRealtimeNanos() - location.getElapsedRealtimeNanos()) / 1000000L);
        float reportedAccuracy = location != null && location.hasAccuracy() ? location.getAccuracy() : Float.NaN;
        // A rejected fix on attempt 0 moves on to network; on attempt 1 the cache is tried, then
        // the sample fails.
        if (location == null || !ActivityClassifier.isValidFix(location.getLatitude(), location.getLongitude(), reportedAccuracy, ageMs)) {
            stopLocationRequests();
            if (attempt == 0) requestLocation(1, token, LocationManager.NETWORK_PROVIDER);
            else if (!useCachedLocation(token)) completeSample("Bez dostatečně přesného GPS bodu", false);
            return;
        }

        // A valid fix is accepted: the pending timeout and request are cleared before the point is
        // stored.
        stopLocationRequests();
        JSONObject config = NativeBridge.readGpsConfig(this);
        // The point is stored first; the snapshot read next supplies the matched place and motion
        // for the status line.
        DayRecordStore.addPoint(this, location, config);

        JSONObject state = DayRecordStore.readSnapshot(this);
        // When the snapshot names a matched place, its label is used directly and the place search
        // below is skipped.
        String matchedLabel = state.optString("currentMatchedPlaceLabel", "").trim();
        String statusText;
        if (!matchedLabel.isEmpty()) {
            String currentMatchedKind = state.optString("currentMatchedPlaceKind", "").trim();
            String currentMatchedCategory = state.optString("currentMatchedPlaceCategory", "").trim();
            String ck = currentMatchedKind.toLowerCase(java.util.Locale.US);
            String cc = currentMatchedCategory.toLowerCase(java.util.Locale.US);
            // Kind is checked before category here: kind "company" with category "shop" yields the
            // office-building icon, and anything unmatched yields the pin.
            String matchedIcon = "work".equals(ck)
                    ? "💼"
                    : "company".equals(ck)
                            ? "🏢"
                            : "doctor".equals(cc)
                                    ? "🩺"
                                    : "shop".equals(cc)
                                            ? "🛒"
                                            : "sport".equals(cc)
                                                    ? "🏊"
                                                    : "material".equals(cc)
                                                            ? "🔧"
                                                            : "lodging".equals(cc)
                                                                    ? "🛏️"
                                                                    : "home".equals(cc) || "home_secondary".equals(cc)
                                                                            ? "🏠"
                                                                            : "📍";
            statusText = matchedIcon + " " + matchedLabel;
        } else {
            // No matched place, so the status comes from the config: a shared home/company check,
            // then the nearest known place, then the motion label.
            double latitude = location.getLatitude();
            double longitude = location.getLongitude();
            double defaultRadius = config.optDouble("defaultPlaceRadiusM", 25.0);
            // Poloměr přesně 150 m se čte jako 25 m.
            double baseRadius = Math.max(10.0, Math.abs(defaultRadius - 150.0) < 0.001 ? 25.0 : defaultRadius);
            JSONObject home = config.optJSONObject("gpsHome");
            JSONObject company = config.optJSONObject("gpsCompany");

            // Domov a sídlo firmy blízko sebe se hlásí společně.
            boolean atSharedHomeCompany = false;
            // The shared check needs both places with non-null, finite coordinates; otherwise it
            // is skipped.
            if (home != null && company != null && !home.isNull("lat") && !home.isNull("lon")
                    && !company.isNull("lat") && !company.isNull("lon")) {
                double homeLat = home.optDouble("lat", Double.NaN);
                double homeLon = home.optDouble("lon", Double.NaN);
                double companyLat = company.optDouble("lat", Double.NaN);
                double companyLon = company.optDouble("lon", Double.NaN);
                if (Double.isFinite(homeLat) && Double.isFinite(homeLon)
                        && Double.isFinite(companyLat) && Double.isFinite(companyLon)) {
                    // Same rules as the base radius: floor of 10 m, and exactly 150 m read as 25
                    // m.
                    double homeRadius = Math.max(10.0, home.optDouble("radiusM", baseRadius));
                    double companyRadius = Math.max(10.0, company.optDouble("radiusM", baseRadius));
                    if (Math.abs(homeRadius - 150.0) < 0.001) homeRadius = 25.0;
                    if (Math.abs(companyRadius - 150.0) < 0.001) companyRadius = 25.0;
                    float[] between = new float[1];
                    Location.distanceBetween(homeLat, homeLon, companyLat, companyLon, between);
                    // Only places no farther apart than both radii plus 20 m count as shared:
                    // radii 25 and 25 allow up to 70 m.
                    if (!(between[0] > homeRadius + companyRadius + 20.0)) {
                        // Tolerance is 0.6 times the reported accuracy, kept within 10..60 m:
                        // accuracy 50 gives 30, 200 gives 60, 5 gives 10, and no accuracy assumes
                        // 20, giving 12.
                        float tolerance = Math.max(10.0F, Math.min(60.0F,
                                (location.hasAccuracy() ? Math.max(0.0F, location.getAccuracy()) : 20.0F) * 0.6F));
                        float[] toHome = new float[1];
                        float[] toCompany = new float[1];
                        Location.distanceBetween(location.getLatitude(), location.getLongitude(), homeLat, homeLon, toHome);
                        Location.distanceBetween(location.getLatitude(), location.getLongitude(), companyLat, companyLon, toCompany);
                        double toleranceM = tolerance;
                        // Being inside either circle widened by the tolerance is enough.
                        atSharedHomeCompany = toHome[0] <= homeRadius + toleranceM || toCompany[0] <= companyRadius + toleranceM;
                    }
                }
            }

            if (atSharedHomeCompany) {
                statusText = "🏠🏢 Domov / Sídlo firmy";
            } else {
                // Candidates are home, then company, then known places in list order; the strict
                // less-than below means equal distances keep the earlier one.
                JSONArray knownPlaces = config.optJSONArray("gpsKnownPlaces");
                ArrayList<JSONObject> candidates = new ArrayList<>();
                if (home != null) candidates.add(home);
                if (company != null) candidates.add(company);
                if (knownPlaces != null) {
                    for (int index = 0; index < knownPlaces.length(); index++) {
                        JSONObject place = knownPlaces.optJSONObject(index);
                        if (place != null) candidates.add(place);
                    }
                }

                JSONObject bestPlace = null;
                float bestDistance = Float.MAX_VALUE;
                for (JSONObject place : candidates) {
                    // Places without coordinates are skipped.
                    if (place == null || place.isNull("lat") || place.isNull("lon")) continue;
                    String source = place.optString("source", "").trim().toLowerCase(Locale.US);
                    String category = place.optString("category", "").trim().toLowerCase(Locale.US);
                    String attentionId = place.optString("unknownAttentionId", "").trim();
                    String label = place.optString("label", "").trim().toLowerCase(Locale.US);
                    boolean unknownCategory = category.equals("unknown") || category.equals("unknown_pending")
                            || category.equals("unknown_later") || category.equals("overnight_unknown");
                    boolean genericLabel = label.isEmpty() || label.equals("neznámé místo")
                            || label.equals("nezname misto") || label.equals("gps místo")
                            || label.equals("gps misto");
                    // Automaticky založená neznámá místa se nepočítají.
                    if (source.equals("auto") && unknownCategory && (!attentionId.isEmpty() || genericLabel)) continue;

                    // Non-numeric or missing coordinates give NaN and the place is skipped.
                    double placeLat = place.optDouble("lat", Double.NaN);
                    double placeLon = place.optDouble("lon", Double.NaN);
                    if (!Double.isFinite(placeLat) || !Double.isFinite(placeLon)) continue;
                    float[] distance = new float[1];
                    Location.distanceBetween(latitude, longitude, placeLat, placeLon, distance);
                    // Same radius rules as above: default base radius, 150 read as 25, floor 10.
                    double radius = place.optDouble("radiusM", baseRadius);
                    if (Math.abs(radius - 150.0) < 0.001) radius = 25.0;
                    float placeRadius = (float) Math.max(10.0, radius);
                    float placeDistance = distance[0];
                    boolean inside = placeDistance <= placeRadius;

                    // Helper points can put the fix inside a place even when its centre circle
                    // misses, and can shorten its distance when it is already inside.
                    JSONArray helperPoints = place.optJSONArray("helperPoints");
                    if (helperPoints != null) {
                        for (int index = 0; index < helperPoints.length(); index++) {
                            JSONObject helper = helperPoints.optJSONObject(index);
                            if (helper == null || helper.isNull("lat") || helper.isNull("lon")) continue;
                            double helperLat = helper.optDouble("lat", Double.NaN);
                            double helperLon = helper.optDouble("lon", Double.NaN);
                            if (!Double.isFinite(helperLat) || !Double.isFinite(helperLon)) continue;
                            // A helper without its own radius uses the base radius kept within
                            // 25..80 m.
                            double helperRadius = helper.optDouble("radiusM", Math.max(25.0, Math.min(80.0, baseRadius)));
                            if (Math.abs(helperRadius - 150.0) < 0.001) helperRadius = 25.0;
                            float helperLimit = (float) Math.max(10.0, helperRadius);
                            float[] helperDistance = new float[1];
                            Location.distanceBetween(latitude, longitude, helperLat, helperLon, helperDistance);
                            // A helper counts if the fix lies within its limit and the place is
                            // not inside yet or the helper is nearer. Example: the centre is 40 m
                            // away with radius 25, so outside; a helper 15 m away with radius 25
                            // makes it inside at distance 15.
                            if (helperDistance[0] <= helperLimit && (!inside || helperDistance[0] < placeDistance)) {
                                placeDistance = helperDistance[0];
                                inside = true;
                            }
                        }
                    }
                    // Among places that contain the fix, the smallest distance wins.
                    if (inside && placeDistance < bestDistance) {
                        bestPlace = place;
                        bestDistance = placeDistance;
                    }
                }

                if (bestPlace != null) {
                    String placeLabel = bestPlace.optString("label", "Místo").trim();
                    String placeCategory = bestPlace.optString("category", "").trim().toLowerCase(Locale.US);
                    // Category is checked before kind here, unlike the matched-place icon above:
                    // kind "company" with category "shop" gives the cart icon.
                    String placeIcon = placeCategory.equals("doctor") ? "🩺"
                            : placeCategory.equals("shop") ? "🛒"
                            : placeCategory.equals("sport") ? "🏊"
                            : placeCategory.equals("material") ? "🔧"
                            : placeCategory.equals("lodging") ? "🛏️"
                            : placeCategory.equals("home") || placeCategory.equals("home_secondary")
                            || "home".equalsIgnoreCase(bestPlace.optString("kind", "")) ? "🏠"
                            : "company".equalsIgnoreCase(bestPlace.optString("kind", "")) ? "🏢"
                            : "work".equalsIgnoreCase(bestPlace.optString("kind", "")) ? "💼"
                            : "📍";
                    // A blank label shows "Místo".
                    statusText = placeIcon + " " + (!placeLabel.isEmpty() ? placeLabel : "Místo");
                } else {
                    // With no place, the motion from the snapshot picks the label; unknown or
                    // unlisted motion becomes the standing label.
                    String fallbackMotion = state.optString("currentMotion", "unknown").trim().toLowerCase(Locale.US);
                    String motionLabel;
                    if ("drive".equals(fallbackMotion) || "driving".equals(fallbackMotion)) {
                        motionLabel = "🚗 Jízda";
                    } else if ("walking".equals(fallbackMotion)) {
                        motionLabel = "🚶 Chůze";
                    } else if ("moving".equals(fallbackMotion) || "walk_candidate".equals(fallbackMotion)) {
                        motionLabel = "↗ Pohyb";
                    } else {
                        motionLabel = "📍 Stání";
                    }
                    // In this branch standing is always reported as standing at an unknown place.
                    if ("📍 Stání".equals(motionLabel)) motionLabel = "📍 Stání / neznámé místo";
                    statusText = motionLabel;
                }
            }
        }
        // Stored trimmed and cut to 80 characters by saveBrainStatus.
        saveBrainStatus(this, statusText);
        // lastFixAt is the fix's own time, or now if it has none; the cold-start and keep-alive
        // checks measure from it.
        getSharedPreferences("solvaren-gps-health", MODE_PRIVATE).edit()
                .putLong("lastFixAt", location.getTime() > 0 ? location.getTime() : System.currentTimeMillis())
                .putString("lastSampleError", "")
                .apply();
        // Day sync is started before the sample is closed.
        GpsDaySync.startCurrentDaySyncIfEnabled(this);
        completeSample("", true);
    }

    /**
     * Ends the current sample, successful or not, and sets up what comes next; failure paths pass
     * an error text.
     */
    public final void completeSample(String error, boolean success) {
        stopLocationRequests();
        sampling = false;
        long now = System.currentTimeMillis();
        SharedPreferences prefs = getSharedPreferences("solvaren-gps-health", MODE_PRIVATE);
        // Failures count up across samples, capped at 99, and reset to 0 on success.
        int failures = success ? 0 : Math.min(99, prefs.getInt("consecutiveFailures", 0) + 1);
        long retryMs = 0L;
        // Backoff by count: first failure 60 s, second 90 s, third 120 s, any later one 300 s.
        if (!success) {
            if (failures == 1) retryMs = 60000L;
            else if (failures == 2) retryMs = 90000L;
            else if (failures == 3) retryMs = 120000L;
            else retryMs = 300000L;
        }
        // The service is marked running with a new heartbeat and no longer actively sampling.
        SharedPreferences.Editor editor = prefs.edit()
                .putBoolean("running", true)
                .putBoolean("activelySampling", false)
                .putLong("lastHeartbeat", now)
                .putInt("consecutiveFailures", failures)
                .putLong("lastRetryDelaySeconds", retryMs / 1000L);
        // A failure with an empty error text keeps the previous message.
        if (!success && !error.isEmpty()) editor.putString("lastSampleError", error);
        if (success) editor.putString("lastSampleError", "");
        editor.apply();

        // The sample wake lock is released on every outcome.
        if (sampleWakeLock != null) {
            try { if (sampleWakeLock.isHeld()) sampleWakeLock.release(); } catch (Exception ignored) {}
            sampleWakeLock = null;
        }

        JSONObject config = NativeBridge.readGpsConfig(this);
        // On success any pending retry alarm is cancelled and the regular alarm ensured.
        if (success) {
            AlarmScheduler.cancelRetryAlarm(this);
            AlarmScheduler.ensureSampleScheduled(2000L, this, config);
            GpsDiagnosticLog.logEvent(this, now, "core_sample_success", "GPS CORE získal čerstvý bod v pevné 5min kadenci");
        } else {
            if (config.optBoolean("gpsTrackingEnabled", false) && config.optBoolean("gpsBackgroundEnabled", false)) {
                // Clamps the retry delay to 45..300 s; the table values 60, 90, 120 and 300 all
                // fall inside. Example: a second failure gives now + 90000 ms.
                long safeRetryMs = Math.max(45000L, Math.min(300000L, retryMs));
                long nextRetryAt = System.currentTimeMillis() + safeRetryMs;
                AlarmManager am = (AlarmManager) getSystemService(ALARM_SERVICE);
                if (am != null) {
                    Intent retry = new Intent(this, GpsTrackingService.class);
                    retry.setAction("cz.solvaren.app.GPS_CORE_RETRY");
                    // An RTC_WAKEUP alarm set with setAndAllowWhileIdle can fire during Doze; with
                    // a fixed request code and FLAG_UPDATE_CURRENT the same PendingIntent is
                    // reused, so a new retry replaces any earlier one.
                    am.setAndAllowWhileIdle(
                            AlarmManager.RTC_WAKEUP,
                            nextRetryAt,
                            PendingIntent.getForegroundService(this, 2211, retry, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE)
                    );
                    // The retry branch of onStartCommand removes this value when the alarm
                    // arrives.
                    getSharedPreferences("solvaren-gps-health", MODE_PRIVATE).edit().putLong("nextRetryAt", nextRetryAt).apply();
                }
            }
            JSONObject details = new JSONObject();
            try {
                details.put("failureCount", failures);
                details.put("retryInSeconds", retryMs / 1000L);
                details.put("error", error);
            } catch (Exception ignored) {}
            // The retry details are logged even when the flags prevent a retry alarm.
            GpsDiagnosticLog.appendLog(this, now, "core_sample_retry", "GPS bod se nepodařil; naplánován rychlý opakovaný pokus", details);
        }

        // Shows the idle text again.
        updateNotification(false);
    }

    /**
     * Written by each enabled start and by startSample; refreshNotification and collectorStatus
     * judge liveness from lastHeartbeat.
     */
    public final void saveSamplingState(boolean active) {
        getSharedPreferences("solvaren-gps-health", MODE_PRIVATE).edit()
                .putBoolean("running", true)
                .putBoolean("activelySampling", active)
                .putLong("lastHeartbeat", System.currentTimeMillis())
                .putString("mode", "core2-raw-24x7")
                .apply();
    }

    /**
     * Vehicle mode text takes priority; otherwise the stored status plus a countdown to
     * nextSampleAt.
     */
    public final String buildNotificationText(JSONObject config) {
        JSONObject activeVehicle = BluetoothVehicleResolver.getConfirmedSession(this, config);
        String vehicleId = activeVehicle.optString("vehicleId", "").trim();
        if (!vehicleId.isEmpty()) {
            // The resolver's label wins when non-blank, then the session's vehicleName, then
            // "Auto".
            String label = BluetoothVehicleResolver.getActiveVehicleLabel(this, config);
            String name = (label == null || label.trim().isEmpty()
                    ? activeVehicle.optString("vehicleName", "Auto")
                    : label).trim();
            return "🚗 AUTO • " + name + " • GPS CORE 5 s";
        }

        SharedPreferences prefs = getSharedPreferences("solvaren-gps-health", MODE_PRIVATE);
        long nextSampleAt = prefs.getLong("nextSampleAt", 0L);
        long delay = Math.max(0L, nextSampleAt - System.currentTimeMillis());
        String statusText = prefs.getString("brainStatus", "");
        if (statusText == null || statusText.trim().isEmpty()) {
            statusText = "GPS CORE běží";
        } else {
            statusText = statusText.trim();
        }
        // Without a scheduled sample the text names a fixed 5 minute interval.
        if (nextSampleAt <= 0L) return statusText + " • interval 5 min";
        // Rounds up to whole seconds: 61001 ms gives (61001 + 999) / 1000 = 62, shown as 1:02; a
        // past nextSampleAt shows 0:00.
        long totalSeconds = (delay + 999L) / 1000L;
        long minutes = totalSeconds / 60L;
        long seconds = totalSeconds % 60L;
        return statusText + " • další bod za " + minutes + ":" + (seconds < 10 ? "0" : "") + seconds;
    }

    /**
     * Static redraw for callers without an instance; every failure is swallowed.
     */
    public static void refreshNotification(Context context) {
        if (context == null) return;
        try {
            SharedPreferences prefs = context.getSharedPreferences("solvaren-gps-health", MODE_PRIVATE);
            long lastHeartbeat = prefs.getLong("lastHeartbeat", 0L);
            // Does nothing without a heartbeat in the last 60 s, so the notification is only
            // reposted while the service keeps its heartbeat fresh.
            if (lastHeartbeat <= 0L || System.currentTimeMillis() - lastHeartbeat > 60_000L) return;
            JSONObject config = NativeBridge.readGpsConfig(context);
            // Also does nothing when either tracking flag is off.
            if (!config.optBoolean("gpsTrackingEnabled", false) || !config.optBoolean("gpsBackgroundEnabled", false)) return;
            boolean sampling = prefs.getBoolean("activelySampling", false);
            int intervalMinutes = (int) Math.max(1, AlarmScheduler.getSampleIntervalMs(context, config) / 60000L);
            long nextSampleAt = prefs.getLong("nextSampleAt", 0L);
            JSONObject activeVehicle = BluetoothVehicleResolver.getConfirmedSession(context, config);
            String vehicleId = activeVehicle.optString("vehicleId", "").trim();
            String text;
            // Text order: vehicle mode, then measuring, then the fixed interval text, then the
            // countdown, with the same rounding as buildNotificationText.
            if (!vehicleId.isEmpty()) {
                String label = BluetoothVehicleResolver.getActiveVehicleLabel(context, config);
                String vehicleName = (label == null || label.trim().isEmpty() ? activeVehicle.optString("vehicleName", "Auto") : label).trim();
                text = "🚗 AUTO • " + vehicleName + " • GPS CORE 5 s";
            } else if (sampling) {
                text = "GPS právě měří polohu…";
            } else if (nextSampleAt <= 0L) {
                String status = prefs.getString("brainStatus", "");
                text = (status == null || status.trim().isEmpty() ? "GPS CORE běží" : status.trim()) + " • interval 5 min";
            } else {
                long delay = Math.max(0L, nextSampleAt - System.currentTimeMillis());
                String status = prefs.getString("brainStatus", "");
                String motionLabel = status == null || status.trim().isEmpty() ? "GPS CORE běží" : status.trim();
                long totalSeconds = (delay + 999L) / 1000L;
                long minutes = totalSeconds / 60L;
                long seconds = totalSeconds % 60L;
                text = motionLabel + " • další bod za " + minutes + ":" + (seconds < 10 ? "0" : "") + seconds;
            }
            NotificationManager manager = context.getSystemService(NotificationManager.class);
            if (manager != null) {
                manager.notify(NOTIFICATION_ID, NotificationHelper.buildGpsServiceNotification(context, text, nextSampleAt, intervalMinutes, sampling));
            }
        } catch (Exception ignored) {}
    }

    /**
     * The sampling argument picks the measuring text and is also passed to the notification
     * builder.
     */
    public final void updateNotification(boolean sampling) {
        try {
            JSONObject config = NativeBridge.readGpsConfig(this);
            int intervalMinutes = (int) Math.max(1, AlarmScheduler.getSampleIntervalMs(this, config) / 60000L);
            long nextSampleAt = getSharedPreferences("solvaren-gps-health", MODE_PRIVATE).getLong("nextSampleAt", 0L);
            NotificationManager manager = getSystemService(NotificationManager.class);
            if (manager != null) {
                manager.notify(NOTIFICATION_ID, NotificationHelper.buildGpsServiceNotification(this, sampling ? "GPS právě měří polohu…" : buildNotificationText(config), nextSampleAt, intervalMinutes, sampling));
            }
        } catch (Exception ignored) {}
    }

    /**
     * Spustí nebo ukončí kontinuální přesný záznam trasy auta
     * (GPS provider ~1 s, minDistance 0 m).
     */
    public final void refreshVehicleTracking(JSONObject config) {
        // Called from onStartCommand on each enabled start; the confirmed session decides whether
        // tracking should run.
        JSONObject active = BluetoothVehicleResolver.getConfirmedSession(this, config);
        String currentVehicleId = active.optString("vehicleId", "").trim();
        // No session: tracking is stopped and any earlier error cleared.
        if (currentVehicleId.isEmpty()) {
            stopVehiclePrecise();
            getSharedPreferences("solvaren-gps-health", MODE_PRIVATE).edit()
                    .remove("vehiclePreciseLastError")
                    .apply();
            return;
        }

        // Same vehicle with a listener running: debounced rather than restarted.
        if (vehicleListener != null && currentVehicleId.equals(vehicleId)) {
            long now = System.currentTimeMillis();
            long lastPreciseAt = getSharedPreferences("solvaren-gps-health", MODE_PRIVATE)
                    .getLong("lastVehiclePreciseCallbackAt", 0L);
            // The later of the in-memory and persisted callback times counts.
            long effectiveLastAt = Math.max(lastCallbackAt, lastPreciseAt);
            long startedAt = vehicleStartedAt > 0L
                    ? vehicleStartedAt
                    : getSharedPreferences("solvaren-gps-health", MODE_PRIVATE)
                    .getLong("vehiclePreciseStartedAt", 0L);

            // Běžící přesný listener se nerestartuje do 45 s od startu nebo od posledního callbacku.
            boolean keepRunningAfterStart = effectiveLastAt <= 0L
                    && startedAt > 0L
                    && now - startedAt < 45000L;
            boolean debounceActive = effectiveLastAt > 0L
                    && now - effectiveLastAt < 45000L;
            // Examples: started 30 s ago with no callback keeps running; started 50 s ago with no
            // callback restarts; a callback 10 s ago keeps running; with no callback and no known
            // start it restarts.
            if (keepRunningAfterStart || debounceActive) return;
        }

        // Restart path, also taken on a vehicle change: the old listener and wake lock are
        // released first.
        stopVehiclePrecise();
        // Each precondition failure stores a reason for collectorStatus and leaves tracking off.
        if (locationManager == null) {
            getSharedPreferences("solvaren-gps-health", MODE_PRIVATE).edit()
                    .putString("vehiclePreciseLastError", "LocationManager není dostupný")
                    .apply();
            return;
        }
        // Fine location is required here; coarse alone is not enough.
        if (checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            getSharedPreferences("solvaren-gps-health", MODE_PRIVATE).edit()
                    .putString("vehiclePreciseLastError", "Chybí oprávnění přesné polohy")
                    .apply();
            return;
        }

        try {
            if (!locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
                getSharedPreferences("solvaren-gps-health", MODE_PRIVATE).edit()
                        .putString("vehiclePreciseLastError", "GPS provider je vypnutý")
                        .apply();
                return;
            }

            vehicleId = currentVehicleId;
            // Resets both in-memory timestamps for the new listener.
            lastSampleStartAt = 0L;
            lastCallbackAt = 0L;
            // Persisted callback and fix times are cleared so the debounce measures from this
            // start, not from an earlier listener.
            getSharedPreferences("solvaren-gps-health", MODE_PRIVATE).edit()
                    .remove("lastVehiclePreciseFixAt")
                    .remove("lastVehiclePreciseCallbackAt")
                    .remove("lastVehiclePreciseCallbackAccuracyM")
                    .apply();
            vehicleListener = new VehiclePreciseListener(this);
            // 1000 ms minimum time and 0 m minimum distance, delivered on the main looper.
            locationManager.requestLocationUpdates(
                    LocationManager.GPS_PROVIDER,
                    1000L,
                    0f,
                    vehicleListener,
                    Looper.getMainLooper()
            );
            // The wake lock is taken after registration, and vehicleStartedAt is set after both.
            acquireVehicleWakeLock();
            vehicleStartedAt = System.currentTimeMillis();
            // Persisted for collectorStatus and other readers of the health preferences.
            getSharedPreferences("solvaren-gps-health", MODE_PRIVATE).edit()
                    .putBoolean("vehiclePreciseTracking", true)
                    .putLong("vehiclePreciseStartedAt", vehicleStartedAt)
                    .putString("vehicleTrackingVehicleId", vehicleId)
                    .putLong("vehicleTrackingIntervalSeconds", 5L)
                    .putLong("sampleIntervalSeconds", 5L)
                    .putString("samplingMode", "vehicle-5s-continuous-core")
                    .putFloat("vehiclePreciseMinDistanceM", 0f)
                    .remove("vehiclePreciseLastError")
                    .apply();
            GpsDiagnosticLog.logEvent(this, System.currentTimeMillis(), "vehicle_precise_start",
                    "Přesná GPS trasa auta spuštěna • GPS držena kontinuálně • provider ~1 s / ukládání ~5 s / 0 m • " + vehicleId);
        } catch (Exception error) {
            // Any exception is recorded by class name and logged, then everything is torn down.
            getSharedPreferences("solvaren-gps-health", MODE_PRIVATE).edit()
                    .putString("vehiclePreciseLastError", error.getClass().getSimpleName())
                    .apply();
            GpsDiagnosticLog.logEvent(this, System.currentTimeMillis(), "vehicle_precise_error",
                    "Přesná GPS trasa auta se nespustila: " + error.getClass().getSimpleName());
            stopVehiclePrecise();
        }
    }

    /**
     * Reuses a held lock; otherwise takes a new non-counting partial lock with no timeout. The
     * static flag mirrors the outcome for collectorStatus.
     */
    public final void acquireVehicleWakeLock() {
        try {
            if (vehicleWakeLock != null && vehicleWakeLock.isHeld()) {
                vehiclePreciseWakeLockHeld = true;
                return;
            }
            PowerManager powerManager = (PowerManager) getSystemService(POWER_SERVICE);
            if (powerManager == null) {
                vehiclePreciseWakeLockHeld = false;
                return;
            }
            vehicleWakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "SolvaRen:gps-vehicle-precise");
            vehicleWakeLock.setReferenceCounted(false);
            vehicleWakeLock.acquire();
            // The flag is taken from isHeld, so it is false if acquire did not hold.
            vehiclePreciseWakeLockHeld = vehicleWakeLock.isHeld();
        } catch (Exception ignored) {
            vehiclePreciseWakeLockHeld = false;
        }
    }

    /**
     * Can be called when nothing runs: it removes any listener, releases any lock and writes back
     * the fixed-cadence values each time.
     */
    public final void stopVehiclePrecise() {
        // The id is captured before clearing, so logging and day sync happen only when a vehicle
        // was being tracked.
        String previous = vehicleId;
        if (vehicleListener != null && locationManager != null) {
            try { locationManager.removeUpdates(vehicleListener); } catch (Exception ignored) {}
        }
        vehicleListener = null;
        vehicleId = "";
        vehicleStartedAt = 0L;
        if (vehicleWakeLock != null) {
            try { if (vehicleWakeLock.isHeld()) vehicleWakeLock.release(); } catch (Exception ignored) {}
            vehicleWakeLock = null;
        }
        vehiclePreciseWakeLockHeld = false;
        // Restores the 5 minute mode values (300 s).
        getSharedPreferences("solvaren-gps-health", MODE_PRIVATE).edit()
                .putBoolean("vehiclePreciseTracking", false)
                .putLong("sampleIntervalSeconds", 300L)
                .putString("samplingMode", "fixed-5m-anchored-one-fix")
                .remove("vehicleTrackingVehicleId")
                .remove("vehiclePreciseStartedAt")
                .apply();
        if (!previous.isEmpty()) {
            GpsDiagnosticLog.logEvent(this, System.currentTimeMillis(), "vehicle_precise_stop", "Přesná GPS trasa auta ukončena • " + previous);
            GpsDaySync.startCurrentDaySyncIfEnabled(this);
        }
    }

    /** Souhrnná diagnostika GPS služby. */
    public static JSONObject collectorStatus(Context context) {
        // Builds a snapshot from the health preferences plus live system checks; an exception
        // stops filling and the partial object is returned.
        JSONObject result = new JSONObject();
        SharedPreferences prefs = context.getSharedPreferences("solvaren-gps-health", MODE_PRIVATE);
        try {
            result.put("collectorVersion", 69);
            result.put("coreVersion", "2.8-dynamic-vehicle-cadence");
            result.put("samplingMode", prefs.getString("samplingMode", "fixed-5m-anchored-one-fix"));
            result.put("uiForeground", prefs.getBoolean("uiForeground", false));
            result.put("uiStateAt", prefs.getLong("uiStateAt", 0L));
            result.put("lastAttemptAt", prefs.getLong("lastAttemptAt", 0L));
            result.put("lastSampleError", prefs.getString("lastSampleError", ""));
            result.put("consecutiveFailures", prefs.getInt("consecutiveFailures", 0));
            result.put("lastRetryDelaySeconds", prefs.getLong("lastRetryDelaySeconds", 0L));
            result.put("sampleIntervalSeconds", prefs.getLong("sampleIntervalSeconds", 300L));
            // serviceRunning requires the running flag and a heartbeat under 30 minutes (1800000
            // ms) old.
            result.put("serviceRunning", prefs.getBoolean("running", false)
                    && System.currentTimeMillis() - prefs.getLong("lastHeartbeat", 0L) < 1800000L);
            result.put("activelySampling", prefs.getBoolean("activelySampling", false));
            result.put("lastHeartbeat", prefs.getLong("lastHeartbeat", 0L));
            result.put("lastFixAt", prefs.getLong("lastFixAt", 0L));
            result.put("collectorMode", "core2-raw-24x7");
            result.put("nextSampleAt", prefs.getLong("nextSampleAt", 0L));
            result.put("nextRetryAt", prefs.getLong("nextRetryAt", 0L));
            result.put("brainStatus", prefs.getString("brainStatus", ""));
            result.put("brainStatusAt", prefs.getLong("brainStatusAt", 0L));
            LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
            // Location counts as enabled if either GPS or network is on.
            result.put("locationEnabled", lm != null && (lm.isProviderEnabled(LocationManager.GPS_PROVIDER) || lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER)));
            result.put("backgroundPermission", Build.VERSION.SDK_INT < Build.VERSION_CODES.Q || context.checkSelfPermission(Manifest.permission.ACCESS_BACKGROUND_LOCATION) == PackageManager.PERMISSION_GRANTED);
            result.put("finePermission", context.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED);
            result.put("vehiclePreciseTrackingVersion", 5);
            result.put("vehiclePreciseTracking", prefs.getBoolean("vehiclePreciseTracking", false));
            result.put("vehicleTrackingVehicleId", prefs.getString("vehicleTrackingVehicleId", ""));
            result.put("vehicleTrackingIntervalSeconds", prefs.getLong("vehicleTrackingIntervalSeconds", 5L));
            result.put("vehiclePreciseProviderIntervalSeconds", 1L);
            result.put("vehiclePreciseStartedAt", prefs.getLong("vehiclePreciseStartedAt", 0L));
            result.put("vehiclePreciseMinDistanceM", 0d);
            // Read from the static flag, so it reflects only this process.
            result.put("vehiclePreciseWakeLock", vehiclePreciseWakeLockHeld);
            result.put("lastVehiclePreciseFixAt", prefs.getLong("lastVehiclePreciseFixAt", 0L));
            result.put("lastVehiclePreciseCallbackAt",
                    prefs.getLong("lastVehiclePreciseCallbackAt", 0L));
            result.put("lastVehiclePreciseCallbackAccuracyM",
                    prefs.getFloat("lastVehiclePreciseCallbackAccuracyM", -1f));
            result.put("vehiclePreciseCallbackCountToday",
                    prefs.getInt("vehiclePreciseCallbackCountToday", 0));
            result.put("vehiclePreciseLastError", prefs.getString("vehiclePreciseLastError", ""));
            int precisePoints = 0;
            // The day is read under a lock on DayRecordStore.class, once for precise points and
            // once more for disconnect markers.
            synchronized (DayRecordStore.class) {
                JSONArray todayPoints = DayRecordStore.readDay(context.getSharedPreferences("solvaren-gps-store", MODE_PRIVATE));
                for (int i = 0; i < todayPoints.length(); i++) {
                    JSONObject item = todayPoints.optJSONObject(i);
                    if (item != null && item.optBoolean("vehiclePrecise", false)) precisePoints++;
                }
            }
            result.put("vehiclePrecisePointCountToday", precisePoints);
            result.put("vehicleDirectSwitchAt", prefs.getLong("vehicleDirectSwitchAt", 0L));
            result.put("vehicleDirectSwitchCount", prefs.getInt("vehicleDirectSwitchCount", 0));
            int disconnectMarkerCount = 0;
            synchronized (DayRecordStore.class) {
                JSONArray markerPoints = DayRecordStore.readDay(context.getSharedPreferences("solvaren-gps-store", MODE_PRIVATE));
                for (int i = 0; i < markerPoints.length(); i++) {
                    JSONObject item = markerPoints.optJSONObject(i);
                    if (item != null && item.optBoolean("vehicleDisconnectStop", false)) disconnectMarkerCount++;
                }
            }
            result.put("vehicleDisconnectStopCountToday", disconnectMarkerCount);
            result.put("lastVehicleDisconnectStopAt", DayRecordStore.getLastVehicleDisconnectStopAt(context));
            PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
            // Power fields are omitted when the power service is missing.
            if (powerManager != null) {
                result.put("batteryOptimizationIgnored", powerManager.isIgnoringBatteryOptimizations(context.getPackageName()));
                result.put("powerSaveMode", powerManager.isPowerSaveMode());
                result.put("deviceIdleMode", powerManager.isDeviceIdleMode());
            }
        } catch (Exception ignored) {}
        return result;
    }

    public static void setUiForeground(ContextWrapper context, boolean foreground) {
        // Stores the flag with the time it changed.
        context.getSharedPreferences("solvaren-gps-health", MODE_PRIVATE).edit()
                .putBoolean("uiForeground", foreground)
                .putLong("uiStateAt", System.currentTimeMillis())
                .apply();
    }

    public static void saveBrainStatus(Context context, String status) {
        // Null becomes empty; the text is trimmed and cut to its first 80 characters.
        String safeStatus = status == null ? "" : status.trim();
        if (safeStatus.length() > 80) safeStatus = safeStatus.substring(0, 80);
        context.getSharedPreferences("solvaren-gps-health", MODE_PRIVATE).edit()
                .putString("brainStatus", safeStatus)
                .putLong("brainStatusAt", System.currentTimeMillis())
                .apply();
    }

    /**
     * Požádá běžící službu o okamžité přepočítání přesného režimu auta,
     * jinak službu spustí s požadavkem na obnovení.
     */
    public static void requestVehicleRefresh(Context context) {
        // Does nothing for a null context or when either flag is off.
        if (context == null) return;
        JSONObject config = NativeBridge.readGpsConfig(context);
        if (!config.optBoolean("gpsTrackingEnabled", false) || !config.optBoolean("gpsBackgroundEnabled", false)) return;
        // One read of the volatile field, so the check and the post use the same instance.
        GpsTrackingService current = instance;
        if (current != null) {
            // A running service handles the refresh on its main-thread handler.
            current.handler.post(new RefreshTask(3, current));
            return;
        }
        Intent intent = new Intent(context, GpsTrackingService.class);
        intent.setAction("cz.solvaren.app.GPS_VEHICLE_PRECISE_REFRESH");
        try {
            // Otherwise the service is started with the refresh action, whose branch only ensures
            // the regular alarm before refreshVehicleTracking runs.
            context.startForegroundService(intent);
        } catch (Exception ignored) {
            // If the start is refused, a keep-alive alarm 2 s out is set instead.
            AlarmScheduler.scheduleKeepAliveAlarm(context, 2000L);
        }
    }

    /** Spustí službu s okamžitým měřením nebo jen s udržením běhu. */
    public static void requestCoreStart(Context context, boolean sampleNow) {
        // sampleNow selects the sample action; otherwise keep-alive, which samples only when the
        // last fix is at least interval plus tolerance old.
        JSONObject config = NativeBridge.readGpsConfig(context);
        if (config.optBoolean("gpsTrackingEnabled", false) && config.optBoolean("gpsBackgroundEnabled", false)) {
            Intent intent = new Intent(context, GpsTrackingService.class);
            intent.setAction(sampleNow ? "cz.solvaren.app.GPS_CORE_SAMPLE" : "cz.solvaren.app.GPS_CORE_KEEP_ALIVE");
            try {
                // Failures are swallowed with no fallback alarm, unlike requestVehicleRefresh.
                context.startForegroundService(intent);
            } catch (Exception ignored) {}
        }
    }
}
