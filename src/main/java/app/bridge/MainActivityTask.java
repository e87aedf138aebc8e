/*
 * Runnable that carries out one activity action chosen by actionId. Action 0 reloads the WebView
 * when it reports a finished load but no content. Action 1 resumes the WebView and shows it unless
 * the biometric lock is active. Action 2 tries a manufacturer-specific autostart or power screen,
 * and action 3 opens app settings. Any other id opens battery optimization settings. Action 2 and
 * the default path both end in openAppSettings when their specific screens can't be started.
 */
package app.bridge;

import android.content.ComponentName;
import android.content.Intent;
import android.os.Build;

import cz.solvaren.app.MainActivity;

import java.util.Locale;

public final class MainActivityTask implements Runnable {

    public final int actionId;
    public final MainActivity activity;

    public MainActivityTask(MainActivity activity, int actionId) {
        this.actionId = actionId;
        this.activity = activity;
    }

    @Override
    public void run() {
        MainActivity activity = this.activity;
        switch (this.actionId) {
            case 0:
                // With no WebView there is nothing to check, and an active biometric lock also
                // blocks the reload.
                if (activity.webView != null) {
                    if (activity.isBiometricLocked()) {
                        return;
                    }
                    try {
                        String currentUrl = activity.webView.getUrl();
                        // A page counts as blank when progress is 100 but content height is zero
                        // or less; null, empty and about:blank URLs are excluded, so only a real
                        // page that rendered nothing is reloaded.
                        boolean progressDone = activity.webView.getProgress() >= 100;
                        boolean emptyContent = activity.webView.getContentHeight() <= 0;
                        if (progressDone && emptyContent && currentUrl != null && !currentUrl.isEmpty() && !"about:blank".equals(currentUrl)) {
                            activity.reloadWebView();
                            // break leaves the switch, which has the same effect as returning.
                            break;
                        }
                    } catch (Exception ignored) {
                    }
                    return;
                }
                return;
            case 1:
                // Resuming runs before the lock check, so the WebView and its timers restart even
                // while locked; only showing it waits for the unlock. An exception here skips the
                // remaining resume calls.
                try {
                    activity.webView.onResume();
                    activity.webView.resumeTimers();
                    activity.webView.requestLayout();
                    activity.webView.invalidate();
                } catch (Exception ignored) {
                }
                if (activity.isBiometricLocked()) {
                    return;
                }
                activity.showWebView();
                return;
            case 2:
                boolean opened = false;
                String manufacturerRaw = Build.MANUFACTURER;
                // The manufacturer is trimmed and lower-cased with Locale.US so matching does not
                // depend on the device locale; a null value becomes an empty string, which matches
                // no group and leaves the intent list empty.
                String manufacturer = manufacturerRaw == null ? "" : manufacturerRaw.trim().toLowerCase(Locale.US);
                final Intent[] intents;
                // Matching uses contains, so a manufacturer string with extra words around a
                // listed name still selects that group; each group lists one or two explicit
                // component intents in the order they are tried.
                if (manufacturer.contains("xiaomi") || manufacturer.contains("redmi") || manufacturer.contains("poco")) {
                    intents = new Intent[]{new Intent().setComponent(new ComponentName("com.miui.securitycenter", "com.miui.permcenter.autostart.AutoStartManagementActivity")), new Intent().setComponent(new ComponentName("com.miui.securitycenter", "com.miui.powercenter.PowerSettings"))};
                } else if (manufacturer.contains("oppo") || manufacturer.contains("realme") || manufacturer.contains("oneplus")) {
                    intents = new Intent[]{new Intent().setComponent(new ComponentName("com.coloros.safecenter", "com.coloros.safecenter.permission.startup.StartupAppListActivity")), new Intent().setComponent(new ComponentName("com.oplus.safecenter", "com.oplus.safecenter.permission.startup.StartupAppListActivity"))};
                } else if (manufacturer.contains("vivo") || manufacturer.contains("iqoo")) {
                    intents = new Intent[]{new Intent().setComponent(new ComponentName("com.vivo.permissionmanager", "com.vivo.permissionmanager.activity.BgStartUpManagerActivity")), new Intent().setComponent(new ComponentName("com.iqoo.secure", "com.iqoo.secure.ui.phoneoptimize.BgStartUpManager"))};
                } else if (manufacturer.contains("huawei") || manufacturer.contains("honor")) {
                    intents = new Intent[]{new Intent().setComponent(new ComponentName("com.huawei.systemmanager", "com.huawei.systemmanager.optimize.process.ProtectActivity"))};
                } else {
                    intents = new Intent[0];
                }
                // The first intent that resolves to an installed activity is started and ends the
                // loop; unresolved intents are skipped, and a launch exception moves on to the
                // next one.
                for (Intent intent : intents) {
                    try {
                        intent.addFlags(268435456);
                        if (intent.resolveActivity(activity.getPackageManager()) != null) {
                            activity.startActivity(intent);
                            opened = true;
                            break;
                        }
                    } catch (Exception ignored) {
                    }
                }
                // When no listed screen opened, which includes every device outside the listed
                // groups, general app settings are shown instead.
                if (!opened) {
                    activity.openAppSettings();
                    return;
                }
                return;
            case 3:
                activity.openAppSettings();
                return;
            default:
                // Battery optimization settings are tried first, then battery saver settings, then
                // app settings; each step runs only when the previous startActivity throws.
                try {
                    activity.startActivity(new Intent("android.settings.IGNORE_BATTERY_OPTIMIZATION_SETTINGS"));
                    return;
                } catch (Exception primary) {
                    try {
                        activity.startActivity(new Intent("android.settings.BATTERY_SAVER_SETTINGS"));
                        return;
                    } catch (Exception fallback) {
                        activity.openAppSettings();
                        return;
                    }
                }
        }
    }
}
