/*
 * Wraps one reload of a WebView as a Runnable, so the retry can be posted and run later on the
 * thread that owns the view.
 */
package tasks;

import android.webkit.WebView;

/**
 * The single cache retry of the main frame: reloads the page after the cache mode was switched to
 * LOAD_CACHE_ELSE_NETWORK.
 */
public final class RefreshTask implements Runnable {
    public final int variant;
    public final WebView view;

    public RefreshTask(int variant, WebView view) {
        this.variant = variant;
        this.view = view;
    }

    @Override
    public void run() {
        // Repeats the current page, which is now served under the cache mode that was set before
        // this task ran.
        view.reload();
    }
}
