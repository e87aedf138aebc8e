/*
 * Key listener for a dialog that hosts a WebView: an event with key code 4 and action 1 makes the
 * activity dismiss the dialog for that WebView and is consumed.
 */
package app.bridge;

import android.content.DialogInterface;
import android.view.KeyEvent;
import android.webkit.WebView;

import cz.solvaren.app.MainActivity;

public final class WebViewBackKeyListener implements DialogInterface.OnKeyListener {

    public final MainActivity activity;
    public final WebView webView;

    public WebViewBackKeyListener(MainActivity activity, WebView webView) {
        this.activity = activity;
        this.webView = webView;
    }

    @Override
    public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
        // Null events and any other code or action return false, leaving the dialog's normal key
        // handling.
        if (keyCode != 4 || event == null || event.getAction() != 1) {
            return false;
        }
        this.activity.dismissDialog(this.webView);
        return true;
    }
}
