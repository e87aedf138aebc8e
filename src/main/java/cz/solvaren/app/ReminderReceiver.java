/*
 * Shows the daily "don't forget today's report" notification and then schedules the next reminder
 * alarm. A "test" extra posts a test notification and returns without rescheduling. Otherwise the
 * reminder shows only when it is enabled in the GPS config and today is not saved, resolved,
 * marked private, already reminded or snoozed.
 */
package cz.solvaren.app;

import app.alarms.AlarmScheduler;
import app.alarms.NotificationHelper;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import app.bridge.NativeBridge;

import org.json.JSONArray;
import org.json.JSONObject;

public class ReminderReceiver extends BroadcastReceiver {
  @Override
  public final void onReceive(Context context, Intent intent) {
    if (intent != null && intent.getBooleanExtra("test", false)) {
      NotificationHelper.showSimpleReminder(
          context,
          "Faktury & Výkazy – test",
          "Připomínka funguje i mimo otevřenou aplikaci."
      );
      return;
    }

    JSONObject cfg = NativeBridge.readGpsConfig(context);

    // Today as yyyy-MM-dd in the device's default time zone; the config dates match only if they
    // are stored in exactly this form.
    String today = new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new Date());

    boolean savedToday = today.equals(cfg.optString("todayReportSavedDate", ""));
    boolean resolvedToday = today.equals(cfg.optString("todayReportResolvedDate", ""));
    boolean privateToday = false;

    JSONArray privateDates = cfg.optJSONArray("gpsPrivateDates");
    if (privateDates != null) {
      for (int i = 0; i < privateDates.length(); i++) {
        if (today.equals(privateDates.optString(i, ""))) {
          privateToday = true;
          break;
        }
      }
    }

    boolean reminderAlreadyShownToday =
        today.equals(cfg.optString("lastReminderDate", ""));

    // Negative values clamp to 0, which counts as not snoozed.
    long snoozeUntilMs = Math.max(0L, cfg.optLong("snoozeUntilMs", 0L));
    boolean snoozed = snoozeUntilMs > System.currentTimeMillis();

    if (cfg.optBoolean("reminderEnabled", false)
        && !savedToday
        && !resolvedToday
        && !privateToday
        && !reminderAlreadyShownToday
        && !snoozed) {

      NotificationHelper.showSimpleReminder(
          context,
          "Nezapomeň na dnešní výkaz",
          "Otevři Faktury & Výkazy a zkontroluj nebo doplň dnešní pracovní záznam."
      );
    }

    // This runs whether or not a reminder was shown, so the next alarm is scheduled on every
    // non-test run.
    AlarmScheduler.scheduleReminderAlarm(context, cfg);
  }
}
