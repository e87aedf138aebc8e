/*
 * JavaScript interface whose methods are called from page scripts on a WebView background thread.
 * Each method re-posts its work to the UI thread with runOnUiThread, because views may only be
 * touched there. Sharing uses BridgeTask code 0, printing uses code 1, and closing posts an
 * R.PreviewCloseTask built with 5.
 */
package app.bridge;

import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import cz.solvaren.app.MainActivity;

public final class NativeDocumentBridge {
    public final MainActivity activity;
    public final WebView webView;

    public NativeDocumentBridge(MainActivity activity, WebView webView) {
        this.activity = activity;
        this.webView = webView;
    }

    @JavascriptInterface
    public void shareCurrentDocument(String filename) {
        BridgeTask task = new BridgeTask(this, filename, 0);
        activity.runOnUiThread(task);
    }

    @JavascriptInterface
    public void closeDocumentPreview() {
        activity.runOnUiThread(new R.PreviewCloseTask(5, this));
    }

    @JavascriptInterface
    public void printCurrentDocument(String filename) {
        BridgeTask task = new BridgeTask(this, filename, 1);
        activity.runOnUiThread(task);
    }
}
