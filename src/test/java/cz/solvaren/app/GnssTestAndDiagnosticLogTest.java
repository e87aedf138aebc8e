/*
 * Drives the GNSS signal test through the page bridge of a freshly built MainActivity. Permission,
 * provider state, satellite status and a location are fed in through Robolectric's shadows. The
 * test then reads the JSON status the bridge returns and the diagnostic log. A last test writes
 * log entries directly for sixteen days and checks what the bridge returns for a single day and
 * for the recent view.
 */
package cz.solvaren.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.location.GnssStatus;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import app.bridge.GpsDiagnosticLog;
import app.bridge.NativeBridge;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLocationManager;

/** The 30-second GNSS signal test (J29) and the diagnostic log it writes to (J30). */
@RunWith(RobolectricTestRunner.class)
public class GnssTestAndDiagnosticLogTest {
  /**
   * The same application the activities run in, so permissions and provider settings set on it
   * reach the bridge.
   */
  private final Application app = RuntimeEnvironment.getApplication();

  private NativeBridge bridge() {
    // Each call builds and sets up a new MainActivity and returns its bridge.
    return Robolectric.buildActivity(MainActivity.class).setup().get().bridge;
  }

  @Test public void signalTestFindsSatellitesAndFixAndLogsResult() throws Exception {
    shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
    ShadowLocationManager location = shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE));
    location.setProviderEnabled(LocationManager.GPS_PROVIDER, true);
    NativeBridge bridge = bridge();
    // Start answers at once with "starting"; the state reads "running" only after the main looper
    // has run the queued work.
    assertEquals("starting", new JSONObject(bridge.startGpsSignalTest()).getString("state"));
    shadowOf(Looper.getMainLooper()).idle();
    assertEquals("running", new JSONObject(bridge.getGpsSignalTestStatus()).getString("state"));

    // Two GPS satellites at 30 and 40 dB-Hz, only the first used in the fix. The expected average
    // (30 + 40) / 2 = 35 and the used count of 1 follow from these.
    location.simulateGnssStatus(new GnssStatus.Builder()
        .addSatellite(GnssStatus.CONSTELLATION_GPS, 1, 30f, 45f, 90f, true, true, true, false, 0f, false, 0f)
        .addSatellite(GnssStatus.CONSTELLATION_GPS, 2, 40f, 45f, 90f, true, true, false, false, 0f, false, 0f).build());
    Location fix = new Location(LocationManager.GPS_PROVIDER);
    fix.setLatitude(50.08);
    fix.setLongitude(14.42);
    fix.setAccuracy(4f);
    fix.setTime(System.currentTimeMillis());
    location.simulateLocation(fix);
    // Advancing the looper the full 30 seconds ends the test, which turns what was collected into
    // the finished result.
    shadowOf(Looper.getMainLooper()).idleFor(30, TimeUnit.SECONDS);

    JSONObject status = new JSONObject(bridge.getGpsSignalTestStatus());
    assertEquals("finished", status.getString("state"));
    assertEquals("GPS funguje: telefon získal satelitní fix.", status.getString("message"));
    assertTrue(status.getBoolean("hasGpsFix"));
    assertEquals(2, status.getInt("satellitesVisible"));
    assertEquals(1, status.getInt("satellitesUsedInFix"));
    assertEquals(35.0, status.getDouble("averageCn0DbHz"), 0.01);

    // Even with a date that does not parse, the answer holds the entry the finished test wrote, as
    // its last element.
    JSONArray log = new JSONArray(bridge.getGpsDiagnosticLog("not-a-date"));
    JSONObject entry = log.getJSONObject(log.length() - 1);
    assertEquals("gnss_test", entry.getString("type"));
    assertEquals("finished", entry.getJSONObject("details").getString("state"));
  }

  /**
   * No permission is granted yet, so the run stops at permission_denied. With permission but GPS
   * off, it stops at gps_disabled. Both states appear after one looper idle.
   */
  @Test public void signalTestStopsWithoutPermissionOrWithGpsOff() throws Exception {
    NativeBridge bridge = bridge();
    bridge.startGpsSignalTest();
    shadowOf(Looper.getMainLooper()).idle();
    assertEquals("permission_denied", new JSONObject(bridge.getGpsSignalTestStatus()).getString("state"));

    shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
    shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE))
        .setProviderEnabled(LocationManager.GPS_PROVIDER, false);
    bridge.startGpsSignalTest();
    shadowOf(Looper.getMainLooper()).idle();
    assertEquals("gps_disabled", new JSONObject(bridge.getGpsSignalTestStatus()).getString("state"));
  }

  @Test public void diagnosticLogKeepsFourteenDaysAndAnswersByDayOrRecent() throws Exception {
    String[] dates = new String[16];
    SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
    // Sixteen entries at noon, one per day from 15 days back to today, each typed "t" plus its
    // days-back index.
    for (int i = 15; i >= 0; i--) {
      Calendar at = Calendar.getInstance();
      at.set(Calendar.HOUR_OF_DAY, 12);
      at.add(Calendar.DAY_OF_YEAR, -i);
      dates[i] = format.format(at.getTime());
      GpsDiagnosticLog.appendLog(app, at.getTimeInMillis(), "t" + i, "zpráva " + i, null);
    }
    NativeBridge bridge = bridge();
    // Yesterday's entry is still there but the one 14 days back is gone, so the log keeps today
    // and 13 earlier days.
    assertEquals("t1", new JSONArray(bridge.getGpsDiagnosticLog(dates[1])).getJSONObject(0).getString("type"));
    assertEquals("[]", bridge.getGpsDiagnosticLog(dates[14]));

    // A count of 0 still returns today alone, and 99 is capped at the 14 kept days.
    JSONObject recent = new JSONObject(bridge.getGpsDiagnosticRecent(0));
    assertEquals(1, recent.length());
    assertTrue(recent.has(dates[0]));
    assertEquals(14, new JSONObject(bridge.getGpsDiagnosticRecent(99)).length());
  }
}
