package app.bridge;

import android.graphics.Bitmap;
import android.net.Uri;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import cz.solvaren.app.MainActivity;

import tasks.RefreshTask;

public final class MainWebViewClient extends WebViewClient {

    public final MainActivity activity;
    /** Set by a main-frame error of the current load, so that its error page re-arms nothing. */
    public boolean loadFailed;

    public MainWebViewClient(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
        // Both overloads defer to handleDeepLink. Returning true stops the WebView from loading
        // the URL itself.
        return MainActivity.handleDeepLink(this.activity, request.getUrl());
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        return MainActivity.handleDeepLink(this.activity, Uri.parse(url));
    }

    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon) {
        super.onPageStarted(view, url, favicon);
        loadFailed = false;
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        super.onPageFinished(view, url);
        MainActivity activity = this.activity;
        // An app page that finished without a main-frame error clears spareFlag and restores
        // normal caching, which re-arms the single cache retry.
        if (!loadFailed && url != null && url.startsWith("https://portal.example/app/")) {
            activity.spareFlag = false;
            try {
                view.getSettings().setCacheMode(WebSettings.LOAD_DEFAULT);
            } catch (Exception ignored) {
            }
        }
        if (!activity.isBiometricLocked()) {
            activity.showWebView();
            if (activity.biometricPassed && activity.bridge != null) {
                view.postDelayed(new WebViewRetryTask(this, 0), 250L);
            }
        }
    }

    @Override
    public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
        super.onReceivedError(view, request, error);
        if (request == null || !request.isForMainFrame()) {
            return;
        }
        loadFailed = true;
        MainActivity activity = this.activity;
        // Only main-frame errors count, and only one cache retry runs until an app page finishes
        // loading without one.
        if (activity.spareFlag) {
            return;
        }
        activity.spareFlag = true;
        try {
            // Retry the main frame once from cache after a load failure.
            view.getSettings().setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);
            view.postDelayed(new RefreshTask(4, view), 150L);
        } catch (Exception ignored) {
        }
    }

    @Override
    public boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail) {
        // Returning true keeps the app process alive after the renderer dies. The view is rebuilt
        // on the UI thread.
        this.activity.runOnUiThread(new WebViewRetryTask(this, 1));
        return true;
    }
}
