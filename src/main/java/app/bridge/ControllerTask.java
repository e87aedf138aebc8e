/*
 * Runnable that carries out NativeBridge requests by action code: starting an app update download,
 * printing, showing a saved file name, running JavaScript, or passing GPS map data to the page as
 * a DOM event. Depending on the code, data holds a URL, a title, a file name, a script or JSON
 * source text.
 */
package app.bridge;

import android.content.Intent;
import android.net.Uri;
import android.webkit.WebView;
import android.widget.Toast;

import cz.solvaren.app.MainActivity;

public final class ControllerTask implements Runnable {
    public final NativeBridge controller;
    public final String data;
    public final int action;

    public ControllerTask(NativeBridge controller, String data, int action) {
        this.action = action;
        this.controller = controller;
        this.data = data;
    }

    @Override
    public void run() {
        switch (action) {
            case 0: {
                MainActivity activity = controller.activity;
                // Only URLs under the update prefix that NativeBridge.startAppUpdate admits are
                // acted on. Anything else is ignored without feedback.
                if (data != null && data.startsWith("https://app.example/")) {
                    // Stored before the permission check in both branches. When install permission
                    // is already granted, it is read back and cleared at once, just before the
                    // download starts.
                    activity.pendingUpdateUrl = data;
                    if (!activity.getPackageManager().canRequestPackageInstalls()) {
                        Toast.makeText(activity,
                                "Pro aktualizace povol instalaci z aplikace Faktury & Výkazy. Po návratu se stažení spustí samo.",
                                Toast.LENGTH_LONG).show();
                        try {
                            // Opens the system screen where the user can allow this package to
                            // install APKs. If that fails, handleInstallSettingsUnavailable is
                            // called instead.
                            activity.startActivity(new Intent("android.settings.MANAGE_UNKNOWN_APP_SOURCES",
                                    Uri.parse("package:" + activity.getPackageName())));
                        } catch (Exception e) {
                            activity.handleInstallSettingsUnavailable();
                        }
                    } else {
                        String url = activity.pendingUpdateUrl;
                        activity.pendingUpdateUrl = null;
                        activity.startApkDownload(url);
                    }
                }
                break;
            }
            case 1:
                controller.activity.printView(controller.webView, data);
                break;
            case 2:
                Toast.makeText(controller.activity, "Uloženo: " + data, Toast.LENGTH_SHORT).show();
                break;
            case 3:
                WebView webView = controller.webView;
                // The script's result is not needed, so no callback is passed.
                if (webView != null) webView.evaluateJavascript(data, null);
                break;
            default:
                // data is inserted as code inside JSON.parse, so it must be a JavaScript string
                // literal holding JSON, for example "\"{\\\"a\\\":1}\"". Parse errors are
                // swallowed inside the page, and the parsed value becomes the event detail.
                String script = "(function(){try{var d=JSON.parse(" + data + "),e=new CustomEvent('solvaren:gps-map-action',{detail:d});window.dispatchEvent(e);}catch(x){}})();";
                controller.webView.evaluateJavascript(script, null);
                break;
        }
    }
}
