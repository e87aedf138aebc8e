/*
 * Keeps a diagnostic event log in shared preferences, with one key per day holding a JSON array of
 * events. appendLog reads that day's array, keeps its newest 699 entries, appends the new event,
 * writes it back and then prunes so that only the 14 latest days remain. logEvent adds an event
 * without details, and clearDiagnosticLog removes every day.
 */
package app.bridge;

import android.content.Context;
import android.content.SharedPreferences;

import cz.solvaren.app.GpsTrackingService;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class GpsDiagnosticLog {
    public static JSONArray parseJsonArray(String raw) {
        try { return new JSONArray(raw == null ? "[]" : raw); } catch (JSONException ignored) { return new JSONArray(); }
    }

    // Keeps only the 14 newest per-day logs.
    public static void pruneOldLogs(SharedPreferences prefs) {
        // Only keys shaped like yyyy-MM-dd count as day logs; sorting them in reverse string order
        // puts the newest first because the format sorts like the dates.
        ArrayList<String> dates = new ArrayList<>();
        for (Map.Entry<String, ?> entry : prefs.getAll().entrySet()) {
            if (entry.getKey().matches("\\d{4}-\\d{2}-\\d{2}")) dates.add(entry.getKey());
        }
        Collections.sort(dates, Collections.reverseOrder());
        if (dates.size() <= 14) return;
        SharedPreferences.Editor editor = prefs.edit();
        for (int i = 14; i < dates.size(); i++) editor.remove(dates.get(i));
        editor.apply();
    }

    public static synchronized void appendLog(Context context, long at, String type, String message, JSONObject details) {
        if (context == null) return;
        // A time of zero or less is replaced by the current time.
        long resolvedAt = at > 0 ? at : System.currentTimeMillis();
        String date = new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new Date(resolvedAt));
        SharedPreferences prefs = context.getSharedPreferences("solvaren-gps-diagnostic-log", Context.MODE_PRIVATE);
        JSONArray items = parseJsonArray(prefs.getString(date, "[]"));
        JSONArray trimmed = new JSONArray();
        // Keeps at most 699 old entries so that adding the new one gives at most 700: with 700
        // stored, indices 1 to 699 are kept and the oldest is dropped.
        for (int i = Math.max(0, items.length() - 699); i < items.length(); i++) trimmed.put(items.opt(i));
        JSONObject item = new JSONObject();
        try {
            item.put("at", resolvedAt);
            item.put("type", type);
            item.put("message", message == null ? "" : message);
            // Details are left out when null or empty.
            if (details != null && details.length() > 0) item.put("details", details);
            trimmed.put(item);
        } catch (JSONException ignored) {}
        prefs.edit().putString(date, trimmed.toString()).apply();
        // Pruning follows each write, so the first event of a new day can push the oldest day out.
        pruneOldLogs(prefs);
    }

    public static synchronized void logEvent(GpsTrackingService context, long at, String type, String message) {
        appendLog(context, at, type, message, null);
    }

    public static synchronized void clearDiagnosticLog(Context context) {
        if (context == null) return;
        context.getSharedPreferences("solvaren-gps-diagnostic-log", Context.MODE_PRIVATE).edit().clear().apply();
    }
}
