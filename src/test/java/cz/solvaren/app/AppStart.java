/*
 * Boots the application and its launcher activity under Robolectric. It then prints the activity's
 * class and launch action, the URL in the activity's WebView, and what the page-facing bridge
 * returns for two calls, so the start-up state can be seen without a device.
 */
package cz.solvaren.app;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The host's part of the start command (README): starts the app in Robolectric as a phone does,
 * from the manifest's launcher intent, and prints what the activity shows. Not a test; run it with
 * -Dtest=AppStart.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {
    @Test public void start() throws Exception {
        // What a phone has and Robolectric leaves out: the hardware keystore (SecureSessionStore)
        // and the manifest's androidx.startup provider, which starts WorkManager.
        Application app = TestHost.start();
        // The launcher is looked up through the package manager rather than named directly, so the
        // manifest's launcher entry decides which activity starts. A null intent here means the
        // manifest declares no launcher.
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // The component's class name becomes a Class narrowed to Activity; asSubclass throws
        // ClassCastException if the launcher names anything else.
        Class<? extends Activity> type = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
        // setup() runs create, start, post-create, resume and visible in order, with the launch
        // intent as the activity's intent.
        Activity activity = Robolectric.buildActivity(type, launch).setup().get();
        // The cast assumes the launcher is MainActivity and throws ClassCastException otherwise.
        MainActivity main = (MainActivity) activity;
        System.out.println("Application:  " + app.getClass().getName());
        System.out.println("Activity:     " + activity.getClass().getName() + " (" + launch.getAction() + ")");
        System.out.println("WebView URL:  " + main.webView.getUrl());
        // The object is read from the WebView shadow under the interface name, which shows what
        // page script can actually reach.
        Object bridge = shadowOf(main.webView).getJavascriptInterface("SolvaRenNative");
        System.out.println("JS interface: SolvaRenNative = " + bridge.getClass().getName());
        System.out.println("SolvaRenNative.getNativeAppVersion() = " + main.bridge.getNativeAppVersion());
        System.out.println("SolvaRenNative.getGpsSummary() = " + main.bridge.getGpsSummary());
    }
}
