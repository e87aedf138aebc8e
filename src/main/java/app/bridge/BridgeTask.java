/*
 * Runnable that does a NativeDocumentBridge request chosen by action code. Code 0 shows a toast
 * and re-posts itself as code 2 after 80 ms, code 1 prints the web view, and any other code shares
 * the web view as a PDF named by data.
 */
package app.bridge;

import android.webkit.WebView;
import android.widget.Toast;

public final class BridgeTask implements Runnable {
    public final NativeDocumentBridge bridge;
    public final String data;
    public final int action;

    public BridgeTask(NativeDocumentBridge bridge, String data, int action) {
        this.action = action;
        this.bridge = bridge;
        this.data = data;
    }

    @Override
    public void run() {
        switch (action) {
            case 0: {
                NativeDocumentBridge b = bridge;
                Toast.makeText(b.activity, "Připravuji PDF ke sdílení…", Toast.LENGTH_SHORT).show();
                // Code 2 falls to the default branch, so the share runs 80 ms after the toast has
                // been queued.
                BridgeTask task = new BridgeTask(b, data, 2);
                b.webView.postDelayed(task, 80);
                break;
            }
            case 1: {
                NativeDocumentBridge b = bridge;
                b.activity.printView(b.webView, data);
                break;
            }
            default: {
                NativeDocumentBridge b = bridge;
                WebView webView = b.webView;
                // The false argument is passed unchanged to sharePdf.
                b.activity.sharePdf(webView, data, false);
                break;
            }
        }
    }
}
