/*
 * Checks that starting the application opens the route database file, and that a later start loads
 * rows already in its route_points table into RoutePointStore's in-memory list.
 */
package cz.solvaren.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.ContentValues;

import app.bridge.RoutePointStore;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FvApplicationTest {
  @Test public void startOpensRouteDatabaseAndLoadsStoredPoints() throws Exception {
    FvApplication app = TestHost.start();
    assertTrue(RoutePointStore.dbHelper.getReadableDatabase().isOpen());
    assertTrue(app.getDatabasePath("gps-current-route.db").exists());

    ContentValues row = new ContentValues();
    row.put("json", new JSONObject().put("lat", 50.1).put("time", 1000L).toString());
    RoutePointStore.dbHelper.getWritableDatabase().insert("route_points", null, row);
    // A second start rereads the table, so the inserted row appears as one parsed JSON object with
    // its latitude kept.
    TestHost.start();
    assertEquals(1, RoutePointStore.objects.size());
    assertEquals(50.1, ((JSONObject) RoutePointStore.objects.get(0)).getDouble("lat"), 0);
  }
}
