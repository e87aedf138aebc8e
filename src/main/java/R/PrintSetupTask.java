/*
 * Builds a Runnable that hands the captured web view and title to the client's activity for
 * printing when it runs. The variant field is stored but run does not read it, so it does not
 * change what gets printed.
 */
package R;

import android.webkit.WebView;

import app.bridge.PrintingWebViewClient;

/**
 * The one automatic print of a document preview, posted 250 ms after the page finished loading.
 */
public final class PrintSetupTask implements Runnable {
    public final PrintingWebViewClient client;
    public final WebView view;
    public final String title;
    public final int variant;

    public PrintSetupTask(PrintingWebViewClient client, WebView view, String title, int variant) {
        this.client = client;
        this.view = view;
        this.title = title;
        this.variant = variant;
    }

    @Override
    public void run() {
        client.activity.printView(view, title);
    }
}
