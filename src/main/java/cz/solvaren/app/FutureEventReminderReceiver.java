/*
 * Runs when a scheduled future-event reminder alarm arrives and decides whether to show it. Under
 * the FutureEventReminders.class lock it checks that the event exists and is active, and that the
 * alarm's key is the latest occurrence already due. It also checks that the occurrence is not
 * reminded, snoozed or already shown; only then does it mark it shown and post the notification.
 * Each path inside the lock ends by scheduling the next reminder.
 */
package cz.solvaren.app;

import app.alarms.NotificationHelper;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import app.bridge.FutureEventReminders;
import app.bridge.ReminderOccurrence;

import org.json.JSONException;
import org.json.JSONObject;

public class FutureEventReminderReceiver extends BroadcastReceiver {
  @Override
  public final void onReceive(Context context, Intent intent) {
    if (context == null || intent == null) return;
    Context app = context.getApplicationContext();
    String eventId = intent.getStringExtra("futureEventId");
    String occurrenceKey = intent.getStringExtra("futureOccurrenceKey");
    intent.getIntExtra("futureDaysBefore", 0);

    synchronized (FutureEventReminders.class) {
      JSONObject event = FutureEventReminders.findEventById(FutureEventReminders.loadEvents(app), eventId);
      if (event == null || !FutureEventReminders.isActive(event)) {
        FutureEventReminders.scheduleNext(app);
        return;
      }

      long now = System.currentTimeMillis();
      ReminderOccurrence target = null;
      // The loop relies on buildOccurrences being in ascending time order: it stops at the first
      // future occurrence, leaving target as the latest due one. For example, with occurrences at
      // now−2d, now−1h and now+1d, target is now−1h.
      for (ReminderOccurrence occurrence : FutureEventReminders.buildOccurrences(event)) {
        if (occurrence.epochMillis > now) break;
        target = occurrence;
      }
      // A stale alarm whose key is not that latest due occurrence is dropped, and the next alarm
      // is scheduled instead.
      if (target == null || !target.key.equals(occurrenceKey) || FutureEventReminders.isReminded(occurrenceKey, event)) {
        FutureEventReminders.scheduleNext(app);
        return;
      }

      long snoozeUntil = FutureEventReminders.parseInstant(event.optString("snoozeUntil", ""));
      // A snooze ending within one second of now counts as over, so an alarm set for the snooze
      // end still shows.
      if (snoozeUntil > now + 1000L) {
        FutureEventReminders.scheduleNext(app);
        return;
      }

      // The shown map is keyed per event and occurrence, so each occurrence posts at most once
      // until clearShown removes its key.
      if (FutureEventReminders.loadShown(app).has(FutureEventReminders.shownKey(eventId, occurrenceKey))) {
        FutureEventReminders.scheduleNext(app);
        return;
      }
      JSONObject shown = FutureEventReminders.loadShown(app);
      try { shown.put(FutureEventReminders.shownKey(eventId, occurrenceKey), System.currentTimeMillis()); } catch (JSONException ignored) {}
      // The shown marker is saved before the notification is posted.
      app.getSharedPreferences("solvaren-future-reminders", Context.MODE_PRIVATE).edit().putString("shown", shown.toString()).apply();
      NotificationHelper.showFutureReminder(app, event, occurrenceKey, target.daysBefore);
      FutureEventReminders.scheduleNext(app);
    }
  }
}
