/*
 * Mirrors the route_points table in memory as three lists that hold each row's id, JSON text and
 * parsed object. appContext and dbHelper must be set before any call does anything, as isReady
 * checks. load reads the table once in id order, and loadCurrentRoute then moves any route points
 * still kept in an older preferences key into the table. replaceAll rewrites the table and the
 * lists together inside one transaction.
 */
package app.bridge;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public abstract class RoutePointStore {
    public static final ArrayList ids = new ArrayList<>();
    public static final ArrayList objects = new ArrayList<>();
    public static Context appContext;
    public static GpsRouteDatabaseHelper dbHelper;
    public static final ArrayList jsonTexts = new ArrayList<>();

    public static synchronized void clearAll() {
        // Loading first makes sure the loaded flag is set, so a later load does not refill the
        // lists from the emptied table.
        load();
        if (!isReady()) return;
        dbHelper.getWritableDatabase().delete("route_points", null, null);
        ids.clear();
        jsonTexts.clear();
        objects.clear();
    }

    public static void load() {
        // Reads at most once while loaded stays true; the lists are cleared first so a read starts
        // from empty.
        if (loaded || !isReady()) return;
        ids.clear();
        jsonTexts.clear();
        objects.clear();
        // Ascending id gives the order in which points were inserted.
        Cursor cursor = dbHelper.getReadableDatabase().query("route_points", new String[] { "id", "json" }, null, null, null, null, "id ASC");
        try {
            while (cursor.moveToNext()) {
                long id = cursor.getLong(0);
                String json = cursor.getString(1);
                try {
                    ids.add(Long.valueOf(id));
                    jsonTexts.add(json);
                    objects.add(new JSONObject(json));
                } catch (Exception ignored) {}
            }
        } finally {
            cursor.close();
        }
        loaded = true;
    }

    /**
     * Set once load has read the table; replaceAll and clearAll leave it unchanged.
     */
    public static boolean loaded = false;

    public static long insertRow(SQLiteDatabase db, String json) {
        ContentValues values = new ContentValues();
        values.put("json", json);
        // insertOrThrow throws on failure, which in replaceAll skips setTransactionSuccessful so
        // the transaction rolls back.
        return db.insertOrThrow("route_points", null, values);
    }

    public static synchronized boolean isReady() {
        return appContext != null && dbHelper != null;
    }

    public static synchronized void openDatabase() {
        // Getting a writable database opens or creates the file, which runs the helper's onCreate
        // or onUpgrade when needed.
        if (isReady()) dbHelper.getWritableDatabase();
    }

    public static void loadCurrentRoute() {
        load();
        // Loading first means jsonTexts reflects the table when the migration decides whether to
        // import.
        migrateLegacyPrefs();
    }

    // Moves route points from the old preferences storage into the database.
    public static void migrateLegacyPrefs() {
        if (!isReady()) return;
        SharedPreferences prefs = appContext.getSharedPreferences("solvaren-gps-store", Context.MODE_PRIVATE);
        String legacy = prefs.getString("routePoints", "[]");
        // A stored value of "[]" or shorter counts as empty, and the key is simply removed.
        if (legacy == null || legacy.length() <= 2) {
            prefs.edit().remove("routePoints").apply();
            return;
        }
        // Legacy points are imported only when the table held no rows; otherwise they are dropped.
        // On a parse or insert error the method returns before removing the key, so the next call
        // tries again.
        if (jsonTexts.isEmpty()) {
            try { replaceAll(new JSONArray(legacy)); } catch (Exception ignored) { return; }
        }
        prefs.edit().remove("routePoints").apply();
    }

    /**
     * An element may be a JSON object or a JSON string; anything else becomes an empty object.
     */
    public static JSONObject getObjectAt(JSONArray source, int index) {
        JSONObject object = source.optJSONObject(index);
        if (object != null) return object;
        Object raw = source.opt(index);
        try { return new JSONObject(raw == null ? "{}" : String.valueOf(raw)); } catch (Exception ignored) { return new JSONObject(); }
    }

    /**
     * Deleting and reinserting in one transaction means the table is rewritten in full or, on an
     * exception, rolled back to its old rows.
     */
    public static void replaceAll(JSONArray source) {
        if (!isReady()) return;
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        db.beginTransaction();
        try {
            db.delete("route_points", null, null);
            ids.clear();
            jsonTexts.clear();
            objects.clear();
            for (int i = 0; i < source.length(); i++) {
                JSONObject point = getObjectAt(source, i);
                String json = point.toString();
                ids.add(Long.valueOf(insertRow(db, json)));
                jsonTexts.add(json);
                objects.add(point);
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }
}
