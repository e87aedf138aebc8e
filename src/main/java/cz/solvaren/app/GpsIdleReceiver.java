/*
 * Any broadcast it receives only triggers AlarmScheduler.rescheduleAll; the intent content is
 * ignored.
 */
package cz.solvaren.app;

import app.alarms.AlarmScheduler;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class GpsIdleReceiver extends BroadcastReceiver {
  @Override public final void onReceive(Context context, Intent intent) {
    AlarmScheduler.rescheduleAll(context);
  }
}
