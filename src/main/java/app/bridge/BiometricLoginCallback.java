/*
 * Handles the result of a biometric prompt for MainActivity in one of two modes fixed at
 * construction. In enable mode the result is saved as the biometric-enabled setting and reported
 * to the web layer. Otherwise a failure hides the web view and moves the task to the background,
 * and a success unlocks the app. Both callbacks clear activity.biometricInProgress before anything
 * else.
 */
package app.bridge;

import android.hardware.biometrics.BiometricPrompt;
import android.view.View;
import android.widget.Toast;

import cz.solvaren.app.MainActivity;

public final class BiometricLoginCallback extends BiometricPrompt.AuthenticationCallback {
    public final MainActivity activity;
    public final boolean enableMode;
    public BiometricLoginCallback(MainActivity activity, boolean enableMode) {
    super();
        this.activity = activity;
        this.enableMode = enableMode;
    }
    @Override public void onAuthenticationError(int errorCode, CharSequence errString) {
        // Cleared first, so a new prompt can be started after this error in either mode.
        activity.biometricInProgress = false;
        if (enableMode) {
            // A failed or cancelled enable attempt stores false and returns without locking the
            // app.
            NativeBridge.writeBiometricEnabled(activity, false);
            if (activity.bridge != null) activity.bridge.sendBiometricState();
            Toast.makeText(activity, "Biometrie nebyla zapnuta.", Toast.LENGTH_SHORT).show();
            return;
        }
        // Outside enable mode any error, including a user cancel, locks the app: the content is
        // hidden and the task sent back rather than shown.
        activity.biometricPassed = false;
        if (activity.webView != null) activity.webView.setVisibility(View.INVISIBLE);
        activity.moveTaskToBack(true);
    }
    @Override public void onAuthenticationSucceeded(BiometricPrompt.AuthenticationResult result) {
        activity.biometricInProgress = false;
        activity.biometricPassed = true;
        if (enableMode) {
            NativeBridge.writeBiometricEnabled(activity, true);
            if (activity.bridge != null) activity.bridge.sendBiometricState();
        }
        // The web view is shown on success in both modes, and the unlock is reported after any
        // state update.
        activity.showWebView();
        if (activity.bridge != null) activity.bridge.sendBiometricUnlocked();
    }
}
