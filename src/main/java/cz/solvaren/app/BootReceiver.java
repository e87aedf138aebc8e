/*
 * Restores background work after the device boots, the user unlocks, the app package is replaced,
 * or a quick-boot power-on. It reads the GPS config once and tries the night auto report, then
 * schedules the night-sync fallback, reschedules all alarms, queues keep-alive and sample alarms,
 * and starts the current-day sync.
 */
package cz.solvaren.app;

import app.alarms.AlarmScheduler;
import app.alarms.NightSyncRunner;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import app.bridge.GpsAutoReports;
import app.bridge.GpsDaySync;
import app.bridge.NativeBridge;

import org.json.JSONObject;

public class BootReceiver extends BroadcastReceiver {
  @Override
  public final void onReceive(Context context, Intent intent) {
    // A null intent becomes an empty action, which matches none of the accepted actions and
    // returns.
    String action = intent == null ? "" : String.valueOf(intent.getAction());
    if (!Intent.ACTION_BOOT_COMPLETED.equals(action)
        && !Intent.ACTION_USER_UNLOCKED.equals(action)
        && !Intent.ACTION_MY_PACKAGE_REPLACED.equals(action)
        && !"android.intent.action.QUICKBOOT_POWERON".equals(action)) return;
    JSONObject cfg = NativeBridge.readGpsConfig(context);
    GpsAutoReports.tryNightAutoReport(context, cfg);
    NightSyncRunner.scheduleFallback(context, cfg);
    AlarmScheduler.rescheduleAll(context);
    AlarmScheduler.scheduleKeepAliveAlarm(context, 8000L);
    AlarmScheduler.ensureSampleScheduled(12000L, context, cfg);
    GpsDaySync.startCurrentDaySyncIfEnabled(context);
  }
}
