/*
 * Keeps future events, per-occurrence shown markers and a log of at most 50 actions in one private
 * preferences file, and maintains a single alarm for the earliest due reminder. buildOccurrences
 * expands an event's date, time and lead days into time-sorted occurrences, nextReminder picks one
 * per event, and scheduleNext takes the earliest across active events. Shown markers are keyed
 * eventId|occurrenceKey by shownKey; clearShown removes one, pruneShown drops those of events no
 * longer listed.
 */
package app.bridge;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import cz.solvaren.app.FutureEventReminderReceiver;

import app.core.ScheduledReminder;

import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalTime;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class FutureEventReminders {
    public static final DateTimeFormatter dateFormatter = DateTimeFormatter.ofPattern("yyyy-MM-dd");
    public static final DateTimeFormatter timeFormatter = DateTimeFormatter.ofPattern("HH:mm");

    /**
     * Appends one entry to the stored action log, replacing an unreadable log with an empty one;
     * null ids are stored as empty strings and snoozeUntil only when given.
     */
    public static void recordAction(Context context, String eventId, String action, String occurrenceKey, String snoozeUntil) {
        SharedPreferences preferences = context.getSharedPreferences("solvaren-future-reminders", Context.MODE_PRIVATE);
        JSONArray existing;
        try {
            existing = new JSONArray(preferences.getString("actions", "[]"));
        } catch (Exception ignored) {
            existing = new JSONArray();
        }
        JSONObject entry = new JSONObject();
        try {
            entry.put("eventId", eventId == null ? "" : eventId);
            entry.put("action", action);
            entry.put("occurrenceKey", occurrenceKey == null ? "" : occurrenceKey);
            entry.put("at", Instant.now().toString());
            if (snoozeUntil != null) entry.put("snoozeUntil", snoozeUntil);
            existing.put(entry);
        } catch (JSONException ignored) {
        }
        JSONArray trimmed = new JSONArray();
        // Keeps the newest 50: with 53 entries after the append, from is 3, so entries 3 to 52
        // survive.
        int from = Math.max(0, existing.length() - 50);
        for (int i = from; i < existing.length(); i++) trimmed.put(existing.opt(i));
        preferences.edit().putString("actions", trimmed.toString()).apply();
    }

    /**
     * Once the marker is gone, nextReminder no longer treats that overdue occurrence as shown.
     */
    public static void clearShown(Context context, String eventId, String occurrenceKey) {
        JSONObject shown = loadShown(context);
        shown.remove(shownKey(eventId, occurrenceKey));
        context.getSharedPreferences("solvaren-future-reminders", Context.MODE_PRIVATE)
                .edit().putString("shown", shown.toString()).apply();
    }

    /**
     * Linear search on the string id; null for a null or empty id or when nothing matches.
     */
    public static JSONObject findEventById(JSONArray events, String eventId) {
        if (eventId == null || eventId.isEmpty()) return null;
        for (int i = 0; i < events.length(); i++) {
            JSONObject event = events.optJSONObject(i);
            if (event != null && eventId.equals(event.optString("id", ""))) return event;
        }
        return null;
    }

    /**
     * True only if the event's remindedKeys array holds exactly this occurrence key.
     */
    public static boolean isReminded(String occurrenceKey, JSONObject event) {
        JSONArray keys = event.optJSONArray("remindedKeys");
        if (keys == null || occurrenceKey == null) return false;
        for (int i = 0; i < keys.length(); i++) {
            if (occurrenceKey.equals(keys.optString(i))) return true;
        }
        return false;
    }

    /**
     * Needs id, date, time and a non-blank title; completedAt must be missing, JSON null or blank.
     */
    public static boolean isActive(JSONObject event) {
        return !event.optString("id", "").isEmpty()
                && !event.optString("date", "").isEmpty()
                && !event.optString("time", "").isEmpty()
                && !event.optString("title", "").trim().isEmpty()
                && (event.isNull("completedAt") || event.optString("completedAt", "").trim().isEmpty());
    }

    /**
     * Because occurrences are sorted by time, the first loop leaves due as the latest occurrence
     * at or before now, or null if all lie ahead.
     */
    public static ScheduledReminder nextReminder(long now, Context context, JSONObject event) {
        List<ReminderOccurrence> occurrences = buildOccurrences(event);
        if (occurrences.isEmpty()) return null;
        ReminderOccurrence due = null;
        for (ReminderOccurrence occurrence : occurrences) {
            if (occurrence.epochMillis > now) break;
            due = occurrence;
        }
        String eventId = event.optString("id", "");
        // The latest past occurrence that was never shown fires right away, or at the snooze time.
        if (due != null && !isReminded(due.key, event) && !loadShown(context).has(shownKey(eventId, due.key))) {
            long snoozeUntil = parseInstant(event.optString("snoozeUntil", ""));
            // A missing or unparsable snoozeUntil gives 0, never after now, so the reminder fires
            // 1.5 s from now.
            return new ScheduledReminder(eventId, due.key, due.daysBefore, snoozeUntil > now ? snoozeUntil : now + 1500L);
        }
        // Reached when nothing is overdue or the overdue one was already reminded or shown;
        // returns the earliest future occurrence not in remindedKeys, else null.
        for (ReminderOccurrence occurrence : occurrences) {
            if (occurrence.epochMillis > now && !isReminded(occurrence.key, event)) {
                return new ScheduledReminder(eventId, occurrence.key, occurrence.daysBefore, occurrence.epochMillis);
            }
        }
        return null;
    }

    /**
     * With 0 lead days only the event time is used; with 1, or 2 without reminderRepeatDaily, the
     * lead day and the event day; with 2 and daily repeat, 2, 1 and 0 days before. Each fires at
     * the event's clock time in the device zone, keyed date + ":lead-" + days; any parse failure
     * gives an empty list.
     */
    public static List<ReminderOccurrence> buildOccurrences(JSONObject event) {
        try {
            LocalDate date = LocalDate.parse(event.optString("date", ""), dateFormatter);
            LocalTime time = LocalTime.parse(event.optString("time", ""), timeFormatter);
            int requested = event.optInt("reminderLeadDays", 0);
            // Clamps the lead to 0, 1 or 2: 5 becomes 2, 1 stays 1, a negative becomes 0.
            int days = requested >= 2 ? 2 : (requested == 1 ? 1 : 0);
            ArrayList stages = new ArrayList();
            if (days <= 0) {
                stages.add(0);
            } else if (!event.optBoolean("reminderRepeatDaily", false) || days < 2) {
                stages.add(days);
                stages.add(0);
            } else {
                for (int stage = days; stage >= 0; stage--) stages.add(stage);
            }
            ArrayList occurrences = new ArrayList();
            for (Object value : stages) {
                int daysBefore = (Integer) value;
                long epochMillis = ZonedDateTime.of(date.minusDays(daysBefore), time, ZoneId.systemDefault())
                        .toInstant()
                        .toEpochMilli();
                occurrences.add(new ReminderOccurrence(daysBefore, epochMillis, event.optString("date", "") + ":lead-" + daysBefore));
            }
            // nextReminder depends on this ascending order to stop at the first future occurrence.
            Collections.sort(occurrences, new OrderComparator(0));
            return occurrences;
        } catch (Exception ignored) {
            return Collections.emptyList();
        }
    }

    /**
     * Parses an ISO-8601 instant to epoch millis; null, blank, the text "null" or bad input gives
     * 0.
     */
    public static long parseInstant(String value) {
        if (value == null || value.trim().isEmpty() || "null".equalsIgnoreCase(value.trim())) return 0L;
        try {
            return Instant.parse(value.trim()).toEpochMilli();
        } catch (Exception ignored) {
            return 0L;
        }
    }

    /**
     * A marker survives only if it starts with some listed event's id plus "|"; an empty id yields
     * the bare prefix "|", which is skipped so it matches nothing. The map is written back even if
     * unchanged.
     */
    public static void pruneShown(Context context, JSONArray events) {
        JSONObject shown = loadShown(context);
        ArrayList prefixes = new ArrayList();
        for (int i = 0; i < events.length(); i++) {
            JSONObject event = events.optJSONObject(i);
            if (event != null) prefixes.add(event.optString("id", "") + "|");
        }
        JSONArray names = shown.names();
        if (names != null) {
            for (int i = 0; i < names.length(); i++) {
                String name = names.optString(i, "");
                boolean active = false;
                for (Object item : prefixes) {
                    String prefix = (String) item;
                    if (!prefix.equals("|") && name.startsWith(prefix)) {
                        active = true;
                        break;
                    }
                }
                if (!active) shown.remove(name);
            }
        }
        context.getSharedPreferences("solvaren-future-reminders", Context.MODE_PRIVATE)
                .edit().putString("shown", shown.toString()).apply();
    }

    /**
     * Missing or invalid JSON yields an empty array instead of an error.
     */
    public static JSONArray loadEvents(Context context) {
        SharedPreferences preferences = context.getSharedPreferences("solvaren-future-reminders", Context.MODE_PRIVATE);
        String stored = preferences.getString("events", "[]");
        try {
            return new JSONArray(stored != null ? stored : "[]");
        } catch (JSONException ignored) {
            return new JSONArray();
        }
    }

    public static JSONObject loadShown(Context context) {
        SharedPreferences preferences = context.getSharedPreferences("solvaren-future-reminders", Context.MODE_PRIVATE);
        String stored = preferences.getString("shown", "{}");
        try {
            return new JSONObject(stored != null ? stored : "{}");
        } catch (JSONException ignored) {
            return new JSONObject();
        }
    }

    /**
     * Cancels any alarm under request code 2211, then arms one for the active event whose next
     * reminder triggers first; with no candidate no alarm remains. Synchronized on the class so
     * concurrent callers cannot interleave cancel and set.
     */
    public static synchronized void scheduleNext(Context context) {
        AlarmManager alarms = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // FLAG_NO_CREATE returns only an existing intent, so null means nothing is pending to
        // cancel.
        PendingIntent existing = PendingIntent.getBroadcast(context, 2211,
                new Intent(context, FutureEventReminderReceiver.class),
                PendingIntent.FLAG_NO_CREATE | PendingIntent.FLAG_IMMUTABLE);
        if (alarms != null && existing != null) alarms.cancel(existing);
        JSONArray events = loadEvents(context);
        long now = System.currentTimeMillis();
        ScheduledReminder next = null;
        for (int i = 0; i < events.length(); i++) {
            JSONObject event = events.optJSONObject(i);
            if (event == null || !isActive(event)) continue;
            ScheduledReminder candidate = nextReminder(now, context, event);
            // Strict less-than keeps the earlier event in list order on a tie.
            if (candidate != null && (next == null || candidate.triggerAt < next.triggerAt)) next = candidate;
        }
        if (next == null) return;
        PendingIntent pending = PendingIntent.getBroadcast(context, 2211,
                new Intent(context, FutureEventReminderReceiver.class)
                        .putExtra("futureEventId", next.eventId)
                        .putExtra("futureOccurrenceKey", next.occurrenceKey)
                        .putExtra("futureDaysBefore", next.daysBefore),
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        AlarmManager service = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        if (service == null) return;
        // Never earlier than 1.5 s from now, even for an overdue trigger time.
        service.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, Math.max(now + 1500L, next.triggerAt), pending);
    }

    /**
     * Null parts become empty, so shownKey(null, "k") gives "|k".
     */
    public static String shownKey(String eventId, String occurrenceKey) {
        return (eventId == null ? "" : eventId) + "|" + (occurrenceKey == null ? "" : occurrenceKey);
    }
}
