/*
 * Builds and posts the app's notifications and the PendingIntents behind their taps and buttons.
 * Every builder and the permission check first call createNotificationChannels, so the three
 * channel ids exist before anything is posted to them. The ongoing GPS CORE notification reads the
 * GPS config, the confirmed Bluetooth vehicle session and the solvaren-gps-health prefs, and from
 * them chooses between a vehicle status text and a countdown. Reminder and question notifications
 * take ids from notificationIdFor or from fixed numbers. Their buttons are broadcasts to
 * FutureEventReminderActionReceiver or GpsQuestionActionReceiver, and distinct request codes keep
 * one PendingIntent from overwriting another.
 */
package app.alarms;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;

import cz.solvaren.app.FutureEventReminderActionReceiver;
import cz.solvaren.app.GpsQuestionActionReceiver;
import cz.solvaren.app.MainActivity;

import app.bridge.BluetoothVehicleResolver;
import app.bridge.NativeBridge;

import org.json.JSONObject;

/** Notification channels, builders and content intents for reminders and GPS CORE. */
public abstract class NotificationHelper {
    /**
     * Creates the channels first, because a notification posted to a channel that does not exist
     * yet is not shown.
     */
    public static Notification.Builder newGpsQuestionBuilder(Context context, String title, String message) {
      createNotificationChannels(context);
      // This channel has high importance, so these notifications may appear as a banner. The
      // reminder builder below uses a default-importance channel.
      return new Notification.Builder(context, "solvaren-gps-questions-v1")
        .setSmallIcon(android.R.drawable.ic_dialog_info)
        .setContentTitle(title)
        .setContentText(message)
        .setCategory(Notification.CATEGORY_REMINDER)
        .setPriority(Notification.PRIORITY_HIGH)
        .setOnlyAlertOnce(false);
    }

    /**
     * Identical to the GPS question builder except for the channel, so importance and banner
     * behaviour differ only by channel.
     */
    public static Notification.Builder newReminderBuilder(Context context, String title, String message) {
      createNotificationChannels(context);
      return new Notification.Builder(context, "solvaren-reminders")
        .setSmallIcon(android.R.drawable.ic_dialog_info)
        .setContentTitle(title)
        .setContentText(message)
        .setCategory(Notification.CATEGORY_REMINDER)
        .setPriority(Notification.PRIORITY_HIGH)
        .setOnlyAlertOnce(false);
    }

    /**
     * Builds the ongoing notification. With a confirmed vehicle it shows the vehicle and fix
     * status; otherwise it shows the countdown text and interval.
     */
    public static Notification buildGpsServiceNotification(
      Context context,
      String countdownText,
      long nextFireAt,
      int intervalMinutes,
      boolean vehicleTrackingWarning
    ) {
      createNotificationChannels(context);
      Intent openAppIntent = new Intent(context, MainActivity.class);
      // Request code 0 keeps this separate from buildMainActivityIntent (code 1). Intents that
      // differ only in flags would otherwise resolve to the same PendingIntent.
      PendingIntent pendingIntent =
        PendingIntent.getActivity(
          context,
          0,
          openAppIntent,
          PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
        );
      // A null countdown becomes an empty string, so the content text is never null.
      String fallbackText = countdownText != null ? countdownText.trim() : "";
      // The text starts as the trimmed countdown and is replaced by the vehicle line only when the
      // block below finds a label.
      String notificationText = fallbackText;
      // Sub text and detail text stay null when no vehicle is found. That null later selects the
      // interval sub text and leaves out the BigTextStyle.
      String notificationSubText = null;
      String notificationDetailText = null;
      String activeVehicleLabel = "";
      boolean preciseVehicleTracking = false;
      // Any failure reading the config or session leaves the label empty, and the plain
      // notification is used.
      try {
        JSONObject gpsConfig = NativeBridge.readGpsConfig(context);
        JSONObject confirmedSession = BluetoothVehicleResolver.getConfirmedSession(context, gpsConfig);
        String activeVehicleId = confirmedSession.optString("vehicleId", "").trim();
        // A label is looked up only when the confirmed session carries a non-blank vehicle id.
        String resolvedVehicleLabel = activeVehicleId.isEmpty() ? "" : BluetoothVehicleResolver.getActiveVehicleLabel(context, gpsConfig);
        if (resolvedVehicleLabel != null && !resolvedVehicleLabel.trim().isEmpty()) {
          activeVehicleLabel = resolvedVehicleLabel.trim();
        }
      } catch (Exception ignored) {
        // Without vehicle data the plain notification is shown.
      }
      // The label was trimmed when it was set, so this test holds exactly when the try block found
      // a non-blank vehicle label.
      if (activeVehicleLabel != null && !activeVehicleLabel.trim().isEmpty()) {
        activeVehicleLabel = activeVehicleLabel.trim();
        SharedPreferences health =
          context.getSharedPreferences("solvaren-gps-health", Context.MODE_PRIVATE);
        // Missing keys read as not tracking and as no fix stored yet (0), which gives the
        // starting-up status text.
        preciseVehicleTracking = health.getBoolean("vehiclePreciseTracking", false);
        long lastPreciseFixAt = health.getLong("lastVehiclePreciseFixAt", 0L);
        Math.max(1L, health.getLong("vehicleTrackingIntervalSeconds", 5L));
        String trackingStatus;
        if (preciseVehicleTracking) {
          // -1 marks that no fix has been stored yet (stored value 0), which selects the
          // waiting-for-first-point text.
          long ageSeconds = -1L;
          if (lastPreciseFixAt > 0L) {
            // Age is in whole seconds and clamped at 0 if the clock is behind the stored fix. For
            // example, a fix 12,500 ms ago gives 12 s.
            ageSeconds = Math.max(0L, (System.currentTimeMillis() - lastPreciseFixAt) / 1000L);
          }
          trackingStatus =
            "📍 GPS CORE 5 s" +
            (ageSeconds >= 0 ? " • poslední bod " + ageSeconds + " s" : " • čekám na první bod");
        } else {
          trackingStatus = "📍 GPS CORE 5 s se spouští…";
        }
        // Example: label "Van 1" with precise tracking and a fix 12 s old gives "🚗 AUTO • Van 1 •
        // 📍 GPS CORE 5 s • poslední bod 12 s".
        notificationText = "\uD83D\uDE97 AUTO • " + activeVehicleLabel + " • " + trackingStatus;
        notificationSubText = preciseVehicleTracking
          ? "\uD83D\uDE97 " + activeVehicleLabel + " • GPS CORE 5 s"
          : "\uD83D\uDE97 " + activeVehicleLabel + " • GPS CORE 5 s startuje";
        notificationDetailText =
          "\uD83D\uDE97 Auto: " + activeVehicleLabel + "\n" +
          trackingStatus + "\n" +
          "Po odpojení se GPS CORE vrátí na 5 min.";
      }

      // The solvaren-gps channel has low importance, so this ongoing notification is silent, and
      // setOnlyAlertOnce stops repeated updates of the same id from alerting again.
      Notification.Builder builder = new Notification.Builder(context, "solvaren-gps");

      builder
        .setSmallIcon(android.R.drawable.stat_notify_sync_noanim)
        .setContentTitle("Faktury & Výkazy – GPS CORE")
        .setContentText(notificationText)
        .setOngoing(true)
        .setOnlyAlertOnce(true)
        .setCategory(Notification.CATEGORY_SERVICE)
        .setContentIntent(pendingIntent);

      // Only the vehicle case sets the detail text, so only then does the expanded view show the
      // three-line text.
      if (notificationDetailText != null && !notificationDetailText.trim().isEmpty()) {
        builder.setStyle(new Notification.BigTextStyle().bigText(notificationDetailText));
      }

      if (notificationSubText != null && !notificationSubText.trim().isEmpty()) {
        builder.setSubText(notificationSubText.trim());
      } else {
        // The interval is clamped to at least 1, so 0 or a negative value shows "interval 1 min".
        builder.setSubText("24/7 • interval " + Math.max(1, intervalMinutes) + " min");
      }

      // The countdown chronometer is hidden when a vehicle is shown, when there is a warning, or
      // when nextFireAt has already passed. A countdown to a past time would run on below zero.
      if ((activeVehicleLabel != null && !activeVehicleLabel.trim().isEmpty())
        || vehicleTrackingWarning
        || nextFireAt <= System.currentTimeMillis()) {
        builder.setShowWhen(false);
      } else {
        // With setChronometerCountDown the chronometer counts down to nextFireAt instead of
        // counting up from it.
        builder.setWhen(nextFireAt).setUsesChronometer(true).setShowWhen(true);
        builder.setChronometerCountDown(true);
      }
      return builder.build();
    }

    /**
     * Creates the channels as a side effect. Below API 33 no runtime notification permission
     * exists, so posting counts as allowed.
     */
    public static boolean canPostNotifications(Context context) {
      createNotificationChannels(context);
      return Build.VERSION.SDK_INT < 33 || context.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED;
    }

    public static void cancelNotificationByKey(Context context, String notificationKey) {
      // The key is trimmed first, so keys that differ only in surrounding spaces map to the same
      // id. A blank key returns early and cancels nothing.
      String safeKey = notificationKey.trim();
      if (safeKey.isEmpty()) {
        return;
      }
      NotificationManager manager =
        (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
      if (manager == null) {
        return;
      }
      // The top byte is fixed at 0x73 and the low 24 bits come from the hash. For example, hash
      // 0x12345678 gives 0x73345678, which is far above 1101, 1103 and the 20000–39999 reminder
      // ids.
      int id = 0x73000000 | (safeKey.hashCode() & 0x00FFFFFF);
      // Cancelling an id that is not showing has no effect, so this call can be made
      // unconditionally.
      manager.cancel(id);
    }

    public static void cancelGpsQuestionNotification(Context context) {
      NotificationManager manager =
        (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
      if (manager != null) {
        // 1103 is the id that buildSuggestedGpsQuestionIntent hands to its receiver.
        manager.cancel(1103);
      }
    }

    /**
     * Safe to call repeatedly. Re-creating an existing channel updates only its name and
     * description, not its importance.
     */
    public static void createNotificationChannels(Context context) {
      // When no manager is available, no channel is created and the method returns without error.
      NotificationManager manager =
        context.getSystemService(NotificationManager.class);
      if (manager == null) {
        return;
      }
      NotificationChannel channel =
        new NotificationChannel(
          "solvaren-reminders",
          "Připomínky výkazů",
          NotificationManager.IMPORTANCE_DEFAULT
        );
      channel.setDescription("Běžné připomínky výkazů a událostí.");
      NotificationChannel gpsQuestionChannel =
        new NotificationChannel(
          "solvaren-gps-questions-v1",
          "GPS otázky – důležité",
          NotificationManager.IMPORTANCE_HIGH
        );
      gpsQuestionChannel.setDescription("Důležité GPS otázky k místům a GPS událostem; mohou vyskočit jako banner.");
      gpsQuestionChannel.enableVibration(true);
      NotificationChannel gpsServiceChannel =
        new NotificationChannel(
          "solvaren-gps",
          "GPS CORE 2.0",
          NotificationManager.IMPORTANCE_LOW
        );
      gpsServiceChannel.setDescription("Tiché oznámení GPS CORE hlídače; skutečná poloha se snímá jen v krátkých intervalech.");
      manager.createNotificationChannel(channel);
      manager.createNotificationChannel(gpsQuestionChannel);
      manager.createNotificationChannel(gpsServiceChannel);
    }

    public static PendingIntent buildFutureReminderIntent(Context context, String id, String occurrenceKey, String action, int salt) {
      // The salt is the request code, so each salt gets its own PendingIntent. A second call with
      // the same salt and action replaces the stored extras because of FLAG_UPDATE_CURRENT.
      return PendingIntent.getBroadcast(
        context,
        salt,
        new Intent(context, FutureEventReminderActionReceiver.class)
          .setAction(action)
          .putExtra("futureEventId", id)
          .putExtra("futureOccurrenceKey", occurrenceKey == null ? "" : occurrenceKey),
        PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
      );
    }

    public static PendingIntent buildMainActivityIntent(Context context) {
      Intent intent = new Intent(context, MainActivity.class);
      // NEW_TASK is needed to start an activity from outside one. CLEAR_TOP reuses an existing
      // MainActivity instead of stacking a new one.
      intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
      // Request code 1 with FLAG_UPDATE_CURRENT means every caller shares this one PendingIntent
      // for opening the app.
      return PendingIntent.getActivity(
        context,
        1,
        intent,
        PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
      );
    }

    public static PendingIntent buildGpsQuestionIntent(Context context, int requestCode, String action, String projectId, String projectTitle, String projectPlace) {
      // This variant passes 1104 as gpsQuestionNotificationId, while the suggested-place questions
      // pass 1103. projectId goes in as given, and a null title or place becomes an empty extra.
      return PendingIntent.getBroadcast(
        context,
        requestCode,
        new Intent(context, GpsQuestionActionReceiver.class)
          .setAction(action)
          .putExtra("projectId", projectId)
          .putExtra("projectTitle", projectTitle == null ? "" : projectTitle)
          .putExtra("projectPlace", projectPlace == null ? "" : projectPlace)
          .putExtra("gpsQuestionNotificationId", 1104),
        PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
      );
    }

    public static PendingIntent buildSuggestedGpsQuestionIntent(Context context, int requestCode, String action, long suggestedAt) {
      // postQuestion passes request codes counting up from 11030, one per button, so the buttons
      // of one question never share a PendingIntent.
      return PendingIntent.getBroadcast(
        context,
        requestCode,
        new Intent(context, GpsQuestionActionReceiver.class)
          .setAction(action)
          .putExtra("suggestedAt", suggestedAt)
          .putExtra("gpsQuestionNotificationId", 1103),
        // A typed reply (RemoteInput) reaches the receiver only through a mutable PendingIntent.
        PendingIntent.FLAG_UPDATE_CURRENT | (action.endsWith("_NAMED") ? PendingIntent.FLAG_MUTABLE : PendingIntent.FLAG_IMMUTABLE)
      );
    }

    /**
     * Does nothing without notification permission or without a non-empty reminder id.
     */
    public static void showFutureReminder(Context context, JSONObject reminder, String occurrenceKey, int daysUntil) {
      if (!canPostNotifications(context)) {
        return;
      }
      String id = reminder.optString("id", "");
      if (id.isEmpty()) {
        return;
      }
      String title = reminder.optString("title", "Připomínka").trim();
      String note = reminder.optString("note", "").trim();
      // Zero or negative days share the same-day prefix, and 1 uses the next-day prefix.
      String prefix = daysUntil <= 0 ? "Dnes" : (daysUntil == 1 ? "Zítra" : "Za " + daysUntil + " dny");
      // Example: title "Servis", note "garáž" and daysUntil 3 give "Za 3 dny: Servis • garáž". A
      // blank note drops the separator.
      String message = prefix + ": " + title + (note.isEmpty() ? "" : " • " + note);
      // Offsets keep the snooze and acknowledge PendingIntents distinct. The notification itself
      // uses an id in 20000–39999.
      PendingIntent snoozeIntent = buildFutureReminderIntent(context, id, occurrenceKey, "cz.solvaren.app.FUTURE_REMINDER_SNOOZE", notificationIdFor(id) + 30000);
      PendingIntent ackIntent = buildFutureReminderIntent(context, id, occurrenceKey, "cz.solvaren.app.FUTURE_REMINDER_ACK", notificationIdFor(id) + 40000);
      // Dismissing the notification fires the same acknowledge intent as the Ignorovat button.
      // Tapping the notification opens MainActivity and auto-cancels it.
      Notification.Builder builder = newReminderBuilder(context, "Připomínka", message)
        .setStyle(new Notification.BigTextStyle().bigText(message))
        .setContentIntent(buildMainActivityIntent(context))
        .setDeleteIntent(ackIntent)
        .setAutoCancel(true)
        .addAction(new Notification.Action.Builder(android.R.drawable.ic_popup_sync, "Za 30 min", snoozeIntent).build())
        .addAction(new Notification.Action.Builder(android.R.drawable.checkbox_on_background, "Ignorovat", ackIntent).build());
      Notification notification = builder.build();
      NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
      if (manager != null) {
        // Example: a reminder id whose notificationIdFor is 1234 is posted as 21234, snoozed
        // through request code 31234 and acknowledged through 41234.
        manager.notify(notificationIdFor(id) + 20000, notification);
      }
    }

    public static void showSimpleReminder(Context context, String title, String message) {
      if (!canPostNotifications(context)) {
        return;
      }
      PendingIntent intent = buildMainActivityIntent(context);
      Notification notification =
        newReminderBuilder(context, title, message)
          .setAutoCancel(true)
          .setContentIntent(intent)
          .build();
      NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
      if (manager != null) {
        // The fixed id means each simple reminder replaces the previous one.
        manager.notify(1101, notification);
      }
    }

    public static int notificationIdFor(String value) {
      // A null value maps to the same id as an empty one. Java's % keeps the sign, so a hash of
      // -45000 gives -5000, which abs turns into 5000.
      String base = value == null ? "" : value;
      // The modulo is taken before abs, so the result is always 0–19999, even for
      // Integer.MIN_VALUE.
      return Math.abs(base.hashCode() % 20000);
    }
}
