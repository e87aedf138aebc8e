/*
 * Hands the nightly report to a DeferredAction on a new thread named "mv-gps-night", passing
 * goAsync's PendingResult so the broadcast stays open past onReceive; that runnable has to finish
 * the PendingResult for the broadcast to complete.
 */
package cz.solvaren.app;

import app.gps.DeferredAction;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class GpsNightlyReportReceiver extends BroadcastReceiver {
  @Override
  public final void onReceive(Context context, Intent intent) {
    final PendingResult pendingResult = goAsync();
    final Context appContext = context.getApplicationContext();
    new Thread(new DeferredAction(appContext, pendingResult), "mv-gps-night").start();
  }
}
