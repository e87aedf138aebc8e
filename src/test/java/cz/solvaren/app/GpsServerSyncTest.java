/*
 * Runs integration tests of GPS day sync against SyncServer on a local URL, through the page
 * bridge, the boot and nightly receivers and GpsDaySync's own calls. Each test starts a server,
 * points the client at it through the solvaren.sync.url system property, clears sync state and
 * stores a refresh token that server issued. Much of the work runs on background threads, so tests
 * poll with await. Teardown waits for the full-sync and day-upload flags to clear before stopping
 * the server. Helpers write the config, fake the active network, seed visits and read back server
 * summaries, night-sync status and the nightly alarm.
 */
package cz.solvaren.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlarmManager;
import android.app.Application;
import android.app.NotificationManager;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.os.Looper;

import app.bridge.DayRecordStore;
import app.bridge.GpsAutoReports;
import app.bridge.GpsDaySync;
import app.bridge.GpsNightSyncStatus;
import app.bridge.NativeBridge;
import app.bridge.SecureSessionStore;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

import syncserver.SyncServer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowNetworkCapabilities;

/**
 * Sync of GPS days (J23, J25-J28, C2, C4) against the replacement server in stubs/syncserver,
 * on 127.0.0.1, through the bridge, the receivers and the client's own calls.
 */
@RunWith(RobolectricTestRunner.class)
public class GpsServerSyncTest {
  /**
   * Lets await poll conditions that read JSON and may throw.
   */
  private interface Check { boolean ok() throws Exception; }

  private SyncServer server;
  private Application app;
  private NativeBridge bridge;

  @Before public void start() throws Exception {
    app = TestHost.start();
    server = new SyncServer();
    // The client is pointed at this test's server through this property, so it is set before any
    // sync call.
    System.setProperty("solvaren.sync.url", server.url());
    // Starts every test from empty sync state.
    GpsDaySync.clearSyncState(app);
    SecureSessionStore.saveRefreshToken(app, server.issueRefreshToken());
  }

  /** The page's bridge; receiver tests run without the activity, as after a boot. */
  private NativeBridge bridge() {
    // Built lazily, so tests that never call it run without any activity.
    if (bridge == null) bridge = Robolectric.buildActivity(MainActivity.class).setup().get().bridge;
    return bridge;
  }

  @After public void stop() throws Exception {
    // Background sync may still be sending; stopping the server under it would fail its requests.
    await(() -> !GpsDaySync.fullSyncRunning && !GpsDaySync.dayUploadRunning);
    server.stop();
    System.clearProperty("solvaren.sync.url");
  }

  private static void await(Check check) throws Exception {
    // Polls every 20 ms and fails after 20 seconds.
    long end = System.currentTimeMillis() + 20_000L;
    while (!check.ok()) {
      if (System.currentTimeMillis() > end) fail("timed out");
      Thread.sleep(20);
    }
  }

  private static String daysAgo(int days) {
    Calendar calendar = Calendar.getInstance();
    // Uses the local calendar in the default zone; 0 gives today and 1 yesterday.
    calendar.add(Calendar.DAY_OF_YEAR, -days);
    return new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(calendar.getTime());
  }

  private void config(JSONObject config) {
    // Replaces the whole config; mode 0 is MODE_PRIVATE.
    app.getSharedPreferences("solvaren-native", 0).edit().putString("config", config.toString()).commit();
  }

  private static JSONObject sync() throws Exception {
    // A fresh object each time, so tests can chain further flags onto it.
    return new JSONObject().put("gpsServerSyncEnabled", true);
  }

  private void online(boolean validated) {
    ConnectivityManager manager = app.getSystemService(ConnectivityManager.class);
    NetworkCapabilities capabilities = ShadowNetworkCapabilities.newInstance();
    // Without these two capabilities the active network has none at all, which the offline case
    // relies on.
    if (validated) {
      shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
      shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
    }
    shadowOf(manager).setNetworkCapabilities(manager.getActiveNetwork(), capabilities);
  }

  /** A visit at a customer's on each of the days, in the day store's current visits. */
  private void visits(String... dates) throws Exception {
    JSONArray visits = new JSONArray();
    // All visits get the same times, a day ago for one hour; only the date field separates the
    // days.
    long at = System.currentTimeMillis() - 86_400_000L;
    for (String date : dates) {
      visits.put(new JSONObject().put("date", date).put("type", "place").put("label", "Novák stavba")
          .put("arrivedAt", at).put("leftAt", at + 3_600_000L).put("lat", 49.19).put("lon", 16.61).put("durationMinutes", 60));
    }
    // Overwrites any visits already stored.
    app.getSharedPreferences("solvaren-gps-store", 0).edit().putString("visits", visits.toString()).commit();
  }

  private JSONObject serverSummary(String date) throws Exception {
    JSONObject day = server.day(GpsDaySync.getOrCreateDeviceId(app), date);
    // Null when the server holds no record for this device and date.
    return day == null ? null : day.getJSONObject("payload").getJSONObject("summary");
  }

  private JSONObject nightStatus() throws Exception {
    return GpsNightSyncStatus.loadSyncStatus(app);
  }

  private boolean nightDone(String source) throws Exception {
    JSONObject status = nightStatus();
    // The status must come from the given source and have left "running", so a finished run from
    // another source does not count.
    return source.equals(status.optString("source")) && !"running".equals(status.optString("status"));
  }

  private boolean nightlyAlarmSet() {
    for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf(app.getSystemService(AlarmManager.class)).getScheduledAlarms()) {
      Intent intent = alarm.operation == null ? null : shadowOf(alarm.operation).getSavedIntent();
      // Matches by the target component of the alarm's saved intent, not by request code.
      if (intent != null && intent.getComponent() != null
          && GpsNightlyReportReceiver.class.getName().equals(intent.getComponent().getClassName())) return true;
    }
    return false;
  }

  private void awaitFullSync() throws Exception {
    // Polls the bridge's full-sync status until its running flag clears.
    await(() -> !new JSONObject(bridge().getGpsFullSyncStatus()).getBoolean("running"));
  }

  @Test public void fullSyncSendsStoredDaysOnceAndAuditsThem() throws Exception {
    String older = daysAgo(3), old = daysAgo(2);
    // Two finalized days, each with one place in its history.
    GpsDaySync.saveFinalizedDay(app, older, new JSONObject().put("persistentPlaceHistory", new JSONArray().put(new JSONObject().put("label", "Sklad"))));
    GpsDaySync.saveFinalizedDay(app, old, new JSONObject().put("persistentPlaceHistory", new JSONArray().put(new JSONObject().put("label", "Stavba"))));
    config(sync());

    bridge().syncAllGpsDaysWithAudit();
    awaitFullSync();
    JSONObject status = new JSONObject(bridge().getGpsFullSyncStatus());
    // At least the two saved days; every one is processed and sent, none failed, and the audit
    // finds none missing.
    assertTrue(status.getInt("total") >= 2);
    assertEquals(status.getInt("total"), status.getInt("processed"));
    assertEquals(status.getInt("total"), status.getInt("succeeded"));
    assertEquals(0, status.getInt("failed"));
    assertTrue(status.getBoolean("verified"));
    assertEquals(0, status.getJSONArray("missingDates").length());
    assertEquals("Stavba", serverSummary(old).getJSONArray("persistentPlaceHistory").getJSONObject(0).getString("label"));
    assertEquals(GpsDaySync.getOrCreateDeviceId(app), bridge().getGpsDeviceId());
    // Each sent day gets a marker recording the kind of upload.
    assertTrue(app.getSharedPreferences("solvaren-gps-sent", 0).getString(older, "").startsWith("full-v3-finalized:"));

    long revision = server.day(GpsDaySync.getOrCreateDeviceId(app), older).getLong("revision");
    bridge().syncAllGpsDays();
    awaitFullSync();
    // A second full sync leaves the server revision unchanged, so an already-sent day is not
    // uploaded again.
    assertEquals(revision, server.day(GpsDaySync.getOrCreateDeviceId(app), older).getLong("revision"));

    bridge().resetGpsServerSyncState();
    bridge().syncAllGpsDays();
    awaitFullSync();
    // After the reset the day is sent again and the server raises its revision.
    assertTrue(server.day(GpsDaySync.getOrCreateDeviceId(app), older).getLong("revision") > revision);
  }

  @Test public void finalizedDayIsPushedAndReviewedOnce() throws Exception {
    config(sync());
    String day = daysAgo(1);
    // Finalizing pushes the day with the report id in the background; await waits until the local
    // record says synced.
    bridge().finalizeGpsDay(day, "report-7");
    await(() -> new JSONObject(bridge().getGpsDayFinalization(day)).optBoolean("synced"));
    assertTrue(serverSummary(day).getBoolean("gpsFinalized"));
    assertEquals("report-7", serverSummary(day).getString("gpsFinalizedReportId"));

    bridge().beginGpsDayOneTimeReview(day);
    await(() -> serverSummary(day).optBoolean("gpsReviewOpen"));
    // true confirms the review, stored as reviewAction "confirm", and closes it.
    bridge().completeGpsDayOneTimeReview(day, true);
    JSONObject record = new JSONObject(bridge().getGpsDayFinalization(day));
    assertFalse(record.getBoolean("reviewOpen"));
    assertEquals("confirm", record.getString("reviewAction"));

    // "yesterday" is not a yyyy-MM-dd date, so nothing is stored for it and the record stays
    // empty.
    bridge().finalizeGpsDay("yesterday", "report-8");
    assertEquals("{}", bridge().getGpsDayFinalization("yesterday"));
  }

  @Test public void cachedPlaceAndRoadDetailsRideInTheNextUpload() throws Exception {
    config(sync());
    String day = daysAgo(2);
    // The entry dated "bad" is ignored and leaves no record.
    bridge().cacheGpsServerDerivedDays(new JSONArray()
        .put(new JSONObject().put("date", day).put("summary", new JSONObject().put("roadDistanceKm", 12.5).put("roadCalculatedAt", 1000L)))
        .put(new JSONObject().put("date", "bad").put("summary", new JSONObject().put("roadDistanceKm", 3.0))).toString());
    bridge().cacheGpsDayRoadSummary(day, new JSONObject().put("roadDistanceKm", 30.0)
        .put("distanceSource", "road-map-split").put("roadMapPartial", true).toString());
    // An empty place history triggers no upload, so the server still has no day.
    bridge().cacheGpsDayPlaceHistory(day, "[]");
    assertNull(server.day(GpsDaySync.getOrCreateDeviceId(app), day));

    // A non-empty history uploads the day with everything cached so far.
    bridge().cacheGpsDayPlaceHistory(day, new JSONArray().put(new JSONObject().put("label", "Sklad Brno")).toString());
    await(() -> new JSONObject(bridge().getGpsDayFinalization(day)).optBoolean("placeHistorySynced"));
    JSONObject summary = serverSummary(day);
    assertEquals("Sklad Brno", summary.getJSONArray("persistentPlaceHistory").getJSONObject(0).getString("label"));
    // The upload carries 12.5 km from the server-derived entry, not the 30 km of the later road
    // summary, and no road lock.
    assertEquals(12.5, summary.getDouble("roadDistanceKm"), 0);
    assertFalse(summary.has("gpsRoadLocked"));
    assertEquals("{}", bridge().getGpsDayFinalization("bad"));
  }

  @Test public void nightAutoReportDraftsYesterdayOnce() throws Exception {
    visits(GpsAutoReports.yesterdayDate());
    JSONObject config = new JSONObject().put("gpsAutoReportEnabled", true).put("gpsAutoReportNightTime", "00:00");
    // With night time 00:00 the run builds a draft for yesterday from the seeded visit.
    GpsAutoReports.tryNightAutoReport(app, config);
    JSONObject draft = new JSONObject(bridge().getPendingGpsAutoReport());
    assertEquals(GpsAutoReports.yesterdayDate(), draft.getString("date"));
    assertEquals("draft", draft.getString("mode"));
    assertEquals("Novák stavba", draft.getJSONArray("places").getJSONObject(0).getString("label"));

    // A second run adds no second report; the list still holds the first draft's id.
    GpsAutoReports.tryNightAutoReport(app, config);
    JSONArray reports = new JSONArray(bridge().getGpsAutoReports());
    assertEquals(1, reports.length());
    assertEquals(draft.getString("id"), reports.getJSONObject(0).getString("id"));
    bridge().clearPendingGpsAutoReport(draft.getString("id"));
    // Clearing by id leaves the pending draft as an empty string.
    assertEquals("", bridge().getPendingGpsAutoReport());
  }

  @Test public void autoReportBranches() throws Exception {
    String yesterday = GpsAutoReports.yesterdayDate();
    visits(yesterday, daysAgo(0));
    JSONObject on = new JSONObject().put("gpsAutoReportEnabled", true).put("gpsAutoReportNightTime", "00:00");
    // Auto reports disabled, a private date and a report already saved for that date each stop the
    // draft; the empty list below confirms none was made.
    GpsAutoReports.tryNightAutoReport(app, new JSONObject(on.toString()).put("gpsAutoReportEnabled", false));
    GpsAutoReports.tryNightAutoReport(app, new JSONObject(on.toString()).put("gpsPrivateDates", new JSONArray().put(yesterday)));
    GpsAutoReports.tryNightAutoReport(app, new JSONObject(on.toString()).put("recentReportSavedDates", new JSONArray().put(yesterday)));
    // There are no visits five days ago, so there is no report.
    assertNull(GpsAutoReports.buildReportForDate(app, daysAgo(5), on));
    // Today, with work still going on.
    DayRecordStore.saveWorkInterval(app.getSharedPreferences("solvaren-gps-store", 0), System.currentTimeMillis() - 3_600_000L, 0L, "work");
    // Today's work interval has end 0, still open, so no report is built for today.
    assertNull(GpsAutoReports.buildReportForDate(app, daysAgo(0), on));
    assertEquals(0, new JSONArray(bridge().getGpsAutoReports()).length());

    for (int i = 0; i < 46; i++) {
      // 46 reports with distinct dates from 2024-01-01; i = 28 gives 2024-02-01.
      GpsAutoReports.saveReport(app, new JSONObject().put("id", "r" + i).put("date", String.format(Locale.US, "2024-%02d-%02d", 1 + i / 28, 1 + i % 28)));
    }
    JSONArray reports = new JSONArray(bridge().getGpsAutoReports());
    assertEquals(45, reports.length());
    // Only 45 are kept: the first saved, r0, is dropped and r1 heads the list.
    assertEquals("r1", reports.getJSONObject(0).getString("id"));
  }

  @Test public void nightSyncNowPreparesAndSyncsYesterday() throws Exception {
    visits(GpsAutoReports.yesterdayDate());
    config(sync().put("gpsAutoReportEnabled", true));
    online(true);
    // A manual run reports under source "manual".
    bridge().runGpsNightSyncNow();
    await(() -> nightDone("manual"));
    JSONObject status = nightStatus();
    assertEquals("ok", status.getString("status"));
    assertTrue(status.getBoolean("draftReady"));
    // Both the local draft and the server upload succeeded.
    assertTrue(status.getBoolean("serverSynced"));
    JSONObject day = server.day(GpsDaySync.getOrCreateDeviceId(app), GpsAutoReports.yesterdayDate());
    // The uploaded day carries the draft in its payload.
    assertEquals("Novák stavba", day.getJSONObject("payload").getJSONObject("autoDraft").getJSONArray("places").getJSONObject(0).getString("label"));
  }

  @Test public void nightlyAlarmRunsTheBackupSyncAndRearms() throws Exception {
    config(sync().put("gpsNightSyncEnabled", true));
    online(true);
    app.sendBroadcast(new Intent(app, GpsNightlyReportReceiver.class));
    shadowOf(Looper.getMainLooper()).idle();
    // The receiver runs the backup sync under source "alarm-backup" and arms the nightly alarm
    // again.
    await(() -> nightDone("alarm-backup") && nightlyAlarmSet());
    assertEquals("ok", nightStatus().getString("status"));
    assertNotNull(server.day(GpsDaySync.getOrCreateDeviceId(app), GpsAutoReports.yesterdayDate()));
  }

  @Test public void bootRestoresAlarmsFallbackAndCurrentDaySync() throws Exception {
    config(sync().put("gpsNightSyncEnabled", true));
    online(true);
    // Called directly on the receiver with the boot action, as the system would deliver it.
    new BootReceiver().onReceive(app, new Intent(Intent.ACTION_BOOT_COMPLETED));
    // Boot runs a morning fallback sync, arms the nightly alarm and uploads today's day.
    await(() -> nightDone("morning-fallback"));
    assertEquals("ok", nightStatus().getString("status"));
    assertTrue(nightlyAlarmSet());
    await(() -> server.day(GpsDaySync.getOrCreateDeviceId(app), daysAgo(0)) != null);
  }

  @Test public void nightAndBootBranches() throws Exception {
    config(sync().put("gpsNightSyncEnabled", true));
    online(true);
    // Boot: other actions do nothing.
    new BootReceiver().onReceive(app, new Intent(Intent.ACTION_SCREEN_ON));
    // Nothing is scheduled and no status is written.
    assertTrue(shadowOf(app.getSystemService(AlarmManager.class)).getScheduledAlarms().isEmpty());
    assertEquals(0, nightStatus().length());

    // Nightly alarm: a yesterday already complete is skipped, and the alarm is armed again.
    GpsNightSyncStatus.saveSyncStatus(app, GpsAutoReports.yesterdayDate(), "work-manager", "ok", "", false, true);
    app.sendBroadcast(new Intent(app, GpsNightlyReportReceiver.class));
    shadowOf(Looper.getMainLooper()).idle();
    await(this::nightlyAlarmSet);
    // The alarm is armed again while the status keeps the earlier source, so the run was skipped.
    assertEquals("work-manager", nightStatus().getString("source"));

    // Nightly alarm with night sync off: yesterday's draft is made and announced.
    shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
    // Reminder 1101 can appear because the notification permission was granted just before.
    visits(GpsAutoReports.yesterdayDate());
    // Config without server sync or night sync, so only the auto report runs.
    config(new JSONObject().put("gpsAutoReportEnabled", true));
    app.sendBroadcast(new Intent(app, GpsNightlyReportReceiver.class));
    shadowOf(Looper.getMainLooper()).idle();
    await(() -> shadowOf(app.getSystemService(NotificationManager.class)).getNotification(1101) != null);
    assertNotNull(GpsAutoReports.findSavedReport(app, GpsAutoReports.yesterdayDate()));

    // Night sync: a failed upload, then offline, each reported as such.
    config(sync().put("gpsNightSyncEnabled", true));
    // Without a refresh token the upload fails while the draft is still made locally, which the
    // message says.
    SecureSessionStore.clearRefreshToken(app);
    bridge().runGpsNightSyncNow();
    await(() -> nightDone("manual"));
    assertEquals("error", nightStatus().getString("status"));
    assertTrue(nightStatus().getString("message").startsWith("Včerejšek je připraven lokálně"));
    // An active network without internet or validated capabilities is reported as offline.
    online(false);
    bridge().runGpsNightSyncNow();
    await(() -> "offline".equals(nightStatus().optString("status")));
  }

  @Test public void syncClientErrorPaths() throws Exception {
    String first = daysAgo(4), deleted = daysAgo(3), later = daysAgo(2);
    String device = GpsDaySync.getOrCreateDeviceId(app);
    // Sync paused: nothing is sent.
    config(sync().put("dataSyncPaused", true));
    // Paused sync sends nothing and returns false.
    assertFalse(GpsDaySync.pushDay(app, first, null, true));
    config(sync());

    // A 401 refreshes the token (rotating the refresh token) and retries once.
    GpsDaySync.accessToken = "stale";
    // An expiry far in the future makes the client send the stale token instead of refreshing
    // first.
    GpsDaySync.accessTokenExpiresAt = Long.MAX_VALUE;
    String refreshToken = SecureSessionStore.loadRefreshToken(app);
    assertTrue(GpsDaySync.pushDay(app, first, null, true));
    assertNotNull(server.day(device, first));
    // The refresh returned a new refresh token, which replaced the stored one.
    assertNotEquals(refreshToken, SecureSessionStore.loadRefreshToken(app));

    // A 409 for a day deleted on the server marks it deleted here and counts as handled.
    server.deleteDay(deleted);
    // The server answers 409 for a deleted day; pushDay still returns true and marks it deleted
    // locally.
    assertTrue(GpsDaySync.pushDay(app, deleted, null, true));
    assertTrue(DayRecordStore.isDayDeleted(app, deleted));

    // The change feed is read page by page, and a delete in it is applied.
    server.maxPageSize = 2;
    // later is pushed first so the server has a day to delete.
    assertTrue(GpsDaySync.pushDay(app, later, null, true));
    server.deleteDay(later);
    // With pages of at most two entries, pullChanges must read several pages to reach the latest
    // revision, 4.
    GpsDaySync.pullChanges(app);
    assertEquals(4L, app.getSharedPreferences("solvaren-gps-sync", 0).getLong("syncV2Revision", 0L));
    // The delete from the change feed is applied locally.
    assertTrue(DayRecordStore.isDayDeleted(app, later));

    // The server's inventory can't be read: tokens it no longer accepts.
    server.accessTokenTtlMs = 0L;
    // With zero token lifetime and no cached token, every token the client obtains is rejected, so
    // the inventory read throws with the 401 code.
    GpsDaySync.accessToken = "";
    try {
      GpsDaySync.fetchServerDayInventory(app);
      fail();
    } catch (IllegalStateException e) {
      assertEquals("server_inventory_failed_401", e.getMessage());
    }
  }
}
