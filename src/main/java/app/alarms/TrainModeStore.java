/*
 * Keeps the transport mode and the train state as JSON text in one prefs file, and reads each key
 * afresh on every call. armHint writes the trainHint object; isHintArmed and matchesHint check it
 * against its age and a 250 m radius. startAutoTrain creates the autoTrain object, addStationPoint
 * and armStationExit extend it, and isAutoTrainActive ends it by age alone. getTrainHint merges
 * both objects with the computed flags into one answer. Each writer reads, changes and rewrites
 * the whole JSON string with apply.
 */
package app.alarms;

import android.content.Context;
import android.content.SharedPreferences;
import android.location.Location;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Transport mode (auto or train) and the train hints of the GPS day, in prefs
 * solvaren-gps-transport-v1. NativeBridge writes mode and changedAt there itself; the hint armed at
 * a rail station is kept under trainHint, the automatic train mode with its station points and
 * station exit under autoTrain.
 */
public abstract class TrainModeStore {
    private static final String PREFS = "solvaren-gps-transport-v1";

    /** A hint older than this is no longer armed. */
    private static final long HINT_MAX_AGE_MS = 3L * 60L * 60_000L;

    /** A position this close to the hint's station matches it. */
    private static final float HINT_RADIUS_M = 250.0f;

    /** Automatic train mode ends by itself after this long. */
    private static final long AUTO_TRAIN_MAX_MS = 6L * 60L * 60_000L;

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    private static JSONObject read(Context context, String key) {
        try {
            // A missing key parses as an empty object, and unparseable text also yields an empty
            // object, so callers always get a non-null JSONObject.
            return new JSONObject(prefs(context).getString(key, "{}"));
        } catch (Exception ignored) {
            return new JSONObject();
        }
    }

    private static JSONObject place(String stationId, double lat, double lon, long at) {
        // put throws for a NaN or infinite coordinate. The catch then returns the point without
        // that field and without the fields after it.
        JSONObject point = new JSONObject();
        try {
            point.put("stationId", stationId == null ? "" : stationId);
            point.put("lat", lat);
            point.put("lon", lon);
            point.put("at", at);
        } catch (JSONException ignored) {}
        return point;
    }

    public static String getMode(Context context) {
        // Any stored value other than exactly "train", including a missing key, reads as auto.
        return "train".equals(prefs(context).getString("mode", "auto")) ? "train" : "auto";
    }

    /** Anything but "train" sets auto. */
    public static String setMode(Context context, String mode) {
        // String.valueOf turns null into the text "null", so a null mode becomes auto. The match
        // ignores case and surrounding spaces, so " Train " becomes train.
        String normalized = "train".equalsIgnoreCase(String.valueOf(mode).trim()) ? "train" : "auto";
        // changedAt records every write, even one that leaves the mode unchanged.
        prefs(context).edit().putString("mode", normalized).putLong("changedAt", System.currentTimeMillis()).apply();
        return normalized;
    }

    public static JSONObject getTrainHint(Context context) {
        long now = System.currentTimeMillis();
        // The answer is the stored hint (stationId, lat, lon, at, startedAt, reason) plus derived
        // fields, so one object carries both the hint and the auto-train state.
        JSONObject hint = read(context, "trainHint");
        JSONObject auto = read(context, "autoTrain");
        JSONArray points = auto.optJSONArray("stationPoints");
        try {
            hint.put("armed", isHintArmed(context, now));
            hint.put("autoTrainActive", isAutoTrainActive(context, now));
            hint.put("autoTrainStartedAt", auto.optLong("startedAt", 0L));
            hint.put("stationPointCount", points == null ? 0 : points.length());
            // JSONObject.NULL keeps the stationExit key present when no exit has been armed,
            // instead of omitting it.
            hint.put("stationExit", auto.has("stationExit") ? auto.optJSONObject("stationExit") : JSONObject.NULL);
        } catch (JSONException ignored) {}
        return hint;
    }

    public static void armHint(Context context, String stationId, double lat, double lon, long now, String reason) {
        // A new hint replaces the earlier one as a whole, and its startedAt equals the point's at.
        JSONObject hint = place(stationId, lat, lon, now);
        try {
            hint.put("startedAt", now);
            hint.put("reason", reason == null ? "" : reason);
        } catch (JSONException ignored) {}
        prefs(context).edit().putString("trainHint", hint.toString()).apply();
    }

    public static long hintStartedAt(Context context) {
        return read(context, "trainHint").optLong("startedAt", 0L);
    }

    public static boolean isHintArmed(Context context, long now) {
        long startedAt = hintStartedAt(context);
        // now >= startedAt rejects a hint stamped in the future, for example after the clock moved
        // back. Example: a hint armed at 10:00 stays armed through 13:00 inclusive.
        return startedAt > 0L && now >= startedAt && now - startedAt <= HINT_MAX_AGE_MS;
    }

    /** True while the hint is armed and the position lies within HINT_RADIUS_M of its station. */
    public static boolean matchesHint(Context context, double lat, double lon, long now) {
        JSONObject hint = read(context, "trainHint");
        double hintLat = hint.optDouble("lat", Double.NaN);
        double hintLon = hint.optDouble("lon", Double.NaN);
        // A missing or non-numeric hint coordinate comes back as NaN from optDouble and makes the
        // match fail, as does an unarmed hint.
        if (!isHintArmed(context, now) || !Double.isFinite(hintLat) || !Double.isFinite(hintLon)
                || !Double.isFinite(lat) || !Double.isFinite(lon)) return false;
        float[] distance = new float[1];
        Location.distanceBetween(hintLat, hintLon, lat, lon, distance);
        // distanceBetween writes the distance in metres into distance[0].
        return distance[0] <= HINT_RADIUS_M;
    }

    /** Removes the hint on the given editor; the caller applies it. */
    public static void clearHint(SharedPreferences.Editor editor) {
        editor.remove("trainHint");
    }

    /** Removes the automatic train mode, its station points and exit; the caller applies it. */
    public static void clearAutoTrain(SharedPreferences.Editor editor) {
        editor.remove("autoTrain");
    }

    public static boolean isAutoTrainActive(Context context, long now) {
        long startedAt = read(context, "autoTrain").optLong("startedAt", 0L);
        // This is the same window test as the hint, with 6 h: started at 08:00, the mode stays
        // active through 14:00. A missing startedAt reads as 0 and is never active.
        return startedAt > 0L && now >= startedAt && now - startedAt <= AUTO_TRAIN_MAX_MS;
    }

    public static void startAutoTrain(Context context, long now) {
        // Starting replaces any previous autoTrain object, which drops earlier station points and
        // any armed exit.
        JSONObject auto = new JSONObject();
        try {
            auto.put("startedAt", now);
            auto.put("stationPoints", new JSONArray());
        } catch (JSONException ignored) {}
        prefs(context).edit().putString("autoTrain", auto.toString()).apply();
    }

    /**
     * Adds a station passed during automatic train mode and returns how many there are. The same
     * station seen again in a row counts once, so waiting at one station adds no points.
     */
    public static int addStationPoint(Context context, String stationId, double lat, double lon, long now) {
        JSONObject auto = read(context, "autoTrain");
        JSONArray points = auto.optJSONArray("stationPoints");
        if (points == null) points = new JSONArray();
        // On an empty array this asks for index -1, which optJSONObject answers with null, so the
        // first station is always added.
        JSONObject last = points.optJSONObject(points.length() - 1);
        String id = stationId == null ? "" : stationId;
        // A blank station id cannot be compared with the previous one, so it is always added.
        // Example: stations A, A, B, A give three points: A, B, A.
        if (last == null || id.isEmpty() || !id.equals(last.optString("stationId", ""))) {
            points.put(place(stationId, lat, lon, now));
        }
        try {
            auto.put("stationPoints", points);
        } catch (JSONException ignored) {}
        prefs(context).edit().putString("autoTrain", auto.toString()).apply();
        return points.length();
    }

    public static void armStationExit(Context context, String stationId, double lat, double lon, long now) {
        // Without startAutoTrain this writes an object that holds only stationExit.
        // isAutoTrainActive still reads that as inactive, because startedAt is absent.
        JSONObject auto = read(context, "autoTrain");
        try {
            auto.put("stationExit", place(stationId, lat, lon, now));
        } catch (JSONException ignored) {}
        prefs(context).edit().putString("autoTrain", auto.toString()).apply();
    }
}
