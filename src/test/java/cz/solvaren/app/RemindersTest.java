/*
 * Drives the app's reminder paths under Robolectric and checks what they leave behind: alarms in
 * the shadow AlarmManager, notifications in the shadow NotificationManager, and JSON kept in
 * SharedPreferences. Future-event reminders enter through the page bridge or through prefs written
 * directly. They fire through FutureEventReminderReceiver, and their notification buttons go
 * through FutureEventReminderActionReceiver, which updates the stored event and queues actions
 * that the bridge hands back once. The daily reminder reads the "config" JSON from the
 * "solvaren-native" prefs and rearms alarm 2201. The test reminder uses alarm 2203.
 */
package cz.solvaren.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import app.alarms.NotificationHelper;
import app.bridge.NativeBridge;

import java.text.SimpleDateFormat;
import java.time.Instant;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowNotificationManager;

/** Future-event reminders (C5, C6, J14), the daily reminder (C11) and the test reminder (J13). */
@RunWith(RobolectricTestRunner.class)
public class RemindersTest {
  private Application app;
  private ShadowNotificationManager notifications;

  @Before public void setUp() {
    app = RuntimeEnvironment.getApplication();
    // Every check on a shown notification depends on this grant: the last test shows that once it
    // is denied, showTestNotification posts nothing.
    shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
    // The shadow returns a posted notification by its id, and null after it is cancelled, which
    // several asserts use to prove nothing was shown.
    notifications = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));
  }

  private NativeBridge bridge() {
    // Each call builds and sets up a new MainActivity and returns its bridge, so a test keeps the
    // result in a local rather than calling this twice.
    return Robolectric.buildActivity(MainActivity.class).setup().get().bridge;
  }

  /**
   * Scans every scheduled alarm for the first whose PendingIntent has this request code. Alarms
   * without an operation are skipped. Null means nothing with that code is scheduled, which the
   * tests use to prove a reminder was cancelled.
   */
  private ScheduledAlarm alarm(int requestCode) {
    for (ScheduledAlarm alarm : shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms()) {
      if (alarm.operation != null && shadowOf(alarm.operation).getRequestCode() == requestCode) return alarm;
    }
    return null;
  }

  private void fire(ScheduledAlarm alarm) {
    shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).fireAlarm(alarm);
    // fireAlarm only sends the alarm's broadcast; idling the main looper lets the receiver run
    // before the next assert reads its effects.
    shadowOf(Looper.getMainLooper()).idle();
  }

  private void broadcast(Intent intent) {
    app.sendBroadcast(intent);
    // Same as fire: without idling, the receiver would not have run when the caller checks
    // notifications or prefs.
    shadowOf(Looper.getMainLooper()).idle();
  }

  /**
   * Builds the page's event JSON: the date as an ISO local date and the time as zero-padded HH:mm,
   * so 9:03 becomes "09:03". reminderLeadDays is how many days before the date the reminder is
   * due.
   */
  private static JSONObject event(String id, ZonedDateTime at, int leadDays) throws Exception {
    return new JSONObject().put("id", id).put("title", "Revize kotle").put("note", "servis")
        .put("date", at.toLocalDate().toString())
        .put("time", String.format(Locale.US, "%02d:%02d", at.getHour(), at.getMinute()))
        .put("reminderLeadDays", leadDays);
  }

  /**
   * Reads the first element of the stored "events" array; with the "[]" default, getJSONObject(0)
   * throws, so call this only after an event is stored.
   */
  private JSONObject storedEvent() throws Exception {
    return new JSONArray(app.getSharedPreferences("solvaren-future-reminders", Context.MODE_PRIVATE)
        .getString("events", "[]")).getJSONObject(0);
  }

  @Test public void dueReminderFiresThenSnoozesAndIsAcknowledged() throws Exception {
    NativeBridge bridge = bridge();
    long now = System.currentTimeMillis();
    // Two minutes in the past at lead 0, so the occurrence is already due when the bridge receives
    // it.
    ZonedDateTime due = Instant.ofEpochMilli(now - 120_000L).atZone(ZoneId.systemDefault());
    bridge.updateFutureEventReminders(new JSONArray().put(event("e1", due, 0)).toString());
    ScheduledAlarm alarm = alarm(2211);
    // An overdue reminder is not scheduled in the past: its trigger must lie at least 1.5 s and
    // less than 60 s after now.
    assertTrue(alarm.triggerAtTime >= now + 1500L && alarm.triggerAtTime < now + 60_000L);

    fire(alarm);
    // The shown reminder is expected under the event's notificationIdFor value plus 20000.
    int id = NotificationHelper.notificationIdFor("e1") + 20000;
    Notification shown = notifications.getNotification(id);
    assertEquals("Připomínka", shown.extras.getString(Notification.EXTRA_TITLE));
    assertEquals("Dnes: Revize kotle • servis", shown.extras.getString(Notification.EXTRA_TEXT));
    assertEquals("Za 30 min", shown.actions[0].title.toString());
    assertEquals("Ignorovat", shown.actions[1].title.toString());

    // The first button snoozes: the notification is cancelled and snoozeUntil is stored as an ISO
    // instant about 30 minutes after now, accepted within one minute.
    shown.actions[0].actionIntent.send();
    shadowOf(Looper.getMainLooper()).idle();
    assertNull(notifications.getNotification(id));
    long snoozeUntil = Instant.parse(storedEvent().getString("snoozeUntil")).toEpochMilli();
    assertTrue(Math.abs(snoozeUntil - (now + 30 * 60_000L)) < 60_000L);
    // Fired again while snoozed: nothing is shown, and the alarm waits for the snooze end.
    fire(alarm(2211));
    assertNull(notifications.getNotification(id));
    // While snoozed, the fired alarm is rescheduled exactly at the stored snoozeUntil instead of
    // showing anything.
    assertEquals(snoozeUntil, alarm(2211).triggerAtTime);

    // The second button acknowledges the occurrence. Its key is the due date plus ":lead-" plus
    // the lead days (for a due date D and lead 0, "D:lead-0"). The key is added to remindedKeys,
    // the snooze is cleared, and alarm 2211 is removed, since the only event is now handled.
    shown.actions[1].actionIntent.send();
    shadowOf(Looper.getMainLooper()).idle();
    String key = due.toLocalDate() + ":lead-0";
    assertEquals(key, storedEvent().getJSONArray("remindedKeys").getString(0));
    assertTrue(storedEvent().isNull("snoozeUntil"));
    assertNull(alarm(2211));
    // A late delivery for an occurrence already in remindedKeys posts nothing.
    broadcast(new Intent(app, FutureEventReminderReceiver.class)
        .putExtra("futureEventId", "e1").putExtra("futureOccurrenceKey", key));
    assertNull(notifications.getNotification(id));

    // Queued button actions come back in the order pressed, snooze then ack; the call drains the
    // queue, so the next one returns "[]".
    JSONArray actions = new JSONArray(bridge.consumeFutureReminderActions());
    assertEquals("snooze", actions.getJSONObject(0).getString("action"));
    assertEquals("ack", actions.getJSONObject(1).getString("action"));
    assertEquals(key, actions.getJSONObject(1).getString("occurrenceKey"));
    assertEquals("[]", bridge.consumeFutureReminderActions());
  }

  @Test public void receiversSkipStaleShownAndUnknownReminders() throws Exception {
    long now = System.currentTimeMillis();
    ZonedDateTime due = Instant.ofEpochMilli(now - 120_000L).atZone(ZoneId.systemDefault());
    // Writing prefs directly schedules no alarm, so the receivers are tested on their own. commit,
    // unlike apply, writes synchronously before the first broadcast.
    app.getSharedPreferences("solvaren-future-reminders", Context.MODE_PRIVATE).edit()
        .putString("events", new JSONArray().put(event("e2", due, 0)).toString()).commit();
    int id = NotificationHelper.notificationIdFor("e2") + 20000;
    String key = due.toLocalDate() + ":lead-0";
    // A key that is not the occurrence due now is stale.
    broadcast(new Intent(app, FutureEventReminderReceiver.class)
        .putExtra("futureEventId", "e2").putExtra("futureOccurrenceKey", "2000-01-01:lead-0"));
    assertNull(notifications.getNotification(id));
    // The due one is shown once; a repeated alarm does not show it again.
    Intent fire = new Intent(app, FutureEventReminderReceiver.class)
        .putExtra("futureEventId", "e2").putExtra("futureOccurrenceKey", key);
    broadcast(fire);
    assertNotNull(notifications.getNotification(id));
    ((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).cancelAll();
    // cancelAll cleared the notification, so a repost would be visible; the receiver must remember
    // that this occurrence was already shown.
    broadcast(fire);
    assertNull(notifications.getNotification(id));
    // A button of an unknown event stores nothing.
    broadcast(new Intent(app, FutureEventReminderActionReceiver.class)
        .setAction("cz.solvaren.app.FUTURE_REMINDER_SNOOZE").putExtra("futureEventId", "missing"));
    // e2 is still the first stored event, and a button naming an unknown id leaves its snoozeUntil
    // unset.
    assertTrue(storedEvent().isNull("snoozeUntil"));
  }

  @Test public void pageSchedulesEarliestActiveReminderAndInvalidJsonClearsThem() throws Exception {
    NativeBridge bridge = bridge();
    // Three days ahead at 09:15:00.000, so trigger times can be compared to the millisecond.
    ZonedDateTime base = Instant.ofEpochMilli(System.currentTimeMillis()).atZone(ZoneId.systemDefault())
        .plusDays(3).withHour(9).withMinute(15).withSecond(0).withNano(0);
    // At lead 0 this done event would trigger at base minus 2 days, earlier than e3's base minus 1
    // day. e3 being the one scheduled therefore proves that completed events are skipped.
    JSONObject completed = event("done", base.minusDays(2), 0).put("completedAt", "2024-01-01T00:00:00Z");
    bridge.updateFutureEventReminders(new JSONArray().put(event("e3", base, 1)).put(completed).toString());
    ScheduledAlarm alarm = alarm(2211);
    // Lead 1 puts the single alarm 2211 exactly one day before the event's 09:15.
    assertEquals(base.minusDays(1).toInstant().toEpochMilli(), alarm.triggerAtTime);
    Intent target = shadowOf(alarm.operation).getSavedIntent();
    assertEquals("e3", target.getStringExtra("futureEventId"));
    assertEquals(base.toLocalDate() + ":lead-1", target.getStringExtra("futureOccurrenceKey"));

    // Input that is not valid JSON empties the stored list to "[]" and cancels the alarm, as the
    // next two asserts check.
    bridge.updateFutureEventReminders("{not json");
    assertEquals("[]", app.getSharedPreferences("solvaren-future-reminders", Context.MODE_PRIVATE).getString("events", null));
    assertNull(alarm(2211));
  }

  private void saveConfig(JSONObject config) {
    // Replaces the whole config JSON, so every key a test leaves out reads as absent.
    app.getSharedPreferences("solvaren-native", Context.MODE_PRIVATE).edit().putString("config", config.toString()).commit();
  }

  @Test public void dailyReminderShowsAndRearmsOnNextEnabledDay() throws Exception {
    Calendar expected = Calendar.getInstance();
    expected.add(Calendar.DAY_OF_YEAR, 2);
    expected.set(Calendar.HOUR_OF_DAY, 7);
    expected.set(Calendar.MINUTE, 30);
    expected.set(Calendar.SECOND, 0);
    expected.set(Calendar.MILLISECOND, 0);
    // DAY_OF_WEEK runs 1 (Sunday) to 7 (Saturday), so subtracting 1 gives the 0–6 index put in
    // reminderDays. Only the weekday two days ahead is enabled, so today and tomorrow are passed
    // over.
    int day = expected.get(Calendar.DAY_OF_WEEK) - 1;
    saveConfig(new JSONObject().put("reminderEnabled", true).put("reminderTime", "07:30")
        .put("reminderDays", new JSONArray().put(day)));
    broadcast(new Intent(app, ReminderReceiver.class));
    Notification shown = notifications.getNotification(1101);
    assertEquals("Nezapomeň na dnešní výkaz", shown.extras.getString(Notification.EXTRA_TITLE));
    // After showing, alarm 2201 is rearmed at 07:30 on that weekday.
    assertEquals(expected.getTimeInMillis(), alarm(2201).triggerAtTime);
  }

  @Test public void dailyReminderStaysQuietWhenOffDoneOrSnoozed() throws Exception {
    // Today's date in the default zone, in the same yyyy-MM-dd form as the config's date fields.
    String today = new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new Date());
    long snooze = System.currentTimeMillis() + 3_600_000L;
    // Each config must keep the reminder quiet: disabled, today's report saved, today marked as a
    // GPS-private date, or snoozed for one more hour.
    JSONObject[] quiet = {
        new JSONObject().put("reminderEnabled", false),
        new JSONObject().put("reminderEnabled", true).put("todayReportSavedDate", today),
        new JSONObject().put("reminderEnabled", true).put("gpsPrivateDates", new JSONArray().put(today)),
        new JSONObject().put("reminderEnabled", true).put("snoozeUntilMs", snooze),
    };
    for (JSONObject config : quiet) {
      saveConfig(config);
      broadcast(new Intent(app, ReminderReceiver.class));
      // The config text is the failure message, so a failing case names itself.
      assertNull(config.toString(), notifications.getNotification(1101));
    }
    // The snoozed reminder is re-armed at the snooze end; a disabled one is not armed at all.
    assertEquals(snooze, alarm(2201).triggerAtTime);
    // After the loop, the last config saved was the snoozed one, which is why 2201 sat exactly at
    // snoozeUntilMs; the disabled config then removes it.
    saveConfig(quiet[0]);
    broadcast(new Intent(app, ReminderReceiver.class));
    assertNull(alarm(2201));
  }

  @Test public void testReminderAndTestNotificationFromPage() throws Exception {
    NativeBridge bridge = bridge();
    long now = System.currentTimeMillis();
    bridge.scheduleTestReminder(99_999);
    ScheduledAlarm alarm = alarm(2203);
    // For this argument, the alarm is expected about one hour after now, within a minute.
    assertTrue(Math.abs(alarm.triggerAtTime - (now + 3_600_000L)) < 60_000L);
    fire(alarm);
    // The test reminder reuses id 1101, the daily reminder's id, so each replaces the other.
    assertEquals("Faktury & Výkazy – test", notifications.getNotification(1101).extras.getString(Notification.EXTRA_TITLE));

    bridge.showTestNotification();
    assertEquals("Máš doplněný dnešní výkaz?", notifications.getNotification(1101).extras.getString(Notification.EXTRA_TEXT));
    ((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).cancelAll();
    // With POST_NOTIFICATIONS denied, showTestNotification posts nothing.
    shadowOf(app).denyPermissions(Manifest.permission.POST_NOTIFICATIONS);
    bridge.showTestNotification();
    assertNull(notifications.getNotification(1101));
  }
}
