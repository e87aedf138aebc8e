/*
 * Handles taps and typed replies on GPS question notifications. Project-return actions store a
 * complaint or new-order answer, dismiss notification 1104 and open MainActivity. Start, end and
 * restart answers only dismiss the question and reschedule alarms. Unknown-visit and
 * project-detail answers resolve the record in DayRecordStore, then reschedule alarms, start the
 * current-day sync and dismiss the question; when saving fails, a simple notification asks the
 * user to answer inside the app.
 */
package cz.solvaren.app;

import app.alarms.AlarmScheduler;
import app.alarms.NotificationHelper;

import android.app.NotificationManager;
import android.app.RemoteInput;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import app.bridge.DayRecordStore;
import app.bridge.GpsDaySync;
import app.bridge.NativeBridge;

public class GpsQuestionActionReceiver extends BroadcastReceiver {
  /**
   * Cancels the id passed in the intent, or 1101 when none is given, and then also cancels 1103
   * unless that was the id just cancelled.
   */
  public static void cancelNotification(Context ctx, Intent intent) {
    NotificationManager nm = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
    if (nm == null) return;

    int id = intent.getIntExtra(
        "gpsQuestionNotificationId",
        1101
    );

    nm.cancel(id);

    if (id != 1103) {
      nm.cancel(1103);
    }
  }

  @Override
  public final void onReceive(Context context, Intent intent) {
    if (context == null || intent == null) return;

    Context app = context.getApplicationContext();
    String action = intent.getAction() == null ? "" : intent.getAction();
    // suggestedAt identifies the visit being answered; it is 0 when the extra is missing.
    long suggested = intent.getLongExtra("suggestedAt", 0L);

    NativeBridge.readGpsConfig(app);

    if ("cz.solvaren.app.PROJECT_RETURN_COMPLAINT".equals(action)
        || "cz.solvaren.app.PROJECT_RETURN_NEW".equals(action)) {
      try {
        // The action chooses the stored kind: the complaint action stores "complaint" and the new
        // action stores "new".
        DayRecordStore.saveProjectReturn(
            app,
            intent.getStringExtra("projectId"),
            intent.getStringExtra("projectTitle"),
            intent.getStringExtra("projectPlace"),
            "cz.solvaren.app.PROJECT_RETURN_COMPLAINT".equals(action) ? "complaint" : "new"
        );
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        if (nm != null) {
          nm.cancel(1104);
        }
        // NEW_TASK is required to start an activity from a non-activity context; CLEAR_TOP with
        // SINGLE_TOP reuses an existing MainActivity instead of stacking another one.
        Intent open = new Intent(app, MainActivity.class);
        open.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
            | Intent.FLAG_ACTIVITY_CLEAR_TOP
            | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        app.startActivity(open);
      } catch (Exception ignored) {
        // Any exception in the save, the cancel or the activity start lands here.
        NotificationHelper.showSimpleReminder(
            app,
            "Faktury & Výkazy – odpověď se neuložila",
            "Otevři aplikaci a vyber Reklamace nebo Nová zakázka ručně."
        );
      }
      return;
    }

    if ("cz.solvaren.app.GPS_END_CONFIRM".equals(action)
        || "cz.solvaren.app.GPS_END_REJECT".equals(action)
        || "cz.solvaren.app.GPS_END_CUSTOM".equals(action)
        || "cz.solvaren.app.GPS_START_CONFIRM".equals(action)
        || "cz.solvaren.app.GPS_START_REJECT".equals(action)
        || "cz.solvaren.app.GPS_START_CUSTOM".equals(action)
        || "cz.solvaren.app.GPS_RESTART_CONFIRM".equals(action)
        || "cz.solvaren.app.GPS_RESTART_REJECT".equals(action)
        || "cz.solvaren.app.GPS_RESTART_CUSTOM".equals(action)) {
      // These answers store nothing here; the question is cleared and the alarms are rescheduled.
      cancelNotification(app, intent);
      AlarmScheduler.rescheduleAll(app);
      return;
    }

    try {
      if ("cz.solvaren.app.GPS_UNKNOWN_WORK_CONFIRM".equals(action)) {
        DayRecordStore.resolveUnknownVisit(suggested, app, "work", "");
      } else if ("cz.solvaren.app.GPS_UNKNOWN_LATER".equals(action)) {
        DayRecordStore.resolveUnknownVisit(suggested, app, "later", "");
      } else if ("cz.solvaren.app.GPS_UNKNOWN_WORK_NAMED".equals(action)) {
        // Reads the typed reply under the RemoteInput key "gpsUnknownWorksiteName". It is trimmed
        // and then cut to 120 characters, so a 130-character reply keeps its first 120 characters,
        // which are trimmed again.
        Bundle results = RemoteInput.getResultsFromIntent(intent);
        String name = null;
        if (results != null) {
          CharSequence cs = results.getCharSequence("gpsUnknownWorksiteName");
          if (cs != null) {
            name = cs.toString().trim();
            if (name.length() > 120) name = name.substring(0, 120).trim();
          }
        }
        // A blank or missing name returns without resolving the visit or dismissing the question,
        // and a notification prompts the user to fill it in inside the app.
        if (name == null || name.trim().isEmpty()) {
          NotificationHelper.showSimpleReminder(
              app,
              "Faktury & Výkazy – doplň název",
              "Otevři aplikaci a zakázku doplň v „Co potřebuje pozornost“."
          );
          return;
        }
        DayRecordStore.resolveUnknownVisit(suggested, app, "named", name);
      } else if ("cz.solvaren.app.GPS_UNKNOWN_PRIVATE".equals(action)) {
        DayRecordStore.resolveUnknownVisit(suggested, app, "private", "");
      } else if ("cz.solvaren.app.GPS_UNKNOWN_IGNORE".equals(action)) {
        DayRecordStore.resolveUnknownVisit(suggested, app, "ignore", "");
      } else if ("cz.solvaren.app.GPS_PROJECT_DETAILS_IGNORE".equals(action)) {
        DayRecordStore.resolveAttention(
            app,
            intent.getStringExtra("attentionId"),
            "ignore",
            ""
        );
      } else {
        // Unrecognised actions return before any rescheduling, sync or cancel.
        return;
      }

      // The record is resolved first and the question is dismissed last, so an exception earlier
      // leaves the question visible alongside the failure notice.
      AlarmScheduler.rescheduleAll(app);
      GpsDaySync.startCurrentDaySyncIfEnabled(app);
      cancelNotification(app, intent);
    } catch (Exception ignored) {
      NotificationHelper.showSimpleReminder(
          app,
          "Faktury & Výkazy – odpověď se neuložila",
          "Otevři aplikaci a GPS otázku potvrď ručně."
      );
    }
  }
}
