/*
 * Checks the train-hint logic through the page's NativeBridge. Arming a hint, then observing rail
 * stations, yields an "event" string plus the trainHint state. Confirming or rejecting rewrites
 * the kind of the route point recorded at the hint's start, and these calls also move the
 * transport mode. Route points are written straight into RoutePointStore and read back through
 * getGpsRoute, so the asserts see the kind the bridge assigned. TestHost.start runs before each
 * test so that the static store holds nothing from earlier tests.
 */
package cz.solvaren.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;

import app.bridge.NativeBridge;
import app.bridge.RoutePointStore;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** J21: train hints at rail stations and the transport mode, through the page's bridge. */
@RunWith(RobolectricTestRunner.class)
public class TrainHintTest {
  /**
   * All route points and most observations use this one position, so station ids and the listed
   * offsets decide each branch.
   */
  private static final double LAT = 50.0831, LON = 14.4353;
  private NativeBridge bridge;

  @Before public void startApp() throws Exception {
    TestHost.start();
    bridge = Robolectric.buildActivity(MainActivity.class).setup().get().bridge;
  }

  /** Route records (fixes) at the given times, as the day store keeps them. */
  private static void route(long... times) throws Exception {
    JSONArray points = new JSONArray();
    for (long time : times) points.put(new JSONObject().put("time", time).put("lat", LAT).put("lon", LON));
    // replaceAll swaps out the whole route, so each call drops the points of the previous call.
    RoutePointStore.replaceAll(points);
  }

  /**
   * Returns the kind of the route point with exactly this time, or "" when that point has no kind.
   * A missing point throws instead of comparing against "".
   */
  private String kindAt(long time) throws Exception {
    JSONArray route = new JSONArray(bridge.getGpsRoute());
    for (int i = 0; i < route.length(); i++) {
      JSONObject point = route.getJSONObject(i);
      if (point.optLong("time") == time) return point.optString("kind", "");
    }
    throw new AssertionError("no route point at " + time);
  }

  private JSONObject observe(String stationId, double lat, double lon) throws Exception {
    // The observation time is always the current wall clock.
    return new JSONObject(bridge.observeGpsRailStation(stationId, lat, lon, System.currentTimeMillis()));
  }

  @Test public void armedHintObservedAgainAndConfirmedMakesTheRideATrain() throws Exception {
    // startedAt is the hint's start; the route point placed exactly there is the one whose kind is
    // rewritten later.
    long armedAt = new JSONObject(bridge.armGpsTrainHint("praha-hl-n", LAT, LON)).getLong("startedAt");
    route(armedAt);

    // 0.0005° of latitude is about 55 m, so this is the same station seen again close by, which
    // confirms the ride automatically.
    JSONObject observed = observe("praha-hl-n", LAT + 0.0005, LON);
    assertEquals("auto-confirmed", observed.getString("event"));
    assertEquals("train", kindAt(armedAt));
    assertTrue(observed.getJSONObject("trainHint").getBoolean("autoTrainActive"));

    // Confirming switches to manual train mode and clears both armed and autoTrainActive.
    JSONObject confirmed = new JSONObject(bridge.confirmGpsTrainHint());
    assertEquals("train", confirmed.getString("transportMode"));
    assertEquals("train", bridge.getGpsTransportMode());
    assertFalse(confirmed.getJSONObject("trainHint").getBoolean("armed"));
    assertFalse(confirmed.getJSONObject("trainHint").getBoolean("autoTrainActive"));
    // Asking for "car" leaves the mode at "auto", as both the return value and the next read show.
    assertEquals("auto", bridge.setGpsTransportMode("car"));
    assertEquals("auto", bridge.getGpsTransportMode());
  }

  /**
   * A non-finite latitude gives "noop". After that, the test runs one state sequence: the first
   * sighting of a arms a hint, the second confirms it, the distinct stations b and c arm and then
   * take the exit, and a new hint at e is rejected.
   */
  @Test public void stationBranches() throws Exception {
    // Non-finite position: nothing happens.
    assertEquals("noop", observe("x", Double.NaN, LON).getString("event"));

    // Automatic train mode: a second station arms the exit, a third ends it with a transfer hint.
    JSONObject armed = observe("a", LAT, LON);
    assertEquals("hint-armed", armed.getString("event"));
    route(armed.getJSONObject("trainHint").getLong("startedAt"));
    assertEquals("auto-confirmed", observe("a", LAT, LON).getString("event"));
    JSONObject second = observe("b", 50.2, 14.6);
    assertEquals("auto-station-point", second.getString("event"));
    // Station a counted as the first station point, so b makes two and arms the exit.
    assertEquals(2, second.getInt("stationPointCount"));
    assertTrue(second.getBoolean("stationExitArmed"));
    JSONObject third = observe("c", 50.3, 14.8);
    assertEquals("auto-ended", third.getString("event"));
    assertFalse(third.getJSONObject("trainHint").getBoolean("autoTrainActive"));
    assertEquals("transfer-station", third.getJSONObject("trainHint").getString("reason"));
    // Elsewhere than the armed hint: it is kept.
    assertEquals("hint-kept", observe("d", 49.0, 16.0).getString("event"));

    // Reject: the record at the hint's start becomes road-unknown and the hint is gone.
    long rejectedAt = new JSONObject(bridge.armGpsTrainHint("e", LAT, LON)).getLong("startedAt");
    // A route point at the hint's start gives the reject something to relabel.
    route(rejectedAt);
    JSONObject rejected = new JSONObject(bridge.rejectGpsTrainHint());
    assertEquals("road-unknown", kindAt(rejectedAt));
    assertFalse(rejected.getJSONObject("trainHint").getBoolean("armed"));

    // Manual train mode is reported as such, until a car's Bluetooth connects: that cancels it.
    bridge.setGpsTransportMode("train");
    // In manual train mode, observations report "manual-train" rather than running the automatic
    // branches.
    assertEquals("manual-train", observe("f", LAT, LON).getString("event"));
    Application app = RuntimeEnvironment.getApplication();
    // The profile's bluetoothAddress is the same address as the device used below, which is how
    // the connect is matched to a vehicle.
    app.getSharedPreferences("solvaren-native", 0).edit().putString("config", new JSONObject()
        .put("vehicleProfiles", new JSONArray().put(new JSONObject().put("id", "car-1").put("name", "Octavia")
            .put("plate", "1AB2345").put("bluetoothAddress", "00:11:22:33:44:55"))).toString()).commit();
    // Granted so the receiver may read the connected device.
    shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT);
    BluetoothDevice car = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:11:22:33:44:55");
    // The receiver is called directly, so its work is done before the next line, with no broadcast
    // or looper idle.
    new BluetoothConnectionReceiver().onReceive(app,
        new Intent(BluetoothDevice.ACTION_ACL_CONNECTED).putExtra(BluetoothDevice.EXTRA_DEVICE, car));
    JSONObject inCar = observe("g", LAT, LON);
    // After the car connects, the mode is back to "auto" and the hint records the car arrival as
    // its reason.
    assertEquals("bluetooth-station", inCar.getString("event"));
    assertEquals("auto", inCar.getString("transportMode"));
    assertEquals("map-place-car-arrival", inCar.getJSONObject("trainHint").getString("reason"));
  }
}
