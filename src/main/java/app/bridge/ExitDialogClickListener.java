/*
 * Dialog button handler that clears the activity's biometricInProgress flag on any click, then
 * leaves the app as it is when keepRunning is true, or moves the activity's task to the background
 * when it is false.
 */
package app.bridge;

import android.content.DialogInterface;

import cz.solvaren.app.MainActivity;

public final class ExitDialogClickListener implements DialogInterface.OnClickListener {

    public final MainActivity activity;
    public final boolean keepRunning;

    public ExitDialogClickListener(MainActivity activity, boolean keepRunning) {
        this.activity = activity;
        this.keepRunning = keepRunning;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        this.activity.biometricInProgress = false;
        if (keepRunning) {
            return;
        }
        this.activity.moveTaskToBack(true);
    }
}
