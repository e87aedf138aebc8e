/*
 * Stores the state of the last night sync as one JSON object in shared preferences. saveSyncStatus
 * loads that object, overwrites its fields and updates the success fields only for status "ok" or
 * "local-only". isSyncCompleteFor reports success for a date only when that date was the last
 * success and the latest status is still a success.
 */
package app.bridge;

import android.content.Context;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class GpsNightSyncStatus {
    public static synchronized boolean isSyncCompleteFor(Context context, String date) {
        // Null or empty dates never count as synced.
        if (date == null || date.isEmpty()) return false;
        JSONObject status = loadSyncStatus(context);
        String state = status.optString("status", "");
        // A later run with a failing status makes this false even for the date that last
        // succeeded.
        return date.equals(status.optString("lastSuccessDate", ""))
                && ("ok".equals(state) || "local-only".equals(state));
    }

    public static synchronized void saveSyncStatus(Context context, String date, String source, String status, String message, boolean draftReady, boolean serverSynced) {
        // Merging into the loaded object keeps lastSuccessAt and lastSuccessDate from earlier runs
        // when this one fails.
        JSONObject current = loadSyncStatus(context);
        long now = System.currentTimeMillis();
        try {
            current.put("status", status);
            current.put("date", date == null ? "" : date);
            current.put("source", source);
            current.put("lastRunAt", now);
            current.put("draftReady", draftReady);
            current.put("serverSynced", serverSynced);
            current.put("message", message == null ? "" : message);
            // Only these two statuses count as success; any other value leaves the previous
            // success fields untouched.
            if ("ok".equals(status) || "local-only".equals(status)) {
                current.put("lastSuccessAt", now);
                current.put("lastSuccessDate", date == null ? "" : date);
            }
        } catch (JSONException ignored) {}
        context.getSharedPreferences("solvaren-gps-night-sync", Context.MODE_PRIVATE)
                .edit()
                .putString("status", current.toString())
                .apply();
    }

    public static synchronized JSONObject loadSyncStatus(Context context) {
        String raw = context.getSharedPreferences("solvaren-gps-night-sync", Context.MODE_PRIVATE)
                .getString("status", "{}");
        // Missing or unreadable data gives an empty object, which reads as never synced.
        try { return new JSONObject(raw == null ? "{}" : raw); } catch (JSONException ignored) { return new JSONObject(); }
    }
}
