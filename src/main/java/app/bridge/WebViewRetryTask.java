/*
 * Runnable that MainWebViewClient posts: action 0 tells the bridge that biometric unlock passed,
 * and any other action rebuilds the activity's WebView and then shows it or keeps it hidden.
 */
package app.bridge;

import cz.solvaren.app.MainActivity;

public final class WebViewRetryTask implements Runnable {

    public final int actionId;
    public final MainWebViewClient owner;

    public WebViewRetryTask(MainWebViewClient owner, int actionId) {
        this.actionId = actionId;
        this.owner = owner;
    }

    @Override
    public void run() {
        MainWebViewClient owner = this.owner;
        switch (this.actionId) {
            case 0:
                // bridge must be non-null here; MainWebViewClient posts action 0 only after
                // checking it.
                owner.activity.bridge.sendBiometricUnlocked();
                return;
            default:
                MainActivity activity = owner.activity;
                activity.setupWebView(null);
                // The rebuilt view stays hidden while NativeBridge reports biometrics enabled and
                // biometricPassed is false; otherwise it is shown.
                if (NativeBridge.readBiometricEnabled(activity) && !activity.biometricPassed) {
                    activity.webView.setVisibility(4);
                } else {
                    activity.showWebView();
                }
                return;
        }
    }
}
