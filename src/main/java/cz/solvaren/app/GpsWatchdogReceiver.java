package cz.solvaren.app;

import app.alarms.AlarmScheduler;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import app.bridge.NativeBridge;

import org.json.JSONObject;

public class GpsWatchdogReceiver extends BroadcastReceiver {
  @Override public final void onReceive(Context context, Intent intent) {
    JSONObject cfg = NativeBridge.readGpsConfig(context);
    // The same two-flag gate as the recovery receiver.
    if (!cfg.optBoolean("gpsTrackingEnabled", false) || !cfg.optBoolean("gpsBackgroundEnabled", false)) return;
    // Each run restarts the service, schedules a sample in 5 s and a keep-alive in 8 s, and rearms
    // the watchdog alarm.
    GpsTrackingService.requestCoreStart(context, false);
    AlarmScheduler.ensureSampleScheduled(5000L, context, cfg);
    AlarmScheduler.scheduleKeepAliveAlarm(context, 8000L);
    AlarmScheduler.scheduleWatchdogAlarm(context, cfg);
  }
}
