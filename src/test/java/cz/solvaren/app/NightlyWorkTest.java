/*
 * Checks how GpsIdleReceiver turns the stored solvaren-native config into the unique nightly
 * WorkManager job, the app's alarms and the GPS service, and that a run of that job reaches the
 * night sync. Each step writes a config, delivers the broadcast and idles the main looper, then
 * reads back the work state, the request codes of the app's alarms and the services that were
 * started or stopped.
 */
package cz.solvaren.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import androidx.work.WorkInfo;
import androidx.work.WorkManager;
import androidx.work.impl.Scheduler;
import androidx.work.impl.WorkManagerImpl;
import androidx.work.impl.background.greedy.GreedyScheduler;
import androidx.work.impl.model.WorkSpecDao;

import app.bridge.GpsNightSyncStatus;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

@RunWith(RobolectricTestRunner.class)
public class NightlyWorkTest {
  /**
   * The unique work name of the nightly job. A lookup by this name also returns a job that was
   * cancelled.
   */
  static final String WORK = "solvaren-nightly-day-preparation";

  private final Application app = RuntimeEnvironment.getApplication();

  /** WorkManager starts as on the phone, from the manifest's androidx.startup provider. */
  @Before public void setUp() throws Exception {
    TestHost.start();
  }

  private void idleBroadcast(JSONObject config) {
    // commit() writes synchronously, so the receiver reads this config. Idling the main looper
    // runs the receiver before the method returns.
    app.getSharedPreferences("solvaren-native", Context.MODE_PRIVATE).edit().putString("config", config.toString()).commit();
    app.sendBroadcast(new Intent(app, GpsIdleReceiver.class));
    shadowOf(Looper.getMainLooper()).idle();
  }

  private List<WorkInfo> nightlyWork() throws Exception {
    // Waits at most 10 seconds for WorkManager's background query to finish.
    return WorkManager.getInstance(app).getWorkInfosForUniqueWork(WORK).get(10, TimeUnit.SECONDS);
  }

  /** Request codes of the app's alarms now set. */
  private Set<Integer> appAlarms() {
    ShadowAlarmManager alarms = shadowOf(app.getSystemService(AlarmManager.class));
    Set<Integer> codes = new HashSet<>();
    for (ShadowAlarmManager.ScheduledAlarm alarm : alarms.getScheduledAlarms()) {
      Intent intent = shadowOf(alarm.operation).getSavedIntent();
      // Only alarms aimed at the app's own components are counted, and each is identified by its
      // PendingIntent request code.
      if (intent.getComponent() != null && intent.getComponent().getClassName().startsWith("cz.solvaren.app.")) {
        codes.add(shadowOf(alarm.operation).getRequestCode());
      }
    }
    return codes;
  }

  @Test public void idleBroadcastSchedulesOneNightlyWorkAlarmsAndService() throws Exception {
    // Night sync two hours from now, to the minute.
    Calendar next = Calendar.getInstance();
    next.add(Calendar.HOUR_OF_DAY, 2);
    next.set(Calendar.SECOND, 0);
    next.set(Calendar.MILLISECOND, 0);
    // before is taken before the broadcast, so the delay can be at most next minus before; the 5 s
    // lower margin allows for the time scheduling takes. For example, at 10:15:42 next is
    // 12:15:00, so the delay must lie within 5 s below 7,158,000 ms.
    long before = System.currentTimeMillis();
    idleBroadcast(new JSONObject().put("gpsTrackingEnabled", true).put("gpsBackgroundEnabled", true)
        .put("gpsNightSyncTime", new SimpleDateFormat("HH:mm", Locale.US).format(next.getTime())));

    List<WorkInfo> work = nightlyWork();
    assertEquals(1, work.size());
    WorkInfo info = work.get(0);
    assertEquals(WorkInfo.State.ENQUEUED, info.getState());
    assertTrue(info.getTags().contains(GpsNightSyncWorker.class.getName()));
    // Repeat and flex are both 24 h, so the flex window covers the whole period.
    assertEquals(TimeUnit.HOURS.toMillis(24), info.getPeriodicityInfo().getRepeatIntervalMillis());
    assertEquals(TimeUnit.HOURS.toMillis(24), info.getPeriodicityInfo().getFlexIntervalMillis());
    long delay = info.getInitialDelayMillis();
    assertTrue(delay + " ms", delay <= next.getTimeInMillis() - before && delay > next.getTimeInMillis() - before - 5_000L);

    // Watchdog 2206, sample 2209 and the night-sync backup report 2205; the service is started.
    assertTrue(appAlarms().containsAll(Set.of(2205, 2206, 2209)));
    Intent started = shadowOf(app).getNextStartedService();
    assertEquals(GpsTrackingService.class.getName(), started.getComponent().getClassName());
    assertEquals("cz.solvaren.app.GPS_CORE_KEEP_ALIVE", started.getAction());

    // A repeat updates the same work in place.
    idleBroadcast(new JSONObject().put("gpsTrackingEnabled", true).put("gpsBackgroundEnabled", true));
    List<WorkInfo> again = nightlyWork();
    assertEquals(1, again.size());
    assertEquals(info.getId(), again.get(0).getId());
    assertEquals(WorkInfo.State.ENQUEUED, again.get(0).getState());
  }

  @Test public void trackingFlagsDecideServiceAlarmsAndNightlyWork() throws Exception {
    // Tracking without background: night sync follows tracking, but no GPS alarm and no service.
    idleBroadcast(new JSONObject().put("gpsTrackingEnabled", true).put("gpsBackgroundEnabled", false));
    assertEquals(WorkInfo.State.ENQUEUED, nightlyWork().get(0).getState());
    assertFalse(appAlarms().contains(2206));
    assertFalse(appAlarms().contains(2209));
    // getNextStoppedService takes the oldest recorded stop off the queue, so each stop assertion
    // reads the next stop in order.
    assertEquals(GpsTrackingService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());

    // Both flags on, night sync switched off: the work is cancelled, the GPS alarms are set.
    idleBroadcast(new JSONObject().put("gpsTrackingEnabled", true).put("gpsBackgroundEnabled", true).put("gpsNightSyncEnabled", false));
    List<WorkInfo> work = nightlyWork();
    assertEquals(1, work.size());
    // The job is CANCELLED but not removed, so it is still listed under the name.
    assertEquals(WorkInfo.State.CANCELLED, work.get(0).getState());
    assertTrue(appAlarms().containsAll(Set.of(2206, 2209)));

    // Tracking off: every GPS alarm goes and the service is stopped.
    idleBroadcast(new JSONObject().put("gpsTrackingEnabled", false).put("gpsBackgroundEnabled", true));
    assertFalse(appAlarms().contains(2206));
    assertFalse(appAlarms().contains(2209));
    assertEquals(GpsTrackingService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
  }

  @Test public void nightlyWorkRunReachesNightSync() throws Exception {
    // Setting gpsTrackingEnabled alone is enough to enqueue the job.
    idleBroadcast(new JSONObject().put("gpsTrackingEnabled", true));
    String id = nightlyWork().get(0).getId().toString();

    // No WorkManager test driver here: move the first run's enqueue time back by its delay, then
    // hand the work to WorkManager's in-process scheduler, which starts due work at once.
    WorkManagerImpl workManager = WorkManagerImpl.getInstance(app);
    WorkSpecDao specs = workManager.getWorkDatabase().workSpecDao();
    Thread due = new Thread(() -> {
      // The extra second keeps the shifted due time in the past. join() waits until the scheduler
      // has been handed the work.
      specs.setLastEnqueueTime(id, System.currentTimeMillis() - specs.getWorkSpec(id).initialDelay - 1_000L);
      for (Scheduler scheduler : workManager.getSchedulers()) {
        if (scheduler instanceof GreedyScheduler) scheduler.schedule(specs.getWorkSpec(id));
      }
    });
    due.start();
    due.join();

    JSONObject status = GpsNightSyncStatus.loadSyncStatus(app);
    // Polls up to 200 times, 50 ms apart, about 10 s in all, while no status exists or it still
    // reads "running". Each pass idles the main looper, so main-thread work of the run can go on.
    for (int i = 0; i < 200 && (status.length() == 0 || "running".equals(status.optString("status"))); i++) {
      Thread.sleep(50);
      shadowOf(Looper.getMainLooper()).idle();
      status = GpsNightSyncStatus.loadSyncStatus(app);
    }
    assertEquals("work-manager", status.optString("source"));
    // No server sync configured: the night run finishes locally.
    assertEquals("local-only", status.optString("status"));
  }
}
