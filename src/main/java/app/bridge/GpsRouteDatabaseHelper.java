/*
 * Opens and builds one of two SQLite schemas, chosen by the variant number given to the
 * constructor. Variant 0 has a table of route points stored as JSON text; any other value has a
 * vehicle trips table with two indexes. On any version change the chosen table is dropped and
 * rebuilt, so its stored rows are lost.
 */
package app.bridge;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public final class GpsRouteDatabaseHelper extends SQLiteOpenHelper {
    /**
     * Selects the schema: 0 for route points, any other value for vehicle trips.
     */
    public final int variant;

    public GpsRouteDatabaseHelper(Context context, String name, SQLiteDatabase.CursorFactory factory, int version, int variant) {
        super(context, name, factory, version);
        this.variant = variant;
    }

    @Override
    public final void onCreate(SQLiteDatabase database) {
        switch (variant) {
            case 0:
                database.execSQL("CREATE TABLE route_points (id INTEGER PRIMARY KEY AUTOINCREMENT, json TEXT NOT NULL)");
                break;
            default:
                database.execSQL("CREATE TABLE vehicle_trips (" + "trip_id TEXT PRIMARY KEY," + "date TEXT NOT NULL," + "vehicle_id TEXT NOT NULL DEFAULT ''," + "vehicle_name TEXT NOT NULL DEFAULT ''," + "vehicle_plate TEXT NOT NULL DEFAULT ''," + "start_at INTEGER NOT NULL DEFAULT 0," + "end_at INTEGER NOT NULL DEFAULT 0," + "gps_km REAL NOT NULL DEFAULT 0," + "original_kind TEXT NOT NULL DEFAULT 'neutral'," + "json TEXT NOT NULL," + "updated_at INTEGER NOT NULL DEFAULT 0" + ")");
                // The indexes back lookups by date ordered by start time, and by vehicle id and
                // plate, then date.
                database.execSQL("CREATE INDEX vehicle_trips_date_idx ON vehicle_trips (date, start_at)");
                database.execSQL("CREATE INDEX vehicle_trips_vehicle_idx ON vehicle_trips (vehicle_id, vehicle_plate, date)");
                break;
        }
    }

    @Override
    public final void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion) {
        switch (variant) {
            case 0:
                database.execSQL("DROP TABLE IF EXISTS route_points");
                database.execSQL("CREATE TABLE route_points (id INTEGER PRIMARY KEY AUTOINCREMENT, json TEXT NOT NULL)");
                break;
            default:
                database.execSQL("DROP TABLE IF EXISTS vehicle_trips");
                onCreate(database);
                break;
        }
    }
}
