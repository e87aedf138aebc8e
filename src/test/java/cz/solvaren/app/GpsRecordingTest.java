/*
 * Holds the shared fixtures and the recording tests for the GPS core. Other tests import the place
 * coordinates, MIN, start and fix from here. start sets the default time zone so the current
 * instant reads as a chosen local hour, starts the app and grants location and notification
 * permissions. It also writes a config with a home, a work site and two other known places. Tests
 * feed fixes either through GpsTrackingService with a simulated LocationManager or straight into
 * DayRecordStore.addPoint. They read back the route, visits, summary, snapshot and rejection
 * counters, and restore the original zone afterwards.
 */
package cz.solvaren.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;

import app.bridge.DayRecordStore;
import app.bridge.NativeBridge;

import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Date;
import java.util.Locale;
import java.util.SimpleTimeZone;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

/** C9: the GPS core takes fixes and the day store records them; the recording rules. */
@RunWith(RobolectricTestRunner.class)
public class GpsRecordingTest {
  /**
   * Coordinates as {latitude, longitude}; HOME and SITE match the config's home and work site,
   * while UNKNOWN lies inside no configured place.
   */
  static final double[] HOME = {50.0800, 14.4000};
  static final double[] SITE = {50.1000, 14.4800};
  static final double[] UNKNOWN = {50.1200, 14.5200};
  /**
   * One minute in milliseconds, the unit the tests step fix times by.
   */
  static final long MIN = 60000L;

  private final TimeZone zone = TimeZone.getDefault();
  private Application app;
  private SharedPreferences store;
  private long t0;

  /** The app as it starts, with a config, and the clock's day set so that now is localHour. */
  static Application start(int localHour, String vehicleProfiles) throws Exception {
    // A service left running by an earlier test would take the refresh requests.
    GpsTrackingService.instance = null;
    long now = System.currentTimeMillis();
    // Picks the offset that makes now read exactly localHour:00 local: the distance, modulo one
    // day, from now's UTC time of day to the wanted hour. Example: now at 09:30 UTC with localHour
    // 12 gives 2.5 hours.
    long offset = Math.floorMod(localHour * 3600000L - now, 86400000L);
    // Offsets above 12 hours are moved down by a day into the range -12 to +12 hours, which also
    // fits the int the constructor takes; 20 hours becomes -4. The local time of day is the same
    // either way.
    TimeZone.setDefault(new SimpleTimeZone((int) (offset > 43200000L ? offset - 86400000L : offset), "Test"));
    Application app = TestHost.start();
    shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_BACKGROUND_LOCATION,
        Manifest.permission.POST_NOTIFICATIONS, Manifest.permission.BLUETOOTH_CONNECT);
    // Sklad has an explicit 100 m radius and a category; Pošta has no radius, so it takes
    // defaultPlaceRadiusM.
    JSONObject config = new JSONObject()
        .put("gpsTrackingEnabled", true).put("gpsBackgroundEnabled", true).put("defaultPlaceRadiusM", 25)
        .put("gpsHome", new JSONObject().put("lat", HOME[0]).put("lon", HOME[1]).put("radiusM", 50).put("label", "Domov"))
        .put("gpsKnownPlaces", new JSONArray()
            .put(new JSONObject().put("id", "site").put("lat", SITE[0]).put("lon", SITE[1]).put("radiusM", 60).put("label", "Stavba Libeň").put("kind", "work"))
            .put(new JSONObject().put("lat", 50.2000).put("lon", 14.3000).put("radiusM", 100).put("label", "Sklad").put("category", "material"))
            .put(new JSONObject().put("lat", 50.2100).put("lon", 14.3000).put("label", "Pošta")))
        .put("vehicleProfiles", new JSONArray(vehicleProfiles));
    // commit writes synchronously, so the config is in place before anything reads it.
    app.getSharedPreferences("solvaren-native", Context.MODE_PRIVATE).edit().putString("config", config.toString()).commit();
    return app;
  }

  static Location fix(double lat, double lon, float accuracy, long time) {
    Location location = new Location(LocationManager.GPS_PROVIDER);
    location.setLatitude(lat);
    location.setLongitude(lon);
    location.setAccuracy(accuracy);
    location.setTime(time);
    // The elapsed-realtime stamp comes from the current clock, while the wall time is the one the
    // test passes in.
    location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
    return location;
  }

  static double[] between(double[] a, double[] b) {
    // A plain average of the coordinates, enough to place a point midway over these short
    // distances.
    return new double[] {(a[0] + b[0]) / 2, (a[1] + b[1]) / 2};
  }

  @Before public void setUp() throws Exception {
    app = start(12, "[]");
    store = app.getSharedPreferences("solvaren-gps-store", Context.MODE_PRIVATE);
    // Seventy minutes back leaves room for the service test's 13 fixes at five-minute steps, the
    // last at t0 + 60 minutes, all before now.
    t0 = System.currentTimeMillis() - 70 * MIN;
  }

  @After public void restoreZone() {
    TimeZone.setDefault(zone);
  }

  private void add(double[] at, float accuracy, long time) {
    // Bypasses the service and rereads the stored config on every call.
    DayRecordStore.addPoint(app, fix(at[0], at[1], accuracy, time), NativeBridge.readGpsConfig(app));
  }

  private static JSONObject visit(JSONArray visits, int index) {
    // optJSONObject gives null for an index past the end instead of throwing.
    return visits.optJSONObject(index);
  }

  @Test public void serviceRecordsADayOfFixes() throws Exception {
    Intent sample = new Intent(app, GpsTrackingService.class).setAction("cz.solvaren.app.GPS_CORE_SAMPLE");
    ServiceController<GpsTrackingService> controller = Robolectric.buildService(GpsTrackingService.class, sample).create();
    // The test reaches the service's own LocationManager, so simulated fixes go to whatever the
    // service registered with it.
    LocationManager manager = controller.get().locationManager;
    shadowOf(manager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
    // Thirteen fixes five minutes apart: two at home, one on the way, three at the site, one on
    // the way, three at the unknown place, one on the way and two at home again.
    double[][] day = {HOME, HOME, between(HOME, SITE), SITE, SITE, SITE, between(SITE, UNKNOWN), UNKNOWN, UNKNOWN, UNKNOWN,
        between(UNKNOWN, HOME), HOME, HOME};
    NotificationManager notifications = app.getSystemService(NotificationManager.class);
    Notification question = null;
    for (int i = 0; i < day.length; i++) {
      // Advancing the main looper five minutes before each sample lets timed work due in between
      // run, matching the five-minute spacing of the fix times.
      shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(5));
      // Each sample is a new start command with a rising start id.
      controller.withIntent(sample).startCommand(0, i + 1);
      shadowOf(manager).simulateLocation(fix(day[i][0], day[i][1], 8f, t0 + i * 5 * MIN));
      shadowOf(Looper.getMainLooper()).idle();
      // Index 9 is the last fix at the unknown place, so the question is captured while that stay
      // is still the latest.
      if (i == 9) question = shadowOf(notifications).getNotification(1103);
    }

    JSONArray route = DayRecordStore.loadCurrentRoute(app);
    assertEquals(day.length, route.length());
    JSONArray visits = DayRecordStore.loadCurrentVisits(app);
    // Home, site, unknown place and home again; the midway fixes between places form no visit.
    assertEquals(4, visits.length());
    assertEquals("Domov", visit(visits, 0).getString("label"));
    assertEquals(t0, visit(visits, 0).getLong("arrivedAt"));
    // Home is left at its last fix, index 1, t0 + 5 minutes.
    assertEquals(t0 + 5 * MIN, visit(visits, 0).getLong("leftAt"));
    assertEquals("Stavba Libeň", visit(visits, 1).getString("label"));
    // The site fixes are indices 3 to 5, so arrival is t0 + 15 and departure t0 + 25 minutes; the
    // visit's distanceKm is expected near 6.2 km, within 0.3.
    assertEquals(t0 + 15 * MIN, visit(visits, 1).getLong("arrivedAt"));
    assertEquals(t0 + 25 * MIN, visit(visits, 1).getLong("leftAt"));
    assertEquals(6.2, visit(visits, 1).getDouble("distanceKm"), 0.3);
    assertEquals("Neznámé místo", visit(visits, 2).getString("label"));
    // The final home stay starts at index 11, t0 + 55 minutes.
    assertEquals(t0 + 55 * MIN, visit(visits, 3).getLong("arrivedAt"));

    // The summary: distance from the route, work from leaving home to now, and the end suggested
    // when the last place was left.
    JSONObject summary = DayRecordStore.loadCurrentSummary(app);
    double routeKm = 0;
    for (int i = 0; i < route.length(); i++) routeKm += route.getJSONObject(i).getDouble("segmentM") / 1000;
    // The summary distance is the route's segment sum in kilometres rounded to one decimal; 17.34
    // km would become 17.3.
    assertEquals(Math.round(routeKm * 10) / 10.0, summary.getDouble("distanceKm"), 0.001);
    assertTrue(summary.getDouble("distanceKm") > 15);
    assertTrue(summary.getDouble("workDistanceKm") > 10);
    // Work is counted from leaving home, the departure at t0 + 5 minutes.
    assertEquals(t0 + 5 * MIN, summary.getLong("factWorkStartedAt"));
    assertTrue(summary.getBoolean("endSuggestionPending"));
    // The suggested end is the last fix at the unknown place, index 9, t0 + 45 minutes.
    assertEquals(t0 + 45 * MIN, summary.getLong("endSuggestedEndAt"));

    // The unknown place was asked about with its answer buttons and is waiting for the page.
    assertNotNull(question);
    assertEquals(5, question.actions.length);
    assertEquals("cz.solvaren.app.GPS_UNKNOWN_WORK_CONFIRM", shadowOf(question.actions[0].actionIntent).getSavedIntent().getAction());
    // suggestedAt is the arrival at the unknown place, index 7, t0 + 35 minutes.
    assertEquals(t0 + 35 * MIN, shadowOf(question.actions[0].actionIntent).getSavedIntent().getLongExtra("suggestedAt", 0));
    assertEquals("gpsUnknownWorksiteName", question.actions[1].getRemoteInputs()[0].getResultKey());
    assertEquals(1, DayRecordStore.filterPendingPlaces(DayRecordStore.loadPendingPlaces(store)).length());

    // The foreground notification shows the place the last fix is at.
    Notification foreground = shadowOf(notifications).getNotification(1102);
    assertTrue(foreground.extras.getCharSequence(Notification.EXTRA_TEXT).toString().startsWith("🏠 Domov"));
    // The health store keeps the time of the last fix, index 12, t0 + 60 minutes.
    assertEquals(t0 + 60 * MIN, app.getSharedPreferences("solvaren-gps-health", Context.MODE_PRIVATE).getLong("lastFixAt", 0));
    controller.destroy();
  }

  /** A sample alarm after background tracking was turned off enters the foreground, then stops. */
  @Test public void aSampleAfterTrackingWasTurnedOffEntersTheForegroundAndStops() throws Exception {
    // put changes the returned config in place before it is written back with background tracking
    // off.
    JSONObject config = NativeBridge.readGpsConfig(app).put("gpsBackgroundEnabled", false);
    app.getSharedPreferences("solvaren-native", Context.MODE_PRIVATE).edit().putString("config", config.toString()).commit();
    Intent sample = new Intent(app, GpsTrackingService.class).setAction("cz.solvaren.app.GPS_CORE_SAMPLE");
    GpsTrackingService service = Robolectric.buildService(GpsTrackingService.class, sample).create().startCommand(0, 1).get();
    // Even with background tracking off, the service posts foreground notification 1102, then
    // stops itself and leaves the foreground.
    assertEquals(1102, shadowOf(service).getLastForegroundNotificationId());
    assertTrue(shadowOf(service).isStoppedBySelf());
    assertTrue(shadowOf(service).isForegroundStopped());
  }

  @Test public void inaccurateJumpingAndStaleFixesAreRejected() throws Exception {
    add(HOME, 10f, t0);
    // 120 m accuracy is rejected for accuracy.
    add(HOME, 120f, t0 + MIN);
    assertEquals("accuracy", store.getString("routeLastRejectReason", ""));
    // About 6 km in one minute is rejected as a jump.
    add(SITE, 10f, t0 + MIN);
    assertEquals("jump", store.getString("routeLastRejectReason", ""));
    // A fix dated t0, no later than the last accepted fix at t0, is rejected as stale.
    add(HOME, 10f, t0);
    assertEquals("stale", store.getString("routeLastRejectReason", ""));
    // Within the fixes' noise the point is kept but adds no distance.
    add(new double[] {HOME[0] + 0.0001, HOME[1]}, 20f, t0 + 2 * MIN);
    // 0.0001 degrees of latitude is about 11 m, inside the 20 m accuracy, so the point is kept as
    // the route's second entry but its segment counts zero metres.
    JSONArray route = DayRecordStore.loadCurrentRoute(app);
    assertEquals(2, route.length());
    assertEquals(0, route.getJSONObject(1).getDouble("segmentM"), 0);
    // Three rejections so far: accuracy, jump and stale.
    assertEquals(3, store.getInt("routeRejectedSegments", 0));
  }

  @Test public void aStayBecomesAVisitOnceItLastsTheWindowAndADriveEndsIt() throws Exception {
    add(SITE, 8f, t0);
    add(SITE, 8f, t0 + 4 * MIN);
    // Four minutes at the site is not yet a visit.
    assertEquals(0, DayRecordStore.loadCurrentVisits(app).length());
    add(SITE, 8f, t0 + 6 * MIN);
    // At six minutes the stay becomes a visit dated from its first fix, t0.
    JSONArray visits = DayRecordStore.loadCurrentVisits(app);
    assertEquals(1, visits.length());
    assertEquals(t0, visit(visits, 0).getLong("arrivedAt"));

    // About half of the roughly 6 km home-to-site distance, covered in five minutes, is read as
    // driving.
    add(between(SITE, HOME), 8f, t0 + 11 * MIN);
    assertEquals("driving", DayRecordStore.readSnapshot(app).getString("currentMotion"));
    // The visit closes at its last fix at the site, t0 + 6 minutes, not at the driving fix.
    assertEquals(t0 + 6 * MIN, visit(DayRecordStore.loadCurrentVisits(app), 0).getLong("leftAt"));
  }

  @Test public void aKnownPlaceIsMatchedWithinItsRadius() throws Exception {
    // Sklad has a 100 m radius; Pošta has none and takes the default 25 m.
    add(new double[] {50.2000 + 0.0007, 14.3000}, 8f, t0);
    // 0.0007 degrees of latitude is about 78 m, inside Sklad's 100 m radius.
    JSONObject state = DayRecordStore.readSnapshot(app);
    assertEquals("Sklad", state.getString("currentMatchedPlaceLabel"));
    assertEquals("material", state.getString("currentMatchedPlaceCategory"));
    // The same 78 m from Pošta is outside its default 25 m, so no place matches.
    add(new double[] {50.2100 + 0.0007, 14.3000}, 8f, t0 + 10 * MIN);
    assertFalse(DayRecordStore.readSnapshot(app).has("currentMatchedPlaceLabel"));
    // About 11 m from Pošta is inside 25 m.
    add(new double[] {50.2100 + 0.0001, 14.3000}, 8f, t0 + 20 * MIN);
    assertEquals("Pošta", DayRecordStore.readSnapshot(app).getString("currentMatchedPlaceLabel"));
  }

  @Test public void aFixAfterMidnightRollsTheDayIntoTheArchive() throws Exception {
    // The clock now reads 23:00 local, so a fix 61 minutes later falls after midnight.
    app = start(23, "[]");
    long now = System.currentTimeMillis();
    // SimpleDateFormat uses the default zone set by start, so these are local dates.
    String today = new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new Date(now));
    // Fixes at 22:50 and 22:56 make a six-minute stay at home on the old day.
    add(HOME, 8f, now - 10 * MIN);
    add(HOME, 8f, now - 4 * MIN);
    add(between(HOME, SITE), 8f, now + 61 * MIN);
    String tomorrow = new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new Date(now + 61 * MIN));
    assertFalse(today.equals(tomorrow));

    JSONObject archived = DayRecordStore.loadStoredDay(app, today);
    // The archived day keeps the two evening fixes and their one home visit.
    assertEquals(2, archived.getJSONArray("route").length());
    assertEquals(1, archived.getJSONArray("visits").length());
    assertEquals(1, DayRecordStore.loadCurrentRoute(app).length());
    assertEquals(tomorrow, DayRecordStore.readPendingState(app).getString("date"));
    // The new day's route holds only the after-midnight fix, carrying no distance from the
    // previous day's last point.
    assertEquals(0, DayRecordStore.loadCurrentRoute(app).getJSONObject(0).getDouble("segmentM"), 0);
  }
}
