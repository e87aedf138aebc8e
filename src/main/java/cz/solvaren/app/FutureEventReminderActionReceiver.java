/*
 * Handles the snooze and acknowledge buttons of a future-event reminder notification. Both
 * branches lock on FutureEventReminders.class and load the event list, then edit the matching
 * event and write the whole list back under "events" in the "solvaren-future-reminders"
 * preferences. They then clear the shown marker, record the action, cancel the notification and
 * schedule the next reminder. Snooze sets snoozeUntil 30 minutes ahead, while acknowledge adds the
 * occurrence key to remindedKeys and clears snoozeUntil.
 */
package cz.solvaren.app;

import app.alarms.NotificationHelper;

import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import java.time.Instant;

import app.bridge.FutureEventReminders;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FutureEventReminderActionReceiver extends BroadcastReceiver {
  @Override
  public final void onReceive(Context context, Intent intent) {
    if (context == null || intent == null) return;
    Context app = context.getApplicationContext();
    String action = intent.getAction() == null ? "" : intent.getAction();
    String eventId = intent.getStringExtra("futureEventId");
    String occurrenceKey = intent.getStringExtra("futureOccurrenceKey");

    if ("cz.solvaren.app.FUTURE_REMINDER_SNOOZE".equals(action)) {
      // The lock keeps this load-modify-save of the event list from interleaving with
      // FutureEventReminderReceiver, which locks the same class.
      synchronized (FutureEventReminders.class) {
        JSONArray events = FutureEventReminders.loadEvents(app);
        JSONObject event = FutureEventReminders.findEventById(events, eventId);
        // For an unknown event id nothing is saved or cancelled and no rescheduling happens.
        if (event == null) return;

        // Math.max(1, 30) yields 30, so until = now + 30 × 60000 = now + 1,800,000 ms.
        long until = System.currentTimeMillis()
            + Math.max(1, 30) * 60000L;
        // Stored as ISO-8601 UTC text, which FutureEventReminderReceiver reads back through
        // parseInstant.
        String untilIso = java.time.Instant.ofEpochMilli(until).toString();
        try { event.put("snoozeUntil", untilIso); } catch (JSONException ignored) {}
        // The whole list is rewritten, not only the edited event.
        app.getSharedPreferences("solvaren-future-reminders", Context.MODE_PRIVATE).edit().putString("events", events.toString()).apply();
        FutureEventReminders.clearShown(app, eventId, occurrenceKey);
        FutureEventReminders.recordAction(app, eventId, "snooze", occurrenceKey, untilIso);

        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Reminder notifications use the event's notification id plus 20000, and both branches
        // cancel that same id.
        if (manager != null) manager.cancel(NotificationHelper.notificationIdFor(eventId) + 20000);
        FutureEventReminders.scheduleNext(app);
      }
    } else if ("cz.solvaren.app.FUTURE_REMINDER_ACK".equals(action)) {
      synchronized (FutureEventReminders.class) {
        JSONArray events = FutureEventReminders.loadEvents(app);
        JSONObject event = FutureEventReminders.findEventById(events, eventId);
        if (event == null) return;

        JSONArray keys = event.optJSONArray("remindedKeys");
        if (keys == null) keys = new JSONArray();
        // An occurrence key is appended only when it is not already present, so repeated acks
        // don't duplicate it; an empty key is not stored.
        boolean found = false;
        for (int i = 0; i < keys.length(); i++) if (occurrenceKey.equals(keys.optString(i))) { found = true; break; }
        if (!found && occurrenceKey != null && !occurrenceKey.isEmpty()) keys.put(occurrenceKey);
        try {
          event.put("remindedKeys", keys);
          event.put("remindedAt", Instant.now().toString());
          // JSONObject.NULL keeps the key present with a null value, which clears any pending
          // snooze.
          event.put("snoozeUntil", JSONObject.NULL);
        } catch (JSONException ignored) {}
        app.getSharedPreferences("solvaren-future-reminders", Context.MODE_PRIVATE).edit().putString("events", events.toString()).apply();
        FutureEventReminders.clearShown(app, eventId, occurrenceKey);
        FutureEventReminders.recordAction(app, eventId, "ack", occurrenceKey, null);

        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        if (manager != null) manager.cancel(NotificationHelper.notificationIdFor(eventId) + 20000);
        FutureEventReminders.scheduleNext(app);
      }
    }
  }
}
