/*
 * Records GPS fixes as route points and turns them into visits, work intervals, vehicle sessions
 * and notification questions, then summarises and archives each day. addPoint takes every fix: it
 * rolls earlier days into the archive, filters the fix, appends it through RoutePointStore and
 * updates the stay candidate, the visits and the current* state in solvaren-gps-store.
 * buildSummary computes summaries on demand from the route, the visits and the work intervals;
 * getSummary uses it for the current day and rollOver for finished days. Writers synchronise on
 * DayRecordStore.class through synchronized static methods or explicit blocks, so nested calls
 * such as addPoint into rollOver re-enter one lock.
 */
package app.bridge;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.RemoteInput;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;

import app.alarms.ActivityClassifier;
import app.alarms.AlarmScheduler;
import app.alarms.NotificationHelper;

import cz.solvaren.app.GpsEndSuggestionReceiver;

import java.util.ArrayList;
import java.util.Collections;

import java.text.SimpleDateFormat;
import java.util.Collection;
import java.util.Date;
import java.util.Locale;
import java.util.Map;
import java.util.TreeSet;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The store of GPS days: the current day in prefs solvaren-gps-store and the route_points table,
 * finished days in the archive, deleted days as tombstones.
 */
public final class DayRecordStore {
    private DayRecordStore() {}

    // --- part 1: day data, archive and answers for the page ---
    //
    // Keys shared by both parts (prefs solvaren-gps-store unless named). Writers hold the lock
    // DayRecordStore.class, as NativeBridge does around its own steps. Readers take no lock:
    // GpsDaySync reads the store while holding its own class lock, and NativeBridge calls
    // GpsDaySync while holding this one.
    // - route: RoutePointStore (table route_points), points {time, lat, lon, segmentM, kind, ...};
    //   it holds the days not yet rolled into the archive. A point's day is its "time" (else "at").
    // - "visits": JSONArray {date, arrivedAt, leftAt, distanceKm, type:"place", label, address,
    //   company, customerName, lat, lon, durationMinutes}; may hold several unarchived dates.
    // - "workIntervals": [{startAt, endAt (0 = open), kind ("work" | "private", absent = work)}];
    //   "commuteCandidateActive" (boolean), "commuteCandidateStartedAt" (long).
    // - "pendingUnknownPlaces": JSONArray {id (String, e.g. "unknown-" + suggestedAt), suggestedAt
    //   (the 1103 extra), date, arrivedAt, leftAt, lat, lon, label, address, appPromptShownAt,
    //   answer ("" pending, "later" still listed; "work" | "named" | "private" | "ignore" done),
    //   answeredAt, type, customerName}. Part 2 appends; answerUnknownPlace(ctx, suggestedAt,
    //   answer, type, name) is the one core for the page and the notification (suggestedAt 0 =
    //   the place last shown on the page, else the newest pending one).
    // - "pendingUnknownWorksite": JSONObject text, written by a "work"/"named" answer, consumed
    //   once by loadPendingWorksite.
    // - "pendingProjectReturn": JSONObject text {projectId, projectTitle, projectPlace, kind
    //   ("complaint" | "new"), savedAt}, written by saveProjectReturn, consumed once by
    //   loadPendingProjectReturn.
    // - "endSuggestedAt", "endSuggestedEndAt", "endSuggestedExpiresAt": read into the summary.
    // - archive: solvaren-gps-archive <date> = {date, summary, visits, route};
    //   solvaren-gps-archive-summaries <date> = {date, summary, visits} (the snapshot).
    // - tombstones: solvaren-gps-deleted <date> = deletedAt (long). rollOver never archives them.
    // - rollOver(ctx, today) moves every day before today (route points, visits, the summary)
    //   into the archive; addPoint calls it when a fix falls on a new day, then resets its own
    //   recording keys.
    // - A pending place's arrivedAt is the arrivedAt of its visit, which its answer updates.

    private static final String STORE = "solvaren-gps-store";
    /**
     * String.matches requires the whole key to be four, two and two digits. The month and day
     * values themselves are not checked.
     */
    private static final String DATE_PATTERN = "\\d{4}-\\d{2}-\\d{2}";

    private static SharedPreferences prefs(Context context, String name) {
        return context.getSharedPreferences(name, Context.MODE_PRIVATE);
    }

    public static String todayDateKey() {
        return dateKey(System.currentTimeMillis());
    }

    // The day of an instant in the device's time zone.
    static String dateKey(long at) {
        // A fresh SimpleDateFormat per call, since one instance must not be shared between
        // threads. Locale.US keeps the digits ASCII and zero-padded, so date keys compare as text
        // in date order.
        return new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new Date(at));
    }

    static long pointTime(JSONObject point) {
        // "at" is read only when "time" is missing. A null point, or a point with neither key,
        // gives 0, which every caller treats as undated and skips.
        return point == null ? 0L : point.optLong("time", point.optLong("at", 0L));
    }

    static JSONObject parseObject(String text) {
        // Null, empty or invalid text gives an empty object instead of an exception, so callers
        // can read missing keys without checks.
        try { return new JSONObject(text == null || text.isEmpty() ? "{}" : text); } catch (JSONException ignored) { return new JSONObject(); }
    }

    /**
     * The current route. Each point is a copy, so a caller may change it and store the whole
     * route back with saveArray.
     */
    public static JSONArray readDay(SharedPreferences prefs) {
        RoutePointStore.load();
        JSONArray route = new JSONArray();
        // A copy of the list, so a writer on another thread cannot break the loop.
        for (Object point : RoutePointStore.objects.toArray()) {
            // String.valueOf followed by parseObject produces the copy. Null entries are dropped,
            // so indexes can differ from the stored list.
            if (point != null) route.put(parseObject(String.valueOf(point)));
        }
        return route;
    }

    public static synchronized void saveArray(SharedPreferences prefs, JSONArray points) {
        RoutePointStore.replaceAll(points);
    }

    public static JSONArray loadCurrentRoute(Context context) {
        return readDay(prefs(context, STORE));
    }

    public static JSONArray loadCurrentVisits(Context context) {
        return GpsDiagnosticLog.parseJsonArray(prefs(context, STORE).getString("visits", "[]"));
    }

    // The page's event list is the visit list.
    public static JSONArray loadEvents(Context context) {
        return loadCurrentVisits(context);
    }

    // The current day is the day of the oldest route point not yet archived, else today.
    static String currentDate(JSONArray route) {
        // Example: points at 23:50 yesterday and 00:10 today give yesterday's date, because
        // yesterday has not been rolled over yet. Undated points are ignored.
        long first = 0L;
        for (int i = 0; i < route.length(); i++) {
            long at = pointTime(route.optJSONObject(i));
            if (at > 0L && (first == 0L || at < first)) first = at;
        }
        return first > 0L ? dateKey(first) : todayDateKey();
    }

    // A manual mode holds only on the day it was set.
    static String manualMode(SharedPreferences prefs) {
        // Example: a private mode set yesterday reads as auto today, even before rollOver removes
        // its keys.
        return todayDateKey().equals(prefs.getString("manualClassificationDate", ""))
            ? prefs.getString("manualClassificationMode", "auto") : "auto";
    }

    /**
     * The summary of one day from its route points, visits and work intervals. Distances are
     * rounded to 0.1 km as in GpsDaySync. On the current day an open work interval runs until now
     * and makes the day active; on a finished day it ends with the day's last point.
     */
    static JSONObject buildSummary(SharedPreferences prefs, String date, JSONArray route, JSONArray visits, boolean current) {
        long now = System.currentTimeMillis();
        long startedAt = 0L;
        long endedAt = 0L;
        double distanceM = 0.0;
        int pointCount = 0;
        for (int i = 0; i < route.length(); i++) {
            JSONObject point = route.optJSONObject(i);
            long at = pointTime(point);
            // Only points whose time falls on the requested date count, so the same multi-day
            // route can be summarised for any one of its days.
            if (at <= 0L || !date.equals(dateKey(at))) continue;
            pointCount++;
            startedAt = startedAt == 0L ? at : Math.min(startedAt, at);
            endedAt = Math.max(endedAt, at);
            // A negative or missing segment length counts as zero.
            distanceM += Math.max(0.0, point.optDouble("segmentM", 0.0));
        }
        // Visit times set the day's span only when the date has no route points at all.
        if (pointCount == 0) {
            for (int i = 0; i < visits.length(); i++) {
                JSONObject visit = visits.optJSONObject(i);
                if (visit == null || !date.equals(visit.optString("date", ""))) continue;
                long arrivedAt = visit.optLong("arrivedAt", 0L);
                if (arrivedAt > 0L && (startedAt == 0L || arrivedAt < startedAt)) startedAt = arrivedAt;
                // A visit without leftAt ends at its arrival.
                endedAt = Math.max(endedAt, Math.max(arrivedAt, visit.optLong("leftAt", arrivedAt)));
            }
        }
        long workStartedAt = 0L;
        long workEndedAt = 0L;
        boolean workOpen = false;
        double workDistanceM = 0.0;
        JSONArray intervals = loadWorkIntervals(prefs);
        for (int i = 0; i < intervals.length(); i++) {
            JSONObject interval = intervals.optJSONObject(i);
            long start = interval == null ? 0L : interval.optLong("startAt", 0L);
            // Private intervals and intervals started on another date are skipped, so an interval
            // crossing midnight counts only for the day it started.
            if (start <= 0L || "private".equals(interval.optString("kind", "")) || !date.equals(dateKey(start))) continue;
            long end = interval.optLong("endAt", 0L);
            if (end <= 0L) {
                // workOpen stays false on a finished day, so an archived summary never reports a
                // running work interval.
                workOpen = workOpen || current;
                // Example: on a finished day, an open interval from 08:00 whose day ends with a
                // point at 17:30 is taken to end at 17:30. If the last point lies before 08:00, it
                // ends at 08:00.
                end = current ? now : Math.max(start, endedAt);
            }
            workStartedAt = workStartedAt == 0L ? start : Math.min(workStartedAt, start);
            workEndedAt = Math.max(workEndedAt, end);
            for (int j = 0; j < route.length(); j++) {
                JSONObject point = route.optJSONObject(j);
                long at = pointTime(point);
                // A point belongs to the interval when start < time <= end, so the point exactly
                // at the start adds nothing. The test uses time alone, across the whole route
                // passed in.
                if (at > start && at <= end) workDistanceM += Math.max(0.0, point.optDouble("segmentM", 0.0));
            }
        }
        // A private manual mode for today overrides an open work interval for both active and
        // factWorkPresentNow.
        boolean workNow = workOpen && !"private".equals(manualMode(prefs));
        long endSuggestedEndAt = prefs.getLong("endSuggestedEndAt", 0L);
        long endSuggestedExpiresAt = prefs.getLong("endSuggestedExpiresAt", 0L);
        // A suggestion is pending when one was made and its end time falls on this date. On the
        // current day it must also be unexpired, and an expiry of 0 never expires. Example: made
        // at 18:10 with expiry 19:10, it is gone from the current summary at 19:20 but stays in an
        // archived one.
        boolean endSuggestionPending = prefs.getLong("endSuggestedAt", 0L) > 0L && endSuggestedEndAt > 0L
            && date.equals(dateKey(endSuggestedEndAt))
            && (!current || endSuggestedExpiresAt <= 0L || endSuggestedExpiresAt > now);
        JSONObject summary = new JSONObject();
        try {
            summary.put("date", date);
            summary.put("startedAt", startedAt);
            summary.put("endedAt", endedAt);
            // Example: 12,345 m gives round(123.45) = 123, so 12.3 km.
            summary.put("distanceKm", Math.round(distanceM / 100.0) / 10.0);
            summary.put("workDistanceKm", Math.round(workDistanceM / 100.0) / 10.0);
            summary.put("routePointCount", pointCount);
            summary.put("active", workNow);
            summary.put("authorityMode", "facts");
            summary.put("factWorkPresentNow", workNow);
            summary.put("factWorkStartedAt", workStartedAt);
            // 0 marks a work interval still running; once it is closed this is its end.
            summary.put("factWorkEndedAt", workOpen ? 0L : workEndedAt);
            summary.put("endSuggestionPending", endSuggestionPending);
            summary.put("endSuggestedEndAt", endSuggestionPending ? endSuggestedEndAt : 0L);
        } catch (JSONException ignored) {
        }
        return summary;
    }

    public static JSONObject loadCurrentSummary(Context context) {
        JSONArray route = loadCurrentRoute(context);
        // The date follows the oldest unarchived point, so before rollOver runs the summary can
        // describe an earlier day than today.
        return buildSummary(prefs(context, STORE), currentDate(route), route, loadCurrentVisits(context), true);
    }

    /**
     * The current summary for the page, with the state the recording and the manual mode keep
     * (current*, manualClassification*, endSuggested*, commuteCandidate*), the work intervals and
     * the count of unanswered places.
     */
    public static JSONObject getSummary(Context context) {
        SharedPreferences prefs = prefs(context, STORE);
        JSONObject summary = loadCurrentSummary(context);
        try {
            for (Map.Entry<String, ?> entry : prefs.getAll().entrySet()) {
                String key = entry.getKey();
                // Keys already in the computed summary win, so a stored value never overwrites a
                // computed field such as endSuggestedEndAt.
                if (!summary.has(key) && (key.startsWith("current") || key.startsWith("manualClassification")
                        || key.startsWith("endSuggested") || key.startsWith("commuteCandidate"))) {
                    summary.put(key, entry.getValue());
                }
            }
            summary.put("classificationMode", manualMode(prefs));
            summary.put("workIntervals", loadWorkIntervals(prefs));
            int visitCount = 0;
            JSONArray visits = loadCurrentVisits(context);
            for (int i = 0; i < visits.length(); i++) {
                JSONObject visit = visits.optJSONObject(i);
                // Only visits on the summary's date count. Unarchived visits of other dates in the
                // list are left out.
                if (visit != null && summary.optString("date").equals(visit.optString("date", ""))) visitCount++;
            }
            summary.put("visitCount", visitCount);
            // Waiting places of every date are counted, including those put off with "later".
            summary.put("pendingUnknownPlaceCount", filterPendingPlaces(loadPendingPlaces(prefs)).length());
        } catch (JSONException ignored) {
        }
        return summary;
    }

    // --- stored days ---

    public static Collection<String> loadStoredDayDates(Context context) {
        // TreeSet sorts the yyyy-MM-dd keys as text, which is date order, and merges dates that
        // appear in both archives.
        TreeSet<String> dates = new TreeSet<>();
        for (String name : new String[] {"solvaren-gps-archive", "solvaren-gps-archive-summaries"}) {
            for (String key : prefs(context, name).getAll().keySet()) {
                if (key.matches(DATE_PATTERN)) dates.add(key);
            }
        }
        return dates;
    }

    /** {date, summary, visits, route} of an archived day, or {}. */
    public static JSONObject loadStoredDay(Context context, String date) {
        if (date == null) return new JSONObject();
        return parseObject(prefs(context, "solvaren-gps-archive").getString(date, "{}"));
    }

    /** {date, summary, visits} of an archived day without its route, or {}. */
    public static JSONObject loadStoredDaySnapshot(Context context, String date) {
        if (date == null) return new JSONObject();
        String snapshot = prefs(context, "solvaren-gps-archive-summaries").getString(date, "");
        // A day without a snapshot falls back to the full record, and that answer then includes
        // its route.
        return snapshot == null || snapshot.isEmpty() ? loadStoredDay(context, date) : parseObject(snapshot);
    }

    public static boolean isDayDeleted(Context context, String date) {
        return date != null && prefs(context, "solvaren-gps-deleted").contains(date);
    }

    /**
     * Leaves a tombstone and drops the day from the archive and the current data, so nothing
     * brings it back. As in saveFinalizedDay, a date that is not yyyy-MM-dd is ignored. No lock:
     * GpsDaySync calls it inside pushDay, holding its own.
     */
    public static void markDayDeleted(Context context, String date) {
        if (date == null || !date.matches(DATE_PATTERN)) return;
        // commit writes synchronously, so the tombstone is stored before the archive entries go.
        // rollOver checks it and never recreates the day.
        prefs(context, "solvaren-gps-deleted").edit().putLong(date, System.currentTimeMillis()).commit();
        prefs(context, "solvaren-gps-archive").edit().remove(date).commit();
        prefs(context, "solvaren-gps-archive-summaries").edit().remove(date).commit();
        SharedPreferences store = prefs(context, STORE);
        JSONArray route = readDay(store);
        JSONArray kept = new JSONArray();
        for (int i = 0; i < route.length(); i++) {
            long at = pointTime(route.optJSONObject(i));
            // Undated points are kept together with the points of other days.
            if (at <= 0L || !date.equals(dateKey(at))) kept.put(route.opt(i));
        }
        // The table is rewritten only when something was removed.
        if (kept.length() != route.length()) RoutePointStore.replaceAll(kept);
        // The pending places of the date go as well, so the page no longer asks about them.
        store.edit()
            .putString("visits", withoutDate(loadCurrentVisits(context), date).toString())
            .putString("pendingUnknownPlaces", withoutDate(loadPendingPlaces(store), date).toString())
            .commit();
    }

    /**
     * Null entries are dropped along with those of the date, while entries that carry no date are
     * kept.
     */
    static JSONArray withoutDate(JSONArray items, String date) {
        JSONArray kept = new JSONArray();
        for (int i = 0; i < items.length(); i++) {
            JSONObject item = items.optJSONObject(i);
            if (item != null && !date.equals(item.optString("date", ""))) kept.put(item);
        }
        return kept;
    }

    /**
     * Moves every day before today into the archive: its route points, its visits and its
     * summary (a day archived before gets the new points added). Deleted days are dropped. Work
     * intervals of those days (an open one ends with its day, as in its archived summary) and a
     * manual mode set on an earlier day end with them.
     */
    static synchronized void rollOver(Context context, String today) {
        SharedPreferences store = prefs(context, STORE);
        JSONArray route = readDay(store);
        JSONArray visits = loadCurrentVisits(context);
        TreeSet<String> days = new TreeSet<>();
        JSONArray keptRoute = new JSONArray();
        for (int i = 0; i < route.length(); i++) {
            long at = pointTime(route.optJSONObject(i));
            // yyyy-MM-dd keys compare as text in date order, so compareTo < 0 means an earlier
            // day. Undated points stay in the current route.
            if (at > 0L && dateKey(at).compareTo(today) < 0) days.add(dateKey(at));
            else keptRoute.put(route.opt(i));
        }
        JSONArray keptVisits = new JSONArray();
        for (int i = 0; i < visits.length(); i++) {
            JSONObject visit = visits.optJSONObject(i);
            String day = visit == null ? "" : visit.optString("date", "");
            // A visit with a malformed date stays in the current list instead of being archived.
            if (day.matches(DATE_PATTERN) && day.compareTo(today) < 0) days.add(day);
            else if (visit != null) keptVisits.put(visit);
        }
        // With no earlier day nothing is written, so calling this on every fix costs only the
        // reads.
        if (days.isEmpty()) return;
        try {
            for (String day : days) {
                // A deleted day's points and visits are still left out of keptRoute and
                // keptVisits, so they vanish instead of being archived.
                if (isDayDeleted(context, day)) continue;
                JSONObject stored = loadStoredDay(context, day);
                // The day's new points and visits are appended to any already archived for it, and
                // the record is rewritten with the merged lists.
                JSONArray dayRoute = stored.optJSONArray("route") == null ? new JSONArray() : stored.optJSONArray("route");
                JSONArray dayVisits = stored.optJSONArray("visits") == null ? new JSONArray() : stored.optJSONArray("visits");
                for (int i = 0; i < route.length(); i++) {
                    long at = pointTime(route.optJSONObject(i));
                    if (at > 0L && day.equals(dateKey(at))) dayRoute.put(route.opt(i));
                }
                for (int i = 0; i < visits.length(); i++) {
                    JSONObject visit = visits.optJSONObject(i);
                    if (visit != null && day.equals(visit.optString("date", ""))) dayVisits.put(visit);
                }
                // current=false makes open work intervals end with the day's last point in the
                // archived summary.
                JSONObject record = new JSONObject()
                    .put("date", day)
                    .put("summary", buildSummary(store, day, dayRoute, dayVisits, false))
                    .put("visits", dayVisits);
                // The snapshot string is taken before record.put adds the route to the same
                // object, so the snapshot holds no route.
                prefs(context, "solvaren-gps-archive-summaries").edit().putString(day, record.toString()).commit();
                prefs(context, "solvaren-gps-archive").edit().putString(day, record.put("route", dayRoute).toString()).commit();
            }
        } catch (JSONException ignored) {
            // On a JSON error the current route and visits are left untouched, so the days are
            // archived again on the next call.
            return;
        }
        // The route is replaced only after every day's archive entries have been committed.
        RoutePointStore.replaceAll(keptRoute);
        JSONArray intervals = loadWorkIntervals(store);
        JSONArray keptIntervals = new JSONArray();
        for (int i = 0; i < intervals.length(); i++) {
            JSONObject interval = intervals.optJSONObject(i);
            // An interval's day is its end, or its start while it is open. Example: started
            // yesterday at 22:00 and ended today at 01:00, it is kept; an interval opened
            // yesterday and never closed is dropped.
            long lastAt = interval == null ? 0L : interval.optLong("endAt", 0L) > 0L ? interval.optLong("endAt", 0L) : interval.optLong("startAt", 0L);
            if (interval != null && dateKey(lastAt).compareTo(today) >= 0) keptIntervals.put(interval);
        }
        SharedPreferences.Editor editor = store.edit()
            .putString("visits", keptVisits.toString())
            .putString("workIntervals", keptIntervals.toString());
        String manualDate = store.getString("manualClassificationDate", "");
        // A manual mode set before today expires here. The state it set goes with it, identified
        // by the manual_ prefix, while a state that addPoint set is kept.
        if (manualDate != null && !manualDate.isEmpty() && manualDate.compareTo(today) < 0) {
            editor.remove("manualClassificationMode").remove("manualClassificationDate").remove("manualClassificationSince");
            if (store.getString("currentStateCode", "").startsWith("manual_")) {
                editor.remove("currentStateCode").remove("currentStateLabel").remove("currentStateDetail").remove("currentStateSince");
            }
        }
        // commit instead of apply, so the visits and intervals are written before the lock is
        // released.
        editor.commit();
    }

    // The night run rolls the finished days into the archive before it builds yesterday's draft.
    public static void applySettings(Context context, JSONObject settings) {
        rollOver(context, todayDateKey());
    }

    // As GpsDaySync's own shortcut: finalized, synced and not reopened for review.
    public static boolean isDayFinalized(Context context, String date) {
        JSONObject day = GpsDaySync.loadFinalizedDay(context, date);
        // A day reopened for review counts as not finalized, even after it was synced.
        return day.optBoolean("finalized", false) && day.optBoolean("synced", false) && !day.optBoolean("reviewOpen", false);
    }

    public static void markSyncCompleted(Context context) {
        prefs(context, STORE).edit().putLong("fullSyncCompletedAt", System.currentTimeMillis()).apply();
    }

    // --- work intervals, commute candidate, route kinds ---

    // Nothing switches work intervals off yet; the key only leaves room for it.
    public static boolean isWorkTrackingEnabled(SharedPreferences prefs) {
        return prefs.getBoolean("workTrackingEnabled", true);
    }

    public static JSONArray loadWorkIntervals(SharedPreferences prefs) {
        return GpsDiagnosticLog.parseJsonArray(prefs.getString("workIntervals", "[]"));
    }

    /**
     * Appends one interval without merging it with others. endAt 0 stores it as open, and
     * openWorkInterval and buildSummary then treat it as running.
     */
    public static synchronized void saveWorkInterval(SharedPreferences prefs, long startAt, long endAt, String kind) {
        JSONArray intervals = loadWorkIntervals(prefs);
        try {
            intervals.put(new JSONObject().put("startAt", startAt).put("endAt", endAt).put("kind", kind));
        } catch (JSONException ignored) {
            return;
        }
        // apply writes in the background, but later reads through the same prefs object see the
        // new list at once.
        prefs.edit().putString("workIntervals", intervals.toString()).apply();
    }

    public static synchronized void clearCommuteCandidate(SharedPreferences prefs) {
        prefs.edit().remove("commuteCandidateActive").remove("commuteCandidateStartedAt").apply();
    }

    // A record starting at a time is the part of the route from that time on (0 = none).
    public static boolean hasRecordAt(SharedPreferences prefs, long at) {
        // Example: a route whose last point is at 10:00 has a record at 09:30 but not at 10:01.
        if (at <= 0L) return false;
        JSONArray route = readDay(prefs);
        for (int i = 0; i < route.length(); i++) {
            if (pointTime(route.optJSONObject(i)) >= at) return true;
        }
        return false;
    }

    public static synchronized void updateRecordKind(SharedPreferences prefs, long at, String kind) {
        if (!hasRecordAt(prefs, at)) return;
        JSONArray route = readDay(prefs);
        try {
            for (int i = 0; i < route.length(); i++) {
                JSONObject point = route.optJSONObject(i);
                // Every point from at onward gets the kind, replacing any kind it had before.
                if (pointTime(point) >= at) point.put("kind", kind);
            }
        } catch (JSONException ignored) {
            return;
        }
        RoutePointStore.replaceAll(route);
    }

    // --- unknown places, the worksite and the project return ---

    public static JSONArray loadPendingPlaces(SharedPreferences prefs) {
        return GpsDiagnosticLog.parseJsonArray(prefs.getString("pendingUnknownPlaces", "[]"));
    }

    // The places still waiting for an answer; one put off with "later" stays listed.
    public static JSONArray filterPendingPlaces(JSONArray places) {
        JSONArray pending = new JSONArray();
        for (int i = 0; i < places.length(); i++) {
            JSONObject place = places.optJSONObject(i);
            if (isWaiting(place)) pending.put(place);
        }
        return pending;
    }

    static boolean isWaiting(JSONObject place) {
        // A null place counts as answered.
        String answer = place == null ? "done" : place.optString("answer", "");
        return answer.isEmpty() || "later".equals(answer);
    }

    public static synchronized void setPendingPlaceTimestamp(SharedPreferences prefs, String id, String field, long at) {
        JSONArray places = loadPendingPlaces(prefs);
        for (int i = 0; i < places.length(); i++) {
            JSONObject place = places.optJSONObject(i);
            // Only the first entry with the id is updated. Without a match nothing is written.
            if (place == null || !place.optString("id", "").equals(id)) continue;
            try {
                place.put(field, at);
            } catch (JSONException ignored) {
                return;
            }
            prefs.edit().putString("pendingUnknownPlaces", places.toString()).apply();
            return;
        }
    }

    /**
     * Stores an answer to an unknown place and returns the place, or null when none waits. The
     * place is the one asked about at suggestedAt, or with 0 the one last shown on the page, else
     * the newest waiting one. "work" and "named" make the stay a work interval, name its visit
     * and leave the worksite for the page; "private" takes the visit out of the work places;
     * "later" keeps the place listed; "ignore" only closes it.
     */
    static synchronized JSONObject answerUnknownPlace(Context context, long suggestedAt, String answer, String type, String name) {
        SharedPreferences store = prefs(context, STORE);
        JSONArray places = loadPendingPlaces(store);
        JSONObject place = null;
        for (int i = 0; i < places.length(); i++) {
            JSONObject item = places.optJSONObject(i);
            if (!isWaiting(item)) continue;
            // With a suggestedAt, the last waiting place with that value wins. With 0, >= lets the
            // later of equal appPromptShownAt values win, so when no place was ever shown (all 0)
            // the last waiting place in the list is taken.
            boolean match = suggestedAt > 0L
                ? item.optLong("suggestedAt", 0L) == suggestedAt
                : place == null || item.optLong("appPromptShownAt", 0L) >= place.optLong("appPromptShownAt", 0L);
            if (match) place = item;
        }
        if (place == null) return null;
        // Answers are matched in lower case, so "Work" counts as work. Any answer other than blank
        // or "later" closes the place, even an answer that triggers nothing else.
        String safeAnswer = answer == null ? "" : answer.trim().toLowerCase(Locale.ROOT);
        String safeName = name == null ? "" : name.trim();
        long now = System.currentTimeMillis();
        long arrivedAt = place.optLong("arrivedAt", 0L);
        boolean work = "work".equals(safeAnswer) || "named".equals(safeAnswer);
        try {
            place.put("answer", safeAnswer);
            place.put("answeredAt", now);
            if (type != null && !type.trim().isEmpty()) place.put("type", type.trim());
            if (!safeName.isEmpty()) place.put("customerName", safeName);
            JSONArray visits = loadCurrentVisits(context);
            for (int i = 0; i < visits.length(); i++) {
                JSONObject visit = visits.optJSONObject(i);
                // The visit is found by equal arrivedAt, the value that openVisit gives both the
                // visit and its pending place.
                if (visit == null || arrivedAt <= 0L || visit.optLong("arrivedAt", 0L) != arrivedAt) continue;
                // A work answer without a name leaves the visit's label and customer unchanged.
                if (work && !safeName.isEmpty()) visit.put("customerName", safeName).put("label", safeName);
                if ("private".equals(safeAnswer)) visit.put("type", "private");
            }
            SharedPreferences.Editor editor = store.edit()
                .putString("pendingUnknownPlaces", places.toString())
                .putString("visits", visits.toString());
            // The worksite is a copy of the place with the name added, so a later change to the
            // place does not reach what loadPendingWorksite hands out.
            if (work) editor.putString("pendingUnknownWorksite", new JSONObject(place.toString()).put("name", safeName).toString());
            editor.commit();
        } catch (JSONException ignored) {
            return null;
        }
        // A stay that has not ended yet (leftAt 0) becomes an open work interval. saveWorkInterval
        // re-enters the same class lock.
        if (work && arrivedAt > 0L) saveWorkInterval(store, arrivedAt, place.optLong("leftAt", 0L), "work");
        return place;
    }

    /** The page's answer to the unknown place it showed last; returns the summary. */
    public static synchronized JSONObject answerPendingPlace(Context context, String answer, String type, String customerName) {
        // suggestedAt 0 selects the place the page showed last.
        JSONObject place = answerUnknownPlace(context, 0L, answer, type, customerName);
        JSONObject summary = getSummary(context);
        try {
            // answeredPlace is JSON null when no place was waiting.
            summary.put("answeredPlace", place == null ? JSONObject.NULL : place);
        } catch (JSONException ignored) {
        }
        return summary;
    }

    // Each is handed out once.
    public static synchronized JSONObject loadPendingWorksite(Context context) {
        return consume(context, "pendingUnknownWorksite");
    }

    public static synchronized JSONObject loadPendingProjectReturn(Context context) {
        return consume(context, "pendingProjectReturn");
    }

    static JSONObject consume(Context context, String key) {
        SharedPreferences store = prefs(context, STORE);
        JSONObject value = parseObject(store.getString(key, "{}"));
        // Removed with commit before returning, so a second call gets an empty object.
        store.edit().remove(key).commit();
        return value;
    }


    // --- part 2: recording fixes, places, visits, vehicle sessions and questions ---
    //
    // Recording keys, reset when a fix falls on a new day: routeLast{Lat,Lon,Time,Accuracy,
    // PointAt,Provider}, routeMileageAnchor{Lat,Lon,Time} (distance counts from it),
    // routeDistanceM, routeAccepted/RejectedSegments, routeLastRejectReason, routeWalkingChainM,
    // routeDrivingActive, "candidate" (the stay being watched: {lat, lon, arrivedAt, lastAt,
    // visitAt}), homeReturnAt, companyReturnAt, endSuggested*. current* describe the last fix.
    // A point of a connected vehicle carries vehicleId/Name/Plate and vehiclePhysicalConnected;
    // a session's start and end are points at the last position with vehicleConnectStart
    // (and vehicleSessionStartedAt) or vehicleDisconnectStop.

    private static final String[] RECORDING_KEYS = {"routeLastLat", "routeLastLon", "routeLastTime",
        "routeLastAccuracy", "routeLastPointAt", "routeLastProvider", "routeMileageAnchorLat",
        "routeMileageAnchorLon", "routeMileageAnchorTime", "routeDistanceM", "routeAcceptedSegments",
        "routeRejectedSegments", "routeLastRejectReason", "routeWalkingChainM", "routeDrivingActive",
        "candidate", "homeReturnAt", "companyReturnAt", "endSuggestedZone", "endSuggestedAt",
        "endSuggestedEndAt", "endSuggestedExpiresAt", "endSuggestedSource"};
    // A fix further from the last one than this speed allows is a jump and is dropped.
    private static final double JUMP_KMH = 250.0;
    // As in VehiclePreciseListener, which finds the stored point by this time: a fix time more
    // than 5 h off the clock is replaced by now.
    private static final long MAX_TIMESTAMP_DRIFT_MS = 18000000L;
    // An end-of-work suggestion stands this long; its alarm (2207) then withdraws the question.
    private static final long END_SUGGESTION_MS = 60L * 60L * 1000L;

    /**
     * Straight-line metres between two positions, through Location.distanceBetween.
     */
    static double distanceM(double lat1, double lon1, double lat2, double lon2) {
        float[] result = new float[1];
        Location.distanceBetween(lat1, lon1, lat2, lon2, result);
        return result[0];
    }

    static double round1(double value) {
        // Example: 12.34 becomes 12.3 and 12.36 becomes 12.4.
        return Math.round(value * 10.0) / 10.0;
    }

    static void appendPoint(JSONObject point) {
        RoutePointStore.load();
        // When the store is not ready the point is dropped without an error, and the caller
        // carries on.
        if (!RoutePointStore.isReady()) return;
        String json = point.toString();
        // The three lists stay in step with the table, as replaceAll keeps them.
        RoutePointStore.ids.add(Long.valueOf(RoutePointStore.insertRow(RoutePointStore.dbHelper.getWritableDatabase(), json)));
        RoutePointStore.jsonTexts.add(json);
        RoutePointStore.objects.add(point);
    }

    /**
     * Records one fix: it rolls a finished day into the archive, drops an inaccurate, stale or
     * jumping fix, stores the route point with its counted distance and vehicle, and follows
     * the motion, the matched place, the stay that becomes a visit, the work interval and the
     * questions (unknown place, end of work).
     */
    public static void addPoint(Context context, Location location, JSONObject config) {
        if (context == null || location == null) return;
        JSONObject cfg = config == null ? new JSONObject() : config;
        // The lock covers the whole fix. rollOver, saveWorkInterval and clearCommuteCandidate are
        // synchronized on the same class and re-enter it.
        synchronized (DayRecordStore.class) {
            SharedPreferences store = prefs(context, STORE);
            long now = System.currentTimeMillis();
            // Example: a fix stamped 6 h ago gets the current time, while a fix stamped 4 h ago
            // keeps its own time.
            long time = location.getTime() > 0L && Math.abs(now - location.getTime()) <= MAX_TIMESTAMP_DRIFT_MS ? location.getTime() : now;
            String date = dateKey(time);
            long lastAt = store.getLong("routeLastTime", 0L);
            // Only a later date triggers the rollover. A fix dated before the last one falls
            // through to the stale check below.
            if (lastAt > 0L && date.compareTo(dateKey(lastAt)) > 0) {
                rollOver(context, date);
                SharedPreferences.Editor reset = store.edit();
                for (String key : RECORDING_KEYS) reset.remove(key);
                reset.commit();
                // With lastAt 0 this fix becomes the day's first: no step, no counted distance,
                // and activity still.
                lastAt = 0L;
            }
            float accuracy = location.hasAccuracy() ? location.getAccuracy() : Float.NaN;
            double lat = location.getLatitude();
            double lon = location.getLongitude();
            // Without a stored last position the fix itself is the default, so the step comes out
            // as zero.
            double lastLat = store.getFloat("routeLastLat", (float) lat);
            double lastLon = store.getFloat("routeLastLon", (float) lon);
            long stepMs = lastAt > 0L ? time - lastAt : 0L;
            double step = lastAt > 0L ? distanceM(lastLat, lastLon, lat, lon) : 0.0;
            // Example: 2,000 m in 60 s is 2 km / (1/60 h) = 120 km/h. 5,000 m in 60 s is 300 km/h,
            // which is rejected as a jump.
            double speedKmh = stepMs > 0L ? step / 1000.0 / (stepMs / 3600000.0) : 0.0;
            // Order matters: a time that does not move forward is reported as stale before
            // accuracy or speed is looked at, since stepMs 0 would otherwise give speed 0.
            String reject = lastAt > 0L && stepMs <= 0L ? "stale"
                : !ActivityClassifier.isValidAccuracy(accuracy) ? "accuracy"
                : speedKmh > JUMP_KMH ? "jump" : "";
            if (!reject.isEmpty()) {
                // A rejected fix leaves routeLast* unchanged, so the next fix is compared with the
                // last accepted one.
                store.edit().putInt("routeRejectedSegments", store.getInt("routeRejectedSegments", 0) + 1)
                    .putString("routeLastRejectReason", reject).commit();
                GpsDiagnosticLog.appendLog(context, time, "point_rejected", "GPS bod zahozen: " + reject, null);
                return;
            }
            // Distance counts from the mileage anchor once the move is more than both fixes' noise.
            float lastAccuracy = store.getFloat("routeLastAccuracy", accuracy);
            // Measured from the anchor rather than from the last fix, so small steps under the
            // noise threshold add up until they exceed it.
            double fromAnchor = distanceM(store.getFloat("routeMileageAnchorLat", (float) lat),
                store.getFloat("routeMileageAnchorLon", (float) lon), lat, lon);
            boolean counted = lastAt > 0L && ActivityClassifier.isReliableAccuracy(fromAnchor, accuracy, lastAccuracy);
            // An uncounted fix stores segmentM 0, so summaries and vehicle trips never add its
            // jitter.
            double segmentM = counted ? fromAnchor : 0.0;
            String activity = lastAt > 0L ? ActivityClassifier.classifyActivity(step, stepMs) : "still";
            double walkChain = ActivityClassifier.estimateWalkDistance(activity, store.getFloat("routeWalkingChainM", 0f), step);
            activity = ActivityClassifier.refineActivity(activity, walkChain);
            // The classifier's "moving" is stored as driving. Other activities keep their own
            // name.
            String motion = "moving".equals(activity) ? "driving" : activity;
            JSONObject place = matchPlace(cfg, lat, lon);
            JSONObject candidate = parseObject(store.getString("candidate", "{}"));
            JSONArray visits = loadCurrentVisits(context);
            JSONObject visit = null;
            SharedPreferences.Editor editor = store.edit();
            try {
                JSONObject point = new JSONObject().put("time", time).put("lat", lat).put("lon", lon)
                    .put("accuracy", accuracy).put("provider", String.valueOf(location.getProvider()))
                    .put("segmentM", round1(segmentM)).put("speedKmh", round1(speedKmh)).put("motion", motion);
                JSONArray profiles = cfg.optJSONArray("vehicleProfiles");
                // Only a matched, connected session with a non-blank vehicle id stamps the point.
                JSONObject vehicle = BluetoothVehicleResolver.resolveActiveSession(context, profiles == null ? new JSONArray() : profiles);
                if (vehicle.optBoolean("matched", false) && vehicle.optBoolean("connected", false)
                        && !vehicle.optString("vehicleId", "").trim().isEmpty()) {
                    stampVehicle(point, vehicle).put("vehiclePhysicalConnected", vehicle.optBoolean("physicalConnected", false));
                }
                // The point is stored before the visit logic runs, and it is stored even if a
                // later step throws.
                appendPoint(point);

                if ("still".equals(activity)) {
                    // A stay begins at the fix before the first still step.
                    if (candidate.length() == 0) {
                        // A new stay starts at the previous fix's position and time, or at this
                        // fix on the day's first point.
                        candidate.put("lat", lastLat).put("lon", lastLon).put("arrivedAt", lastAt > 0L ? lastAt : time);
                    }
                    candidate.put("lastAt", time);
                    long arrivedAt = candidate.optLong("arrivedAt", time);
                    // visitAt links the candidate to its visit through the visit's arrivedAt.
                    visit = findVisit(visits, candidate.optLong("visitAt", 0L));
                    // A stay as long as the classifier's window becomes a visit.
                    if (visit == null && time - arrivedAt >= ActivityClassifier.getWindowMillis()) {
                        visit = openVisit(context, store, visits, candidate, place, time);
                        candidate.put("visitAt", arrivedAt);
                    }
                    // Example: arrived at 09:00, a still fix at 09:47 gives leftAt 09:47 and
                    // durationMinutes 47.
                    if (visit != null) visit.put("leftAt", time).put("durationMinutes", (time - arrivedAt) / 60000L);
                } else if (candidate.length() > 0) {
                    // A moving fix ends the stay. A stay shorter than the window has no visit, and
                    // its candidate is simply dropped.
                    JSONObject left = findVisit(visits, candidate.optLong("visitAt", 0L));
                    if (left != null) leaveVisit(context, store, left);
                    candidate = new JSONObject();
                }

                editor.putFloat("currentLat", (float) lat).putFloat("currentLon", (float) lon)
                    .putLong("currentLocationAt", time).putFloat("currentSpeedKmh", (float) round1(speedKmh))
                    .putString("currentMotion", motion);
                if (place != null) {
                    editor.putString("currentMatchedPlaceId", place.optString("id")).putString("currentMatchedPlaceLabel", place.optString("label"))
                        .putString("currentMatchedPlaceKind", place.optString("kind")).putString("currentMatchedPlaceCategory", place.optString("category"))
                        .putFloat("currentMatchedPlaceRadiusM", (float) place.optDouble("radiusM")).putFloat("currentMatchedPlaceDistanceM", (float) place.optDouble("distanceM"));
                } else {
                    editor.remove("currentMatchedPlaceId").remove("currentMatchedPlaceLabel").remove("currentMatchedPlaceKind")
                        .remove("currentMatchedPlaceCategory").remove("currentMatchedPlaceRadiusM").remove("currentMatchedPlaceDistanceM");
                }
                if (visit != null) {
                    // A visit without a kind reads as unknown for currentPlaceType.
                    editor.putString("currentPlaceLabel", visit.optString("label")).putString("currentPlaceType", visit.optString("kind", "unknown"));
                } else {
                    editor.remove("currentPlaceLabel").remove("currentPlaceType");
                }
                // A manual mode keeps the state it set for its day.
                if ("auto".equals(manualMode(store))) {
                    String code = visit != null ? "at_place" : motion;
                    String label = visit != null ? "Na místě • " + visit.optString("label")
                        : "driving".equals(motion) ? "Jízda" : "walking".equals(motion) ? "Chůze"
                        : "walk_candidate".equals(motion) ? "Pohyb" : "Stání";
                    // currentStateSince moves only when the state code changes, so it marks the
                    // start of the current state.
                    if (!code.equals(store.getString("currentStateCode", ""))) editor.putLong("currentStateSince", time);
                    editor.putString("currentStateCode", code).putString("currentStateLabel", label).putString("currentStateDetail", "");
                }
            } catch (JSONException ignored) {
            }
            // Counted for every accepted fix after the day's first.
            if (lastAt > 0L) editor.putInt("routeAcceptedSegments", store.getInt("routeAcceptedSegments", 0) + 1);
            // The anchor moves only when distance was counted, or on the day's first fix, which
            // starts it.
            if (counted || lastAt <= 0L) {
                editor.putFloat("routeMileageAnchorLat", (float) lat).putFloat("routeMileageAnchorLon", (float) lon).putLong("routeMileageAnchorTime", time);
            }
            // routeDistanceM adds the unrounded segment, while the point stores it rounded to 0.1
            // m. The candidate, the visits and the recording keys go out together in this one
            // commit.
            editor.putFloat("routeLastLat", (float) lat).putFloat("routeLastLon", (float) lon).putLong("routeLastTime", time)
                .putFloat("routeLastAccuracy", accuracy).putLong("routeLastPointAt", time)
                .putString("routeLastProvider", String.valueOf(location.getProvider()))
                .putFloat("routeDistanceM", (float) (store.getFloat("routeDistanceM", 0f) + segmentM))
                .putFloat("routeWalkingChainM", (float) walkChain)
                .putBoolean("routeDrivingActive", "driving".equals(motion))
                .putString("candidate", candidate.toString())
                .putString("visits", visits.toString())
                .commit();
        }
    }

    static JSONObject findVisit(JSONArray visits, long arrivedAt) {
        // arrivedAt 0 finds nothing, so a candidate without visitAt has no visit.
        for (int i = 0; arrivedAt > 0L && i < visits.length(); i++) {
            JSONObject visit = visits.optJSONObject(i);
            if (visit != null && visit.optLong("arrivedAt", 0L) == arrivedAt) return visit;
        }
        return null;
    }

    static JSONObject openWorkInterval(JSONArray intervals, String date) {
        // The search runs from the end, so the most recently added open interval of the date is
        // returned.
        for (int i = intervals.length() - 1; i >= 0; i--) {
            JSONObject item = intervals.optJSONObject(i);
            long startAt = item == null ? 0L : item.optLong("startAt", 0L);
            if (startAt > 0L && item.optLong("endAt", 0L) <= 0L && date.equals(dateKey(startAt))) return item;
        }
        return null;
    }

    /**
     * Turns a stay into a visit with the route distance since the last visit. An unknown place
     * is queued for the page and asked about (1103); at home, the company or a work place the
     * work interval, the commute candidate and the end-of-work suggestion follow.
     */
    static JSONObject openVisit(Context context, SharedPreferences store, JSONArray visits, JSONObject candidate,
            JSONObject place, long time) throws JSONException {
        long arrivedAt = candidate.optLong("arrivedAt", time);
        String date = dateKey(arrivedAt);
        long previousLeftAt = 0L;
        for (int i = 0; i < visits.length(); i++) {
            JSONObject item = visits.optJSONObject(i);
            long leftAt = item == null ? 0L : item.optLong("leftAt", 0L);
            // previousLeftAt is the latest leftAt of a visit on the same date that ended by this
            // arrival, or 0 when there is none.
            if (date.equals(item == null ? "" : item.optString("date", "")) && leftAt <= arrivedAt) previousLeftAt = Math.max(previousLeftAt, leftAt);
        }
        double distance = 0.0;
        for (Object item : RoutePointStore.objects) {
            long at = pointTime((JSONObject) item);
            // Example: the previous visit ended at 10:00 and this one starts at 10:40, so the
            // segments of points after 10:00 up to 10:40 make up its distanceKm. With no previous
            // visit, the distance counts from the day's start.
            if (at > previousLeftAt && at <= arrivedAt && date.equals(dateKey(at))) distance += Math.max(0.0, ((JSONObject) item).optDouble("segmentM", 0.0));
        }
        String label = place == null ? "Neznámé místo" : place.optString("label");
        String kind = place == null ? "unknown" : place.optString("kind");
        JSONObject visit = new JSONObject().put("date", date).put("arrivedAt", arrivedAt).put("leftAt", time)
            .put("distanceKm", Math.round(distance / 100.0) / 10.0).put("type", "place").put("label", label)
            .put("address", "").put("lat", candidate.optDouble("lat")).put("lon", candidate.optDouble("lon"))
            .put("durationMinutes", (time - arrivedAt) / 60000L).put("kind", kind)
            .put("category", place == null ? "unknown" : place.optString("category")).put("placeId", place == null ? "" : place.optString("id"));
        ArrayList<Object> sorted = new ArrayList<>();
        for (int i = 0; i < visits.length(); i++) sorted.add(visits.opt(i));
        sorted.add(visit);
        // The list is sorted with OrderComparator(1), and the sorted entries are written back over
        // the same array, so the caller's visits array changes in place.
        Collections.sort(sorted, new OrderComparator(1));
        for (int i = 0; i < sorted.size(); i++) visits.put(i, sorted.get(i));
        GpsDiagnosticLog.appendLog(context, time, "visit_start", "Návštěva • " + label, null);

        if (place == null) {
            JSONArray pending = loadPendingPlaces(store);
            // The id and suggestedAt both come from arrivedAt, which the notification carries back
            // and answerUnknownPlace matches against.
            pending.put(new JSONObject().put("id", "unknown-" + arrivedAt).put("suggestedAt", arrivedAt).put("date", date)
                .put("arrivedAt", arrivedAt).put("leftAt", 0L).put("lat", visit.optDouble("lat")).put("lon", visit.optDouble("lon"))
                .put("label", label).put("address", "").put("answer", ""));
            store.edit().putString("pendingUnknownPlaces", pending.toString()).commit();
            String since = new SimpleDateFormat("HH:mm", Locale.US).format(new Date(arrivedAt));
            // The buttons get request codes 11030 to 11034 in this order.
            postQuestion(context, "Faktury & Výkazy – neznámé místo", "Od " + since + " stojíš na neznámém místě. Byla to práce?", arrivedAt,
                new String[][] {{"GPS_UNKNOWN_WORK_CONFIRM", "Práce"}, {"GPS_UNKNOWN_WORK_NAMED", "Zakázka…"},
                    {"GPS_UNKNOWN_PRIVATE", "Soukromé"}, {"GPS_UNKNOWN_LATER", "Později"}, {"GPS_UNKNOWN_IGNORE", "Ignorovat"}});
            return visit;
        }
        // companyReturnAt is noted even when work tracking is switched off.
        if ("company".equals(kind)) store.edit().putLong("companyReturnAt", arrivedAt).commit();
        if (!isWorkTrackingEnabled(store)) return visit;
        JSONObject open = openWorkInterval(loadWorkIntervals(store), date);
        boolean commute = store.getBoolean("commuteCandidateActive", false);
        long commuteStartedAt = store.getLong("commuteCandidateStartedAt", 0L);
        if ("work".equals(kind) || "company".equals(kind)) {
            // The way from home to the first work place counts as work.
            if (commute && commuteStartedAt > 0L) {
                saveWorkInterval(store, commuteStartedAt, arrivedAt, "work");
                clearCommuteCandidate(store);
            }
            // An already open interval is not opened again, so several work places in one day
            // share a single interval.
            if (open == null) saveWorkInterval(store, arrivedAt, 0L, "work");
        } else if ("home".equals(kind)) {
            store.edit().putLong("homeReturnAt", arrivedAt).commit();
            if (commute && commuteStartedAt > 0L) {
                // A commute that started at home and ends at home is stored as private time.
                saveWorkInterval(store, commuteStartedAt, arrivedAt, "private");
                clearCommuteCandidate(store);
            }
            // Home after work, once a day: the work is suggested to end when the last place was left.
            long suggestedAt = store.getLong("endSuggestedAt", 0L);
            // Only while work is open, and only once per date: a suggestion made earlier the same
            // day blocks another.
            if (open != null && (suggestedAt <= 0L || !date.equals(dateKey(suggestedAt)))) {
                // Example: a site left at 16:30 and home reached at 16:55 give a suggested end of
                // 16:30.
                long endAt = previousLeftAt > 0L ? previousLeftAt : arrivedAt;
                long expiresAt = time + END_SUGGESTION_MS;
                store.edit().putString("endSuggestedZone", "home").putLong("endSuggestedAt", time).putLong("endSuggestedEndAt", endAt)
                    .putLong("endSuggestedExpiresAt", expiresAt).putString("endSuggestedSource", "gps-home-return").commit();
                String end = new SimpleDateFormat("HH:mm", Locale.US).format(new Date(endAt));
                postQuestion(context, "Faktury & Výkazy – konec práce?", "Jsi doma. Ukončit pracovní den v " + end + "?", endAt,
                    new String[][] {{"GPS_END_CONFIRM", "Ano, ukončit"}, {"GPS_END_REJECT", "Ještě pracuji"}});
                // Request code 2207 with FLAG_UPDATE_CURRENT, so a later suggestion replaces the
                // alarm still pending.
                AlarmScheduler.setIdleAlarm(context, expiresAt, PendingIntent.getBroadcast(context, 2207,
                    new Intent(context, GpsEndSuggestionReceiver.class), PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
            }
        }
        return visit;
    }

    // Leaving a visit: an unknown place's entry gets its end, and leaving home for the day opens
    // the commute candidate.
    static void leaveVisit(Context context, SharedPreferences store, JSONObject visit) throws JSONException {
        long arrivedAt = visit.optLong("arrivedAt", 0L);
        // A visit missing leftAt uses its arrival time.
        long leftAt = visit.optLong("leftAt", arrivedAt);
        JSONArray pending = loadPendingPlaces(store);
        for (int i = 0; i < pending.length(); i++) {
            JSONObject item = pending.optJSONObject(i);
            if (item != null && item.optLong("arrivedAt", 0L) == arrivedAt) {
                item.put("leftAt", leftAt);
                // The commit runs inside the loop, once for each matching entry.
                store.edit().putString("pendingUnknownPlaces", pending.toString()).commit();
            }
        }
        // Leaving home while no work interval is open for the day starts a commute candidate. The
        // next work or home visit in openVisit settles it.
        if ("home".equals(visit.optString("kind")) && isWorkTrackingEnabled(store) && !store.getBoolean("commuteCandidateActive", false)
                && openWorkInterval(loadWorkIntervals(store), dateKey(leftAt)) == null) {
            store.edit().putBoolean("commuteCandidateActive", true).putLong("commuteCandidateStartedAt", leftAt).commit();
        }
        GpsDiagnosticLog.appendLog(context, leftAt, "visit_end", "Odjezd • " + visit.optString("label"), null);
    }

    /**
     * Example: a radius of 5 gives 10, 150 gives 25, and 200 stays 200.
     */
    static double placeRadius(double radius) {
        // As in the service's status line: 150 m reads as 25 m, and no radius is under 10 m.
        return Math.max(10.0, Math.abs(radius - 150.0) < 0.001 ? 25.0 : radius);
    }

    /**
     * The place a position is in: home, the company or a known place whose radius (or a helper
     * point's) holds it, the nearest winning, by the rules of the service's status line. Returns
     * {id, label, kind, category, radiusM, distanceM}, or null.
     */
    static JSONObject matchPlace(JSONObject cfg, double lat, double lon) {
        // The default radius passes through placeRadius too, so a configured 150 becomes 25 here
        // as well.
        double base = placeRadius(cfg.optDouble("defaultPlaceRadiusM", 25.0));
        JSONArray places = new JSONArray();
        // Index 0 is home and index 1 the company, even when either is absent, because the loop
        // picks the kind by index.
        places.put(cfg.optJSONObject("gpsHome")).put(cfg.optJSONObject("gpsCompany"));
        JSONArray known = cfg.optJSONArray("gpsKnownPlaces");
        for (int i = 0; known != null && i < known.length(); i++) places.put(known.optJSONObject(i));
        JSONObject best = null;
        for (int i = 0; i < places.length(); i++) {
            JSONObject place = places.optJSONObject(i);
            if (place == null || place.isNull("lat") || place.isNull("lon")) continue;
            String category = place.optString("category", "").trim().toLowerCase(Locale.US);
            String label = place.optString("label", "").trim();
            String lower = label.toLowerCase(Locale.US);
            // Unknown places the app saved on its own do not count as known.
            if ("auto".equalsIgnoreCase(place.optString("source", "").trim()) && category.matches("unknown|unknown_pending|unknown_later|overnight_unknown")
                    && (!place.optString("unknownAttentionId", "").trim().isEmpty() || lower.matches("|neznámé místo|nezname misto|gps místo|gps misto"))) continue;
            double radius = placeRadius(place.optDouble("radiusM", base));
            double distance = distanceM(lat, lon, place.optDouble("lat"), place.optDouble("lon"));
            boolean inside = distance <= radius;
            JSONArray helpers = place.optJSONArray("helperPoints");
            for (int j = 0; helpers != null && j < helpers.length(); j++) {
                JSONObject helper = helpers.optJSONObject(j);
                if (helper == null || helper.isNull("lat") || helper.isNull("lon")) continue;
                double helperDistance = distanceM(lat, lon, helper.optDouble("lat"), helper.optDouble("lon"));
                // A helper's own radius defaults to the base clamped to 25–80 m. A helper wins
                // only if the main point misses or the helper is closer.
                if (helperDistance <= placeRadius(helper.optDouble("radiusM", Math.max(25.0, Math.min(80.0, base))))
                        && (!inside || helperDistance < distance)) {
                    distance = helperDistance;
                    inside = true;
                }
            }
            // The strict < keeps the earlier place on a tie, so home beats the company at equal
            // distance. A NaN distance never wins.
            if (!inside || !(distance < (best == null ? Double.MAX_VALUE : best.optDouble("distanceM")))) continue;
            String kind = i == 0 ? "home" : i == 1 ? "company" : place.optString("kind", "").trim().toLowerCase(Locale.US);
            try {
                // A place without an id gets home, company or known-N, with N counting from the
                // first known place. Only home gets a default category.
                best = new JSONObject().put("id", place.optString("id", i == 0 ? "home" : i == 1 ? "company" : "known-" + (i - 2)))
                    .put("label", !label.isEmpty() ? label : i == 0 ? "Domov" : i == 1 ? "Sídlo firmy" : "Místo")
                    .put("kind", kind).put("category", category.isEmpty() && i == 0 ? "home" : category)
                    .put("radiusM", radius).put("distanceM", round1(distance));
            } catch (JSONException ignored) {
            }
        }
        return best;
    }

    // A question on 1103 whose buttons answer through GpsQuestionActionReceiver with suggestedAt.
    static void postQuestion(Context context, String title, String text, long suggestedAt, String[][] actions) {
        // Without permission nothing is posted, although the caller has already saved the pending
        // place or the suggestion.
        if (!NotificationHelper.canPostNotifications(context)) return;
        Notification.Builder builder = NotificationHelper.newGpsQuestionBuilder(context, title, text)
            .setStyle(new Notification.BigTextStyle().bigText(text))
            .setContentIntent(NotificationHelper.buildMainActivityIntent(context))
            .setAutoCancel(true);
        // Each button's action is prefixed with cz.solvaren.app., so the receiver sees names such
        // as cz.solvaren.app.GPS_END_CONFIRM.
        for (int i = 0; i < actions.length; i++) {
            String action = "cz.solvaren.app." + actions[i][0];
            Notification.Action.Builder button = new Notification.Action.Builder(android.R.drawable.ic_dialog_info, actions[i][1],
                NotificationHelper.buildSuggestedGpsQuestionIntent(context, 11030 + i, action, suggestedAt));
            // The named answer carries the worksite name typed into the notification.
            if (action.endsWith("_NAMED")) button.addRemoteInput(new RemoteInput.Builder("gpsUnknownWorksiteName").setLabel("Název zakázky").build());
            builder.addAction(button.build());
        }
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // The fixed id 1103 means a new question replaces the one showing.
        if (manager != null) manager.notify(1103, builder.build());
    }

    // --- vehicle sessions ---

    static JSONObject stampVehicle(JSONObject point, JSONObject session) throws JSONException {
        // Returns the same point, so calls can chain further puts. The id is trimmed and the name
        // and plate are copied as they are.
        return point.put("vehicleId", session.optString("vehicleId", "").trim()).put("vehicleName", session.optString("vehicleName", ""))
            .put("vehiclePlate", session.optString("vehiclePlate", ""));
    }

    // A session's start or end point, at the last recorded position (none before the first fix).
    static JSONObject sessionPoint(JSONObject session, long at) throws JSONException {
        RoutePointStore.load();
        // Uses the newest point that has a position. The new point has segmentM 0, so it adds no
        // distance to summaries or trips.
        for (int i = RoutePointStore.objects.size() - 1; i >= 0; i--) {
            JSONObject last = (JSONObject) RoutePointStore.objects.get(i);
            if (last.has("lat") && last.has("lon")) {
                return stampVehicle(new JSONObject().put("time", at).put("lat", last.optDouble("lat")).put("lon", last.optDouble("lon"))
                    .put("segmentM", 0), session).put("vehiclePhysicalConnected", session.optBoolean("physicalConnected", false));
            }
        }
        return null;
    }

    // The points of a vehicle's latest session, newest first, back to its start point; empty when
    // its last point ended it.
    static ArrayList<JSONObject> sessionPoints(String vehicleId) {
        RoutePointStore.load();
        ArrayList<JSONObject> points = new ArrayList<>();
        for (int i = RoutePointStore.objects.size() - 1; i >= 0; i--) {
            JSONObject point = (JSONObject) RoutePointStore.objects.get(i);
            // Points of other vehicles are skipped, so interleaved sessions do not cut the search
            // short.
            if (!vehicleId.equals(point.optString("vehicleId", ""))) continue;
            if (point.optBoolean("vehicleDisconnectStop", false)) break;
            points.add(point);
            if (point.optBoolean("vehicleConnectStart", false)) break;
        }
        return points;
    }

    // The session the route shows open: that of the last vehicle point unless it ends it, with the
    // start its start point holds (0 without one).
    static JSONObject openVehicleSession() {
        RoutePointStore.load();
        for (int i = RoutePointStore.objects.size() - 1; i >= 0; i--) {
            JSONObject point = (JSONObject) RoutePointStore.objects.get(i);
            // Only the newest point that carries a vehicle id decides.
            if (point.optString("vehicleId", "").isEmpty()) continue;
            if (point.optBoolean("vehicleDisconnectStop", false)) return null;
            ArrayList<JSONObject> points = sessionPoints(point.optString("vehicleId"));
            // points cannot be empty here: the point just found has this id and no stop mark, so
            // sessionPoints adds it first.
            JSONObject first = points.get(points.size() - 1);
            try {
                // Without a start point, for example when the route begins mid-session,
                // sessionStartedAt is 0.
                return stampVehicle(new JSONObject(), point).put("sessionStartedAt",
                    first.optBoolean("vehicleConnectStart", false) ? first.optLong("vehicleSessionStartedAt", pointTime(first)) : 0L);
            } catch (JSONException ignored) {
                return null;
            }
        }
        return null;
    }

    /**
     * A Bluetooth vehicle joins the day. A different vehicle still open in the route is ended
     * first, counted as a direct switch in the health prefs.
     */
    public static void saveConnectedSession(long atMs, Context context, JSONObject session) {
        String vehicleId = session == null ? "" : session.optString("vehicleId", "").trim();
        if (context == null || vehicleId.isEmpty()) return;
        synchronized (DayRecordStore.class) {
            JSONObject open = openVehicleSession();
            // Nothing open, or the same vehicle, leaves nothing to end.
            if (open == null || vehicleId.equals(open.optString("vehicleId"))) return;
            recordSessionEnd(context, open, atMs, null);
            SharedPreferences health = prefs(context, "solvaren-gps-health");
            health.edit().putLong("vehicleDirectSwitchAt", atMs)
                .putInt("vehicleDirectSwitchCount", health.getInt("vehicleDirectSwitchCount", 0) + 1).apply();
        }
    }

    /** The start point of a vehicle session; the same session reported again keeps its one start. */
    public static void recordSessionStart(Context context, JSONObject session, long atMs, JSONObject config) {
        String vehicleId = session == null ? "" : session.optString("vehicleId", "").trim();
        if (context == null || vehicleId.isEmpty()) return;
        synchronized (DayRecordStore.class) {
            // A different vehicle still open is ended first. The call re-enters the same lock.
            saveConnectedSession(atMs, context, session);
            long startedAt = session.optLong("sessionStartedAt", atMs);
            JSONObject open = openVehicleSession();
            // Example: the same vehicle reported twice with sessionStartedAt 1000 adds one start
            // point, while a new start time adds a second.
            if (open != null && vehicleId.equals(open.optString("vehicleId")) && open.optLong("sessionStartedAt") == startedAt) return;
            try {
                JSONObject point = sessionPoint(session, atMs);
                // Before the day's first fix there is no position, so no start point is stored,
                // but the log entry still is.
                if (point != null) appendPoint(point.put("vehicleConnectStart", true).put("vehicleSessionStartedAt", startedAt));
            } catch (JSONException ignored) {
            }
            GpsDiagnosticLog.appendLog(context, atMs, "vehicle_session_start", "Auto připojeno • " + session.optString("vehicleName", vehicleId), null);
        }
    }

    /**
     * Ends a vehicle session: a vehicleDisconnectStop point at the last position, and the trip
     * (the session's points and their distance) into the logbook. A session already ended is left.
     */
    public static void recordSessionEnd(Context context, JSONObject session, long atMs, JSONObject config) {
        String vehicleId = session == null ? "" : session.optString("vehicleId", "").trim();
        if (context == null || vehicleId.isEmpty()) return;
        synchronized (DayRecordStore.class) {
            ArrayList<JSONObject> points = sessionPoints(vehicleId);
            // Empty when this vehicle's last point is a stop, so a second end adds no point and no
            // trip.
            if (points.isEmpty()) return;
            double meters = 0.0;
            long firstAt = atMs;
            for (JSONObject point : points) {
                meters += Math.max(0.0, point.optDouble("segmentM", 0.0));
                // firstAt starts at atMs and falls to the earliest dated point of the session.
                if (pointTime(point) > 0L) firstAt = Math.min(firstAt, pointTime(point));
            }
            JSONObject first = points.get(points.size() - 1);
            // The start is the session's own value, else the start point's, else the earliest
            // point.
            long startAt = session.optLong("sessionStartedAt", first.optLong("vehicleSessionStartedAt", 0L));
            if (startAt <= 0L) startAt = firstAt;
            try {
                JSONObject point = sessionPoint(session, atMs);
                if (point != null) appendPoint(point.put("vehicleDisconnectStop", true).put("vehiclePhysicalConnected", false));
                String mode = manualMode(prefs(context, STORE));
                // Example: segments of 1,200 m and 3,460 m give gpsKm 4.66, which the log entry
                // rounds to 4.7.
                JSONObject trip = stampVehicle(new JSONObject(), session).put("startAt", startAt).put("endAt", atMs)
                    .put("gpsKm", meters / 1000.0).put("kind", TripStore.normalizeKind(mode))
                    .put("source", "phone-gps-bluetooth");
                // The trip is filed under its start date, even when the session ends on the next
                // day.
                TripStore.saveTrips(context, dateKey(startAt), new JSONArray().put(trip));
                GpsDiagnosticLog.appendLog(context, atMs, "vehicle_session_end", "Auto odpojeno • "
                    + session.optString("vehicleName", vehicleId) + " • " + round1(meters / 1000.0) + " km", null);
            } catch (JSONException ignored) {
            }
        }
    }

    public static long getLastVehicleDisconnectStopAt(Context context) {
        synchronized (DayRecordStore.class) {
            RoutePointStore.load();
            for (int i = RoutePointStore.objects.size() - 1; i >= 0; i--) {
                JSONObject point = (JSONObject) RoutePointStore.objects.get(i);
                // The route is searched from the end, so this is the latest stop; 0 when none
                // exists.
                if (point.optBoolean("vehicleDisconnectStop", false)) return pointTime(point);
            }
            return 0L;
        }
    }

    // --- answers from the notifications, and the state for the service ---

    public static synchronized void saveProjectReturn(Context context, String projectId, String projectTitle, String projectPlace, String kind) throws JSONException {
        // A new project return overwrites one that has not been consumed yet.
        prefs(context, STORE).edit().putString("pendingProjectReturn", new JSONObject()
            .put("projectId", projectId == null ? "" : projectId).put("projectTitle", projectTitle == null ? "" : projectTitle)
            .put("projectPlace", projectPlace == null ? "" : projectPlace).put("kind", kind)
            .put("savedAt", System.currentTimeMillis()).toString()).commit();
    }

    /** The notification's answer to the unknown place asked about at suggestedAt. */
    public static void resolveUnknownVisit(long suggestedAt, Context context, String answer, String name) {
        // Nothing waiting to take the answer is a failed save, which the receiver reports.
        if (answerUnknownPlace(context, suggestedAt, answer, "", name) == null) throw new IllegalStateException("no pending place");
    }

    // Answers to the page's attention items, by id: {action, value, at}.
    public static synchronized void resolveAttention(Context context, String attentionId, String action, String value) throws JSONException {
        SharedPreferences store = prefs(context, STORE);
        JSONObject answers = parseObject(store.getString("attentionAnswers", "{}"));
        // Answers are stored by trimmed id, so a later answer for the same id replaces the earlier
        // one.
        answers.put(attentionId == null ? "" : attentionId.trim(), new JSONObject().put("action", action).put("value", value == null ? "" : value)
            .put("at", System.currentTimeMillis()));
        store.edit().putString("attentionAnswers", answers.toString()).commit();
    }

    // The current* state the last fix left, for the service's status line.
    public static JSONObject readSnapshot(Context context) {
        JSONObject snapshot = new JSONObject();
        for (Map.Entry<String, ?> entry : prefs(context, STORE).getAll().entrySet()) {
            try {
                // Every key starting with current is copied with its stored type, including the
                // currentState* keys.
                if (entry.getKey().startsWith("current")) snapshot.put(entry.getKey(), entry.getValue());
            } catch (JSONException ignored) {
            }
        }
        return snapshot;
    }

    // The day the current-day upload sends.
    public static JSONObject readPendingState(Context context) {
        JSONObject state = new JSONObject();
        try {
            // Only the date is sent: the oldest unarchived day, else today.
            state.put("date", currentDate(loadCurrentRoute(context)));
        } catch (JSONException ignored) {
        }
        return state;
    }
}
