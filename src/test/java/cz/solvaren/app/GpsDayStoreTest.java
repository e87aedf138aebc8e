/*
 * Exercises the GPS day store through a MainActivity's page bridge, with state seeded straight
 * into the solvaren-gps-store preferences. Route points, visits, pending unknown places and work
 * intervals are written as JSON arrays. They are read back through bridge calls, the night sync
 * runner and DayRecordStore. Helpers build timestamps on whole hours some days back, so each test
 * lays out today, yesterday and earlier days explicitly. The tests then check summaries, the
 * rollover of finished days into the archive, deletion and clearing.
 */
package cz.solvaren.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;

import app.alarms.NightSyncRunner;
import app.bridge.DayRecordStore;
import app.bridge.NativeBridge;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** J15-J20, J24, J31: the GPS day store behind the page's bridge, and the rules it keeps. */
@RunWith(RobolectricTestRunner.class)
public class GpsDayStoreTest {
  /**
   * Rebuilt before every test: a fresh application start, a new activity's bridge, and the
   * preferences file the store keeps its arrays in.
   */
  private Application app;
  private NativeBridge bridge;
  private SharedPreferences store;

  @Before public void startApp() throws Exception {
    app = TestHost.start();
    bridge = Robolectric.buildActivity(MainActivity.class).setup().get().bridge;
    store = app.getSharedPreferences("solvaren-gps-store", Context.MODE_PRIVATE);
  }

  /**
   * Local epoch millis of a whole hour, daysBack days before today; at(1, 8) is 08:00:00.000
   * yesterday.
   */
  private static long at(int daysBack, int hour) {
    Calendar c = Calendar.getInstance();
    c.set(Calendar.HOUR_OF_DAY, hour);
    c.set(Calendar.MINUTE, 0);
    c.set(Calendar.SECOND, 0);
    c.set(Calendar.MILLISECOND, 0);
    c.add(Calendar.DAY_OF_YEAR, -daysBack);
    return c.getTimeInMillis();
  }

  /**
   * The yyyy-MM-dd key of a day, taken at noon of that day.
   */
  private static String day(int daysBack) {
    return new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(at(daysBack, 12));
  }

  /** Route points in the stored shape, each counting 500 m. */
  private void route(long... times) throws Exception {
    JSONArray points = new JSONArray();
    // Each point carries segmentM 500, so every distance below is a multiple of half a kilometre.
    for (long time : times) points.put(new JSONObject().put("time", time).put("lat", 50.08).put("lon", 14.43).put("segmentM", 500));
    // The whole array is written as the current route, so each call sets the full list rather than
    // adding to it.
    DayRecordStore.saveArray(store, points);
  }

  private static JSONObject visit(int daysBack, int hour, String label) throws Exception {
    // A one-hour visit starting at the given hour; its label is what the bridge reports for the
    // event.
    return new JSONObject().put("date", day(daysBack)).put("arrivedAt", at(daysBack, hour))
        .put("leftAt", at(daysBack, hour + 1)).put("type", "place").put("label", label);
  }

  private void put(String key, JSONObject... items) {
    // commit writes synchronously, so the bridge reads the new array at once.
    store.edit().putString(key, new JSONArray(Arrays.asList(items)).toString()).commit();
  }

  /** An unknown stay waiting for its question, as the recording leaves it. */
  private static JSONObject place(long suggestedAt, int hour) throws Exception {
    // The id comes from suggestedAt, so suggestedAt 2 gives unknown-2. The notification's
    // suggestedAt extra picks the same place, as answersToUnknownPlaces shows. An empty answer
    // marks the place as unanswered.
    return new JSONObject().put("id", "unknown-" + suggestedAt).put("suggestedAt", suggestedAt).put("date", day(0))
        .put("arrivedAt", at(0, hour)).put("leftAt", at(0, hour + 1)).put("answer", "");
  }

  private void nightRun() {
    // Runs the nightly sync directly with empty settings, which rolls finished days into the
    // archive.
    NightSyncRunner.runNightSync(app, "test", new JSONObject());
  }

  @Test public void summaryRouteEventsAndBrainStatus() throws Exception {
    // Three points an hour apart today give 1.5 km, with start and end at the first and last point
    // times.
    route(at(0, 8), at(0, 9), at(0, 10));
    put("visits", visit(0, 9, "Sklad"));
    JSONObject summary = new JSONObject(bridge.getGpsSummary());
    assertEquals(day(0), summary.getString("date"));
    assertEquals(1.5, summary.getDouble("distanceKm"), 0);
    assertEquals(at(0, 8), summary.getLong("startedAt"));
    assertEquals(at(0, 10), summary.getLong("endedAt"));
    assertEquals(1, summary.getInt("visitCount"));
    // These keys are checked only for presence, not for value.
    for (String key : new String[] {"collector", "transportMode", "trainHint", "bluetoothVehicle"}) assertTrue(key, summary.has(key));
    assertEquals(3, new JSONArray(bridge.getGpsRoute()).length());
    assertEquals("Sklad", new JSONArray(bridge.getGpsEvents()).getJSONObject(0).getString("label"));
    // The brain status goes to a separate preferences file, solvaren-gps-health.
    bridge.setGpsBrainStatus("Jedu na stavbu");
    assertEquals("Jedu na stavbu", app.getSharedPreferences("solvaren-gps-health", 0).getString("brainStatus", ""));
  }

  @Test public void afterHoursRouteAndSummary() throws Exception {
    // Two evening points give two after-hours points, 1.0 km, and the first and last times.
    route(at(0, 18), at(0, 19));
    assertEquals(2, new JSONArray(bridge.getGpsAfterHoursRoute()).length());
    JSONObject summary = new JSONObject(bridge.getGpsAfterHoursSummary());
    assertEquals(day(0), summary.getString("date"));
    assertEquals(2, summary.getInt("pointCount"));
    assertEquals(1.0, summary.getDouble("distanceKm"), 0);
    assertEquals(at(0, 18), summary.getLong("firstAt"));
    assertEquals(at(0, 19), summary.getLong("lastAt"));
  }

  @Test public void classificationModes() throws Exception {
    // Work mode sets manual_work and opens a work interval. Private then sets manual_private and
    // closes it, so the first interval's endAt becomes non-zero.
    JSONObject work = new JSONObject(bridge.setGpsClassificationMode("work"));
    assertEquals("manual_work", work.getString("currentStateCode"));
    assertEquals("work", work.getString("classificationMode"));
    assertTrue(work.getBoolean("factWorkPresentNow"));
    JSONObject personal = new JSONObject(bridge.setGpsClassificationMode("private"));
    assertEquals("manual_private", personal.getString("currentStateCode"));
    assertFalse(personal.getBoolean("factWorkPresentNow"));
    assertTrue(personal.getJSONArray("workIntervals").getJSONObject(0).getLong("endAt") > 0);
    // Any unknown mode string falls back to auto, which drops currentStateCode. Every change is
    // logged as manual_mode in today's diagnostic log.
    JSONObject auto = new JSONObject(bridge.setGpsClassificationMode("cokoli"));
    assertEquals("auto", auto.getString("classificationMode"));
    assertFalse(auto.has("currentStateCode"));
    assertTrue(bridge.getGpsDiagnosticLog(day(0)).contains("manual_mode"));
  }

  @Test public void manualModeSplitsWorkIntervalsAtTheCommuteCandidate() throws Exception {
    // A commute candidate that started an hour ago, seeded as the flag and its start time.
    long candidate = System.currentTimeMillis() - 3_600_000L;
    store.edit().putBoolean("commuteCandidateActive", true).putLong("commuteCandidateStartedAt", candidate).commit();
    // The commute since the candidate becomes work, and a new open interval starts now.
    JSONArray intervals = new JSONObject(bridge.setGpsClassificationMode("work")).getJSONArray("workIntervals");
    assertEquals(2, intervals.length());
    assertEquals(candidate, intervals.getJSONObject(0).getLong("startAt"));
    assertEquals("work", intervals.getJSONObject(0).getString("kind"));
    assertEquals(0, intervals.getJSONObject(1).getLong("endAt"));
    assertFalse(store.contains("commuteCandidateActive"));
    // Choosing work again adds no interval, so a repeated call does not split the open one.
    assertEquals(2, new JSONObject(bridge.setGpsClassificationMode("work")).getJSONArray("workIntervals").length());
    // Private closes the open interval, and a new candidate becomes a private interval.
    store.edit().putBoolean("commuteCandidateActive", true).putLong("commuteCandidateStartedAt", candidate + 1).commit();
    intervals = new JSONObject(bridge.setGpsClassificationMode("private")).getJSONArray("workIntervals");
    assertEquals(3, intervals.length());
    // The open work interval closes, and the new candidate's start becomes a third interval of
    // kind private; the candidate keys are gone afterwards.
    assertTrue(intervals.getJSONObject(1).getLong("endAt") > 0);
    assertEquals("private", intervals.getJSONObject(2).getString("kind"));
    assertFalse(store.contains("commuteCandidateStartedAt"));
  }

  @Test public void workdayCallsAnswerTheSummary() throws Exception {
    route(at(0, 7), at(0, 8));
    // The calls run in array order, each on the state the previous one left. Every answer is the
    // current-day summary with today's date and the two seeded points.
    long now = System.currentTimeMillis();
    for (String json : new String[] {bridge.confirmGpsWorkdayStart(now), bridge.confirmGpsWorkdayEnd(now), bridge.endGpsWorkday(),
        bridge.confirmGpsWorkRestart(now), bridge.rejectGpsWorkRestart(), bridge.rejectGpsWorkdayStart(),
        bridge.updateGpsWorkdayTimes(now, now), bridge.updateGpsWorkdayStartFromOverview(now, now),
        bridge.clearGpsWorkdayStart(), bridge.clearGpsWorkdayStartFromOverview(now)}) {
      JSONObject summary = new JSONObject(json);
      assertEquals(day(0), summary.getString("date"));
      assertEquals(2, summary.getInt("routePointCount"));
    }
  }

  @Test public void unknownPlacesListedShownAnsweredAndWorksiteConsumed() throws Exception {
    // Two unknown stays at 9 and 13, each matched by a visit at the same hour; their ids come from
    // suggestedAt 1 and 2.
    put("visits", visit(0, 9, "Neznámé místo"), visit(0, 13, "Neznámé místo"));
    put("pendingUnknownPlaces", place(1L, 9), place(2L, 13));
    assertEquals(2, new JSONArray(bridge.getPendingUnknownPlaces()).length());
    // Marking a prompt shown returns the summary with the pending count unchanged, and makes that
    // place the target of the next answer.
    JSONObject shown = new JSONObject(bridge.markPendingUnknownPlacePromptShown("unknown-1"));
    assertEquals(2, shown.getInt("pendingUnknownPlaceCount"));
    assertTrue(shown.has("collector"));
    // The answer goes to the place the page showed, not to the newest one.
    JSONObject answered = new JSONObject(bridge.answerPendingUnknownPlace("work", "customer", "Novák"));
    assertEquals("unknown-1", answered.getJSONObject("answeredPlace").getString("id"));
    JSONArray left = new JSONArray(bridge.getPendingUnknownPlaces());
    assertEquals(1, left.length());
    assertEquals("unknown-2", left.getJSONObject(0).getString("id"));
    assertEquals("Novák", new JSONArray(bridge.getGpsEvents()).getJSONObject(0).getString("label"));
    // A work answer with a name leaves one worksite to consume, carrying that name and the stay's
    // arrival time; the next call gives {}.
    JSONObject worksite = new JSONObject(bridge.consumePendingUnknownWorksite());
    assertEquals("Novák", worksite.getString("name"));
    assertEquals(at(0, 9), worksite.getLong("arrivedAt"));
    assertEquals("{}", bridge.consumePendingUnknownWorksite());
  }

  @Test public void answersToUnknownPlaces() throws Exception {
    put("visits", visit(0, 9, "A"), visit(0, 11, "B"), visit(0, 13, "C"));
    put("pendingUnknownPlaces", place(1L, 9), place(2L, 11), place(3L, 13));
    // With no prompt shown the page answers the newest place; "later" keeps it listed.
    assertEquals("unknown-3", new JSONObject(bridge.answerPendingUnknownPlace("later", "", "")).getJSONObject("answeredPlace").getString("id"));
    assertEquals(3, new JSONArray(bridge.getPendingUnknownPlaces()).length());
    // "private" takes its visit out of the work places; nothing is left for the worksite.
    bridge.answerPendingUnknownPlace("private", "", "");
    // Index 2 is the third seeded visit, the one the newest place stands for.
    assertEquals("private", new JSONArray(bridge.getGpsEvents()).getJSONObject(2).getString("type"));
    assertEquals("{}", bridge.consumePendingUnknownWorksite());
    // The notification answers the place it asked about (suggestedAt), through the same core.
    app.sendBroadcast(new Intent(app, GpsQuestionActionReceiver.class).setAction("cz.solvaren.app.GPS_UNKNOWN_IGNORE").putExtra("suggestedAt", 1L));
    // The looper idle lets the receiver's work finish before the list is read.
    shadowOf(Looper.getMainLooper()).idle();
    JSONArray left = new JSONArray(bridge.getPendingUnknownPlaces());
    // unknown-3 left with the private answer and unknown-1 with the ignore action, so only
    // unknown-2 remains.
    assertEquals(1, left.length());
    assertEquals("unknown-2", left.getJSONObject(0).getString("id"));
    // A work answer makes the stay work time in the summary.
    JSONObject summary = new JSONObject(bridge.answerPendingUnknownPlace("work", "", ""));
    assertEquals(at(0, 11), summary.getLong("factWorkStartedAt"));
    assertEquals(at(0, 12), summary.getLong("factWorkEndedAt"));
  }

  @Test public void projectReturnComesBackOnceAndClearsItsNotification() throws Exception {
    // The receiver stores a pending return action from the extras; its kind follows the broadcast
    // action, here complaint.
    app.sendBroadcast(new Intent(app, GpsQuestionActionReceiver.class).setAction("cz.solvaren.app.PROJECT_RETURN_COMPLAINT")
        .putExtra("projectId", "p-7").putExtra("projectTitle", "Koupelna").putExtra("projectPlace", "Brno"));
    shadowOf(Looper.getMainLooper()).idle();
    NotificationManager manager = app.getSystemService(NotificationManager.class);
    // A notification with id 1104 is posted by hand, so the test can see that consuming the action
    // cancels it.
    manager.notify(1104, new Notification.Builder(app, "solvaren-gps-questions-v1").setSmallIcon(android.R.drawable.ic_dialog_info).build());
    JSONObject action = new JSONObject(bridge.consumePendingProjectReturnAction());
    assertEquals("p-7", action.getString("projectId"));
    assertEquals("complaint", action.getString("kind"));
    assertNull(shadowOf(manager).getNotification(1104));
    assertEquals("{}", bridge.consumePendingProjectReturnAction());
  }

  @Test public void storedDaysSummariesAndDay() throws Exception {
    // Three points yesterday and one today; the night run archives yesterday and leaves today
    // current.
    route(at(1, 8), at(1, 9), at(1, 10), at(0, 8));
    put("visits", visit(1, 9, "Sklad"));
    nightRun();
    JSONArray days = new JSONArray(bridge.getGpsStoredDays());
    assertEquals(day(1), days.getJSONObject(0).getString("date"));
    assertEquals(1, days.getJSONObject(0).getJSONArray("visits").length());
    JSONArray range = new JSONArray(bridge.getGpsStoredDaySummaries(day(1), day(1)));
    assertEquals(1, range.length());
    assertEquals(3, range.getJSONObject(0).getJSONObject("summary").getInt("routePointCount"));
    // The first point of a day starts it, so three points make two 500 m segments.
    assertEquals(1.0, new JSONObject(bridge.getGpsStoredDay(day(1))).getJSONObject("summary").getDouble("distanceKm"), 0);
  }

  @Test public void finishedDaysRollIntoTheArchive() throws Exception {
    route(at(2, 8), at(1, 8), at(1, 9), at(1, 10), at(0, 8));
    put("visits", visit(1, 9, "Sklad"), visit(0, 9, "Dílna"));
    put("workIntervals", new JSONObject().put("startAt", at(1, 8)).put("endAt", at(1, 10)).put("kind", "work"),
        new JSONObject().put("startAt", at(1, 11)).put("endAt", 0), new JSONObject().put("startAt", at(0, 7)).put("endAt", 0));
    store.edit().putString("manualClassificationMode", "work").putString("manualClassificationDate", day(1))
        .putString("currentStateCode", "manual_work").commit();
    // applySettings rolls finished days into the archive, as the night run does.
    DayRecordStore.applySettings(app, new JSONObject());

    // Both finished days are archived, oldest first, and today is not among them.
    assertEquals(Arrays.asList(day(2), day(1)), new java.util.ArrayList<>(DayRecordStore.loadStoredDayDates(app)));
    JSONObject yesterday = DayRecordStore.loadStoredDay(app, day(1));
    JSONObject summary = yesterday.getJSONObject("summary");
    assertEquals(3, yesterday.getJSONArray("route").length());
    // In the archive, yesterday's three points give 1.5 km, 1.0 km of it counted as work, and the
    // fact work start is the closed interval's 08:00.
    assertEquals(1.5, summary.getDouble("distanceKm"), 0);
    assertEquals(1.0, summary.getDouble("workDistanceKm"), 0);
    assertEquals(at(1, 8), summary.getLong("factWorkStartedAt"));
    assertFalse(summary.getBoolean("active"));
    // The snapshot form keeps the visits but leaves the route out.
    JSONObject snapshot = DayRecordStore.loadStoredDaySnapshot(app, day(1));
    assertFalse(snapshot.has("route"));
    assertEquals(1, snapshot.getJSONArray("visits").length());
    // Today stays current: its point, its visit, its open interval (yesterday's open one ends with
    // its day); yesterday's manual mode ends.
    assertEquals(day(0), DayRecordStore.loadCurrentSummary(app).getString("date"));
    assertEquals(1, DayRecordStore.loadCurrentRoute(app).length());
    assertEquals(1, DayRecordStore.loadCurrentVisits(app).length());
    assertEquals(1, DayRecordStore.loadWorkIntervals(store).length());
    assertFalse(store.contains("manualClassificationMode"));
    assertFalse(store.contains("currentStateCode"));
    // A late point of yesterday joins its archived day; rolling again changes nothing more.
    route(at(1, 11), at(0, 8));
    // Rolling twice in a row must find nothing more to move on the second pass: the archived day
    // ends with four points, not five.
    DayRecordStore.applySettings(app, new JSONObject());
    DayRecordStore.applySettings(app, new JSONObject());
    assertEquals(4, DayRecordStore.loadStoredDay(app, day(1)).getJSONArray("route").length());
    assertEquals(1, DayRecordStore.loadCurrentRoute(app).length());
  }

  @Test public void aDeletedDayDoesNotComeBack() throws Exception {
    route(at(1, 8), at(1, 9), at(0, 8));
    nightRun();
    // Clearing a stored day leaves a tombstone for its date, so the archive answers {} for it.
    bridge.clearGpsDay(day(1));
    assertEquals("{}", bridge.getGpsStoredDay(day(1)));
    // Late points and a visit of that day reach the next night's rollover.
    route(at(1, 20), at(0, 8));
    put("visits", visit(1, 20, "Sklad"));
    // This night run drops the late points and the visit of the deleted day instead of re-creating
    // it; only today's point stays current.
    nightRun();
    assertFalse(DayRecordStore.loadStoredDayDates(app).contains(day(1)));
    assertEquals("{}", bridge.getGpsStoredDay(day(1)));
    assertEquals(0, new JSONArray(bridge.getGpsStoredDays()).length());
    assertEquals(1, new JSONArray(bridge.getGpsRoute()).length());
    // A date that is not yyyy-MM-dd leaves no tombstone.
    bridge.clearGpsDay("včera");
    assertFalse(DayRecordStore.isDayDeleted(app, "včera"));
  }

  @Test public void dateRangeWithBadBounds() throws Exception {
    route(at(2, 8), at(2, 9), at(1, 8), at(1, 9), at(0, 8));
    // The night run archives the days two back and one back; today stays current.
    nightRun();
    // Bad bounds fall back to every day: the two stored ones and today.
    assertEquals(3, new JSONArray(bridge.getGpsStoredDaySummaries("nonsense", null)).length());
    // A valid start with an unparsable end gives two days, yesterday and today.
    assertEquals(2, new JSONArray(bridge.getGpsStoredDaySummaries(day(1), "2999-99-9")).length());
    // A start later than the end gives an empty array; the bounds are not swapped.
    assertEquals(0, new JSONArray(bridge.getGpsStoredDaySummaries(day(1), day(2))).length());
  }

  @Test public void clearingGpsData() throws Exception {
    route(at(1, 8), at(1, 9), at(0, 8));
    put("visits", visit(1, 9, "Sklad"), visit(0, 9, "Dílna"));
    nightRun();
    // One call removes the current route, the visits and the archived days together.
    bridge.clearGpsEvents();
    assertEquals(0, new JSONArray(bridge.getGpsRoute()).length());
    assertEquals(0, new JSONArray(bridge.getGpsEvents()).length());
    assertEquals(0, new JSONArray(bridge.getGpsStoredDays()).length());
    route(at(0, 10));
    bridge.setGpsClassificationMode("work");
    // After a manual mode change, clearing everything empties the whole store file once the looper
    // has run; the summary then reports 0 km.
    bridge.clearAllGpsData();
    shadowOf(Looper.getMainLooper()).idle();
    assertEquals(0, new JSONArray(bridge.getGpsRoute()).length());
    assertTrue(store.getAll().isEmpty());
    assertEquals(0.0, new JSONObject(bridge.getGpsSummary()).getDouble("distanceKm"), 0);
  }
}
