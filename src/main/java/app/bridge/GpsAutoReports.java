/*
 * Builds one report per day from stored GPS visits, the day's route and its work summary, and
 * keeps the reports as a JSON array in shared preferences. tryNightAutoReport checks the
 * configured night time and then asks buildReportForDate for yesterday. buildReportForDate screens
 * the date, returns an already saved report if there is one, and otherwise calls
 * createNightReport. createNightReport filters the day's visits and merges nearby or same-named
 * stops through addOrMergeVisit. It picks the summary and route for the date and saves the result
 * through saveReport, which keeps one report per date and at most 45 in all.
 */
package app.bridge;

import android.content.Context;
import android.content.SharedPreferences;
import android.location.Location;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class GpsAutoReports {
    /**
     * Merges the visit into the first entry of visits that matches it, changing that entry in
     * place, and returns at once; if none matches, the visit object itself is appended. A match is
     * either the same real label with no conflicting company, customer or address, or any two
     * points within 180 m whose companies don't conflict.
     */
    public static void addOrMergeVisit(JSONArray visits, JSONObject visit) {
        String label = normalizeLabel(visit.optString("label", ""));
        String address = normalizeLabel(visit.optString("address", ""));
        String company = normalizeLabel(visit.optString("company", ""));
        String customer = normalizeLabel(visit.optString("customerName", ""));
        double lat = visit.optDouble("lat", Double.NaN);
        double lon = visit.optDouble("lon", Double.NaN);
        for (int i = 0; i < visits.length(); i++) {
            JSONObject item = visits.optJSONObject(i);
            if (item == null) continue;
            String itemLabel = normalizeLabel(item.optString("label", ""));
            String itemAddress = normalizeLabel(item.optString("address", ""));
            String itemCompany = normalizeLabel(item.optString("company", ""));
            String itemCustomer = normalizeLabel(item.optString("customerName", ""));
            // Both normalized labels must be non-empty, must not be either of the two fixed
            // generic labels checked here, and must be equal; generic labels never match by name.
            boolean sameLabel = !label.isEmpty() && !"neznámé místo".equals(label) && !"gps místo".equals(label) && !itemLabel.isEmpty() && !"neznámé místo".equals(itemLabel) && !"gps místo".equals(itemLabel) && label.equals(itemLabel);
            // A blank company, customer or address on either side counts as agreement, so only two
            // different non-blank values block the match.
            boolean safeIdentityMatch = sameLabel
                    && (company.isEmpty() || itemCompany.isEmpty() || company.equals(itemCompany))
                    && (customer.isEmpty() || itemCustomer.isEmpty() || customer.equals(itemCustomer))
                    && (address.isEmpty() || itemAddress.isEmpty() || address.equals(itemAddress));
            double itemLat = item.optDouble("lat", Double.NaN);
            double itemLon = item.optDouble("lon", Double.NaN);
            // Missing coordinates read as NaN, so distance is measured only when all four values
            // are finite; otherwise distance[0] stays 0.
            boolean coordinatesKnown = Double.isFinite(lat) && Double.isFinite(lon) && Double.isFinite(itemLat) && Double.isFinite(itemLon);
            float[] distance = new float[1];
            if (coordinatesKnown) Location.distanceBetween(lat, lon, itemLat, itemLon, distance);
            // A matching label only counts when the places are not known to be far apart.
            boolean sameArea = !coordinatesKnown || distance[0] <= 350.0F;
            // Matches on position alone and ignores labels: two stops 120 m apart with the same or
            // a blank company merge even under different names, while 200 m apart they need the
            // label match above.
            boolean sameCompanyPlaceName = coordinatesKnown && (company.isEmpty() || itemCompany.isEmpty() || company.equals(itemCompany)) && distance[0] <= 180.0F;
            if ((safeIdentityMatch && sameArea) || sameCompanyPlaceName) {
                long start = visit.optLong("arrivedAt", 0);
                long end = visit.optLong("leftAt", start);
                long itemStart = item.optLong("arrivedAt", start);
                long itemEnd = item.optLong("leftAt", itemStart);
                try {
                    // A time of 0 means unknown, so the earlier time is kept only when both are
                    // positive; otherwise max picks the one that is set, e.g. start 0 and
                    // itemStart 1000 give 1000.
                    item.put("arrivedAt", start > 0 && itemStart > 0 ? Math.min(start, itemStart) : Math.max(start, itemStart));
                    item.put("leftAt", Math.max(end, itemEnd));
                    // The stored count is treated as at least 1 before adding this visit, so the
                    // first merge into an entry gives 2.
                    item.put("visitCount", Math.max(1, item.optInt("visitCount", 1)) + 1);
                    // Durations are summed with any negative value counted as 0.
                    item.put("durationMinutes", Math.max(0, item.optInt("durationMinutes", 0)) + Math.max(0, visit.optInt("durationMinutes", 0)));
                    // Blank fields are filled from the new visit using its raw text, not the
                    // normalized form; fields already set are kept.
                    if (itemAddress.isEmpty() && !address.isEmpty()) item.put("address", visit.optString("address", ""));
                    if (itemCompany.isEmpty() && !company.isEmpty()) item.put("company", visit.optString("company", ""));
                    if (itemCustomer.isEmpty() && !customer.isEmpty()) item.put("customerName", visit.optString("customerName", ""));
                } catch (JSONException ignored) {}
                return;
            }
        }
        // New entries start with visitCount 1, which the merge branch then increases.
        try { visit.put("visitCount", 1); } catch (JSONException ignored) {}
        visits.put(visit);
    }

    /**
     * The checks run in order: feature enabled, date shaped like yyyy-MM-dd (only the digit
     * pattern is checked, not that the day exists), date not private, and date not in
     * recentReportSavedDates. Any failure gives null.
     */
    public static synchronized JSONObject buildReportForDate(Context context, String date, JSONObject settings) {
        if (!settings.optBoolean("gpsAutoReportEnabled", false)) return null;
        if (date == null || !date.matches("\\d{4}-\\d{2}-\\d{2}")) return null;
        if (isPrivateDate(date, settings)) return null;
        JSONArray recentSavedDates = settings.optJSONArray("recentReportSavedDates");
        if (recentSavedDates != null) {
            for (int i = 0; i < recentSavedDates.length(); i++) {
                if (date.equals(recentSavedDates.optString(i, ""))) return null;
            }
        }
        // A report already saved for the date is returned unchanged, so repeated calls for the
        // same day do not build a new one.
        JSONObject existing = findSavedReport(context, date);
        if (existing != null) return existing;
        return createNightReport(context, date, settings);
    }

    /**
     * Runs at most one report attempt per call; the default time 01:15 stands unless the setting
     * parses as a valid HH:MM.
     */
    public static synchronized void tryNightAutoReport(Context context, JSONObject settings) {
        if (!settings.optBoolean("gpsAutoReportEnabled", false)) return;
        int targetHour = 1;
        int targetMinute = 15;
        try {
            String[] parts = settings.optString("gpsAutoReportNightTime", "01:15").split(":");
            int parsedHour = Integer.parseInt(parts[0]);
            int parsedMinute = Integer.parseInt(parts[1]);
            if (parsedHour >= 0 && parsedHour <= 23 && parsedMinute >= 0 && parsedMinute <= 59) {
                targetHour = parsedHour;
                targetMinute = parsedMinute;
            }
        } catch (Exception ignored) {}
        Calendar now = Calendar.getInstance();
        int nowMinutes = now.get(Calendar.HOUR_OF_DAY) * 60 + now.get(Calendar.MINUTE);
        int targetMinutes = targetHour * 60 + targetMinute;
        // Minutes since midnight are compared: 01:15 is 75, so at 00:50 (50) nothing happens,
        // while any call from 01:15 to midnight goes on. Later calls that day get the saved report
        // back from buildReportForDate.
        if (nowMinutes < targetMinutes) return;
        buildReportForDate(context, yesterdayDate(), settings);
    }

    /**
     * Searches from the newest end; saveReport keeps at most one report per date, so the first hit
     * is the only one. A null or blank date gives null.
     */
    public static synchronized JSONObject findSavedReport(Context context, String date) {
        if (date == null || date.trim().isEmpty()) return null;
        JSONArray reports = loadSavedReports(context);
        for (int i = reports.length() - 1; i >= 0; i--) {
            JSONObject item = reports.optJSONObject(i);
            if (item != null && date.equals(item.optString("date", ""))) return item;
        }
        return null;
    }

    /**
     * Each call parses a fresh array, so changes to it are not stored until saveReport writes the
     * list back; missing or unreadable data gives an empty array.
     */
    public static synchronized JSONArray loadSavedReports(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("solvaren-gps-auto-reports", Context.MODE_PRIVATE);
        String stored = prefs.getString("reports", "[]");
        try { return new JSONArray(stored == null ? "[]" : stored); } catch (JSONException ignored) { return new JSONArray(); }
    }

    /**
     * Dates are compared as exact strings against the gpsPrivateDates array; a missing array means
     * no date is private.
     */
    public static boolean isPrivateDate(String date, JSONObject settings) {
        JSONArray privateDates = settings.optJSONArray("gpsPrivateDates");
        if (privateDates == null) return false;
        for (int i = 0; i < privateDates.length(); i++) {
            if (date.equals(privateDates.optString(i, ""))) return true;
        }
        return false;
    }

    /**
     * Null becomes "", and the text is trimmed and lower-cased with Czech locale rules so
     * comparisons ignore case and surrounding spaces.
     */
    public static String normalizeLabel(String value) {
        if (value == null) return "";
        return value.trim().toLowerCase(new Locale("cs", "CZ"));
    }

    /**
     * Unlike buildReportForDate, this builds and saves a new report even if one exists, and it may
     * run with auto reports disabled when the stored day has a pending end suggestion.
     */
    public static synchronized JSONObject createNightReport(Context context, String date, JSONObject settings) {
        if (date == null || !date.matches("\\d{4}-\\d{2}-\\d{2}")) return null;
        if (isPrivateDate(date, settings)) return null;
        JSONObject storedDaySummary = DayRecordStore.loadStoredDay(context, date).optJSONObject("summary");
        // A pending suggestion with a positive suggested end time lets the report through when the
        // feature is off or the day still looks active, and forces save mode.
        boolean fallbackSuggestion = storedDaySummary != null
                && storedDaySummary.optBoolean("endSuggestionPending", false)
                && storedDaySummary.optLong("endSuggestedEndAt", 0) > 0;
        if (!settings.optBoolean("gpsAutoReportEnabled", false) && !fallbackSuggestion) return null;
        JSONArray recentSavedDates = settings.optJSONArray("recentReportSavedDates");
        if (recentSavedDates != null) {
            for (int i = 0; i < recentSavedDates.length(); i++) {
                if (date.equals(recentSavedDates.optString(i, ""))) return null;
            }
        }
        // The stored day's visits replace the current visit list whenever that day has a visits
        // array; either way only entries dated for this day are used.
        JSONArray source = DayRecordStore.loadCurrentVisits(context);
        JSONObject storedDayForVisits = DayRecordStore.loadStoredDay(context, date);
        JSONArray storedVisits = storedDayForVisits.optJSONArray("visits");
        if (storedVisits != null) source = storedVisits;
        JSONArray dayVisits = new JSONArray();
        JSONArray places = new JSONArray();
        String homeLabel = settings.optJSONObject("gpsHome") != null
                ? settings.optJSONObject("gpsHome").optString("label", "Domov")
                : "Domov";
        long visitsStart = 0;
        long visitsEnd = 0;
        double maxSegmentKm = 0;
        for (int i = 0; i < source.length(); i++) {
            JSONObject visit = source.optJSONObject(i);
            if (visit == null || !date.equals(visit.optString("date", ""))) continue;
            dayVisits.put(visit);
            long visitStart = visit.optLong("arrivedAt", 0);
            long visitEnd = Math.max(visitStart, visit.optLong("leftAt", visitStart));
            // visitsStart becomes the earliest positive arrival; an early 0 is replaced by the
            // first positive value that follows.
            if (visitsStart == 0 || (visitStart > 0 && visitStart < visitsStart)) visitsStart = visitStart;
            if (visitEnd > visitsEnd) visitsEnd = visitEnd;
            // Keeps the largest single distanceKm, not the sum; it serves as the distance only
            // when no summary for the date exists.
            maxSegmentKm = Math.max(maxSegmentKm, visit.optDouble("distanceKm", 0));
            // Only "place" visits become places, and one whose label equals the home label,
            // ignoring case, is left out.
            if (!"place".equals(visit.optString("type", ""))) continue;
            String label = visit.optString("label", "").trim();
            if (!label.isEmpty() && label.equalsIgnoreCase(homeLabel.trim())) continue;
            JSONObject place = new JSONObject();
            try {
                place.put("label", label);
                place.put("address", visit.optString("address", ""));
                // The default company is used only when the visit has no company key.
                place.put("company", visit.optString("company", settings.optString("gpsDefaultCompany", "")));
                place.put("customerName", visit.optString("customerName", ""));
                // Missing coordinates become 0, so they count as finite in addOrMergeVisit: two
                // places without coordinates are 0 m apart and merge whenever their companies
                // don't conflict.
                place.put("lat", visit.optDouble("lat", 0));
                place.put("lon", visit.optDouble("lon", 0));
                place.put("arrivedAt", visitStart);
                place.put("leftAt", visitEnd);
            } catch (JSONException ignored) {}
            addOrMergeVisit(places, place);
        }
        JSONObject summary = DayRecordStore.loadCurrentSummary(context);
        JSONObject dayForSummary = DayRecordStore.loadStoredDay(context, date);
        JSONObject daySummary = dayForSummary.optJSONObject("summary");
        // The current summary is used when it belongs to this date; otherwise the stored day's
        // summary replaces it if present.
        if (!date.equals(summary.optString("date", "")) && daySummary != null) summary = daySummary;
        boolean factualMode = "facts".equals(summary.optString("authorityMode", ""));
        boolean stillActive = factualMode ? summary.optBoolean("factWorkPresentNow", false) : summary.optBoolean("active", false);
        // A day still in progress by its own summary gets no report yet, unless an end suggestion
        // is pending.
        if (date.equals(summary.optString("date", "")) && stillActive && !fallbackSuggestion) return null;
        JSONObject activeSummary = new JSONObject();
        JSONArray route = new JSONArray();
        long summaryStart = visitsStart;
        long summaryEnd = visitsEnd;
        double summaryDistance = maxSegmentKm;
        // With a summary for the date, the route comes from the current route if the current
        // summary is for this date, else from the stored day; without one the route stays empty
        // and a derived summary is built from the visit bounds.
        if (date.equals(summary.optString("date", ""))) {
            if (date.equals(DayRecordStore.loadCurrentSummary(context).optString("date", ""))) {
                JSONArray currentRoute = DayRecordStore.loadCurrentRoute(context);
                route = currentRoute != null ? currentRoute : new JSONArray();
            } else {
                JSONArray dayRoute = dayForSummary.optJSONArray("route");
                route = dayRoute != null ? dayRoute : new JSONArray();
            }
            if (factualMode) {
                // Summary times win, with the visit-based bounds as the fallback when a key is
                // absent.
                summaryStart = summary.optLong("factWorkStartedAt", summaryStart);
                summaryEnd = summary.optLong("factWorkEndedAt", summaryEnd);
            } else {
                summaryStart = summary.optLong("startedAt", summaryStart);
                summaryEnd = summary.optLong("endedAt", summaryEnd);
                // A pending suggested end replaces endedAt in the normal mode only.
                if (fallbackSuggestion) summaryEnd = summary.optLong("endSuggestedEndAt", summaryEnd);
            }
            // Prefers workDistanceKm, then distanceKm, then 0, replacing the largest-segment
            // value.
            summaryDistance = summary.optDouble("workDistanceKm", summary.optDouble("distanceKm", 0.0));
        } else {
            try {
                activeSummary.put("date", date);
                activeSummary.put("startedAt", summaryStart);
                activeSummary.put("endedAt", summaryEnd);
                activeSummary.put("distanceKm", summaryDistance);
                activeSummary.put("derived", true);
            } catch (JSONException ignored) {}
            summary = activeSummary;
        }
        // With no places, no positive distance and no route there is nothing to report, and
        // nothing is saved.
        if (places.length() == 0 && summaryDistance <= 0 && route.length() == 0) return null;
        JSONObject report = new JSONObject();
        try {
            // The random part makes each created report's id unique even for the same date.
            report.put("id", "gps-night-" + date + "-" + UUID.randomUUID().toString());
            report.put("date", date);
            report.put("createdAt", System.currentTimeMillis());
            report.put("mode", fallbackSuggestion || "save".equals(settings.optString("gpsAutoReportMode", "draft")) ? "save" : "draft");
            report.put("fallbackUnconfirmedEnd", fallbackSuggestion);
            report.put("source", "android-night");
            report.put("appMode", settings.optString("appMode", "business"));
            report.put("places", places);
            report.put("visits", dayVisits);
            report.put("route", route);
            report.put("summary", summary);
            report.put("startedAt", summaryStart);
            report.put("endedAt", summaryEnd);
            // Rounds to one decimal place: 12.345 becomes 123.45, rounds to 123, giving 12.3.
            report.put("distanceKm", Math.round(summaryDistance * 10.0) / 10.0);
        } catch (JSONException ignored) {}
        // Saving replaces any earlier report with the same date.
        saveReport(context, report);
        return report;
    }

    /**
     * Drops every stored report with the same date, appends this one at the end and keeps only the
     * 45 newest by insertion order. The write through apply() is asynchronous.
     */
    public static synchronized void saveReport(Context context, JSONObject report) {
        JSONArray reports = loadSavedReports(context);
        String date = report.optString("date", "");
        JSONArray next = new JSONArray();
        for (int i = 0; i < reports.length(); i++) {
            JSONObject item = reports.optJSONObject(i);
            if (item != null && !date.equals(item.optString("date", ""))) next.put(item);
        }
        next.put(report);
        while (next.length() > 45) {
            JSONArray trimmed = new JSONArray();
            // Keeps the last 45 entries; with 46 it copies indices 1 to 45, so one pass always
            // suffices.
            for (int i = next.length() - 45; i < next.length(); i++) trimmed.put(next.opt(i));
            next = trimmed;
        }
        context.getSharedPreferences("solvaren-gps-auto-reports", Context.MODE_PRIVATE)
                .edit()
                .putString("reports", next.toString())
                .apply();
    }

    /**
     * Yesterday in the device's default time zone, formatted with a fixed US locale so the digits
     * always match the yyyy-MM-dd pattern checked elsewhere.
     */
    public static String yesterdayDate() {
        Calendar calendar = Calendar.getInstance();
        calendar.add(Calendar.DAY_OF_YEAR, -1);
        return new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(calendar.getTime());
    }
}
