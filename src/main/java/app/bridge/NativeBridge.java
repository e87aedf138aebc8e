/*
 * Bridges the JavaScript in the WebView to native Android work: each @JavascriptInterface method
 * reads or writes SharedPreferences-backed stores (GPS day records, finalized days, reminders,
 * tokens, config) and returns JSON or status strings. WebView calls these methods on a background
 * thread, so UI work is posted to the activity through small task objects chosen by a numeric
 * selector. Results that arrive later, such as location fixes, OCR text, permissions and biometric
 * state, go back through dispatchWebEvent as window CustomEvents. Changes to shared stores run
 * inside synchronized blocks on the owning store's class, so they are serialized with any other
 * code that locks the same class. Most failures are swallowed and turned into empty JSON or a
 * fresh summary.
 */
package app.bridge;

import app.alarms.AlarmScheduler;
import app.alarms.NotificationHelper;
import app.alarms.TrainModeStore;

import app.gps.DeferredAction;
import app.gps.GpsBackgroundTask;

import K0.W7;
import K0.Z7;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.sqlite.SQLiteOpenHelper;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Build;
import android.os.CancellationSignal;
import android.os.Environment;
import android.os.PowerManager;
import android.util.Base64;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import com.google.mlkit.vision.text.internal.zzn;

import cz.solvaren.app.GpsTrackingService;
import cz.solvaren.app.MainActivity;
import cz.solvaren.app.ReminderReceiver;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Locale;
import java.util.UUID;
import java.util.concurrent.Executor;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public final class NativeBridge {

    /**
     * Serves as the Context for every preferences file, system service and permission check here,
     * and as the target of every runOnUiThread hand-off.
     */
    public final MainActivity activity;
    public final WebView webView;
    /**
     * Set by captureCurrentLocation, read by startLocationUpdates and cleared by
     * sendNativeLocation. While it is non-null, sendNativePermissions treats a location capture as
     * still waiting.
     */
    public String pendingLocationKind = null;
    /**
     * Built once per bridge and reused by every recognizeReceiptImage call.
     */
    public final zzn textRecognizer;

    /**
     * The recognizer is assembled before the activity and webView fields are assigned, so nothing
     * in that setup depends on them.
     */
    public NativeBridge(MainActivity activity, WebView webView) {
        // Builds the on-device ML Kit text recognizer.
        j1.a_2 options = j1.a_2.c;
        i1.f_2 factory = (i1.f_2) c1.g_2.c().a(i1.f_2.class);
        i1.a_2 recognizer = (i1.a_2) factory.a.b(options);
        Executor executor = factory.b.a.get();
        W7 logger = Z7.a(options.b());
        this.textRecognizer = new zzn(recognizer, executor, logger, options);
        this.activity = activity;
        this.webView = webView;
    }

    /**
     * Returns "" both when versionName is null and when the package lookup throws, so the web side
     * never receives null.
     */
    @JavascriptInterface
    public String getNativeAppVersion() {
        try {
            Context context = activity;
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            return packageInfo.versionName == null ? "" : packageInfo.versionName;
        } catch (Exception ignored) {
            return "";
        }
    }

    @JavascriptInterface
    public void startAppUpdate(String releaseJsonUrl) {
        String url = releaseJsonUrl == null ? "" : releaseJsonUrl.trim();
        // Null and blank input both become "", which fails the check. Only URLs starting with the
        // fixed https prefix go on to ControllerTask selector 0; anything else is dropped without
        // any reply.
        if (!url.startsWith("https://app.example/")) return;
        activity.runOnUiThread(new ControllerTask(this, url, 0));
    }

    @JavascriptInterface
    public void setGpsBrainStatus(String status) {
        // The status string is passed through unchanged, null included.
        GpsTrackingService.saveBrainStatus(activity, status);
    }

    @JavascriptInterface
    public String getGpsAfterHoursRoute() {
        // The day key is computed once before taking the lock and again inside it. If the two
        // differ because midnight passed in between, the method returns an empty array rather than
        // a route from the other day.
        String day = new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new Date());
        // Locks on AmbientGpsPrefs.class, the same lock clearGpsEvents and clearAllGpsData hold
        // while calling clearAmbientGps, so a route is never read halfway through a clear.
        synchronized (AmbientGpsPrefs.class) {
            if (!new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new Date(System.currentTimeMillis())).equals(day)) {
                return "[]";
            }
            return DayRecordStore.loadCurrentRoute(activity).toString();
        }
    }

    @JavascriptInterface
    public String getGpsAfterHoursSummary() {
        // Holds the same lock as getGpsAfterHoursRoute, so the point count, distance and
        // first/last times all come from one consistent read.
        synchronized (AmbientGpsPrefs.class) {
            JSONArray points = DayRecordStore.loadCurrentRoute(activity);
            JSONObject result = new JSONObject();
            try {
                result.put("date", new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new Date(System.currentTimeMillis())));
                result.put("pointCount", points.length());
                // Sums segmentM over all points and clamps negative segments to 0. Missing or
                // non-object points add nothing.
                double distanceM = 0;
                for (int i = 0; i < points.length(); i++) {
                    JSONObject point = points.optJSONObject(i);
                    if (point != null) distanceM += Math.max(0, point.optDouble("segmentM", 0));
                }
                // Rounds to one decimal place. For example, 12345 m gives 12.345 km, times 10 is
                // 123.45, rounded to 123, divided by 10 is 12.3.
                result.put("distanceKm", Math.round((distanceM / 1000d) * 10d) / 10d);
                // firstAt and lastAt are written only for a non-empty route, so an empty day has
                // only date, pointCount and distanceKm.
                if (points.length() > 0) {
                    JSONObject first = points.optJSONObject(0);
                    JSONObject last = points.optJSONObject(points.length() - 1);
                    // Each timestamp is read from "time", then from "t" if that is missing, then
                    // falls back to 0. A non-object entry at either end also gives 0.
                    result.put("firstAt", first == null ? 0 : first.optLong("time", first.optLong("t", 0)));
                    result.put("lastAt", last == null ? 0 : last.optLong("time", last.optLong("t", 0)));
                }
            } catch (Exception ignored) {
            }
            return result.toString();
        }
    }

    @JavascriptInterface
    public void updateFutureEventReminders(String json) {
        Context context = activity;
        // A null argument is treated as an empty list, which clears all stored events below.
        String safeJson = json == null ? "[]" : json;
        synchronized (FutureEventReminders.class) {
            JSONArray events;
            try {
                // JSONTokener accepts any JSON value. Anything that is not an array, such as an
                // object, a number or invalid text, becomes an empty array, so bad input also
                // clears the stored events.
                Object parsed = new JSONTokener(safeJson).nextValue();
                events = parsed instanceof JSONArray ? (JSONArray) parsed : new JSONArray();
            } catch (Exception ignored) {
                events = new JSONArray();
            }
            // apply() updates the in-memory preferences at once, so scheduleNext, which runs right
            // after, already sees the new list even before the disk write finishes.
            context.getSharedPreferences("solvaren-future-reminders", Context.MODE_PRIVATE)
                .edit()
                .putString("events", events.toString())
                .apply();
            // Pruning runs before scheduling and gets the same parsed array that was just stored.
            FutureEventReminders.pruneShown(context, events);
            FutureEventReminders.scheduleNext(context);
        }
    }

    @JavascriptInterface
    public String consumeFutureReminderActions() {
        Context context = activity;
        String actions;
        synchronized (FutureEventReminders.class) {
            SharedPreferences prefs = context.getSharedPreferences("solvaren-future-reminders", Context.MODE_PRIVATE);
            // Reading and resetting under one lock makes this a take-once queue. Actions added
            // between the read and the reset cannot be lost, because code that appends actions
            // under the same lock has to wait.
            actions = prefs.getString("actions", "[]");
            prefs.edit().putString("actions", "[]").apply();
            // A blank stored value is normalized to "[]" so the caller always gets a JSON array.
            if (actions == null || actions.trim().isEmpty()) actions = "[]";
        }
        return actions;
    }

    @JavascriptInterface
    public String consumePendingUnknownWorksite() {
        try {
            // The loaded pending worksite is returned as is. Any failure gives "{}".
            return DayRecordStore.loadPendingWorksite(activity).toString();
        } catch (Exception ignored) {
            return new JSONObject().toString();
        }
    }

    @JavascriptInterface
    public String consumePendingProjectReturnAction() {
        Context context = activity;
        try {
            // Loads the pending action first. The notification is cancelled only if that load did
            // not throw.
            JSONObject action = DayRecordStore.loadPendingProjectReturn(context);
            NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            // Cancels the notification with id 1104 once the action has been read, so it does not
            // stay on screen after the web side has taken the action.
            if (manager != null) manager.cancel(1104);
            return action.toString();
        } catch (Exception ignored) {
            return new JSONObject().toString();
        }
    }

    @JavascriptInterface
    public String getPendingUnknownPlaces() {
        try {
            Context context = activity;
            JSONArray places;
            synchronized (DayRecordStore.class) {
                // A null context gives an empty list instead of an exception.
                if (context == null) {
                    places = new JSONArray();
                } else {
                    // Loads and filters the pending places from the GPS store under the
                    // DayRecordStore lock, the same lock markPendingUnknownPlacePromptShown uses
                    // when it stamps places.
                    places = DayRecordStore.filterPendingPlaces(DayRecordStore.loadPendingPlaces(
                        context.getSharedPreferences("solvaren-gps-store", Context.MODE_PRIVATE)));
                }
            }
            return places.toString();
        } catch (Exception ignored) {
            return new JSONArray().toString();
        }
    }

    @JavascriptInterface
    public String getGpsDiagnosticLog(String day) {
        Context context = activity;
        JSONArray entries;
        synchronized (GpsDiagnosticLog.class) {
            if (context == null) {
                entries = new JSONArray();
            } else {
                // Null becomes "", which fails the date pattern below.
                String key = day == null ? "" : day.trim();
                // Any key that is not zero-padded four-two-two digits, such as an unpadded month
                // or an empty string, falls back to today's key.
                if (!key.matches("\\d{4}-\\d{2}-\\d{2}")) {
                    key = new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new Date(System.currentTimeMillis()));
                }
                entries = GpsDiagnosticLog.parseJsonArray(context.getSharedPreferences("solvaren-gps-diagnostic-log", Context.MODE_PRIVATE)
                    .getString(key, "[]"));
            }
        }
        return entries.toString();
    }

    @JavascriptInterface
    public String getGpsDiagnosticRecent(int maxDays) {
        Context context = activity;
        JSONObject result;
        synchronized (GpsDiagnosticLog.class) {
            result = new JSONObject();
            if (context != null) {
                int added = 0;
                SharedPreferences prefs = context.getSharedPreferences("solvaren-gps-diagnostic-log", Context.MODE_PRIVATE);
                // Clamps the range to 1..14 days: 0 or a negative value gives 1, and 30 gives 14.
                int limit = Math.max(1, Math.min(14, maxDays));
                ArrayList<String> days = new ArrayList<>();
                for (String key : prefs.getAll().keySet()) {
                    if (key.matches("\\d{4}-\\d{2}-\\d{2}")) days.add(key);
                }
                // Day keys are zero-padded, so reverse string order is also newest first, and the
                // limit keeps the most recent days.
                Collections.sort(days, Collections.reverseOrder());
                for (String day : days) {
                    if (added >= limit) break;
                    try {
                        result.put(day, GpsDiagnosticLog.parseJsonArray(prefs.getString(day, "[]")));
                    } catch (JSONException ignored) {
                    }
                    // The counter also advances when a put fails, so a bad day still uses up one
                    // of the limited slots.
                    added++;
                }
            }
        }
        return result.toString();
    }

    @JavascriptInterface
    public String markPendingUnknownPlacePromptShown(String placeId) {
        try {
            Context context = activity;
            // A null id becomes "". Which place, if any, matches is decided inside
            // setPendingPlaceTimestamp.
            String safeId = placeId == null ? "" : placeId;
            JSONObject payload;
            synchronized (DayRecordStore.class) {
                // Records when the app showed the prompt, under appPromptShownAt. The summary is
                // built in the same lock, so it already reflects the new stamp.
                DayRecordStore.setPendingPlaceTimestamp(context.getSharedPreferences("solvaren-gps-store", Context.MODE_PRIVATE),
                    safeId, "appPromptShownAt", System.currentTimeMillis());
                payload = DayRecordStore.getSummary(context);
            }
            payload.put("collector", GpsTrackingService.collectorStatus(activity));
            return payload.toString();
        } catch (Exception ignored) {
            // On any failure the caller still gets a full summary, in the same shape as the
            // success path.
            return getGpsSummary();
        }
    }

    @JavascriptInterface
    public String answerPendingUnknownPlace(String answer, String type, String customerName) {
        try {
            readGpsConfig(activity);
            // Null arguments are turned into "" before DayRecordStore applies the answer.
            JSONObject result = DayRecordStore.answerPendingPlace(activity, answer == null ? "" : answer, type == null ? "" : type, customerName == null ? "" : customerName);
            result.put("collector", GpsTrackingService.collectorStatus(activity));
            result.put("transportMode", TrainModeStore.getMode(activity));
            result.put("trainHint", TrainModeStore.getTrainHint(activity));
            result.put("bluetoothVehicle", BluetoothVehicleResolver.resolveFromConnectedDevices(activity, readGpsConfig(activity)));
            // Once the answer is stored, the current day is synced if enabled and all alarms are
            // rescheduled, so those jobs see the new classification.
            GpsDaySync.startCurrentDaySyncIfEnabled(activity);
            AlarmScheduler.rescheduleAll(activity);
            return result.toString();
        } catch (Exception ignored) {
            // Falls back to getGpsSummary, the same fallback as
            // markPendingUnknownPlacePromptShown.
            return getGpsSummary();
        }
    }

    @JavascriptInterface
    public String getGpsFullSyncStatus() {
        try {
            // Status objects fall back to "{}" and lists fall back to "[]" on failure, in this
            // method and the stored-day readers below.
            return GpsDaySync.getStatusJson().toString();
        } catch (Exception ignored) {
            return new JSONObject().toString();
        }
    }

    @JavascriptInterface
    public void syncAllGpsDays() {
        // The flag chooses a full sync without audit here and with audit in
        // syncAllGpsDaysWithAudit.
        GpsDaySync.startFullSync(activity, false);
    }

    @JavascriptInterface
    public void syncAllGpsDaysWithAudit() {
        GpsDaySync.startFullSync(activity, true);
    }

    @JavascriptInterface
    public String getGpsStoredDays() {
        try {
            return GpsDaySync.buildAllDayPayloads(activity).toString();
        } catch (Exception ignored) {
            return new JSONArray().toString();
        }
    }

    @JavascriptInterface
    public String getGpsStoredDaySummaries(String fromDate, String toDate) {
        try {
            return GpsDaySync.buildDayPayloadsInRange(activity, fromDate, toDate).toString();
        } catch (Exception ignored) {
            return new JSONArray().toString();
        }
    }

    @JavascriptInterface
    public String getGpsStoredDay(String date) {
        try {
            return GpsDaySync.buildDaySummary(activity, date).toString();
        } catch (Exception ignored) {
            return new JSONObject().toString();
        }
    }

    @JavascriptInterface
    public String getVehicleLogbookTrips(String fromDate, String toDate) {
        try {
            return TripStore.loadTrips(activity, fromDate, toDate).toString();
        } catch (Exception ignored) {
            return new JSONArray().toString();
        }
    }

    @JavascriptInterface
    public String getGpsDayFinalization(String date) {
        // Unlike the neighbouring readers, this has no catch, so an exception from
        // loadFinalizedDay goes back to the bridge call.
        return GpsDaySync.loadFinalizedDay(activity, date).toString();
    }

    @JavascriptInterface
    public String getGpsDeviceId() {
        return GpsDaySync.getOrCreateDeviceId(activity);
    }

    @JavascriptInterface
    public void finalizeGpsDay(String date, String reportId) {
        // Only a zero-padded date-shaped string is accepted. Null or any other form is ignored
        // without a reply.
        if (date == null || !date.matches("\\d{4}-\\d{2}-\\d{2}")) return;
        Context context = activity;
        // Changes the stored day object in place so fields written by other calls, such as place
        // history or a locked road summary, are kept.
        JSONObject value = GpsDaySync.loadFinalizedDay(context, date);
        try {
            value.put("finalized", true);
            // synced is reset to false so the background task started below treats the day as not
            // yet uploaded.
            value.put("synced", false);
            value.put("reviewOpen", false);
            value.put("finalizedAt", System.currentTimeMillis());
            value.put("reportId", reportId == null ? "" : reportId);
            value.put("reviewAction", "finalize");
        } catch (JSONException ignored) {
        }
        // The record is saved before the thread starts, so GpsDayTask reads the finalized state
        // from storage.
        GpsDaySync.saveFinalizedDay(context, date, value);
        Context appContext = context.getApplicationContext();
        // Uses the application context so the worker thread does not keep the activity alive.
        // Selector 1 is the finalize path.
        new Thread(new GpsDayTask(1, appContext, date), "mv-gps-finalize").start();
    }

    @JavascriptInterface
    public void beginGpsDayOneTimeReview(String date) {
        if (date == null || !date.matches("\\d{4}-\\d{2}-\\d{2}")) return;
        Context context = activity;
        JSONObject value = GpsDaySync.loadFinalizedDay(context, date);
        try {
            value.put("finalized", true);
            value.put("reviewOpen", true);
            value.put("reviewOpenedAt", System.currentTimeMillis());
            // Each review opening gets a fresh random session id, and synced is left as it was.
            value.put("reviewSessionId", UUID.randomUUID().toString());
            value.put("reviewAction", "review-open");
        } catch (JSONException ignored) {
        }
        GpsDaySync.saveFinalizedDay(context, date, value);
        Context appContext = context.getApplicationContext();
        // Selector 2 runs the review-opening task on its own thread, like finalizeGpsDay.
        new Thread(new GpsDayTask(2, appContext, date), "mv-gps-review-once").start();
    }

    @JavascriptInterface
    public void completeGpsDayOneTimeReview(String date, boolean confirmed) {
        if (date == null || !date.matches("\\d{4}-\\d{2}-\\d{2}")) return;
        Context context = activity;
        JSONObject value = GpsDaySync.loadFinalizedDay(context, date);
        try {
            value.put("finalized", true);
            // Completing a review sets synced to true directly and starts no thread.
            value.put("synced", true);
            value.put("reviewOpen", false);
            value.put("reviewCompletedAt", System.currentTimeMillis());
            // confirmed picks the stored action: true gives "confirm", false gives
            // "discard-restore".
            value.put("reviewAction", confirmed ? "confirm" : "discard-restore");
        } catch (JSONException ignored) {
        }
        GpsDaySync.saveFinalizedDay(context, date, value);
    }

    @JavascriptInterface
    public void cacheGpsDayPlaceHistory(String date, String placeHistoryJson) {
        Context context = activity;
        // A bad date, a null history or a blank history are all ignored without a reply.
        if (date == null || !date.matches("\\d{4}-\\d{2}-\\d{2}") || placeHistoryJson == null || placeHistoryJson.trim().isEmpty()) return;
        try {
            JSONArray history = new JSONArray(placeHistoryJson);
            // An empty array is also ignored, so it can never replace a stored history.
            if (history.length() == 0) return;
            JSONObject value = GpsDaySync.loadFinalizedDay(context, date);
            value.put("persistentPlaceHistory", history);
            value.put("persistentPlaceHistoryAt", System.currentTimeMillis());
            value.put("persistentPlaceHistoryVersion", 1);
            // Marking the local history as not synced stops cacheGpsServerDerivedDays from
            // overwriting it with a server copy until an upload clears this flag.
            value.put("placeHistorySynced", false);
            GpsDaySync.saveFinalizedDay(context, date, value);
            Context appContext = context.getApplicationContext();
            // Selector 0 starts the place-history task after the save, like the other day tasks.
            new Thread(new GpsDayTask(0, appContext, date), "mv-gps-place-history").start();
        } catch (Exception ignored) {
        }
    }

    @JavascriptInterface
    public void cacheGpsDayRoadSummary(String date, String roadSummaryJson) {
        Context context = activity;
        if (date == null || !date.matches("\\d{4}-\\d{2}-\\d{2}") || roadSummaryJson == null || roadSummaryJson.trim().isEmpty()) return;
        try {
            JSONObject roadSummary = new JSONObject(roadSummaryJson);
            // Takes the larger of the two distance fields. For example, totalRoadDistanceKm absent
            // with roadDistanceKm 42.5 gives 42.5.
            double totalRoadDistanceKm = Math.max(roadSummary.optDouble("totalRoadDistanceKm", 0), roadSummary.optDouble("roadDistanceKm", 0));
            String roadDistanceSource = roadSummary.optString("distanceSource", "");
            // The summary counts as complete only when the distance is positive, the source is one
            // of the two split values, it is not marked partial by flag or status, and none of the
            // three completeness flags is false. Missing completeness flags count as true.
            boolean roadMapComplete = totalRoadDistanceKm > 0
                && (("road-map-vehicle-split".equals(roadDistanceSource) || "road-map-split".equals(roadDistanceSource))
                    && !roadSummary.optBoolean("roadMapPartial", false)
                    && !"partial".equals(roadSummary.optString("roadMapStatus", ""))
                    && roadSummary.optBoolean("roadWorkComplete", true)
                    && roadSummary.optBoolean("roadPrivateComplete", true)
                    && roadSummary.optBoolean("roadNeutralComplete", true));
            // Incomplete summaries are dropped, so only a finished calculation is locked into the
            // day record.
            if (!roadMapComplete) return;

            JSONObject value = GpsDaySync.loadFinalizedDay(context, date);
            JSONObject lockedRoadSummary = new JSONObject();
            // Only the fields in this list are copied. Missing or JSON-null fields are skipped,
            // and any other incoming field is discarded.
            for (String field : new String[]{"roadDistanceKm", "workRoadDistanceKm", "privateRoadDistanceKm", "neutralRoadDistanceKm", "totalRoadDistanceKm", "vehicleWorkRoadDistanceKm", "vehiclePrivateRoadDistanceKm", "vehicleNeutralRoadDistanceKm", "vehicleTotalRoadDistanceKm", "unassignedRoadDistanceKm", "unknownTransportGpsDistanceKm", "vehicleGpsDistanceKm", "trainGpsDistanceKm", "roadCalculatedAt", "roadCalculatedRoutePointCount", "roadCalculatedRawRoutePointCount", "roadCalculatedDrivingPointCount", "roadCalculatedLastDrivingPointAt", "roadCalculationSignature", "roadCalculationVersion", "roadMileageGateVersion", "roadShiftEndedAt", "roadWorkMileageEndedAt", "distanceSource", "roadLegs", "roadLegsVersion", "roadWorkComplete", "roadPrivateComplete", "roadNeutralComplete", "roadWorkLegCount", "roadPrivateLegCount", "roadNeutralLegCount", "roadFailedWorkLegCount", "roadFailedPrivateLegCount", "roadFailedNeutralLegCount", "roadMapStatus", "roadMapPartial", "roadMapImmutable", "roadMapCalculatedOnceAt", "roadMapBackground", "gpsRoadLocked", "gpsRoadLockedAt", "gpsRoadLockedSignature"}) {
                if (roadSummary.has(field) && !roadSummary.isNull(field)) lockedRoadSummary.put(field, roadSummary.get(field));
            }
            lockedRoadSummary.put("roadMapStatus", "done");
            lockedRoadSummary.put("roadMapImmutable", true);
            lockedRoadSummary.put("gpsRoadLocked", true);
            // An incoming gpsRoadLockedAt is kept. Only a summary without one is stamped with the
            // current time.
            if (!lockedRoadSummary.has("gpsRoadLockedAt")) lockedRoadSummary.put("gpsRoadLockedAt", System.currentTimeMillis());
            // Each accepted call replaces the whole locked summary, while roadLockedAt always
            // records the time of this call.
            value.put("lockedRoadSummary", lockedRoadSummary);
            value.put("roadLockedAt", System.currentTimeMillis());
            GpsDaySync.saveFinalizedDay(context, date, value);
        } catch (Exception ignored) {
        }
    }

    @JavascriptInterface
    public void cacheGpsServerDerivedDays(String daysJson) {
        Context context = activity;
        if (daysJson == null || daysJson.trim().isEmpty()) return;
        try {
            JSONArray days = new JSONArray(daysJson);
            // Writes straight into the finalized-days preferences file, the same file clearGpsDay
            // removes entries from, and saves all edits in one apply at the end.
            SharedPreferences finalized = context.getSharedPreferences("solvaren-gps-finalized-days", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = finalized.edit();
            boolean changed = false;
            for (int i = 0; i < days.length(); i++) {
                JSONObject item = days.optJSONObject(i);
                if (item == null) continue;
                String date = item.optString("date", "");
                JSONObject summary = item.optJSONObject("summary");
                // Entries without a date-shaped "date" or without a "summary" object are skipped.
                if (!date.matches("\\d{4}-\\d{2}-\\d{2}") || summary == null) continue;
                JSONObject value;
                try {
                    String raw = finalized.getString(date, "");
                    // A missing or corrupt stored entry starts from an empty object, so the server
                    // data is still cached.
                    value = raw == null || raw.isEmpty() ? new JSONObject() : new JSONObject(raw);
                } catch (Exception ignored) {
                    value = new JSONObject();
                }
                JSONObject roadSummary = GpsDaySync.copyRoadFields(summary);
                // A road summary is cached only if at least one road field was copied and either a
                // distance is positive or a customerRoundTripKmByPlace array is present.
                if (roadSummary.length() > 0 && (Math.max(roadSummary.optDouble("totalRoadDistanceKm", 0), roadSummary.optDouble("roadDistanceKm", 0)) > 0 || roadSummary.optJSONArray("customerRoundTripKmByPlace") != null)) {
                    JSONObject currentSummary = value.optJSONObject("serverDerivedRoadSummary");
                    long incomingCalculatedAt = GpsDaySync.latestRoadCalculatedAt(roadSummary);
                    long currentCalculatedAt = GpsDaySync.latestRoadCalculatedAt(currentSummary);
                    // Replaces the cached summary when there is none, when either timestamp is
                    // unknown (0 or less), or when the incoming one is not older. For example,
                    // current 1000 and incoming 900 keeps the current summary, while incoming 0
                    // replaces it.
                    if (currentSummary == null || incomingCalculatedAt <= 0 || currentCalculatedAt <= 0 || incomingCalculatedAt >= currentCalculatedAt) {
                        value.put("serverDerivedRoadSummary", roadSummary);
                        value.put("serverDerivedRoadCachedAt", System.currentTimeMillis());
                        changed = true;
                    }
                }
                JSONArray placeHistory = summary.optJSONArray("persistentPlaceHistory");
                // A local history counts as pending when an array is stored and placeHistorySynced
                // is false. That is the state cacheGpsDayPlaceHistory leaves until an upload.
                boolean localHistoryPending = value.optJSONArray("persistentPlaceHistory") != null && !value.optBoolean("placeHistorySynced", true);
                if (placeHistory != null && placeHistory.length() > 0 && !localHistoryPending) {
                    // The server array is re-parsed from text, so the stored value is a separate
                    // copy. It is marked as synced because it came from the server.
                    value.put("persistentPlaceHistory", new JSONArray(placeHistory.toString()));
                    value.put("persistentPlaceHistoryAt", System.currentTimeMillis());
                    // The stored version is never below 1, even if the server sends 0 or a
                    // negative value.
                    value.put("persistentPlaceHistoryVersion", Math.max(1, summary.optInt("persistentPlaceHistoryVersion", 1)));
                    value.put("placeHistorySynced", true);
                    changed = true;
                }
                if (changed) editor.putString(date, value.toString());
            }
            if (changed) editor.apply();
        } catch (Exception ignored) {
        }
    }

    @JavascriptInterface
    public void clearGpsDay(String date) {
        Context context = activity;
        // The day is marked deleted in the record store first. Then its finalized entry is removed
        // with commit(), which writes to disk before returning.
        DayRecordStore.markDayDeleted(context, date);
        context.getSharedPreferences("solvaren-gps-finalized-days", Context.MODE_PRIVATE)
            .edit().remove(date).commit();
    }

    @JavascriptInterface
    public String getPendingGpsAutoReport() {
        synchronized (GpsAutoReports.class) {
            JSONArray reports = GpsAutoReports.loadSavedReports(activity);
            // Walks the list backwards and returns the last object entry. It returns "" when the
            // list is empty or holds no objects.
            for (int i = reports.length() - 1; i >= 0; i--) {
                JSONObject item = reports.optJSONObject(i);
                if (item != null) return item.toString();
            }
            return "";
        }
    }

    @JavascriptInterface
    public String getGpsAutoReports() {
        return GpsAutoReports.loadSavedReports(activity).toString();
    }

    @JavascriptInterface
    public void clearPendingGpsAutoReport(String id) {
        Context context = activity;
        synchronized (GpsAutoReports.class) {
            // The blank-id check runs inside the lock and returns without writing anything.
            if (id == null || id.trim().isEmpty()) return;
            JSONArray oldReports = GpsAutoReports.loadSavedReports(context);
            JSONArray filtered = new JSONArray();
            for (int i = 0; i < oldReports.length(); i++) {
                JSONObject report = oldReports.optJSONObject(i);
                // Removes every report with that id, and also drops any non-object entries while
                // rebuilding the list.
                if (report != null && !id.equals(report.optString("id", ""))) {
                    filtered.put(report);
                }
            }
            context.getSharedPreferences("solvaren-gps-auto-reports", Context.MODE_PRIVATE)
                .edit()
                .putString("reports", filtered.toString())
                .apply();
        }
    }

    @JavascriptInterface
    public String getGpsSummary() {
        // Adds collector status, transport mode, train hint and Bluetooth vehicle state to the
        // store summary. A JSONException leaves whatever fields were already added.
        JSONObject summary = DayRecordStore.getSummary(activity);
        try {
            summary.put("collector", GpsTrackingService.collectorStatus(activity));
            summary.put("transportMode", TrainModeStore.getMode(activity));
            summary.put("trainHint", TrainModeStore.getTrainHint(activity));
            summary.put("bluetoothVehicle", BluetoothVehicleResolver.resolveFromConnectedDevices(activity, readGpsConfig(activity)));
        } catch (JSONException ignored) {}
        return summary.toString();
    }

    @JavascriptInterface
    public String setGpsClassificationMode(String mode) {
        Context context = activity;
        JSONObject summary;
        synchronized (DayRecordStore.class) {
        SharedPreferences prefs = context.getSharedPreferences("solvaren-gps-store", Context.MODE_PRIVATE);
        // Null or any unknown value falls back to "auto", and case and spaces are ignored. For
        // example, " WORK " gives "work" and "other" gives "auto".
        String normalized = mode == null ? "auto" : mode.trim().toLowerCase(Locale.ROOT);
        if (!"work".equals(normalized) && !"private".equals(normalized)) normalized = "auto";
        long now = System.currentTimeMillis();
        SharedPreferences.Editor editor = prefs.edit();
        if ("auto".equals(normalized)) {
            // Auto mode removes the manual override and the current-state display keys, leaving
            // the tracker to set a state again.
            editor.remove("manualClassificationMode")
                .remove("manualClassificationDate")
                .remove("manualClassificationSince")
                .remove("currentStateCode")
                .remove("currentStateLabel")
                .remove("currentStateDetail")
                .remove("currentStateSince");
        } else {
            // Manual mode stores the mode, today's date key and the start time, then writes a
            // fixed state code, label and detail text for the chosen mode.
            editor.putString("manualClassificationMode", normalized)
                .putString("manualClassificationDate", DayRecordStore.todayDateKey())
                .putLong("manualClassificationSince", now);
            if ("work".equals(normalized)) {
                editor.putString("currentStateCode", "manual_work")
                    .putString("currentStateLabel", "Ručně • Pracovní")
                    .putString("currentStateDetail", "Ruční pracovní režim má přednost. GPS dál běží normálně.")
                    .putLong("currentStateSince", now);
            } else {
                editor.putString("currentStateCode", "manual_private")
                    .putString("currentStateLabel", "Ručně • Soukromé")
                    .putString("currentStateDetail", "Ruční soukromý režim má přednost. GPS dál běží, nové úseky jsou soukromé.")
                    .putLong("currentStateSince", now);
            }
        }
        // apply() updates memory at once, so the reads below and getSummary already see the new
        // mode.
        editor.apply();

        if (DayRecordStore.isWorkTrackingEnabled(prefs)) {
            // The commute candidate is read once, before either branch changes it.
            long commuteCandidateStartedAt = prefs.getLong("commuteCandidateStartedAt", 0L);
            boolean hadCommuteCandidate = prefs.getBoolean("commuteCandidateActive", false);
            if ("private".equals(normalized)) {
                JSONArray workIntervals = DayRecordStore.loadWorkIntervals(prefs);
                // Closes only the newest open interval (startAt > 0, endAt <= 0), with an end time
                // never before its start.
                for (int i = workIntervals.length() - 1; i >= 0; i--) {
                    JSONObject item = workIntervals.optJSONObject(i);
                    if (item != null && item.optLong("startAt", 0L) > 0L && item.optLong("endAt", 0L) <= 0L) {
                        try {
                            item.put("endAt", Math.max(item.optLong("startAt", 0L), now));
                        } catch (JSONException ignored) {
                            break;
                        }
                        prefs.edit().putString("workIntervals", workIntervals.toString()).apply();
                        break;
                    }
                }
                // A pending commute candidate is saved as a private interval from its start until
                // now, then cleared.
                if (hadCommuteCandidate && commuteCandidateStartedAt > 0L) {
                    DayRecordStore.saveWorkInterval(prefs, commuteCandidateStartedAt, now, "private");
                    DayRecordStore.clearCommuteCandidate(prefs);
                }
            } else if ("work".equals(normalized)) {
                // In work mode, the commute candidate is saved as work before the open-interval
                // check, so that saved interval is already in the list read below.
                if (hadCommuteCandidate && commuteCandidateStartedAt > 0L) {
                    DayRecordStore.saveWorkInterval(prefs, commuteCandidateStartedAt, now, "work");
                    DayRecordStore.clearCommuteCandidate(prefs);
                }
                JSONArray workIntervals = DayRecordStore.loadWorkIntervals(prefs);
                boolean alreadyOpen = false;
                for (int i = workIntervals.length() - 1; i >= 0; i--) {
                    JSONObject item = workIntervals.optJSONObject(i);
                    if (item != null && item.optLong("startAt", 0L) > 0L && item.optLong("endAt", 0L) <= 0L) {
                        alreadyOpen = true;
                        break;
                    }
                }
                if (!alreadyOpen) {
                    // Reloads the list and appends an interval with endAt 0, which marks it open.
                    // This happens only when no open interval exists, so repeated work calls do
                    // not stack intervals.
                    workIntervals = DayRecordStore.loadWorkIntervals(prefs);
                    JSONObject item = new JSONObject();
                    try {
                        item.put("startAt", now);
                        item.put("endAt", 0L);
                        workIntervals.put(item);
                    } catch (JSONException ignored) {}
                    prefs.edit().putString("workIntervals", workIntervals.toString()).apply();
                }
            }
        }

        JSONObject detail = new JSONObject();
        try {
            detail.put("mode", normalized);
        } catch (JSONException ignored) {}
        // Logs the change with the normalized mode, then builds the summary while still holding
        // the lock.
        GpsDiagnosticLog.appendLog(activity, now, "manual_mode", "Ruční GPS režim změněn na " + normalized, detail);
        summary = DayRecordStore.getSummary(context);
        }
        // Alarm rescheduling and current-day sync run after the lock is released.
        AlarmScheduler.rescheduleAll(activity);
        GpsDaySync.startCurrentDaySyncIfEnabled(activity);
        return summary.toString();
    }

    @JavascriptInterface
    public String observeGpsRailStation(String stationId, double lat, double lon, double tsMs) {
        // A finite positive timestamp from the caller is used, with its fraction cut off by the
        // cast. Otherwise the current time is used.
        long now = Double.isFinite(tsMs) && tsMs > 0 ? (long) tsMs : System.currentTimeMillis();
        Context context = activity;
        JSONObject result;
        synchronized (DayRecordStore.class) {
        SharedPreferences prefs = context.getSharedPreferences("solvaren-gps-store", Context.MODE_PRIVATE);
        result = new JSONObject();
        now = now > 0 ? now : System.currentTimeMillis();
        try {
            // Stays "noop" when the latitude or longitude is not finite, and then no transport
            // state changes.
            result.put("event", "noop");
            if (Double.isFinite(lat) && Double.isFinite(lon)) {
                JSONObject bluetoothVehicle = BluetoothVehicleResolver.resolveFromConnectedDevices(context, readGpsConfig(context));
                // Only a physically connected, matched vehicle that is neither in grace nor manual
                // counts. A session from connectVehicleManually has physicalConnected false and
                // source manual, so it never reaches this branch.
                boolean bluetoothKnownVehicle = bluetoothVehicle.optBoolean("matched", false)
                    && bluetoothVehicle.optBoolean("connected", false)
                    && bluetoothVehicle.optBoolean("physicalConnected", false)
                    && !bluetoothVehicle.optBoolean("grace", false)
                    && !"grace".equalsIgnoreCase(bluetoothVehicle.optString("source", ""))
                    && !bluetoothVehicle.optBoolean("manual", false)
                    && !"manual".equalsIgnoreCase(bluetoothVehicle.optString("source", ""));
                boolean hintActive = "train".equals(TrainModeStore.getMode(context));
                boolean autoActive = TrainModeStore.isAutoTrainActive(context, now);

                // The branches are checked in order: known vehicle, then manual train mode, then
                // active auto-train, then the hint logic.
                if (bluetoothKnownVehicle) {
                    // A real car connection overrides train state: manual train mode goes back to
                    // auto, auto-train is cleared, and a new hint is armed with a car-arrival
                    // source.
                    if (hintActive) TrainModeStore.setMode(context, "auto");
                    if (autoActive) {
                        SharedPreferences transportPrefs = context.getSharedPreferences("solvaren-gps-transport-v1", Context.MODE_PRIVATE);
                        SharedPreferences.Editor editor = transportPrefs.edit();
                        TrainModeStore.clearAutoTrain(editor);
                        editor.apply();
                    }
                    TrainModeStore.armHint(context, stationId, lat, lon, now, "map-place-car-arrival");
                    result.put("event", "bluetooth-station");
                    result.put("bluetoothVehicle", bluetoothVehicle);
                    result.put("trainHint", TrainModeStore.getTrainHint(context));
                    result.put("transportMode", TrainModeStore.getMode(context));
                } else if (hintActive) {
                    result.put("event", "manual-train");
                    result.put("trainHint", TrainModeStore.getTrainHint(context));
                    result.put("transportMode", "train");
                } else if (autoActive) {
                    int points = TrainModeStore.addStationPoint(context, stationId, lat, lon, now);
                    result.put("stationPointCount", points);
                    // points >= 2 && points < 3 means exactly 2, so the station exit is armed
                    // once, at the second point.
                    if (points >= 2 && points < 3) {
                        TrainModeStore.armStationExit(context, stationId, lat, lon, now);
                        result.put("stationExitArmed", true);
                    }
                    // A third station point ends auto-train, clears the old hint, arms a new
                    // transfer-station hint and triggers a sync.
                    if (points >= 3) {
                        SharedPreferences transportPrefs = context.getSharedPreferences("solvaren-gps-transport-v1", Context.MODE_PRIVATE);
                        SharedPreferences.Editor editor = transportPrefs.edit();
                        TrainModeStore.clearAutoTrain(editor);
                        TrainModeStore.clearHint(editor);
                        editor.apply();
                        TrainModeStore.armHint(context, stationId, lat, lon, now, "transfer-station");
                        result.put("event", "auto-ended");
                        GpsDaySync.startCurrentDaySyncIfEnabled(context);
                    } else {
                        result.put("event", "auto-station-point");
                    }
                    result.put("trainHint", TrainModeStore.getTrainHint(context));
                    result.put("transportMode", TrainModeStore.getMode(context));
                } else {
                    // The hint start time is read before any check, so the record at that time can
                    // be reclassified once the hint is confirmed.
                    long hintStartedAt = TrainModeStore.hintStartedAt(context);
                    if (TrainModeStore.isHintArmed(context, now)) {
                        // Auto-train starts only when the armed hint matches this position and a
                        // record exists at the hint's start. That record becomes "train", and this
                        // station counts as its first point.
                        if (TrainModeStore.matchesHint(context, lat, lon, now) && DayRecordStore.hasRecordAt(prefs, hintStartedAt)) {
                            DayRecordStore.updateRecordKind(prefs, hintStartedAt, "train");
                            TrainModeStore.startAutoTrain(context, now);
                            int points = TrainModeStore.addStationPoint(context, stationId, lat, lon, now);
                            result.put("stationPointCount", points);
                            result.put("event", "auto-confirmed");
                            GpsDaySync.startCurrentDaySyncIfEnabled(context);
                        } else {
                            result.put("event", "hint-kept");
                        }
                    } else {
                        // With no armed hint, the station arms one. A later visit that matches it
                        // can confirm it.
                        TrainModeStore.armHint(context, stationId, lat, lon, now, "map-place");
                        result.put("event", "hint-armed");
                    }
                    result.put("trainHint", TrainModeStore.getTrainHint(context));
                    result.put("transportMode", TrainModeStore.getMode(context));
                }
            }
        } catch (JSONException ignored) {}
        }
        try {
            // Mode and hint are set again after the lock for every outcome, noop included, so each
            // response has the current values.
            result.put("transportMode", TrainModeStore.getMode(activity));
            result.put("trainHint", TrainModeStore.getTrainHint(activity));
        } catch (JSONException ignored) {}
        return result.toString();
    }

    @JavascriptInterface
    public String armGpsTrainHint(String stationId, double lat, double lon) {
        // Arms a hint at the current time with the "map-place" source and returns the resulting
        // hint state.
        TrainModeStore.armHint(activity, stationId, lat, lon, System.currentTimeMillis(), "map-place");
        return TrainModeStore.getTrainHint(activity).toString();
    }

    @JavascriptInterface
    public String confirmGpsTrainHint() {
        Context context = activity;
        JSONObject result;
        synchronized (DayRecordStore.class) {
        SharedPreferences prefs = context.getSharedPreferences("solvaren-gps-store", Context.MODE_PRIVATE);
        // hintStartedAt is read before clearHint below, so the record at the hint start is
        // reclassified to "train" before the hint is cleared.
        DayRecordStore.updateRecordKind(prefs, TrainModeStore.hintStartedAt(context), "train");
        SharedPreferences transportPrefs = context.getSharedPreferences("solvaren-gps-transport-v1", Context.MODE_PRIVATE);
        // Sets train mode, stamps changedAt and clears both hint and auto-train in one editor, so
        // a single apply writes them together.
        SharedPreferences.Editor editor = transportPrefs.edit()
            .putString("mode", "train")
            .putLong("changedAt", System.currentTimeMillis());
        TrainModeStore.clearHint(editor);
        TrainModeStore.clearAutoTrain(editor);
        editor.apply();
        GpsDaySync.startCurrentDaySyncIfEnabled(context);
        result = DayRecordStore.getSummary(context);
        }
        try {
            result.put("transportMode", TrainModeStore.getMode(activity));
            result.put("trainHint", TrainModeStore.getTrainHint(activity));
        } catch (JSONException ignored) {}
        return result.toString();
    }

    @JavascriptInterface
    public String rejectGpsTrainHint() {
        Context context = activity;
        JSONObject result;
        synchronized (DayRecordStore.class) {
        SharedPreferences prefs = context.getSharedPreferences("solvaren-gps-store", Context.MODE_PRIVATE);
        // Rejecting reclassifies the hinted record as "road-unknown" and clears hint and
        // auto-train, but does not change the stored transport mode.
        DayRecordStore.updateRecordKind(prefs, TrainModeStore.hintStartedAt(context), "road-unknown");
        SharedPreferences transportPrefs = context.getSharedPreferences("solvaren-gps-transport-v1", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = transportPrefs.edit();
        TrainModeStore.clearHint(editor);
        TrainModeStore.clearAutoTrain(editor);
        editor.apply();
        GpsDaySync.startCurrentDaySyncIfEnabled(context);
        result = DayRecordStore.getSummary(context);
        }
        try {
            result.put("transportMode", TrainModeStore.getMode(activity));
            result.put("trainHint", TrainModeStore.getTrainHint(activity));
        } catch (JSONException ignored) {}
        return result.toString();
    }

    @JavascriptInterface
    public String setGpsTransportMode(String mode) {
        // Returns whatever setMode reports, and then syncs the current day.
        String result = TrainModeStore.setMode(activity, mode);
        GpsDaySync.startCurrentDaySyncIfEnabled(activity);
        return result;
    }

    @JavascriptInterface
    public String getGpsTransportMode() {
        return TrainModeStore.getMode(activity);
    }

    @JavascriptInterface
    public String getActiveVehicleStatus() {
        return BluetoothVehicleResolver.resolveFromConnectedDevices(activity, readGpsConfig(activity)).toString();
    }

    @JavascriptInterface
    public String getPairedBluetoothDevices() {
        return BluetoothVehicleResolver.getBondedDeviceList(activity).toString();
    }

    @JavascriptInterface
    public String getConnectedBluetoothDevices() {
        return BluetoothVehicleResolver.getConnectedDeviceList(activity).toString();
    }

    @JavascriptInterface
    public String getBluetoothPermission() {
        return BluetoothVehicleResolver.hasBluetoothConnectPermission(activity) ? "granted" : "denied";
    }

    @JavascriptInterface
    public void requestBluetoothPermission() {
        // On Android 12 and later Bluetooth connect is a runtime permission, so a request is
        // queued only there and only when it is not already granted.
        if (Build.VERSION.SDK_INT >= 31 && !BluetoothVehicleResolver.hasBluetoothConnectPermission(activity)) {
            activity.runOnUiThread(new ServiceActionTask(this, 5));
        }
    }

    @JavascriptInterface
    public void openAppSettings() {
        // The settings openers differ only in the MainActivityTask selector. All of them run on
        // the UI thread.
        activity.runOnUiThread(new MainActivityTask(activity, 3));
    }

    @JavascriptInterface
    public void openAutoStartSettings() {
        activity.runOnUiThread(new MainActivityTask(activity, 2));
    }

    @JavascriptInterface
    public void openBatteryOptimizationSettings() {
        activity.runOnUiThread(new MainActivityTask(activity, 4));
    }

    @JavascriptInterface
    public String getSecureRefreshTokenState() {
        Context context = activity;
        synchronized (SecureSessionStore.class) {
            SharedPreferences prefs = context.getSharedPreferences("solvaren-secure-session", Context.MODE_PRIVATE);
            String data = prefs.getString("refreshTokenCipher", "");
            String iv = prefs.getString("refreshTokenIv", "");
            // Reports "missing" when either the ciphertext or the IV is absent. Otherwise it
            // reports the stored state marker, or "stored" when there is no marker.
            if (data == null || data.isEmpty() || iv == null || iv.isEmpty()) return "missing";
            String marker = prefs.getString("refreshTokenState", "");
            return marker == null || marker.isEmpty() ? "stored" : marker;
        }
    }

    @JavascriptInterface
    public String getSecureRefreshToken() {
        return SecureSessionStore.loadRefreshToken(activity);
    }

    @JavascriptInterface
    public void storeSecureRefreshToken(String refreshToken) {
        SecureSessionStore.saveRefreshToken(activity, refreshToken == null ? "" : refreshToken);
    }

    @JavascriptInterface
    public void clearSecureRefreshToken() {
        SecureSessionStore.clearRefreshToken(activity);
    }

    @JavascriptInterface
    public boolean hasSecureRefreshToken() {
        // Checks by actually loading the token, so a token that no longer loads reads as absent.
        return !SecureSessionStore.loadRefreshToken(activity).isEmpty();
    }

    @JavascriptInterface
    public String getSecureSessionCache() {
        Context context = activity;
        synchronized (SecureSessionStore.class) {
            // Returns the stored session cache text, or "", under the same lock as the other
            // secure-session accesses.
            return context.getSharedPreferences("solvaren-secure-session", Context.MODE_PRIVATE)
                .getString("serverSessionCacheJson", "");
        }
    }

    @JavascriptInterface
    public void storeSecureSessionCache(String cacheJson) {
        Context context = activity;
        synchronized (SecureSessionStore.class) {
            context.getSharedPreferences("solvaren-secure-session", Context.MODE_PRIVATE)
                .edit()
                .putString("serverSessionCacheJson", cacheJson == null ? "" : cacheJson)
                .apply();
        }
    }

    @JavascriptInterface
    public boolean getBiometricEnabled() {
        return readBiometricEnabled(activity);
    }

    @JavascriptInterface
    public void setBiometricEnabled(boolean enabled) {
        // The flag is handed to StartupTask selector 1 on the UI thread instead of being written
        // here.
        activity.runOnUiThread(new StartupTask(this, enabled, 1));
    }

    @JavascriptInterface
    public String getBiometricSupport() {
        return activity.canAuthenticateBiometric() ? "available" : "unsupported";
    }

    @JavascriptInterface
    public boolean isBiometricUnlocked() {
        // Reads the activity's field directly from the bridge thread.
        return activity.biometricPassed;
    }

    @JavascriptInterface
    public String getSecureBankToken(String sessionCode) {
        return SecureSessionStore.loadBankToken(activity, sessionCode);
    }

    @JavascriptInterface
    public boolean hasSecureBankToken(String sessionCode) {
        synchronized (SecureSessionStore.class) {
            return !SecureSessionStore.loadBankToken(activity, sessionCode).isEmpty();
        }
    }

    @JavascriptInterface
    public void storeSecureBankToken(String sessionCode, String token) {
        Context context = activity;
        String safeToken = token == null ? "" : token;
        synchronized (SecureSessionStore.class) {
            // The provider code is normalized first, so the same key suffix is used for storing
            // and for clearing.
            String code = SecureSessionStore.normalizeProvider(sessionCode);
            // A blank token clears the stored one instead of encrypting an empty value.
            if (safeToken.trim().isEmpty()) {
                SecureSessionStore.clearBankToken(context, code);
                return;
            }
            try {
                SecretKey key = SecureSessionStore.getOrCreateKey("solvaren_bank_token_v1");
                Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
                // GCM is initialized without an IV, so the cipher creates a fresh one. It is read
                // back with getIV and stored next to the ciphertext, because decryption needs
                // both.
                cipher.init(Cipher.ENCRYPT_MODE, key);
                // The token is trimmed before encryption, so the stored value never has outer
                // spaces.
                byte[] encrypted = cipher.doFinal(safeToken.trim().getBytes(StandardCharsets.UTF_8));
                context.getSharedPreferences("solvaren-secure-session", Context.MODE_PRIVATE)
                    .edit()
                    .putString("bankTokenCipher_" + code,
                        Base64.encodeToString(encrypted, Base64.NO_WRAP))
                    .putString("bankTokenIv_" + code,
                        Base64.encodeToString(cipher.getIV(), Base64.NO_WRAP))
                    .apply();
            } catch (Exception error) {
                // Unlike most methods here, a failure is thrown back to the bridge call instead of
                // being swallowed.
                throw new IllegalStateException("Secure bank token store failed", error);
            }
        }
    }

    @JavascriptInterface
    public void clearSecureBankToken(String sessionCode) {
        SecureSessionStore.clearBankToken(activity, sessionCode);
    }

    @JavascriptInterface
    public void clearBiometricLoginCredential() {
        SecureSessionStore.clearBiometricLogin(activity);
    }

    @JavascriptInterface
    public String connectVehicleManually(String payload) {
        Context context = activity;
        JSONObject config = readGpsConfig(context);
        // The payload is used as a vehicle profile id, trimmed when looked up. Null gives "",
        // which matches no profile.
        String vehicleKey = payload == null ? "" : payload;
        JSONObject status = new JSONObject();
        try {
            status.put("matched", false);
        } catch (JSONException ignored) {
        }
        // Looks up the profile in vehicleProfiles from the stored config. With no match, the
        // returned status stays matched false and nothing is saved.
        JSONObject profile = BluetoothVehicleResolver.findVehicleProfileById(config.optJSONArray("vehicleProfiles"), vehicleKey.trim());
        if (profile != null) {
            JSONObject match = new JSONObject();
            try {
                match.put("matched", true);
                match.put("vehicleId", profile.optString("id", ""));
                match.put("vehicleName", profile.optString("name", ""));
                match.put("vehiclePlate", profile.optString("plate", ""));
                match.put("bluetoothName", profile.optString("bluetoothName", ""));
                match.put("bluetoothAddress", profile.optString("bluetoothAddress", ""));
                match.put("source", "manual");
                match.put("manual", true);
                match.put("grace", false);
            } catch (JSONException ignored) {
            }
            // buildActiveSession is given the manual match and the current time. The fields after
            // it are then forced so the session reads as a manual, connected but not physically
            // connected link.
            status = BluetoothVehicleResolver.buildActiveSession(context, match, System.currentTimeMillis(), "manual");
            try {
                status.put("manual", true);
                status.put("connected", true);
                status.put("physicalConnected", false);
                status.put("source", "manual");
                // Saves the session under activeVehicleSession, the key disconnectVehicleManually
                // removes.
                context.getSharedPreferences("solvaren-bt-vehicle-v2", Context.MODE_PRIVATE)
                    .edit()
                    .putString("activeVehicleSession", status.toString())
                    .apply();
            } catch (Exception ignored) {
            }
        }
        // Only a successful match triggers a sync. The vehicle refresh and core start requests are
        // sent in every case.
        if (status.optBoolean("matched", false)) {
            GpsDaySync.startCurrentDaySyncIfEnabled(context);
        }
        GpsTrackingService.requestVehicleRefresh(context);
        GpsTrackingService.requestCoreStart(context, false);
        return status.toString();
    }

    @JavascriptInterface
    public String disconnectVehicleManually() {
        Context context = activity;
        // The session is read before the key is removed, so the reply shows the last session with
        // matched and connected set to false.
        JSONObject status = BluetoothVehicleResolver.readPrefsJson(context, "activeVehicleSession");
        context.getSharedPreferences("solvaren-bt-vehicle-v2", Context.MODE_PRIVATE)
            .edit()
            .remove("activeVehicleSession")
            .apply();
        try {
            status.put("matched", false);
            status.put("connected", false);
            status.put("source", "manual-disconnect");
        } catch (JSONException ignored) {
        }
        GpsDaySync.startCurrentDaySyncIfEnabled(context);
        GpsTrackingService.requestVehicleRefresh(context);
        GpsTrackingService.requestCoreStart(context, false);
        return status.toString();
    }

    @JavascriptInterface
    public void requestNotificationPermission() {
        activity.runOnUiThread(new ServiceActionTask(this, 4));
    }

    @JavascriptInterface
    public String getNotificationPermission() {
        // Below API 33 there is no runtime notification permission, so it is reported as granted.
        // On newer versions a missing grant is "default", not "denied".
        if (Build.VERSION.SDK_INT < 33) return "granted";
        return activity.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) ==
            PackageManager.PERMISSION_GRANTED ? "granted" : "default";
    }

    @JavascriptInterface
    public String getLocationPermission() {
        return activity.hasLocationPermission() ? "granted" : "denied";
    }

    @JavascriptInterface
    public String getBackgroundLocationPermission() {
        // Before Android 10 background location came with foreground location, so the foreground
        // check stands in for it there.
        boolean granted = Build.VERSION.SDK_INT < Build.VERSION_CODES.Q
            ? activity.hasLocationPermission()
            : activity.checkSelfPermission(Manifest.permission.ACCESS_BACKGROUND_LOCATION) ==
                PackageManager.PERMISSION_GRANTED;
        return granted ? "granted" : "denied";
    }

    @JavascriptInterface
    public void requestLocationPermission(boolean foreground) {
        activity.runOnUiThread(new StartupTask(this, foreground, 0));
    }

    @JavascriptInterface
    public void scheduleTestReminder(int seconds) {
        // Clamps the delay to 1..3600 seconds: 0 gives 1 and 7200 gives 3600. The multiply by
        // 1000L is done in long.
        int safe = Math.max(1, Math.min(seconds, 3600));
        Intent intent = new Intent(activity, ReminderReceiver.class);
        intent.putExtra("test", true);
        // The fixed request code means a new test replaces the previous pending test alarm instead
        // of adding another, and FLAG_IMMUTABLE is required for PendingIntents on newer Android
        // versions.
        PendingIntent pending = PendingIntent.getBroadcast(
            activity,
            2203,
            intent,
            PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
        );
        AlarmScheduler.setIdleAlarm(activity, System.currentTimeMillis() + safe * 1000L, pending);
    }

    @JavascriptInterface
    public void showTestNotification() {
        NotificationHelper.showSimpleReminder(
            activity,
            "Faktury & Výkazy",
            "Máš doplněný dnešní výkaz?"
        );
    }

    @JavascriptInterface
    public void relayGpsMapAction(String detailJson) {
        // JSONObject.quote turns the detail text into a quoted JavaScript string literal, which is
        // passed to ControllerTask selector 4. Null is sent as the text "{}".
        String literal = JSONObject.quote(detailJson == null ? "{}" : detailJson);
        activity.runOnUiThread(new ControllerTask(this, literal, 4));
    }

    /**
     * The event name is quoted as a string and the detail is inserted as an object literal. For
     * example, name x with detail {"a":1} gives window.dispatchEvent(new
     * CustomEvent("x",{detail:{"a":1}})).
     */
    public final void dispatchWebEvent(String eventName, JSONObject detail) {
        String script = "window.dispatchEvent(new CustomEvent(" +
            JSONObject.quote(eventName) +
            ",{detail:" +
            detail.toString() +
            "}));";
        // The script is passed to ControllerTask selector 3 on the UI thread, where the WebView
        // can be used.
        activity.runOnUiThread(new ControllerTask(this, script, 3));
    }

    /**
     * Defaults to false when the flag has never been written.
     */
    public static boolean readBiometricEnabled(Context context) {
        return context.getSharedPreferences("solvaren-native", Context.MODE_PRIVATE)
            .getBoolean("biometricEnabled", false);
    }

    public static void writeBiometricEnabled(Context context, boolean enabled) {
        context.getSharedPreferences("solvaren-native", Context.MODE_PRIVATE)
            .edit()
            .putBoolean("biometricEnabled", enabled)
            .apply();
    }

    /**
     * Never returns null: a missing config gives "{}", and corrupt JSON gives an empty object.
     * Each call parses a new object, so callers may change it.
     */
    public static JSONObject readGpsConfig(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("solvaren-native", Context.MODE_PRIVATE);
        String raw = prefs.getString("config", "{}");
        try {
            return new JSONObject(raw == null ? "{}" : raw);
        } catch (JSONException ignored) {
            return new JSONObject();
        }
    }

    /**
     * org.json's put with a null value removes the key, so a null text or error is left out of the
     * event.
     */
    public final void sendReceiptOcrResult(String requestId, String text, String error, boolean ok) {
        JSONObject result = new JSONObject();
        try {
            result.put("requestId", requestId);
            result.put("ok", ok);
            result.put("text", text);
            result.put("error", error);
            result.put("engine", "mlkit-local");
        } catch (JSONException ignored) {
        }
        dispatchWebEvent("solvaren:receipt-ocr-result", result);
    }

    @JavascriptInterface
    public void setReceiptScannerLandscape(boolean enabled) {
        // Enabling passes the sensor orientation constant, and disabling passes null.
        // DeferredAction selector 8 handles both on the UI thread.
        final Integer orientation = enabled ? ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE : null;
        activity.runOnUiThread(new DeferredAction(8, activity, orientation));
    }

    @JavascriptInterface
    public void setReceiptScannerPortrait(boolean enabled) {
        final Integer orientation = enabled ? ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT : null;
        activity.runOnUiThread(new DeferredAction(8, activity, orientation));
    }

    @JavascriptInterface
    public boolean hasOnDeviceReceiptOcr() {
        return true;
    }

    @JavascriptInterface
    public void recognizeReceiptImage(String requestId, String dataUrl) {
        // Without a request id no event is sent at all, because the result could not be matched to
        // a request.
        final String safeRequestId = requestId == null ? "" : requestId.trim();
        final String value = dataUrl == null ? "" : dataUrl.trim();
        if (safeRequestId.isEmpty()) return;
        // The value must be an image data URL of at most 8,500,000 characters. Otherwise the reply
        // is invalid_image.
        if (!value.startsWith("data:image/") || value.length() > 8_500_000) {
            sendReceiptOcrResult(safeRequestId, "", "invalid_image", false);
            return;
        }
        final int comma = value.indexOf(',');
        // A comma is required, with at least one character after it. That part is the base64
        // payload.
        if (comma < 0 || comma + 1 >= value.length()) {
            sendReceiptOcrResult(safeRequestId, "", "invalid_image", false);
            return;
        }
        try {
            // Invalid base64 throws, and the catch below reports ocr_failed.
            byte[] bytes = Base64.decode(value.substring(comma + 1), Base64.DEFAULT);
            // Accepts 100 to 6,291,456 bytes (6 MiB). Too small also reports image_too_large.
            if (bytes.length < 100 || bytes.length > 6_291_456) {
                sendReceiptOcrResult(safeRequestId, "", "image_too_large", false);
                return;
            }
            // A null bitmap means the bytes are not an image format BitmapFactory can decode.
            final Bitmap bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
            if (bitmap == null) {
                sendReceiptOcrResult(safeRequestId, "", "decode_failed", false);
                return;
            }
            e1.a_2 image = e1.a_2.a(bitmap);
            O0.j_2 task = textRecognizer.d(image);
            // The text result arrives later through ReceiptOcrCallback, which keeps the request id
            // and the bitmap.
            ReceiptOcrCallback callback = new ReceiptOcrCallback(this, safeRequestId, bitmap);
            // Registers the callback on the task for both listener kinds.
            O0.g_2 listeners = task.b;
            O0.i_2 callbackExecutor = O0.e_2.a;
            listeners.a(new O0.f_2((Executor) callbackExecutor, (O0.c) callback));
            task.i();
            ReceiptOcrCallback secondCallback = new ReceiptOcrCallback(this, safeRequestId, bitmap);
            listeners.a(new O0.f_2((Executor) callbackExecutor, (O0.b_2) secondCallback));
            task.i();
        } catch (Exception currentError) {
            sendReceiptOcrResult(safeRequestId, "", "ocr_failed", false);
        }
    }

    @JavascriptInterface
    public void openExternalUrl(String rawUrl) {
        if (rawUrl == null || rawUrl.trim().isEmpty()) return;
        Uri uri;
        try {
            uri = Uri.parse(rawUrl.trim());
        } catch (Exception ignored) {
            return;
        }
        String scheme = uri.getScheme();
        // Only http, https and geo links are opened. Any other scheme is ignored without a reply.
        if ("https".equalsIgnoreCase(scheme) || "http".equalsIgnoreCase(scheme) || "geo".equalsIgnoreCase(scheme)) {
            activity.runOnUiThread(new DeferredAction(9, activity, uri));
        }
    }

    @JavascriptInterface
    public void openMapLocation(String latRaw, String lonRaw, String defaultLabel, String addressQuery) {
        activity.openMap(latRaw, lonRaw, defaultLabel);
    }

    @JavascriptInterface
    public void openGoogleMaps(String latRaw, String lonRaw, String label) {
        activity.openMap(latRaw, lonRaw, label);
    }

    @JavascriptInterface
    public void captureCurrentLocation(String kind) {
        // Null becomes "place". The value stays in the field until a location is sent.
        pendingLocationKind = kind == null ? "place" : kind;
        activity.runOnUiThread(new ServiceActionTask(this, 6));
    }

    @SuppressLint("MissingPermission")
    public final void startLocationUpdates() {
        // The kind is copied locally because sendNativeLocation clears the field, and the second,
        // fresher fix still needs the same kind.
        String kind = pendingLocationKind == null ? "place" : pendingLocationKind;
        LocationManager manager =
            (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
        if (manager == null) return;
        // Without fine or coarse permission nothing happens, and the pending kind stays set for
        // sendNativePermissions.
        if (activity.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) !=
                PackageManager.PERMISSION_GRANTED &&
            activity.checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) !=
                PackageManager.PERMISSION_GRANTED) {
            return;
        }

        Location cached = null;
        try {
            // Picks the newest last-known fix across enabled providers and sends it at once, so
            // the page gets a position before a fresh fix arrives.
            for (String provider : manager.getProviders(true)) {
                Location current = manager.getLastKnownLocation(provider);
                if (current != null && (cached == null || current.getTime() > cached.getTime())) {
                    cached = current;
                }
            }
        } catch (Exception ignored) {
        }
        if (cached != null) {
            sendNativeLocation(kind, cached);
        }

        // Asks GPS for a fresh fix when it is enabled, otherwise the network provider.
        String provider = manager.isProviderEnabled(LocationManager.GPS_PROVIDER)
            ? LocationManager.GPS_PROVIDER
            : LocationManager.NETWORK_PROVIDER;
        // Android 11 and later use getCurrentLocation with the main executor. Older versions use
        // requestSingleUpdate, whose null looper means the calling thread's looper.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            manager.getCurrentLocation(
                provider,
                new CancellationSignal(),
                activity.getMainExecutor(),
                new LocationResultConsumer(this, kind)
            );
        } else {
            try {
                manager.requestSingleUpdate(provider, new ProviderLocationListener(this, kind), null);
            } catch (Exception ignored) {
            }
        }
    }

    public final void sendNativeLocation(String kind, Location location) {
        // Clears the pending marker, so sendNativePermissions no longer restarts this capture.
        pendingLocationKind = null;
        JSONObject detail = new JSONObject();
        try {
            detail.put("kind", kind);
            detail.put("lat", location.getLatitude());
            detail.put("lon", location.getLongitude());
            // Missing accuracy is sent as JSON null instead of being left out.
            if (location.hasAccuracy()) detail.put("accuracy", Float.valueOf(location.getAccuracy()));
            else detail.put("accuracy", JSONObject.NULL);
            detail.put("time", location.getTime());
        } catch (JSONException ignored) {
        }
        dispatchWebEvent("solvaren:native-location", detail);
    }

    public final void sendNativePermissions() {
        JSONObject detail = new JSONObject();
        try {
            detail.put("notification", getNotificationPermission());
            detail.put("location", getLocationPermission());
            detail.put("backgroundLocation", getBackgroundLocationPermission());
            detail.put("bluetooth", getBluetoothPermission());
        } catch (JSONException ignored) {
        }
        dispatchWebEvent("solvaren:native-permissions", detail);
        // When a capture is still pending and location permission is now granted,
        // ServiceActionTask selector 3 is queued on the UI thread.
        if (pendingLocationKind != null && activity.hasLocationPermission()) {
            activity.runOnUiThread(new ServiceActionTask(this, 3));
        }
    }

    public final void sendBiometricState() {
        JSONObject detail = new JSONObject();
        try {
            detail.put("enabled", readBiometricEnabled(activity));
            detail.put("support", getBiometricSupport());
        } catch (JSONException ignored) {
        }
        dispatchWebEvent("solvaren:biometric-state", detail);
    }

    public final void sendBiometricUnlocked() {
        Context context = activity;
        JSONObject detail = new JSONObject();
        try {
            detail.put("unlocked", activity.biometricPassed);
            detail.put("hasRefreshToken", !SecureSessionStore.loadRefreshToken(context).isEmpty());
            // hasBiometricCredential is always false here.
            detail.put("hasBiometricCredential", false);
        } catch (Exception ignored) {
        }
        dispatchWebEvent("solvaren:biometric-unlocked", detail);
    }

    @JavascriptInterface
    public void updateConfig(String configJson) {
        Context context = activity;
        try {
            // Null or invalid JSON throws into the catch, so nothing is saved or triggered.
            JSONObject config = new JSONObject(configJson);
            // These GPS schedule keys are removed before saving. Because the whole stored config
            // is replaced, they are absent from it afterwards.
            config.remove("gpsPrivateTrackingEnabled");
            config.remove("gpsCoreRunMode");
            config.remove("gpsWorkHoursStartTime");
            config.remove("gpsWorkHoursEndTime");
            config.remove("gpsWorkHoursAutoSleepIfNoWork");
            config.remove("gpsWorkHoursNoWorkTime");
            config.remove("gpsMorningWakeEnabled");
            config.remove("gpsMorningWakeTime");
            config.remove("gpsMorningWakeWeekdaysOnly");
            context.getSharedPreferences("solvaren-native", Context.MODE_PRIVATE)
                .edit()
                .putString("config", config.toString())
                .apply();
            // After saving, the follow-up calls run in this order: Bluetooth proxies,
            // notification, vehicle refresh, night report, alarms, then sync.
            BluetoothVehicleResolver.requestProfileProxies(context, config, true);
            GpsTrackingService.refreshNotification(context);
            GpsTrackingService.requestVehicleRefresh(context);
            GpsAutoReports.tryNightAutoReport(context, config);
            AlarmScheduler.rescheduleAll(context);
            GpsDaySync.startCurrentDaySyncIfEnabled(context);
        } catch (Exception ignored) {
        }
    }

    @JavascriptInterface
    public void runGpsNightSyncNow() {
        Context appContext = activity.getApplicationContext();
        // Runs GpsBackgroundTask selector 6 on a new thread with the application context.
        new Thread(new GpsBackgroundTask(appContext, 6), "mv-night-manual").start();
    }

    @JavascriptInterface
    public String getGpsNightSyncStatus() {
        return GpsNightSyncStatus.loadSyncStatus(activity).toString();
    }

    @JavascriptInterface
    public String getGpsEvents() {
        return DayRecordStore.loadEvents(activity).toString();
    }

    @JavascriptInterface
    public String getGpsRoute() {
        return DayRecordStore.loadCurrentRoute(activity).toString();
    }

    @JavascriptInterface
    public String getGpsSignalTestStatus() {
        // Sets the shared test context on first use, so the status can be built even before a test
        // has run.
        if (GnssTestState.appContext == null) {
            Context context = activity;
            if (context != null) GnssTestState.appContext = context.getApplicationContext();
        }
        return GnssTestState.buildStatusJson().toString();
    }

    @JavascriptInterface
    public String startGpsSignalTest() {
        Context context = activity;
        Context appContext = context.getApplicationContext();
        // Resets the test state and marks it as starting under the lock, so a status read never
        // sees half-reset fields.
        synchronized (GnssTestState.lock) {
            GnssTestState.appContext = appContext;
            GnssTestState.reset();
            GnssTestState.startedAt = GnssTestState.updatedAt = System.currentTimeMillis();
            GnssTestState.state = "starting";
            GnssTestState.message = "Spouštím 30sekundový test GPS a satelitů…";
        }
        // The test is posted to the shared handler. The status returned straight away therefore
        // still shows the starting state.
        GnssTestState.handler.post(new GpsBackgroundTask(appContext, 4));
        return GnssTestState.buildStatusJson().toString();
    }

    @JavascriptInterface
    public void clearGpsEvents() {
        Context context = activity;
        // Takes the DayRecordStore lock and then the AmbientGpsPrefs lock inside it.
        // clearAllGpsData nests the two locks in the same order.
        synchronized (DayRecordStore.class) {
        GpsDiagnosticLog.clearDiagnosticLog(context);
        RoutePointStore.clearAll();
        // The archives are wiped with commit(), which writes to disk before returning. The main
        // store below uses apply().
        context.getSharedPreferences("solvaren-gps-archive", Context.MODE_PRIVATE).edit().clear().commit();
        context.getSharedPreferences("solvaren-gps-archive-summaries", Context.MODE_PRIVATE).edit().clear().commit();
        // Resets visits to an empty array and the counters to zero, and removes the route,
        // driving, state and manual-mode keys. Keys not listed here, such as workIntervals, are
        // kept.
        context.getSharedPreferences("solvaren-gps-store", Context.MODE_PRIVATE)
                .edit()
                .putString("visits", "[]")
                .remove("routePoints")
                .putFloat("routeDistanceM", 0f)
                .remove("candidate")
                .remove("routeLastLat")
                .remove("routeLastLon")
                .remove("routeLastTime")
                .remove("routeLastAccuracy")
                .putInt("routeAcceptedSegments", 0)
                .putInt("routeRejectedSegments", 0)
                .remove("routeLastRejectReason")
                .remove("routeLastPointAt")
                .remove("routeLastProvider")
                .remove("routeWalkingChainM")
                .remove("routeMileageAnchorLat")
                .remove("routeMileageAnchorLon")
                .remove("routeMileageAnchorTime")
                .remove("routeDrivingActive")
                .remove("routeDriveCandidate")
                .remove("routeDriveCandidateAt")
                .remove("routeDriveCandidateLat")
                .remove("routeDriveCandidateLon")
                .remove("routeDriveCandidateAccuracy")
                .remove("routeDriveCandidateReason")
                .remove("routeDriveStillSince")
                .remove("routeDriveStillSamples")
                .remove("routeDriveSettleSamples")
                .remove("routeDriveSettleLat")
                .remove("routeDriveSettleLon")
                .remove("routeDriveSettleAccuracy")
                .remove("routeDriveSettleAt")
                .remove("routeStationaryAnchorLat")
                .remove("routeStationaryAnchorLon")
                .remove("routeStationaryAnchorAccuracy")
                .remove("routeStationaryAnchorTime")
                .remove("routeRolloverPending")
                .remove("routeRolloverFromDate")
                .remove("routeRolloverBoundaryAt")
                .remove("routeRolloverAnchorAt")
                .remove("homeReturnAt")
                .remove("companyReturnAt")
                .remove("endSuggestedZone")
                .remove("endSuggestedAt")
                .remove("endSuggestedEndAt")
                .remove("endSuggestedExpiresAt")
                .remove("endSuggestedSource")
                .remove("endRejectedZone")
                .remove("sharedBaseReturnPointCount")
                .remove("sharedBaseReturnLastPointAt")
                .remove("currentStateCode")
                .remove("currentStateLabel")
                .remove("currentStateDetail")
                .remove("currentStateSince")
                .remove("currentPlaceLabel")
                .remove("currentPlaceType")
                .remove("currentMatchedPlaceId")
                .remove("currentMatchedPlaceLabel")
                .remove("currentMatchedPlaceKind")
                .remove("currentMatchedPlaceCategory")
                .remove("currentMatchedPlaceRadiusM")
                .remove("currentMatchedPlaceDistanceM")
                .remove("currentMatchedPlaceSticky")
                .remove("stickyWorkPlaceId")
                .remove("stickyWorkPlaceOutsideCount")
                .remove("stickyWorkPlaceLastInsideAt")
                .remove("currentLat")
                .remove("currentLon")
                .remove("currentLocationAt")
                .remove("currentSpeedKmh")
                .remove("currentMotion")
                .remove("manualClassificationMode")
                .remove("manualClassificationDate")
                .remove("manualClassificationSince")
                .apply();
        context.getSharedPreferences("solvaren-gps-deleted", Context.MODE_PRIVATE).edit().clear().apply();
        synchronized (AmbientGpsPrefs.class) {
            AmbientGpsPrefs.clearAmbientGps(context);
        }
        }
    }

    @JavascriptInterface
    public String clearGpsWorkdayStart() {
        // Returns refreshGpsSummary's result. No workday state is changed here.
        return refreshGpsSummary();
    }

    @JavascriptInterface
    public String clearGpsWorkdayStartFromOverview(long ts) {
        return refreshGpsSummary();
    }

    /**
     * Reschedules all alarms and then returns the current summary. The workday methods below all
     * return this.
     */
    public final String refreshGpsSummary() {
        Context context = activity;
        AlarmScheduler.rescheduleAll(context);
        return DayRecordStore.getSummary(context).toString();
    }

    @JavascriptInterface
    public String confirmGpsWorkdayStart(long startedAt) {
        return refreshGpsSummary();
    }

    @JavascriptInterface
    public String confirmGpsWorkdayEnd(long endedAt) {
        return refreshGpsSummary();
    }

    @JavascriptInterface
    public void rejectGpsWorkdayEnd() {
        // Only reschedules alarms and returns nothing.
        AlarmScheduler.rescheduleAll(activity);
    }

    @JavascriptInterface
    public String endGpsWorkday() {
        return refreshGpsSummary();
    }

    @JavascriptInterface
    public String confirmGpsWorkRestart(long restartedAt) {
        return refreshGpsSummary();
    }

    @JavascriptInterface
    public String rejectGpsWorkRestart() {
        return refreshGpsSummary();
    }

    @JavascriptInterface
    public String rejectGpsWorkdayStart() {
        return refreshGpsSummary();
    }

    @JavascriptInterface
    public String updateGpsWorkdayTimes(long startedAt, long endedAt) {
        return refreshGpsSummary();
    }

    @JavascriptInterface
    public String updateGpsWorkdayStartFromOverview(long startedAt, long endedAt) {
        return refreshGpsSummary();
    }

    @JavascriptInterface
    public String saveBase64File(String filename, String mimeType, String base64Data) {
        String cleanName = filename == null ? "" : filename.trim();
        // Replaces backslash, slash, colon, asterisk, question mark, quote, angle brackets and
        // pipe with underscores. For example, "a/b:c.pdf" becomes "a_b_c.pdf".
        cleanName = cleanName.replaceAll("[\\\\/:*?\"<>|]", "_");
        if (cleanName.isEmpty()) cleanName = "foto-zakazky-" + System.currentTimeMillis() + ".jpg";
        // Names longer than 180 characters are cut to 180, which can drop the extension.
        if (cleanName.length() > 180) cleanName = cleanName.substring(0, 180);
        String cleanMime = mimeType == null || mimeType.trim().isEmpty()
            ? "image/jpeg"
            : mimeType.trim();
        byte[] bytes;
        try {
            String payload = base64Data == null ? "" : base64Data;
            bytes = Base64.decode(payload, Base64.DEFAULT);
            // Errors come back as "error:" plus a reason or the exception's simple class name, and
            // success as "ok".
            if (bytes.length <= 0) return "error:empty";
            // The limit is 16 MiB of decoded bytes.
            if (bytes.length > 16777216) return "error:too-large";
        } catch (Exception error) {
            return "error:" + error.getClass().getSimpleName();
        }
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                android.content.ContentValues values = new android.content.ContentValues();
                values.put(android.provider.MediaStore.MediaColumns.DISPLAY_NAME, cleanName);
                values.put(android.provider.MediaStore.MediaColumns.MIME_TYPE, cleanMime);
                values.put(android.provider.MediaStore.MediaColumns.RELATIVE_PATH,
                        Environment.DIRECTORY_DOWNLOADS + "/FakturyAVykazy");
                // IS_PENDING 1 keeps the new Downloads entry hidden from other apps until it is
                // cleared after the write.
                values.put(android.provider.MediaStore.MediaColumns.IS_PENDING, 1);
                android.net.Uri target = activity.getContentResolver().insert(
                        android.provider.MediaStore.Downloads.EXTERNAL_CONTENT_URI, values);
                if (target == null) return "error:create";
                boolean success = false;
                try (java.io.OutputStream out = activity.getContentResolver().openOutputStream(target, "w")) {
                    if (out == null) throw new IllegalStateException("output");
                    out.write(bytes);
                    out.flush();
                    success = true;
                } finally {
                    // If the write failed, the half-created MediaStore row is deleted, and the
                    // exception still reaches the outer catch.
                    if (!success) {
                        try {
                            activity.getContentResolver().delete(target, null, null);
                        } catch (Exception ignored) {}
                    }
                }
                values.clear();
                values.put(android.provider.MediaStore.MediaColumns.IS_PENDING, 0);
                // Clearing IS_PENDING makes the finished file visible.
                activity.getContentResolver().update(target, values, null, null);
            } else {
                File directory = activity.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS);
                // Before Android 10 the file goes to app-specific external downloads, or to
                // internal files if that is unavailable. A file with the same name is overwritten.
                if (directory == null) directory = activity.getFilesDir();
                if (!directory.exists() && !directory.mkdirs()) return "error:directory";
                File target = new File(directory, cleanName);
                try (FileOutputStream out = new FileOutputStream(target)) {
                    out.write(bytes);
                    out.flush();
                }
            }
            // ControllerTask selector 2 receives the cleaned file name only after a successful
            // write.
            activity.runOnUiThread(new ControllerTask(this, cleanName, 2));
            return "ok";
        } catch (Exception error) {
            return "error:" + error.getClass().getSimpleName();
        }
    }

    @JavascriptInterface
    public void printCurrentDocument(String documentLabel) {
        activity.runOnUiThread(new ControllerTask(this, documentLabel, 1));
    }

    @JavascriptInterface
    public void openDocumentPreview(String htmlPayload, String filename) {
        // Both document actions pass the HTML and file name to LocationActionTask: selector 0
        // previews and selector 1 shares.
        activity.runOnUiThread(new LocationActionTask(this, htmlPayload, filename, 0));
    }

    @JavascriptInterface
    public void shareDocumentPdf(String htmlPayload, String filename) {
        activity.runOnUiThread(new LocationActionTask(this, htmlPayload, filename, 1));
    }

    @JavascriptInterface
    public void closeDocumentPreview() {
        activity.runOnUiThread(new ServiceActionTask(this, 1));
    }

    @JavascriptInterface
    public void resetGpsServerSyncState() {
        GpsDaySync.clearSyncState(activity);
    }

    @JavascriptInterface
    public void clearAllGpsData() {
        Context context = activity;
        // Clears every GPS preferences file completely, not only the keys clearGpsEvents removes,
        // using the same nested lock order.
        synchronized (DayRecordStore.class) {
        RoutePointStore.clearAll();
        context.getSharedPreferences("solvaren-gps-archive", Context.MODE_PRIVATE).edit().clear().commit();
        context.getSharedPreferences("solvaren-gps-archive-summaries", Context.MODE_PRIVATE).edit().clear().commit();
        context.getSharedPreferences("solvaren-gps-store", Context.MODE_PRIVATE).edit().clear().commit();
        context.getSharedPreferences("solvaren-gps-deleted", Context.MODE_PRIVATE).edit().clear().commit();
        synchronized (AmbientGpsPrefs.class) {
            AmbientGpsPrefs.clearAmbientGps(context);
        }
        GpsDiagnosticLog.clearDiagnosticLog(context);
        }
        synchronized (TripStore.class) {
            SQLiteOpenHelper helper = TripStore.getHelper(activity);
            if (helper != null) {
                // Deletes all rows of vehicle_trips under the TripStore lock. A null helper skips
                // this step.
                helper.getWritableDatabase().delete("vehicle_trips", null, null);
            }
        }
        GpsDaySync.clearSyncState(activity);
        // Clears the sync state and then queues ServiceActionTask selector 0 on the UI thread.
        activity.runOnUiThread(new ServiceActionTask(this, 0));
    }

    @JavascriptInterface
    public void restartGpsCore() {
        activity.runOnUiThread(new ServiceActionTask(this, 2));
    }

    @JavascriptInterface
    public String getBatteryOptimizationStatus() {
        Context context = activity;
        try {
            PowerManager power = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
            if (power == null) return "unknown";
            // Combines two checks into four answers. For example, exempt with power saving off
            // gives "unrestricted", and not exempt with power saving on gives
            // "optimized-power-save".
            boolean ignoring = power.isIgnoringBatteryOptimizations(context.getPackageName());
            boolean saver = power.isPowerSaveMode();
            if (ignoring) return saver ? "unrestricted-power-save" : "unrestricted";
            return saver ? "optimized-power-save" : "optimized";
        } catch (Exception ignored) {
            return "unknown";
        }
    }

    @JavascriptInterface
    public String getDeviceManufacturer() {
        String value = Build.MANUFACTURER;
        // Returns "" if the build field is null.
        return value == null ? "" : value;
    }

}
