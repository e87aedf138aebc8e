/*
 * Stores finished vehicle trips in a SQLite table through one lazily created helper shared by
 * every caller. saveTrips normalises each trip of a day, skipping open, zero-distance or
 * vehicle-less ones, and inserts it with replace on conflict as indexed columns plus a cleaned
 * JSON copy; loadTrips returns those JSON copies for a date range ordered by date, start and id.
 * getHelper, loadTrips and saveTrips are synchronized on the class.
 */
package app.bridge;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import org.json.JSONArray;
import org.json.JSONObject;

public abstract class TripStore {
    public static Context appContext;
    public static app.bridge.GpsRouteDatabaseHelper database;

    /**
     * Keeps the application context and builds the helper once; later calls return the same
     * instance whatever context they pass, and a null context gives null.
     */
    public static synchronized app.bridge.GpsRouteDatabaseHelper getHelper(Context context) {
        if (context == null) {
            return null;
        }
        if (appContext == null) {
            appContext = context.getApplicationContext();
        }
        if (database == null) {
            database =
                    new app.bridge.GpsRouteDatabaseHelper(
                            appContext, "vehicle-logbook.db", null, 1, 1);
        }
        return database;
    }

    public static synchronized JSONArray loadTrips(Context context, String from, String to) {
        JSONArray output = new JSONArray();
        SQLiteOpenHelper helper = getHelper(context);
        if (helper == null) {
            return output;
        }
        // Malformed dates fall back to the widest range; since yyyy-MM-dd sorts as text, a
        // reversed range is swapped.
        String start = from != null && from.matches("\\d{4}-\\d{2}-\\d{2}") ? from : "2000-01-01";
        String end = to != null && to.matches("\\d{4}-\\d{2}-\\d{2}") ? to : "2999-12-31";
        if (start.compareTo(end) > 0) {
            String temporary = start;
            start = end;
            end = temporary;
        }
        Cursor cursor =
                helper.getReadableDatabase()
                        .query(
                                "vehicle_trips",
                                new String[] {"json"},
                                "date>=? AND date<=?",
                                new String[] {start, end},
                                null,
                                null,
                                "date ASC, start_at ASC, trip_id ASC");
        // try-with-resources closes the cursor; rows whose json does not parse are skipped.
        try (Cursor records = cursor) {
            while (records.moveToNext()) {
                try {
                    output.put(new JSONObject(records.getString(0)));
                } catch (Exception ignored) {
                }
            }
        }
        return output;
    }

    /**
     * Anything other than private or work after trimming and lowercasing, including null, becomes
     * neutral.
     */
    public static String normalizeKind(String value) {
        String text = value == null ? "" : value.trim().toLowerCase();
        if ("private".equals(text)) {
            return "private";
        }
        if ("work".equals(text)) {
            return "work";
        }
        return "neutral";
    }

    public static synchronized void saveTrips(Context context, String date, JSONArray trips) {
        if (context == null
                || date == null
                || !date.matches("\\d{4}-\\d{2}-\\d{2}")
                || trips == null) {
            return;
        }
        SQLiteOpenHelper helper = getHelper(context);
        if (helper == null) {
            return;
        }
        SQLiteDatabase writable = helper.getWritableDatabase();
        // One transaction covers the whole day, committed only after the loop; errors on a single
        // row are caught inside and just skip that row.
        writable.beginTransaction();
        try {
            for (int i = 0; i < trips.length(); i++) {
                JSONObject source = trips.optJSONObject(i);
                if (source == null || source.optBoolean("open", false)) {
                    continue;
                }
                // Falls back from gpsKm to km to 0 and clamps negatives; the !(x > 0) test also
                // rejects NaN.
                double gpsKm = Math.max(0, source.optDouble("gpsKm", source.optDouble("km", 0)));
                if (!(gpsKm > 0)) {
                    continue;
                }
                String vehicleId = source.optString("vehicleId", "").trim();
                String vehicleName = source.optString("vehicleName", "").trim();
                String plate = source.optString("vehiclePlate", "").trim().toUpperCase();
                if (vehicleId.isEmpty() && vehicleName.isEmpty() && plate.isEmpty()) {
                    continue;
                }
                // Negative times clamp to 0 and end is never before start; a missing endAt equals
                // startAt.
                long start = Math.max(0, source.optLong("startAt", 0));
                long end = Math.max(start, source.optLong("endAt", start));
                String id = source.optString("tripId", "").trim();
                if (id.isEmpty()) {
                    // Derive a stable id from the vehicle and the trip's time span.
                    String stableVehicle = vehicleId.isEmpty() ? (plate.isEmpty() ? vehicleName : plate) : vehicleId;
                    id = "vehicle-trip:" + date + ":" + stableVehicle + ":" + start + ":" + end;
                }
                try {
                    // Copies the input through its text, overwrites the normalised fields and
                    // drops open and map-point fields, leaving the caller's object unchanged.
                    JSONObject safe = new JSONObject(source.toString());
                    safe.put("tripId", id);
                    safe.put("date", date);
                    safe.put("vehicleId", vehicleId);
                    safe.put("vehicleName", vehicleName);
                    safe.put("vehiclePlate", plate);
                    safe.put("startAt", start);
                    safe.put("endAt", end);
                    // Rounded to two decimals, e.g. 12.3456 becomes 12.35, and stored under both
                    // gpsKm and km.
                    safe.put("gpsKm", Math.round(gpsKm * 100.0) / 100.0);
                    safe.put("km", Math.round(gpsKm * 100.0) / 100.0);
                    safe.put("originalKind", normalizeKind(source.optString("originalKind", source.optString("kind", "neutral"))));
                    safe.put("source", source.optString("source", "phone-gps-bluetooth"));
                    safe.put("updatedAt", System.currentTimeMillis());
                    safe.remove("open");
                    safe.remove("mapPoints");
                    safe.remove("mapPointCount");
                    safe.remove("mapGeometryMode");
                    safe.remove("pointCount");
                    // The columns duplicate the normalised fields; loadTrips filters and sorts on
                    // date, start_at and trip_id.
                    ContentValues values = new ContentValues();
                    values.put("trip_id", id);
                    values.put("date", date);
                    values.put("vehicle_id", vehicleId);
                    values.put("vehicle_name", vehicleName);
                    values.put("vehicle_plate", plate);
                    values.put("start_at", start);
                    values.put("end_at", end);
                    values.put("gps_km", Math.round(gpsKm * 100.0) / 100.0);
                    values.put("original_kind", normalizeKind(source.optString("originalKind", source.optString("kind", "neutral"))));
                    values.put("json", safe.toString());
                    values.put("updated_at", System.currentTimeMillis());
                    writable.insertWithOnConflict(
                            "vehicle_trips",
                            null,
                            values,
                            SQLiteDatabase.CONFLICT_REPLACE);
                } catch (Exception ignored) {
                }
            }
            writable.setTransactionSuccessful();
        } finally {
            writable.endTransaction();
        }
    }
}
