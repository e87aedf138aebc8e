/*
 * Follows vehicle sessions from the Bluetooth link to the logbook. A connect broadcast stores
 * activeVehicleSession in prefs and starts GpsTrackingService with a refresh action. The service
 * then records precise fixes, and a disconnect appends a stop point from which the bridge's
 * logbook builds one trip. Other cases cover a second car connecting without a disconnect, and
 * manual connect and disconnect through the bridge. The fixtures HOME, SITE, MIN, fix, between and
 * start come from GpsRecordingTest.
 */
package cz.solvaren.app;

import static cz.solvaren.app.GpsRecordingTest.HOME;
import static cz.solvaren.app.GpsRecordingTest.MIN;
import static cz.solvaren.app.GpsRecordingTest.SITE;
import static cz.solvaren.app.GpsRecordingTest.between;
import static cz.solvaren.app.GpsRecordingTest.fix;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.os.Looper;

import app.bridge.BluetoothVehicleResolver;
import app.bridge.DayRecordStore;
import app.bridge.NativeBridge;

import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Date;
import java.util.Locale;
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

/** C3: a car's Bluetooth link starts and ends a vehicle session; J22: the manual vehicle calls. */
@RunWith(RobolectricTestRunner.class)
public class VehicleSessionTest {
  /**
   * Captured before each test and put back afterwards, so a change to the default TimeZone does
   * not reach later tests in the same JVM.
   */
  private final TimeZone zone = TimeZone.getDefault();
  private Application app;

  @Before public void setUp() throws Exception {
    // One profile with Bluetooth enabled; its name and address match the device that the first
    // test connects.
    app = GpsRecordingTest.start(12, "[{\"id\":\"car1\",\"name\":\"Octavia\",\"plate\":\"1AB2345\","
        + "\"bluetoothName\":\"Octavia BT\",\"bluetoothAddress\":\"00:11:22:33:44:55\",\"bluetoothEnabled\":true}]");
  }

  @After public void restoreZone() {
    TimeZone.setDefault(zone);
  }

  private void link(BluetoothDevice car, String action) {
    app.sendBroadcast(new Intent(action).putExtra(BluetoothDevice.EXTRA_DEVICE, car));
    // Idling the main looper lets the registered receivers handle the broadcast before the caller
    // checks state.
    shadowOf(Looper.getMainLooper()).idle();
  }

  @Test public void carConnectStartsASessionAndDisconnectLogsTheTrip() throws Exception {
    long now = System.currentTimeMillis();
    // A fix at HOME ten minutes earlier gives the route a point before the session starts.
    DayRecordStore.addPoint(app, fix(HOME[0], HOME[1], 8f, now - 10 * MIN), NativeBridge.readGpsConfig(app));
    BluetoothDevice car = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:11:22:33:44:55");
    // The shadow device's name is set to the profile's bluetoothName.
    shadowOf(car).setName("Octavia BT");
    link(car, BluetoothDevice.ACTION_ACL_CONNECTED);
    JSONObject session = BluetoothVehicleResolver.readPrefsJson(app, "activeVehicleSession");
    assertTrue(session.getBoolean("physicalConnected"));
    assertEquals("car1", session.getString("vehicleId"));

    // The service, asked to refresh, switches to the precise car mode.
    Intent refresh = shadowOf(app).getNextStartedService();
    // getNextStartedService returns the intent the connect handling passed to startService.
    assertEquals("cz.solvaren.app.GPS_VEHICLE_PRECISE_REFRESH", refresh.getAction());
    // The service is only created here, so the GPS provider can be enabled before startCommand;
    // the precise car mode is then checked after that command.
    ServiceController<GpsTrackingService> controller = Robolectric.buildService(GpsTrackingService.class, refresh).create();
    LocationManager manager = controller.get().locationManager;
    shadowOf(manager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
    controller.startCommand(0, 1);
    assertTrue(app.getSharedPreferences("solvaren-gps-health", Context.MODE_PRIVATE).getBoolean("vehiclePreciseTracking", false));
    Notification foreground = shadowOf(app.getSystemService(NotificationManager.class)).getNotification(1102);
    // Foreground notification 1102 leads with the car label, then the vehicle's name and plate.
    assertTrue(foreground.extras.getCharSequence(Notification.EXTRA_TEXT).toString().startsWith("🚗 AUTO • Octavia • 1AB2345"));

    double[][] drive = {HOME, between(HOME, SITE), SITE};
    for (int i = 0; i < drive.length; i++) {
      shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(1));
      // Fix times are now minus 6, 3 and 0 minutes for i = 0, 1 and 2. Each fix follows a
      // one-minute advance of the looper clock.
      shadowOf(manager).simulateLocation(fix(drive[i][0], drive[i][1], 6f, now - (6 - 3 * i) * MIN));
      shadowOf(Looper.getMainLooper()).idle();
    }
    link(car, BluetoothDevice.ACTION_ACL_DISCONNECTED);

    JSONArray route = DayRecordStore.loadCurrentRoute(app);
    JSONObject last = route.getJSONObject(route.length() - 1);
    // The disconnect appends a stop point at the end; the point before it is the last fix, tagged
    // as precise.
    assertTrue(last.getBoolean("vehicleDisconnectStop"));
    assertTrue(route.getJSONObject(route.length() - 2).getBoolean("vehiclePrecise"));
    assertEquals(last.getLong("time"), DayRecordStore.getLastVehicleDisconnectStopAt(app));
    assertEquals(1, GpsTrackingService.collectorStatus(app).getInt("vehicleDisconnectStopCountToday"));
    NativeBridge bridge = Robolectric.buildActivity(MainActivity.class).setup().get().bridge;
    String today = new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new Date(now));
    // Both ends of the range are today in the default zone, so exactly one trip is expected.
    JSONArray trips = new JSONArray(bridge.getVehicleLogbookTrips(today, today));
    assertEquals(1, trips.length());
    assertEquals("car1", trips.getJSONObject(0).getString("vehicleId"));
    // About 6.1 km, within 0.2, along HOME, the midpoint and SITE; the value depends on
    // GpsRecordingTest's coordinates.
    assertEquals(6.1, trips.getJSONObject(0).getDouble("gpsKm"), 0.2);
    // The trip starts at the session start, not at the first fix.
    assertEquals(session.getLong("sessionStartedAt"), trips.getJSONObject(0).getLong("startAt"));
    // Destroying the controller stops the service, which otherwise would keep running into the
    // next test.
    controller.destroy();
  }

  @Test public void anotherCarWithoutADisconnectEndsTheFirstSession() throws Exception {
    long now = System.currentTimeMillis();
    JSONObject config = NativeBridge.readGpsConfig(app);
    JSONObject first = new JSONObject().put("vehicleId", "car1").put("vehicleName", "Octavia").put("sessionStartedAt", now - 20 * MIN)
        .put("physicalConnected", true);
    DayRecordStore.addPoint(app, fix(HOME[0], HOME[1], 8f, now - 21 * MIN), config);
    DayRecordStore.recordSessionStart(app, first, now - 20 * MIN, config);
    DayRecordStore.recordSessionStart(app, first, now - 19 * MIN, config);
    // The HOME fix plus one session-start point makes 2: recording the same session's start a
    // second time adds nothing.
    assertEquals(2, DayRecordStore.loadCurrentRoute(app).length());
    JSONObject second = new JSONObject().put("vehicleId", "van2").put("vehicleName", "Transit").put("sessionStartedAt", now);
    // Saving van2 while car1's session is connected closes car1 with a stop point at index 2 and
    // counts one direct switch in the gps-health prefs.
    DayRecordStore.saveConnectedSession(now, app, second);
    JSONArray route = DayRecordStore.loadCurrentRoute(app);
    assertEquals("car1", route.getJSONObject(2).getString("vehicleId"));
    assertTrue(route.getJSONObject(2).getBoolean("vehicleDisconnectStop"));
    assertEquals(1, app.getSharedPreferences("solvaren-gps-health", Context.MODE_PRIVATE).getInt("vehicleDirectSwitchCount", 0));
  }

  @Test public void manualVehicleThroughTheBridge() throws Exception {
    NativeBridge bridge = Robolectric.buildActivity(MainActivity.class).setup().get().bridge;
    // A manual connect matches the profile but is not marked as physically connected.
    JSONObject manual = new JSONObject(bridge.connectVehicleManually("car1"));
    assertTrue(manual.getBoolean("matched"));
    assertEquals("manual", manual.getString("source"));
    assertFalse(manual.getBoolean("physicalConnected"));
    JSONObject status = new JSONObject(bridge.getActiveVehicleStatus());
    assertTrue(status.getBoolean("manual"));
    assertEquals("Octavia", status.getString("vehicleName"));
    // A fix now belongs to the car, though not as physically connected.
    DayRecordStore.addPoint(app, fix(HOME[0], HOME[1], 8f, System.currentTimeMillis()), NativeBridge.readGpsConfig(app));
    JSONObject point = DayRecordStore.loadCurrentRoute(app).getJSONObject(0);
    assertEquals("car1", point.getString("vehicleId"));
    assertFalse(point.getBoolean("vehiclePhysicalConnected"));

    assertEquals("manual-disconnect", new JSONObject(bridge.disconnectVehicleManually()).getString("source"));
    assertFalse(new JSONObject(bridge.getActiveVehicleStatus()).getBoolean("matched"));
    // An unknown vehicle id returns exactly {"matched":false}, with no other keys.
    assertEquals("{\"matched\":false}", bridge.connectVehicleManually("no-such-car"));
  }
}
