/*
 * Prepares the previous day's GPS data each night, optionally uploads it, and arranges a morning
 * retry. runNightSync writes a "running" status under a lock, then builds yesterday's report,
 * checks the network, syncs and catches up on older days. It records the outcome through
 * GpsNightSyncStatus.saveSyncStatus, which the morning check in scheduleFallback reads through
 * isSyncCompleteFor. parseTimeOfDay turns an "H:M" setting into an hour and a minute.
 */
package app.alarms;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;

import app.bridge.DayRecordStore;
import app.bridge.GpsAutoReports;
import app.bridge.GpsDaySync;
import app.bridge.GpsNightSyncStatus;
import app.gps.GpsBackgroundTask;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class NightSyncRunner {
    /**
     * Stored with the "error" status when runNightSync hits an unexpected exception.
     */
    private static final String DEFAULT_NIGHT_MESSAGE = "Noční příprava se nedokončila; ranní pojistka ji zkusí znovu.";

    /**
     * Parts after the minute are ignored and no width is required, so "7:5:9" gives 7 and 5. null
     * becomes the text "null", fails parsing, and gets the fallback, as does "24:00".
     */
    public static int[] parseTimeOfDay(String value) {
        try {
            String[] parts = String.valueOf(value).split(":");
            int hour = Integer.parseInt(parts[0]);
            int minute = Integer.parseInt(parts[1]);
            if (hour >= 0 && hour <= 23 && minute >= 0 && minute <= 59) {
                return new int[]{hour, minute};
            }
        } catch (Exception ignored) {
        }
        // Missing or malformed values fall back to 03:00.
        return new int[]{3, 0};
    }

    /**
     * gpsNightSyncEnabled defaults to gpsTrackingEnabled, which defaults to false, and
     * gpsNightMorningFallback defaults to true. The task runs on its own thread named
     * mv-night-fallback, so this call returns at once.
     */
    public static void scheduleFallback(Context context, JSONObject config) {
        if (config.optBoolean("gpsNightSyncEnabled", config.optBoolean("gpsTrackingEnabled", false)) && config.optBoolean("gpsNightMorningFallback", true) && !GpsNightSyncStatus.isSyncCompleteFor(context, GpsAutoReports.yesterdayDate())) {
            GpsBackgroundTask task = new GpsBackgroundTask(context.getApplicationContext(), 2);
            Thread thread = new Thread(task, "mv-night-fallback");
            thread.start();
        }
    }

    /**
     * Returns true only on normal completion. The offline, sync-failure and exception exits return
     * false, and each exit saves a status first.
     */
    public static boolean runNightSync(Context context, String source, JSONObject settings) {
        Context appContext = context.getApplicationContext();
        String day = GpsAutoReports.yesterdayDate();
        // Holding the GpsNightSyncStatus class monitor keeps this load-modify-store from
        // interleaving with other code synchronized on that class.
        synchronized (GpsNightSyncStatus.class) {
            JSONObject status = GpsNightSyncStatus.loadSyncStatus(appContext);
            // Put failures are swallowed, so the "running" marker is still written. A null day is
            // stored as an empty string.
            try {
                status.put("status", "running");
                status.put("date", day == null ? "" : day);
                status.put("source", source);
                status.put("lastRunAt", System.currentTimeMillis());
                status.put("message", "Připravuji včerejší GPS data…");
            }
            catch (JSONException ignored) {
            }
            // Written directly to the solvaren-gps-night-sync preferences with apply, which saves
            // in the background.
            appContext.getSharedPreferences("solvaren-gps-night-sync", 0).edit()
                    .putString("status", status.toString()).apply();
        }
        // Declared before the try so the catch block can report how far the run got.
        boolean hasSavedReport = false;
        boolean hasServerSync = false;
        try {
            DayRecordStore.applySettings(appContext, settings);
            JSONObject yesterdayReport = null;
            // hasSavedReport is true if a new report was built or one was already saved; with
            // finalizing off it stays false.
            if (settings.optBoolean("gpsNightFinalizeYesterday", true)) {
                yesterdayReport = GpsAutoReports.buildReportForDate(appContext, day, settings);
                hasSavedReport = yesterdayReport != null || GpsAutoReports.findSavedReport(appContext, day) != null;
            }
            // dataSyncPaused overrides gpsServerSyncEnabled.
            boolean serverSyncEnabled = settings.optBoolean("gpsServerSyncEnabled", false) && !settings.optBoolean("dataSyncPaused", false);
            if (serverSyncEnabled) {
                boolean requireNetwork = settings.optBoolean("gpsNightSyncRequireNetwork", true);
                if (requireNetwork) {
                    // Online only when an active network reports both capabilities 12 and 16; a
                    // missing service, a missing network or any exception counts as offline.
                    boolean online = false;
                    try {
                        ConnectivityManager cm = (ConnectivityManager) appContext.getSystemService("connectivity");
                        if (cm != null) {
                            Network net = cm.getActiveNetwork();
                            if (net != null) {
                                NetworkCapabilities caps = cm.getNetworkCapabilities(net);
                                online = caps != null
                                        && caps.hasCapability(12)
                                        && caps.hasCapability(16);
                            }
                        }
                    } catch (Exception ignored) {
                    }
                    // Returning here also skips the catch-up of older days until a later run.
                    if (!online) {
                        GpsNightSyncStatus.saveSyncStatus(appContext, day, source, "offline",
                                "Čeká na internet; ranní pojistka to zkusí znovu.", hasSavedReport, false);
                        return false;
                    }
                }
                // yesterdayReport is null when finalizing is off or no report was built, and is
                // passed on as is.
                hasServerSync = GpsDaySync.syncDay(appContext, day, yesterdayReport);
                if (!hasServerSync) {
                    GpsNightSyncStatus.saveSyncStatus(appContext, day, source, "error",
                            "Včerejšek je připraven lokálně, serverová synchronizace se nepodařila.",
                            hasSavedReport, false);
                    return false;
                }
            }
            // Catch up on older days (two or more days back) that still hold data.
            int catchUpGoal = Math.max(2, Math.min(7, settings.optInt("gpsNightCatchUpDays", 3)));
            int catchUpCandidates = 0;
            int catchUpUploaded = 0;
            for (int offset = 2; offset <= catchUpGoal; offset++) {
                Calendar pastDate = Calendar.getInstance();
                pastDate.add(6, -Math.max(1, offset));
                // Formatted with Locale.US so the date key always uses ASCII digits, whatever the
                // device locale.
                String pastDay = new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(pastDate.getTime());
                JSONObject pastDayDocument = DayRecordStore.loadStoredDaySnapshot(appContext, pastDay);
                JSONObject pastDayReport = GpsAutoReports.findSavedReport(appContext, pastDay);
                // A day with no stored snapshot fields and no saved report is skipped and not
                // counted.
                if (pastDayDocument.length() <= 0 && pastDayReport == null) {
                    continue;
                }
                // The same finalize flag governs older days; a rebuilt report replaces the saved
                // one only when it is non-null.
                if (settings.optBoolean("gpsNightFinalizeYesterday", true)) {
                    JSONObject builtReport = GpsAutoReports.buildReportForDate(appContext, pastDay, settings);
                    if (builtReport != null) {
                        pastDayReport = builtReport;
                    }
                }
                catchUpCandidates++;
                // A failed upload of an older day does not fail the run; it only lowers the
                // uploaded count, as in "1/2".
                if (serverSyncEnabled && GpsDaySync.syncDay(appContext, pastDay, pastDayReport)) {
                    catchUpUploaded++;
                }
            }
            // "local-only" means server sync was off or paused, not that it failed; failures
            // returned earlier.
            String status = serverSyncEnabled ? "ok" : "local-only";
            String message = "";
            if (serverSyncEnabled) {
                message = hasSavedReport ? "Včerejší GPS den je připravený a synchronizovaný." : "Včerejší GPS data jsou synchronizovaná; nebyl potřeba nový návrh výkazu.";
                if (catchUpCandidates > 0) {
                    message += " Dorovnáno starších dnů: " + catchUpUploaded + "/" + catchUpCandidates + ".";
                }
            } else {
                message = hasSavedReport ? "Včerejší GPS den je připravený lokálně." : "Noční kontrola proběhla lokálně.";
                if (catchUpCandidates > 0) {
                    message += " Připraveny jsou i starší lokální dny: " + catchUpCandidates + ".";
                }
            }
            GpsNightSyncStatus.saveSyncStatus(appContext, day, source, status, message, hasSavedReport, hasServerSync);
            return true;
        } catch (Exception e) {
            GpsNightSyncStatus.saveSyncStatus(appContext, day, source, "error",
                    DEFAULT_NIGHT_MESSAGE, hasSavedReport, hasServerSync);
            return false;
        }
    }
}
