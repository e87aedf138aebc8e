/*
 * Runnable that performs GPS, dialog and permission actions for NativeBridge by action code. Codes
 * 0 and 2 both stop GpsTrackingService and cancel the sample, watchdog and keep-alive alarms. Code
 * 0 also cancels the end-suggestion alarm, while code 2 then reschedules through
 * AlarmScheduler.rescheduleAll. The other codes dismiss a dialog, start location updates, request
 * the notification or Bluetooth-connect permission, or start updates once location permission is
 * held.
 */
package app.bridge;

import app.alarms.AlarmScheduler;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;

import cz.solvaren.app.GpsEndSuggestionReceiver;
import cz.solvaren.app.GpsTrackingService;
import cz.solvaren.app.GpsWatchdogReceiver;
import cz.solvaren.app.MainActivity;

public final class ServiceActionTask implements Runnable {
    public final NativeBridge controller;
    public final int action;

    public ServiceActionTask(NativeBridge controller, int action) {
        this.action = action;
        this.controller = controller;
    }

    @Override
    public void run() {
        switch (action) {
            case 0: {
                Context context = controller.activity;
                context.stopService(new Intent(context, GpsTrackingService.class));
                AlarmScheduler.cancelSampleAlarm(context);
                AlarmScheduler.cancelBroadcastAlarm(context, GpsWatchdogReceiver.class, 2206);
                AlarmScheduler.cancelKeepAliveAlarm(context);
                AlarmScheduler.cancelBroadcastAlarm(context, GpsEndSuggestionReceiver.class, 2207);
                return;
            }
            case 1: {
                controller.activity.dismissDialog(controller.webView);
                return;
            }
            case 2: {
                Context context = controller.activity;
                context.stopService(new Intent(context, GpsTrackingService.class));
                AlarmScheduler.cancelSampleAlarm(context);
                AlarmScheduler.cancelBroadcastAlarm(context, GpsWatchdogReceiver.class, 2206);
                AlarmScheduler.cancelKeepAliveAlarm(context);
                // Runs after the cancellations, so the alarms come back as rescheduleAll decides.
                AlarmScheduler.rescheduleAll(context);
                return;
            }
            case 3:
                controller.startLocationUpdates();
                return;
            case 4:
                // From API 33 a missing notification grant is requested under code 4101 and the
                // method returns without reporting. sendNativePermissions runs only when the grant
                // is already held, or below API 33 where no runtime grant exists.
                if (Build.VERSION.SDK_INT >= 33) {
                    if (controller.activity.checkSelfPermission("android.permission.POST_NOTIFICATIONS") != PackageManager.PERMISSION_GRANTED) {
                        controller.activity.requestPermissions(new String[]{"android.permission.POST_NOTIFICATIONS"}, 4101);
                        return;
                    }
                }
                controller.sendNativePermissions();
                return;
            case 5: {
                String[] wanted = {"android.permission.BLUETOOTH_CONNECT"};
                // Requested every time without first checking whether it is already granted; the
                // result arrives under code 4105.
                controller.activity.requestPermissions(wanted, 4105);
                return;
            }
            // Without location permission it requests it and returns. With permission it leaves
            // the switch and reaches the startLocationUpdates call below, the only path there,
            // since every other case returns.
            default: {
                MainActivity activity = controller.activity;
                if (!activity.hasLocationPermission()) {
                    activity.requestLocationPermission(false);
                    return;
                }
            }
        }
        controller.startLocationUpdates();
    }
}
