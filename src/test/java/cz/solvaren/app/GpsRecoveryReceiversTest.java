/*
 * Broadcasts the GPS watchdog, recovery and end-suggestion receivers directly and checks what each
 * one starts, schedules or cancels. The restart receivers see only the config that tracking
 * writes. Their scheduled alarms are told apart by PendingIntent request codes 2209 and 2210.
 */
package cz.solvaren.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;

/** What the GPS watchdog, recovery and end-suggestion receivers do themselves (C10). */
@RunWith(RobolectricTestRunner.class)
public class GpsRecoveryReceiversTest {
  private final Application app = RuntimeEnvironment.getApplication();

  private ScheduledAlarm alarm(int requestCode) {
    // Scans the shadow alarm list and matches on request code; alarms without a PendingIntent are
    // skipped.
    for (ScheduledAlarm alarm : shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms()) {
      if (alarm.operation != null && shadowOf(alarm.operation).getRequestCode() == requestCode) return alarm;
    }
    return null;
  }

  private void broadcast(Class<?> receiver) {
    app.sendBroadcast(new Intent(app, receiver));
    shadowOf(Looper.getMainLooper()).idle();
  }

  private void tracking(boolean background) throws Exception {
    // Replaces the whole config; tracking stays enabled and only the background flag varies.
    app.getSharedPreferences("solvaren-native", Context.MODE_PRIVATE).edit().putString("config",
        new JSONObject().put("gpsTrackingEnabled", true).put("gpsBackgroundEnabled", background).toString()).commit();
  }

  @Test public void watchdogAndRecoveryRestartTheCoreOnlyWithBothFlags() throws Exception {
    tracking(false);
    broadcast(GpsWatchdogReceiver.class);
    broadcast(GpsServiceRecoveryReceiver.class);
    // getNextStartedService removes the intent it returns, so null here means neither receiver
    // started the service.
    assertNull(shadowOf(app).getNextStartedService());
    assertNull(alarm(2209));

    tracking(true);
    long now = System.currentTimeMillis();
    broadcast(GpsServiceRecoveryReceiver.class);
    assertEquals("cz.solvaren.app.GPS_CORE_KEEP_ALIVE", shadowOf(app).getNextStartedService().getAction());
    // Recovery schedules alarm 2209 about 2 seconds ahead, with one second of slack for test
    // running time, and leaves 2210 unset.
    assertEquals(now + 2000L, alarm(2209).triggerAtTime, 1000L);
    assertNull(alarm(2210));

    broadcast(GpsWatchdogReceiver.class);
    assertEquals("cz.solvaren.app.GPS_CORE_KEEP_ALIVE", shadowOf(app).getNextStartedService().getAction());
    // The watchdog schedules its own alarm 2210 about 8 seconds ahead.
    assertEquals(now + 8000L, alarm(2210).triggerAtTime, 1000L);
  }

  @Test public void endSuggestionDismissesTheGpsQuestion() throws Exception {
    TestHost.start();
    NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
    // Any notification with id 1103 on the questions channel is enough for the receiver to cancel.
    manager.notify(1103, new Notification.Builder(app, "solvaren-gps-questions-v1").setSmallIcon(android.R.drawable.ic_dialog_info).build());
    broadcast(GpsEndSuggestionReceiver.class);
    assertNull(shadowOf(manager).getNotification(1103));
  }
}
