/*
 * Accepts the workday-start broadcast and returns at once, so a delivery changes nothing in the
 * app.
 */
package cz.solvaren.app;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Target of the workday-start alarm (request code 2202). AlarmScheduler only ever cancels that
 * alarm and never arms it, so a broadcast here has nothing to do.
 */
public class WorkdayStartReceiver extends BroadcastReceiver {
  /**
   * The body is empty and the method is final, so no subclass can attach handling to this
   * broadcast.
   */
  @Override public final void onReceive(Context context, Intent intent) {
  }
}
