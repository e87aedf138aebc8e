/*
 * Dismiss handler that tears down a dialog's WebView: it clears the activity's fullscreen
 * references while they still point at this WebView and dialog, then removes the SolvaRenNative
 * interface, stops loading, loads about:blank and destroys the view.
 */
package app.bridge;

import android.app.Dialog;
import android.content.DialogInterface;
import android.webkit.WebView;

import cz.solvaren.app.MainActivity;

public final class WebViewDismissListener implements DialogInterface.OnDismissListener {

    public final MainActivity activity;
    public final Dialog dialog;
    public final WebView webView;

    public WebViewDismissListener(MainActivity activity, WebView webView, Dialog dialog) {
        this.activity = activity;
        this.webView = webView;
        this.dialog = dialog;
    }

    @Override
    public void onDismiss(DialogInterface finishedDialog) {
        MainActivity activity = this.activity;
        // Each reference is cleared only on a match, so a newer fullscreen WebView or dialog
        // stored on the activity is kept.
        if (activity.fullscreenWebView == this.webView) {
            activity.fullscreenWebView = null;
        }
        if (activity.fullscreenDialog == this.dialog) {
            activity.fullscreenDialog = null;
        }
        // Teardown errors are swallowed; destroy comes last because the view can't be used after
        // it.
        try {
            this.webView.removeJavascriptInterface("SolvaRenNative");
            this.webView.stopLoading();
            this.webView.loadUrl("about:blank");
            this.webView.destroy();
        } catch (Exception ignored) {
        }
    }
}
