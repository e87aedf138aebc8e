/*
 * WebViewClient for document preview pages. Link navigation goes through
 * MainActivity.handleDeepLink, and its boolean result decides whether the WebView loads the URL
 * itself. After each page load it injects a script that routes window.print, close buttons and
 * share buttons to the SolvaRenNative interface. When autoPrint is set, it schedules one print
 * setup task.
 */
package app.bridge;

import android.net.Uri;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import cz.solvaren.app.MainActivity;

public final class PrintingWebViewClient extends WebViewClient {
    public final MainActivity activity;
    public final boolean autoPrint;
    /**
     * One-element array shared by reference, so the printed mark lasts across onPageFinished calls
     * and is visible to whoever passed the array in.
     */
    public final boolean[] printedFlags;
    public final String title;

    public PrintingWebViewClient(MainActivity activity, boolean autoPrint, boolean[] printedFlags, String title) {
        this.activity = activity;
        this.autoPrint = autoPrint;
        this.printedFlags = printedFlags;
        this.title = title;
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
        return MainActivity.handleDeepLink(activity, request.getUrl());
    }

    /**
     * String overload for WebView versions that still call the older callback; it uses the same
     * deep-link check.
     */
    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        return MainActivity.handleDeepLink(activity, Uri.parse(url));
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        super.onPageFinished(view, url);
        try {
            // Buttons are matched by the data-close-preview or data-share-pdf attribute, or by
            // their lowercased text. onclick is replaced rather than added to, so earlier inline
            // handlers stop firing. Each native call is wrapped in try, so a page without the
            // interface does not throw.
            view.evaluateJavascript(
                "(function(){"
                + "window.print=function(){try{window.SolvaRenNative.printCurrentDocument(document.title||'Faktury & Výkazy');}catch(e){}};"
                + "var bs=document.querySelectorAll('button');"
                + "for(var i=0;i<bs.length;i++){var b=bs[i];var t=(b.textContent||'').toLowerCase();"
                + "if(b.getAttribute('data-close-preview')==='1'||t.indexOf('do aplikace')>=0||t.trim()==='zpět'||t.indexOf('zpět do aplikace')>=0){"
                + "b.onclick=function(e){if(e){e.preventDefault();e.stopPropagation();}try{window.SolvaRenNative.closeDocumentPreview();}catch(x){}};"
                + "}"
                + "if(b.getAttribute('data-share-pdf')==='1'){"
                + "b.onclick=function(e){if(e){e.preventDefault();e.stopPropagation();}try{window.SolvaRenNative.shareCurrentDocument(document.title||'Výkaz práce');}catch(x){}};"
                + "}"
                + "}"
                + "})();", null);
        } catch (Exception ignored) {
        }
        // The flag is set before posting, so a page that finishes loading several times still
        // schedules only one print task, 250 ms after the first finish.
        if (autoPrint && !printedFlags[0]) {
            printedFlags[0] = true;
            view.postDelayed(new R.PrintSetupTask(this, view, title, 6), 250);
        }
    }
}
