package cz.solvaren.app;

import app.alarms.AlarmScheduler;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import app.bridge.NativeBridge;

import org.json.JSONObject;

public class GpsServiceRecoveryReceiver extends BroadcastReceiver {
  @Override public final void onReceive(Context context, Intent intent) {
    JSONObject cfg = NativeBridge.readGpsConfig(context);
    // Acts only when both tracking and background tracking are enabled.
    if (!cfg.optBoolean("gpsTrackingEnabled", false) || !cfg.optBoolean("gpsBackgroundEnabled", false)) return;
    // Restarts the tracking service, samples again in 2 seconds and rearms the watchdog.
    GpsTrackingService.requestCoreStart(context, false);
    AlarmScheduler.ensureSampleScheduled(2000L, context, cfg);
    AlarmScheduler.scheduleWatchdogAlarm(context, cfg);
  }
}
