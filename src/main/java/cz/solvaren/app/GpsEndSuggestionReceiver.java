/*
 * On any broadcast it cancels the GPS question notification and then reschedules all alarms; the
 * intent's action and extras are not read.
 */
package cz.solvaren.app;

import app.alarms.AlarmScheduler;
import app.alarms.NotificationHelper;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class GpsEndSuggestionReceiver extends BroadcastReceiver {
  @Override public final void onReceive(Context context, Intent intent) {
    NotificationHelper.cancelGpsQuestionNotification(context);
    AlarmScheduler.rescheduleAll(context);
  }
}
