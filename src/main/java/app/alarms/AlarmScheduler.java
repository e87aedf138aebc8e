/*
 * Keeps the app's alarms and its daily background work in step with the GPS config. rescheduleAll
 * reads that config once from NativeBridge and hands it to each scheduling helper. It always sets
 * the reminder. It then enqueues or cancels the unique work "solvaren-nightly-day-preparation",
 * sets the nightly report alarm, and either starts tracking with sample and watchdog alarms or
 * tears down every GPS alarm. Each PendingIntent is told apart by its request code (2201 to 2211)
 * and its target and action, and each scheduler cancels its own code before setting it. The sample
 * helpers share the "solvaren-gps-health" preferences (nextSampleAt, scheduledBaseIntervalSeconds,
 * nextRetryAt).
 */
package app.alarms;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import app.bridge.BluetoothVehicleResolver;
import app.bridge.FutureEventReminders;
import app.bridge.NativeBridge;

import cz.solvaren.app.GpsEndSuggestionReceiver;
import cz.solvaren.app.GpsIdleReceiver;
import cz.solvaren.app.GpsNightSyncWorker;
import cz.solvaren.app.GpsNightlyReportReceiver;
import cz.solvaren.app.GpsTrackingService;
import cz.solvaren.app.GpsWatchdogReceiver;
import cz.solvaren.app.ReminderReceiver;
import cz.solvaren.app.WorkdayStartReceiver;

import java.util.Calendar;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;

/** Plánování lokálních budíků reminderu, idle/watchdog/noční synchronizace a denní přípravy. */
public abstract class AlarmScheduler {

    /**
     * Calling this again rebuilds the same state rather than stacking alarms, because every helper
     * cancels or replaces the PendingIntent for its own request code first.
     */
    public static void rescheduleAll(Context context) {
        NotificationHelper.createNotificationChannels(context);
        final JSONObject gpsConfig = NativeBridge.readGpsConfig(context);
        // Reminder budík plánuj vždy (bez GPS závislosti).
        scheduleReminderAlarm(context, gpsConfig);
        final Context applicationContext = context.getApplicationContext();
        // gpsNightSyncEnabled falls back to gpsTrackingEnabled, which falls back to false. A
        // config with neither key therefore takes the cancel branch.
        final boolean nightSyncNeeded = gpsConfig.optBoolean(
                "gpsNightSyncEnabled",
                gpsConfig.optBoolean("gpsTrackingEnabled", false)
        );
        // Denní příprava běží jako unikátní práce WorkManageru: bez noční synchronizace se zruší,
        // jinak se naplánuje jednou za 24 h s prvním během v čase noční synchronizace.
        final S.u_2 workManager = S.u_2.a(applicationContext);
        if (!nightSyncNeeded) {
            final R.h_2 tracer = workManager.b.m;
            // This name must match the one enqueued in the else branch, or the cancel would miss
            // the work.
            final String label = "CancelWorkByName_".concat("solvaren-nightly-day-preparation");
            final G.z_2 serialExecutor = workManager.d.b;
            J0.z2.a(tracer, label, serialExecutor, new G.w_2(4, workManager));
        } else {
            // The parsed time is read as index 0 = hour and index 1 = minute, with "03:00" used
            // when the key is absent.
            final int[] nightSyncTime = NightSyncRunner.parseTimeOfDay(gpsConfig.optString("gpsNightSyncTime", "03:00"));
            final Calendar now = Calendar.getInstance();
            final Calendar nextRun = Calendar.getInstance();
            nextRun.set(Calendar.HOUR_OF_DAY, nightSyncTime[0]);
            nextRun.set(Calendar.MINUTE, nightSyncTime[1]);
            nextRun.set(Calendar.SECOND, 0);
            nextRun.set(Calendar.MILLISECOND, 0);
            // A slot that is already past or less than a minute away moves to tomorrow. For
            // example, at 02:59:30 with a 03:00 sync time, 03:00 is within now + 60 s, so the
            // first run is tomorrow at 03:00.
            if (nextRun.getTimeInMillis() <= now.getTimeInMillis() + 60_000L) nextRun.add(Calendar.DAY_OF_YEAR, 1);
            // The initial delay is floored at one minute.
            final long initialDelayMs = Math.max(60_000L, nextRun.getTimeInMillis() - now.getTimeInMillis());
            final TimeUnit repeatUnit = TimeUnit.HOURS;
            final G.x_2 requestBuilder = new R.w_2(GpsNightSyncWorker.class, 1);
            final a0.o_2 workSpec = requestBuilder.b;
            // The repeat period is 24 h, which is 86,400,000 ms.
            long durationMs = repeatUnit.toMillis(24L);
            final String logTag = a0.o_2.y;
            // Interval i flex se zarovnají na minima WorkManageru (15 min, resp. 5 min).
            if (durationMs < 900_000L) {
                R.v_2.e().h(logTag, "Interval duration lesser than minimum allowed value; Changed to 900000");
            }
            final long intervalMs;
            // The interval is raised to at least 900,000 ms. At 86,400,000 ms it stays as it is,
            // so intervalMs = 86,400,000.
            if (durationMs < 900_000L) {
                intervalMs = 900_000L;
            } else {
                intervalMs = durationMs;
            }
            if (durationMs < 900_000L) {
                durationMs = 900_000L;
            }
            // Compares intervalMs with 900,000, giving -1 for below, 0 for equal and 1 for above.
            final int intervalCompare = intervalMs < 900_000L ? -1 : intervalMs == 900_000L ? 0 : 1;
            if (intervalCompare < 0) {
                R.v_2.e().h(logTag, "Interval duration lesser than minimum allowed value; Changed to 900000");
            }
            if (intervalCompare < 0) {
                // workSpec.h receives the clamped interval, and the flex check below is measured
                // against it.
                workSpec.h = 900_000L;
            } else {
                workSpec.h = intervalMs;
            }
            if (durationMs < 300_000L) {
                R.v_2.e().h(logTag, "Flex duration lesser than minimum allowed value; Changed to 300000");
            }
            if (durationMs > workSpec.h) {
                R.v_2.e().h(logTag, "Flex duration greater than interval duration; Changed to " + intervalMs);
            }
            long flexMs = workSpec.h;
            if (300_000L > flexMs) {
                throw new IllegalArgumentException("Cannot coerce value to an empty range: maximum " + flexMs + " is less than minimum 300000.");
            }
            // Flex is durationMs, clamped to the range 300,000 to workSpec.h. With 24 h,
            // durationMs = workSpec.h = 86,400,000, so flexMs = 86,400,000, which is the whole
            // interval.
            if (durationMs < 300_000L) {
                flexMs = 300_000L;
            } else if (durationMs <= flexMs) {
                flexMs = durationMs;
            }
            workSpec.i = flexMs;
            // initialDelayMs is already in milliseconds, so this conversion leaves the value
            // unchanged.
            requestBuilder.b.g = TimeUnit.MILLISECONDS.toMillis(initialDelayMs);
            // Rejects delays for which currentTimeMillis plus the delay would overflow a long.
            if (Long.MAX_VALUE - System.currentTimeMillis() <= requestBuilder.b.g) {
                throw new IllegalArgumentException("The given initial delay is too large and will cause an overflow!");
            }
            final R.C_2 request = (R.C_2) requestBuilder.b();
            final R.h_2 tracer = workManager.b.m;
            final String label = "enqueueUniquePeriodic_".concat("solvaren-nightly-day-preparation");
            final G.z_2 serialExecutor = workManager.d.b;
            // The request is passed with the same label style and serial executor as the cancel
            // path.
            J0.z2.a(tracer, label, serialExecutor, new S.x_2(0, workManager, request));
        }
        scheduleNightlyReportAlarm(context, gpsConfig);
        FutureEventReminders.scheduleNext(context);
        // Every reschedule lifts both the privacy pause and the work-schedule pause.
        clearPauseState(context);
        // The workday-start alarm (2202) is cancelled on every pass. This class never sets it.
        cancelBroadcastAlarm(context, WorkdayStartReceiver.class, 2202);
        final boolean enabled = gpsConfig.optBoolean("gpsTrackingEnabled", false);
        final boolean background = gpsConfig.optBoolean("gpsBackgroundEnabled", false);
        // Tracking needs both flags. The watchdog and sample helpers check the same pair.
        if (enabled && background) {
            GpsTrackingService.requestCoreStart(context, false);
            // The first sample is at least 2 s away, unless a sample more than 15 s out is already
            // pending.
            ensureSampleScheduled(2_000L, context, gpsConfig);
            scheduleWatchdogAlarm(context, gpsConfig);
        } else {
            // cancelSampleAlarm also cancels the retry alarm and drops nextSampleAt. That leaves
            // later calls to ensureSampleScheduled nothing stale to trust.
            cancelSampleAlarm(context);
            cancelBroadcastAlarm(context, GpsWatchdogReceiver.class, 2206);
            cancelKeepAliveAlarm(context);
            cancelBroadcastAlarm(context, GpsEndSuggestionReceiver.class, 2207);
            cancelBroadcastAlarm(context, GpsIdleReceiver.class, 2204);
            // The service is stopped only after its alarms are gone, so no pending wakeup restarts
            // it.
            context.stopService(new Intent(context, GpsTrackingService.class));
        }
    }

    /**
     * The delay is the activity window plus 5 min, clamped to 10 to 20 min. A 1 min window gives 6
     * min, raised to 10. A 10 min window gives 15. A 30 min window gives 35, capped at 20.
     */
    public static void scheduleWatchdogAlarm(Context context, JSONObject config) {
        // The cancel runs before the flag check, so turning tracking off also removes a pending
        // watchdog.
        cancelBroadcastAlarm(context, GpsWatchdogReceiver.class, 2206);
        if (!config.optBoolean("gpsTrackingEnabled", false) || !config.optBoolean("gpsBackgroundEnabled", false)) return;
        final long delay = Math.max(10L * 60L * 1000L, Math.min(20L * 60L * 1000L, ActivityClassifier.getWindowMillis() + 5L * 60L * 1000L));
        setIdleAlarm(context, System.currentTimeMillis() + delay, PendingIntent.getBroadcast(
                context,
                2206,
                new Intent(context, GpsWatchdogReceiver.class),
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
        ));
    }

    /**
     * All eight pause keys go through one editor, and apply writes them asynchronously.
     */
    public static void clearPauseState(Context context) {
        context.getSharedPreferences("solvaren-gps-health", Context.MODE_PRIVATE)
                .edit()
                .remove("privacyPaused")
                .remove("privacyPauseReason")
                .remove("privacyPausedAt")
                .remove("nextPrivacyWakeAt")
                .remove("workSchedulePaused")
                .remove("workSchedulePauseReason")
                .remove("workSchedulePausedAt")
                .remove("nextWorkScheduleWakeAt")
                .apply();
    }

    public static void scheduleNightlyReportAlarm(Context context, JSONObject config) {
        cancelBroadcastAlarm(context, GpsNightlyReportReceiver.class, 2205);
        final boolean nightlyEnabled = config.optBoolean("gpsAutoReportEnabled", false);
        final boolean serverSync = config.optBoolean("gpsServerSyncEnabled", false);
        final boolean trackingEnabled = config.optBoolean("gpsTrackingEnabled", false);
        final boolean nightSyncEnabled = config.optBoolean("gpsNightSyncEnabled", trackingEnabled);
        // The method exits with no alarm only when all four flags are false. Because
        // nightSyncEnabled defaults to trackingEnabled, that happens only if tracking is off and
        // night sync is not explicitly on.
        if (!nightlyEnabled && !serverSync && !trackingEnabled && !nightSyncEnabled) return;
        final long trigger;
        final Intent intent = new Intent(context, GpsNightlyReportReceiver.class);
        if (nightSyncEnabled) {
            final int[] nightSyncTime = NightSyncRunner.parseTimeOfDay(config.optString("gpsNightSyncTime", "03:00"));
            final Calendar cal = Calendar.getInstance();
            cal.set(Calendar.HOUR_OF_DAY, nightSyncTime[0]);
            cal.set(Calendar.MINUTE, nightSyncTime[1]);
            cal.set(Calendar.SECOND, 0);
            cal.set(Calendar.MILLISECOND, 0);
            // For example, a 03:00 sync gives a 04:30 trigger. If 04:30 is past or within 5 s, the
            // trigger becomes 04:30 tomorrow.
            cal.add(Calendar.MINUTE, 90); // záložní run po hlavní noční synchronizaci
            if (cal.getTimeInMillis() <= System.currentTimeMillis() + 5_000L) cal.add(Calendar.DAY_OF_YEAR, 1);
            trigger = cal.getTimeInMillis();
            // The receiver is told that this run is the backup for night sync. Intent matching
            // ignores extras, so the cancel at the top still finds this alarm.
            intent.putExtra("nightSyncBackup", true);
        } else {
            final int[] reportTime = parseTimeOrDefault(1, 15, config.optString("gpsAutoReportNightTime", "01:15"));
            final JSONArray emptyDays = null;
            // The report alarm has no day filter, so it fires on the next 01:15 (or the configured
            // time) that is more than 1 s away.
            trigger = computeNextTriggerTime(reportTime[0], reportTime[1], emptyDays);
        }
        final PendingIntent pi = PendingIntent.getBroadcast(
                context,
                2205,
                intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
        );
        setIdleAlarm(context, trigger, pi);
    }

    public static void alignSampleSchedule(Context context, JSONObject config) {
        final long window = ActivityClassifier.getWindowMillis();
        final long now = System.currentTimeMillis();
        final SharedPreferences health = context.getSharedPreferences("solvaren-gps-health", Context.MODE_PRIVATE);
        final long currentNext = health.getLong("nextSampleAt", 0L);
        long target = currentNext;
        // A stored sample due within 30 s, or already overdue, is pushed forward by whole windows
        // until it is more than 20 s out. With a 60 s window, an entry at now + 10 s becomes now +
        // 70 s, and one at now - 100 s steps to -40, then +20, then +80 s.
        if (currentNext > 0L && currentNext <= now + 30_000L) {
            // Zachovej zbývající fázi okna, ale vyhni se skoro okamžitému runu.
            do {
                target += window;
            } while (target <= now + 20_000L);
        } else if (currentNext <= now + 30_000L) {
            target = now + window;
        }
        scheduleSampleAlarm(target, context, config);
    }

    /**
     * RTC_WAKEUP uses wall-clock time and wakes the device, and setAndAllowWhileIdle lets the
     * alarm fire in Doze. Delivery time is not exact.
     */
    public static void setIdleAlarm(Context context, long trigger, PendingIntent pi) {
        final AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        if (am == null) return;
        am.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, trigger, pi);
    }

    public static void ensureSampleScheduled(long minDelayMs, Context context, JSONObject gpsConfig) {
        if (!gpsConfig.optBoolean("gpsTrackingEnabled", false)) return;
        if (!gpsConfig.optBoolean("gpsBackgroundEnabled", false)) return;
        final long now = System.currentTimeMillis();
        final long window = ActivityClassifier.getWindowMillis();
        final SharedPreferences health = context.getSharedPreferences("solvaren-gps-health", Context.MODE_PRIVATE);
        final long currentNext = health.getLong("nextSampleAt", 0L);
        final long scheduledBase = health.getLong("scheduledBaseIntervalSeconds", 0L);
        // Změnil se základní interval -> smaž staré budíky a naplánuj nové.
        if (scheduledBase > 0L && scheduledBase != (window / 1000L)) {
            cancelSampleAlarm(context);
            health.edit().putLong("scheduledBaseIntervalSeconds", window / 1000L).apply();
            scheduleSampleAlarm(now + window, context, gpsConfig);
            return;
        } else if (scheduledBase <= 0L) {
            health.edit().putLong("scheduledBaseIntervalSeconds", window / 1000L).apply();
        }
        // The method reschedules only if no sample is stored (0) or the stored one is within 15 s.
        // The delay has a floor of 1.5 s, so rescheduleAll's 2000 gives now + 2 s.
        if (currentNext <= now + 15_000L) {
            scheduleSampleAlarm(now + Math.max(1_500L, minDelayMs), context, gpsConfig);
        }
    }

    public static void cancelBroadcastAlarm(Context context, Class<?> receiverClass, int requestCode) {
        final AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        if (am == null) return;
        // FLAG_NO_CREATE only looks up an existing PendingIntent and yields null if none matches.
        // A cancel therefore never creates one. The Intent must match the scheduled one in class
        // and action, without extras.
        final int flags = PendingIntent.FLAG_NO_CREATE | PendingIntent.FLAG_IMMUTABLE;
        final PendingIntent pending = PendingIntent.getBroadcast(context, requestCode, new Intent(context, receiverClass), flags);
        if (pending != null) am.cancel(pending);
    }

    public static void scheduleReminderAlarm(Context context, JSONObject config) {
        cancelBroadcastAlarm(context, ReminderReceiver.class, 2201);
        if (!config.optBoolean("reminderEnabled", false)) return;
        final int[] parsedTime = parseTimeOrDefault(20, 0, config.optString("reminderTime", "20:00"));
        final JSONArray days = config.optJSONArray("reminderDays");
        final long now = System.currentTimeMillis();
        // A negative snoozeUntilMs counts as 0. A snooze still in the future wins over the regular
        // time and ignores reminderDays.
        final long snoozeUntilMs = Math.max(0, config.optLong("snoozeUntilMs", 0));
        final long trigger = snoozeUntilMs > now ? snoozeUntilMs : computeNextTriggerTime(parsedTime[0], parsedTime[1], days);
        final PendingIntent pi = PendingIntent.getBroadcast(
                context,
                2201,
                new Intent(context, ReminderReceiver.class),
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
        );
        setIdleAlarm(context, trigger, pi);
    }

    /**
     * Examples: "7:05" gives {7, 5}, and "12:30:45" gives {12, 30} because extra parts are
     * ignored. "24:00" gives the default. "abc", "12", " 7:05" and null all throw inside the try
     * and return the default.
     */
    public static int[] parseTimeOrDefault(int defaultHour, int defaultMinute, String raw) {
        try {
            final String[] parts = raw.split(":");
            final int parsedHour = Integer.parseInt(parts[0]);
            final int parsedMinute = Integer.parseInt(parts[1]);
            if (parsedHour >= 0 && parsedHour <= 23 && parsedMinute >= 0 && parsedMinute <= 59) {
                return new int[]{parsedHour, parsedMinute};
            }
        } catch (Exception ignored) {
        }
        return new int[]{defaultHour, defaultMinute};
    }

    /**
     * Tries today and the next 8 days at hour:minute. It returns the first candidate that is more
     * than 1 s away and whose weekday is listed (0 = Sunday to 6 = Saturday). An empty or null
     * list accepts any day. For example, Wednesday at 21:00 asking for 20:00 on [1] skips today
     * and returns next Monday at 20:00.
     */
    public static long computeNextTriggerTime(int hour, int minute, JSONArray enabledDaysOnly) {
        final Calendar now = Calendar.getInstance();
        for (int i = 0; i <= 8; i++) {
            final Calendar candidate = (Calendar) now.clone();
            // The day is added before the time fields are set, so the wall-clock hour stays fixed
            // across daylight-saving changes.
            candidate.add(Calendar.DAY_OF_YEAR, i);
            candidate.set(Calendar.HOUR_OF_DAY, hour);
            candidate.set(Calendar.MINUTE, minute);
            candidate.set(Calendar.SECOND, 0);
            candidate.set(Calendar.MILLISECOND, 0);
            // Kandidát musí být alespoň 1 vteřinu (1000 ms) v budoucnu vůči "now".
            if (candidate.getTimeInMillis() <= now.getTimeInMillis() + 1000L) continue;
            if (enabledDaysOnly == null || enabledDaysOnly.length() == 0) {
                return candidate.getTimeInMillis();
            }
            final int dayIndex = candidate.get(Calendar.DAY_OF_WEEK) - 1; // 0 = Ne ... 6 = So
            boolean enabled = false;
            for (int j = 0; j < enabledDaysOnly.length(); j++) {
                // Entries that are not numbers read as -1 and never match. A list with no value
                // from 0 to 6 falls through to the 24 h fallback.
                if (enabledDaysOnly.optInt(j, -1) == dayIndex) {
                    enabled = true;
                    break;
                }
            }
            if (enabled) return candidate.getTimeInMillis();
        }
        // Absolutní fallback: nikdy nevracej trigger, který by mohl být <= now.
        return now.getTimeInMillis() + 24L * 60L * 60L * 1000L;
    }

    public static long getSampleIntervalMs(Context context, JSONObject config) {
        // Potvrzené vozidlo = přesné 5s; jinak základní interval.
        try {
            // Any exception while resolving the confirmed session, including a missing session
            // object, falls back to the base window.
            final String vehicle = BluetoothVehicleResolver.getConfirmedSession(context, config)
                    .optString("vehicleId", "").trim();
            if (!vehicle.isEmpty()) return 5_000L;
        } catch (Exception ignored) {}
        return ActivityClassifier.getWindowMillis();
    }

    /**
     * Setting an alarm with an equal PendingIntent (code 2209, same service and action) replaces
     * the earlier one, so at most one sample alarm is pending.
     */
    public static void scheduleSampleAlarm(long trigger, Context context, JSONObject gpsConfig) {
        if (!gpsConfig.optBoolean("gpsTrackingEnabled", false)) return;
        if (!gpsConfig.optBoolean("gpsBackgroundEnabled", false)) return;
        final AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        if (am == null) return;
        // Alarm probudí foreground service s akcí pro vzorek.
        final Intent service = new Intent(context, GpsTrackingService.class);
        // The action is part of Intent matching, so cancelSampleAlarm must use this exact action
        // string.
        service.setAction("cz.solvaren.app.GPS_CORE_SAMPLE");
        final PendingIntent pi = PendingIntent.getForegroundService(context, 2209, service, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        am.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, trigger, pi);
        // nextSampleAt is what alignSampleSchedule and ensureSampleScheduled read to decide
        // whether a sample is already pending.
        context.getSharedPreferences("solvaren-gps-health", Context.MODE_PRIVATE).edit().putLong("nextSampleAt", trigger).apply();
    }

    // Naplánuje keep-alive probuzení foreground service.
    public static void scheduleKeepAliveAlarm(Context context, long delayMs) {
        // Unlike the sample helpers, this one reads the config itself and records no next-run time
        // in preferences. The delay has a floor of 2 s.
        final JSONObject config = NativeBridge.readGpsConfig(context);
        if (!config.optBoolean("gpsTrackingEnabled", false)) return;
        if (!config.optBoolean("gpsBackgroundEnabled", false)) return;
        final AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        if (am == null) return;
        final Intent service = new Intent(context, GpsTrackingService.class);
        service.setAction("cz.solvaren.app.GPS_CORE_KEEP_ALIVE");
        final PendingIntent pi = PendingIntent.getForegroundService(context, 2210, service, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        final long trigger = System.currentTimeMillis() + Math.max(2_000L, delayMs);
        am.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, trigger, pi);
    }

    public static void cancelSampleAlarm(Context context) {
        final AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        final Intent intent = new Intent(context, GpsTrackingService.class);
        intent.setAction("cz.solvaren.app.GPS_CORE_SAMPLE");
        final PendingIntent pi = PendingIntent.getForegroundService(context, 2209, intent, PendingIntent.FLAG_NO_CREATE | PendingIntent.FLAG_IMMUTABLE);
        // The preference cleanup below runs even when there is no AlarmManager or no pending
        // sample.
        if (am != null && pi != null) am.cancel(pi);
        cancelRetryAlarm(context);
        context.getSharedPreferences("solvaren-gps-health", Context.MODE_PRIVATE).edit().remove("nextSampleAt").apply();
    }

    public static void cancelKeepAliveAlarm(Context context) {
        final AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        final Intent intent = new Intent(context, GpsTrackingService.class);
        intent.setAction("cz.solvaren.app.GPS_CORE_KEEP_ALIVE");
        final PendingIntent pi = PendingIntent.getForegroundService(context, 2210, intent, PendingIntent.FLAG_NO_CREATE | PendingIntent.FLAG_IMMUTABLE);
        if (am != null && pi != null) am.cancel(pi);
    }


    public static void cancelRetryAlarm(Context context) {
        final AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        final Intent intent = new Intent(context, GpsTrackingService.class);
        intent.setAction("cz.solvaren.app.GPS_CORE_RETRY");
        // The lookup uses code 2211 with action GPS_CORE_RETRY. nextRetryAt is removed whether or
        // not an alarm was found.
        final PendingIntent pi = PendingIntent.getForegroundService(context, 2211, intent, PendingIntent.FLAG_NO_CREATE | PendingIntent.FLAG_IMMUTABLE);
        if (am != null && pi != null) am.cancel(pi);
        context.getSharedPreferences("solvaren-gps-health", Context.MODE_PRIVATE).edit().remove("nextRetryAt").apply();
    }

}
