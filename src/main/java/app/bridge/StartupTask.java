/*
 * Runnable with three uses, chosen by action code, with an untyped payload. Code 0 asks for
 * location permission, code 1 turns biometric unlock on or off for a NativeBridge, and any other
 * code runs a GPS day sync with a Context payload. The sync pulls changes, pushes each unfinalized
 * day in sorted date order, and updates GpsDaySync's shared counters under its class lock. Its
 * finally block always clears the running flag, stamps the completion time and resets the forced
 * flag.
 */
package app.bridge;

import android.content.Context;
import android.os.Build;
import android.widget.Toast;

import cz.solvaren.app.MainActivity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;

public final class StartupTask implements Runnable {
    /**
     * A NativeBridge for codes 0 and 1 and a Context for the sync; the cast throws if the wrong
     * kind is passed.
     */
    public final Object payload;
    /**
     * Passed to requestLocationPermission for code 0; the wanted on/off state for code 1; the
     * force option for the sync.
     */
    public final boolean flag;
    public final int action;

    public StartupTask(Object payload, boolean flag, int action) {
        this.action = action;
        this.payload = payload;
        this.flag = flag;
    }

    @Override
    public void run() {
        switch (action) {
            case 0:
                ((NativeBridge) payload).activity.requestLocationPermission(flag);
                break;
            case 1: {
                NativeBridge nativeBridge = (NativeBridge) payload;
                MainActivity activity = nativeBridge.activity;
                {
                    // Turning the feature off needs no authentication: it clears the setting and
                    // the stored biometric login, then reports the new state.
                    if (!flag) {
                        NativeBridge.writeBiometricEnabled(activity, false);
                        SecureSessionStore.clearBiometricLogin(activity);
                        nativeBridge.sendBiometricState();
                    } else if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) {
                        Toast.makeText(activity, "Biometrické odemykání vyžaduje novější Android.", Toast.LENGTH_LONG).show();
                        if (activity.bridge != null) activity.bridge.sendBiometricState();
                    } else if (!activity.canAuthenticateBiometric()) {
                        Toast.makeText(activity, "V telefonu nejdřív nastav otisk, Face nebo zámek obrazovky.", Toast.LENGTH_LONG).show();
                        if (activity.bridge != null) activity.bridge.sendBiometricState();
                    } else {
                        // Turning it on goes through a prompt, and nothing is written here.
                        activity.showBiometricPrompt(true);
                    }
                }
                break;
            }
            default: {
                Context context = (Context) payload;
                boolean force = flag;
                try {
                    GpsDaySync.pullChanges(context);
                    LinkedHashSet<String> dayDates = GpsDaySync.collectDayDates(context);
                    ArrayList<String> dates = new ArrayList<>(dayDates);
                    // Dates are sorted as strings, which matches date order only for a fixed-width
                    // format such as yyyy-MM-dd.
                    Collections.sort(dates);
                    synchronized (GpsDaySync.class) {
                        // The total is set before the loop, so readers can show progress such as 3
                        // of 10 processed.
                        GpsDaySync.syncTotal = dates.size();
                    }
                    for (String date : dates) {
                        boolean finalized = DayRecordStore.isDayFinalized(context, date);
                        boolean ok = true;
                        // Finalized days are not pushed but still count as processed and
                        // succeeded.
                        if (!finalized) {
                            // The day is pushed with true when the caller asked for force or a
                            // forced full sync is pending.
                            boolean maybeProjectDay = force || GpsDaySync.fullSyncForced;
                            ok = GpsDaySync.pushDay(context, date, GpsDaySync.findLocalDayRecord(context, date), maybeProjectDay);
                        }
                        synchronized (GpsDaySync.class) {
                            GpsDaySync.syncProcessed++;
                            if (ok) {
                                GpsDaySync.syncSucceeded++;
                            } else {
                                GpsDaySync.syncFailed++;
                            }
                        }
                    }
                    // Missing days are synced only on a forced run.
                    if (force || GpsDaySync.fullSyncForced) {
                        GpsDaySync.syncMissingDays(context);
                    }
                    // Reached only if every step above succeeded and no day push failed.
                    if (GpsDaySync.syncFailed == 0) DayRecordStore.markSyncCompleted(context);
                    break;
                } catch (Exception ignored) {
                    synchronized (GpsDaySync.class) {
                        GpsDaySync.syncFailed++;
                    }
                    break;
                } finally {
                    // A forced run that is not yet verified collects dates and syncs missing days
                    // again here, even after an exception or after a successful pass above. A
                    // failure in this step only increases syncFailed.
                    if (GpsDaySync.fullSyncForced && !GpsDaySync.verified) {
                        try {
                            GpsDaySync.collectDayDates(context);
                            GpsDaySync.syncMissingDays(context);
                        } catch (Exception ignored) {
                            synchronized (GpsDaySync.class) {
                                GpsDaySync.syncFailed++;
                            }
                        }
                    }
                    // Done under the lock so the cleared running flag and the completion time
                    // change together. Clearing fullSyncForced makes the next run unforced unless
                    // it is set again.
                    synchronized (GpsDaySync.class) {
                        GpsDaySync.fullSyncRunning = false;
                        GpsDaySync.fullSyncCompletedAt = System.currentTimeMillis();
                        GpsDaySync.fullSyncForced = false;
                    }
                }
            }
        }
    }
}
