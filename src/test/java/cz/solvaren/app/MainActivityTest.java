/*
 * Drives MainActivity under Robolectric and checks what ends up in the shadows: the WebView it
 * loads and rebuilds, the branches of its web and chrome clients, and the NativeBridge calls that
 * end in started intents, permission requests, alarms, services, toasts or scripts evaluated in
 * the page. Each test begins with start(), so the activity's webView and bridge fields are already
 * set. Permission answers go through answerPermissions, which grants first and then dispatches the
 * result. Anything sent back to the page is seen only as the last evaluated JavaScript string, so
 * each check reads the script of the call just before it.
 */
package cz.solvaren.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.hardware.biometrics.BiometricManager;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Build;
import android.os.PowerManager;
import android.provider.Settings;
import android.util.Base64;
import android.view.View;
import android.webkit.GeolocationPermissions;
import android.webkit.PermissionRequest;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;

import app.bridge.MainWebChromeClient;
import app.bridge.MainWebViewClient;
import app.bridge.NativeBridge;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowBiometricManager;
import org.robolectric.shadows.ShadowBiometricPrompt;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/** The activity a phone starts, its WebView clients and the bridge jobs that end in it. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * TestHost.start() runs before the activity is built, so the host is ready when onCreate runs.
     * setup() takes the activity through create, start, resume and visible, and get() returns that
     * live instance.
     */
    static MainActivity start() {
        TestHost.start();
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /**
     * Returns only the most recent script passed to evaluateJavascript, or null if there was none.
     * This is why a check made before any script exists wraps it in String.valueOf.
     */
    static String lastScript(MainActivity activity) {
        return shadowOf(activity.webView).getLastEvaluatedJavascript();
    }

    /**
     * Runs the main-looper tasks that fall due within the given time and advances the paused
     * clock. Delayed posts, such as the cache-retry reload, only happen after this is called.
     */
    static void idle(long millis) {
        ShadowLooper.idleMainLooper(millis, java.util.concurrent.TimeUnit.MILLISECONDS);
    }

    /** Grants the permissions and delivers the result the way the system does. */
    static void answerPermissions(Activity activity, int requestCode, String... granted) {
        // The grant is applied before the result is dispatched, so any permission check made while
        // the activity handles the result already sees it.
        shadowOf((Application) RuntimeEnvironment.getApplication()).grantPermissions(granted);
        // A fresh int array holds zeros and PERMISSION_GRANTED is 0, so every listed permission is
        // reported as granted.
        Intent data = new Intent()
            .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, granted)
            .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, new int[granted.length]);
        // The result is delivered under the framework's internal requestPermissions key, so the
        // activity's onRequestPermissionsResult receives this requestCode with these names and
        // results.
        shadowOf(activity).internalCallDispatchActivityResult("@android:requestPermissions:", requestCode, Activity.RESULT_OK, data);
    }

    /**
     * Builds a GET request for the given URL that reports itself as a main-frame load. Only getUrl
     * and isForMainFrame carry test data; the other methods return fixed values.
     */
    static WebResourceRequest mainFrame(String url) {
        return new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return true; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return false; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return null; }
        };
    }

    /**
     * A load error with code -2 and the text "offline", passed to onReceivedError below to make a
     * page load fail.
     */
    static final WebResourceError OFFLINE = new WebResourceError() {
        public int getErrorCode() { return -2; }
        public CharSequence getDescription() { return "offline"; }
    };

    /** C13: the page loads with its bridge; a dead renderer gets a new WebView and bridge. */
    @Test public void startLoadsAppPageWithBridgeAndRebuildsAfterRendererCrash() {
        // The first WebView must load the app start URL and expose the activity's own bridge under
        // the name SolvaRenNative, and the bridge must point back at that same view.
        MainActivity activity = start();
        WebView first = activity.webView;
        assertEquals("https://portal.example/app/", shadowOf(first).getLastLoadedUrl());
        assertSame(activity.bridge, shadowOf(first).getJavascriptInterface("SolvaRenNative"));
        assertSame(first, activity.bridge.webView);
        assertEquals(View.VISIBLE, first.getVisibility());

        // Returning true from onRenderProcessGone means the crash was handled. The activity must
        // then replace webView, destroy the old view, rebind the same bridge object to the new
        // view and load the start URL again.
        MainWebViewClient client = (MainWebViewClient) shadowOf(first).getWebViewClient();
        assertTrue(client.onRenderProcessGone(first, null));
        WebView second = activity.webView;
        assertNotSame(first, second);
        assertTrue(shadowOf(first).wasDestroyCalled());
        assertSame(second, activity.bridge.webView);
        assertSame(activity.bridge, shadowOf(second).getJavascriptInterface("SolvaRenNative"));
        assertEquals("https://portal.example/app/", shadowOf(second).getLastLoadedUrl());
    }

    /** C13 branches: one cache retry per app page; links; geolocation; file chooser; page camera. */
    @Test public void webViewClientBranches() {
        MainActivity activity = start();
        WebView view = activity.webView;
        MainWebViewClient client = (MainWebViewClient) shadowOf(view).getWebViewClient();
        // First failure of the app page: an error during the load and then onPageFinished switch
        // the cache mode to LOAD_CACHE_ELSE_NETWORK, and the reload posted for it fires within 200
        // ms, so the reload count becomes 1.
        client.onPageStarted(view, "https://portal.example/app/", null);
        client.onReceivedError(view, mainFrame("https://portal.example/app/"), OFFLINE);
        client.onPageFinished(view, "https://portal.example/app/");
        assertEquals(WebSettings.LOAD_CACHE_ELSE_NETWORK, view.getSettings().getCacheMode());
        idle(200);
        assertEquals(1, shadowOf(view).getReloadInvocations());
        // A second failure of the same URL gets no further reload and the count stays at 1, so
        // each app page gets only one cache retry.
        client.onPageStarted(view, "https://portal.example/app/", null);
        client.onReceivedError(view, mainFrame("https://portal.example/app/"), OFFLINE);
        client.onPageFinished(view, "https://portal.example/app/");
        idle(200);
        assertEquals(1, shadowOf(view).getReloadInvocations());
        // Loading a different app page to the end brings back LOAD_DEFAULT and makes the first URL
        // eligible again, so its next error raises the reload count to 2.
        client.onPageStarted(view, "https://portal.example/app/prehled", null);
        client.onPageFinished(view, "https://portal.example/app/prehled");
        assertEquals(WebSettings.LOAD_DEFAULT, view.getSettings().getCacheMode());
        client.onReceivedError(view, mainFrame("https://portal.example/app/"), OFFLINE);
        idle(200);
        assertEquals(2, shadowOf(view).getReloadInvocations());

        // App pages stay; other web links go out; other schemes are not loaded.
        ShadowActivity shadow = shadowOf(activity);
        // An app-page URL returns false, so the WebView loads it itself. A foreign https link
        // returns true and starts ACTION_VIEW with that URI.
        assertFalse(client.shouldOverrideUrlLoading(view, "https://portal.example/app/faktury"));
        assertTrue(client.shouldOverrideUrlLoading(view, "https://bank.example/pay"));
        assertEquals(Uri.parse("https://bank.example/pay"), shadow.getNextStartedActivity().getData());
        assertTrue(client.shouldOverrideUrlLoading(view, "intent://x"));
        assertNull(shadow.getNextStartedActivity());

        MainWebChromeClient chrome = (MainWebChromeClient) shadowOf(view).getWebChromeClient();
        List<String> geo = new ArrayList<>();
        // Each answer is recorded as origin=allow, so the list shows both the order and the
        // outcome of the answers.
        GeolocationPermissions.Callback answer = (origin, allow, retain) -> geo.add(origin + "=" + allow);
        // An origin that only begins with the app host is denied at once and no permission is
        // requested, so the origin must match as a whole, not as a prefix.
        chrome.onGeolocationPermissionsShowPrompt("https://portal.example.evil.test", answer);
        assertEquals("[https://portal.example.evil.test=false]", geo.toString());
        // The app origin causes a location request under code 4102. The callback is held and not
        // answered until the grant arrives; it is then answered true and geoCallback is set back
        // to null.
        chrome.onGeolocationPermissionsShowPrompt("https://portal.example", answer);
        assertEquals(4102, shadow.getLastRequestedPermission().requestCode);
        assertEquals(1, geo.size());
        answerPermissions(activity, 4102, Manifest.permission.ACCESS_FINE_LOCATION);
        assertEquals("https://portal.example=true", geo.get(1));
        assertNull(activity.geoCallback);

        // File chooser: cancel, picked file and camera photo are each answered exactly once; an
        // unused photo entry is removed.
        ResolveInfo camera = new ResolveInfo();
        camera.activityInfo = new ActivityInfo();
        camera.activityInfo.packageName = "com.example.camera";
        camera.activityInfo.name = "Camera";
        // Registering a resolver for IMAGE_CAPTURE makes a camera app available, so the chooser
        // offers a photo option and the activity prepares cameraUri.
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(new Intent("android.media.action.IMAGE_CAPTURE"), camera);
        List<String> files = new ArrayList<>();
        // The callback records "null" when the chooser is cancelled and the first URI otherwise.
        // The chooser is started for a result under code 4104.
        chrome.onShowFileChooser(view, uris -> files.add(uris == null ? "null" : uris[0].toString()), null);
        ShadowActivity.IntentForResult chooser = shadow.getNextStartedActivityForResult();
        assertEquals(4104, chooser.requestCode);
        assertEquals(Intent.ACTION_CHOOSER, chooser.intent.getAction());
        // Two cancels in a row reach the callback only once, giving a single null. The photo URI
        // that was prepared but not used is deleted through the content resolver.
        Uri unused = activity.cameraUri;
        activity.onActivityResult(4104, Activity.RESULT_CANCELED, null);
        activity.onActivityResult(4104, Activity.RESULT_CANCELED, null);
        assertEquals("[null]", files.toString());
        assertEquals(List.of(unused), shadowOf(activity.getContentResolver()).getDeletedUris());
        chrome.onShowFileChooser(view, uris -> files.add(uris[0].toString()), null);
        // A picked document arrives as the data of the result Intent and is passed on as it is.
        activity.onActivityResult(4104, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://docs/1")));
        assertEquals("[null, content://docs/1]", files.toString());
        chrome.onShowFileChooser(view, uris -> files.add(uris[0].toString()), null);
        // RESULT_OK with no data means the camera was used, so the callback gets the cameraUri
        // prepared for this chooser as the third entry. Afterwards fileCallback is null.
        Uri photo = activity.cameraUri;
        assertNotNull(photo);
        activity.onActivityResult(4104, Activity.RESULT_OK, null);
        assertEquals(photo.toString(), files.get(2));
        assertEquals(3, files.size());
        assertNull(activity.fileCallback);

        // In-page camera: parked until CAMERA is granted; other origins are denied.
        List<String> camAnswers = new ArrayList<>();
        // A camera request from the web origin is parked in pendingPermission while CAMERA is
        // requested under code 4106, and nothing is answered yet. Granting CAMERA answers it with
        // a grant of the video-capture resource.
        chrome.onPermissionRequest(cameraRequest("https://webapp.example", camAnswers));
        assertEquals(4106, shadow.getLastRequestedPermission().requestCode);
        assertTrue(camAnswers.isEmpty());
        answerPermissions(activity, 4106, Manifest.permission.CAMERA);
        assertEquals("[grant " + PermissionRequest.RESOURCE_VIDEO_CAPTURE + "]", camAnswers.toString());
        assertNull(activity.pendingPermission);
        // A request from any other origin is denied at once and shows up as the second entry.
        chrome.onPermissionRequest(cameraRequest("https://other.example", camAnswers));
        assertEquals("deny", camAnswers.get(1));
    }

    /**
     * Builds a video-capture PermissionRequest that logs each grant or deny into answers, so the
     * test sees exactly how the chrome client responded.
     */
    static PermissionRequest cameraRequest(String origin, List<String> answers) {
        return new PermissionRequest() {
            public Uri getOrigin() { return Uri.parse(origin); }
            public String[] getResources() { return new String[]{RESOURCE_VIDEO_CAPTURE}; }
            public void grant(String[] resources) { answers.add("grant " + String.join(",", resources)); }
            public void deny() { answers.add("deny"); }
        };
    }

    /** J7: permission states, requests answered as solvaren:native-permissions, settings screens. */
    @Test public void permissionsAndSettings() throws Exception {
        MainActivity activity = start();
        NativeBridge bridge = activity.bridge;
        // Before any request, notification reads "default", while location, not yet granted, reads
        // "denied". These are the string states the bridge reports to the page.
        assertEquals("default", bridge.getNotificationPermission());
        assertEquals("denied", bridge.getLocationPermission());
        bridge.requestNotificationPermission();
        assertEquals(4101, shadowOf(activity).getLastRequestedPermission().requestCode);
        // After the grant, the bridge pushes a solvaren:native-permissions event whose JSON holds
        // both states: notification granted and location still denied.
        answerPermissions(activity, 4101, Manifest.permission.POST_NOTIFICATIONS);
        String script = lastScript(activity);
        assertTrue(script, script.contains("solvaren:native-permissions"));
        assertTrue(script, script.contains("\"notification\":\"granted\""));
        assertTrue(script, script.contains("\"location\":\"denied\""));
        // requestLocationPermission(false) asks for ACCESS_FINE_LOCATION as its first permission.
        bridge.requestLocationPermission(false);
        String[] asked = shadowOf(activity).getLastRequestedPermission().requestedPermissions;
        assertEquals(Manifest.permission.ACCESS_FINE_LOCATION, asked[0]);

        // The app-details screen is opened with a package: URI built from the application id.
        // Auto-start, which is checked only by its action, also ends in the app-details settings
        // here.
        bridge.openAppSettings();
        Intent settings = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        assertEquals("package:cz.solvaren.app", settings.getDataString());
        bridge.openBatteryOptimizationSettings();
        assertEquals("android.settings.IGNORE_BATTERY_OPTIMIZATION_SETTINGS", shadowOf(activity).getNextStartedActivity().getAction());
        bridge.openAutoStartSettings();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());
    }

    /** J8: without permission the capture is parked and resumes after the grant; the fix comes back. */
    @Test public void captureCurrentLocationResumesAfterGrant() throws Exception {
        MainActivity activity = start();
        Context app = RuntimeEnvironment.getApplication();
        LocationManager manager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(50.0755);
        fix.setLongitude(14.4378);
        fix.setAccuracy(8f);
        fix.setTime(System.currentTimeMillis());
        // The GPS provider is enabled and given a last known location, so a location read after
        // the grant finds it.
        shadowOf(manager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(manager).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix);

        // Without the permission, the capture asks for location under 4102 and sends no
        // native-location event yet.
        activity.bridge.captureCurrentLocation("worksite");
        assertEquals(4102, shadowOf(activity).getLastRequestedPermission().requestCode);
        assertFalse(String.valueOf(lastScript(activity)).contains("native-location"));
        // The grant resumes the parked capture, and idling lets its posted work run. The event
        // then carries the kind and the latitude, and pendingLocationKind is null again.
        answerPermissions(activity, 4102, Manifest.permission.ACCESS_FINE_LOCATION);
        idle(100);
        String script = lastScript(activity);
        assertTrue(script, script.contains("solvaren:native-location"));
        assertTrue(script, script.contains("\"kind\":\"worksite\""));
        assertTrue(script, script.contains("\"lat\":50.0755"));
        assertNull(activity.bridge.pendingLocationKind);
    }

    /** J9: web and geo links and map pins go out as ACTION_VIEW. */
    @Test public void externalLinksAndMaps() {
        MainActivity activity = start();
        NativeBridge bridge = activity.bridge;
        // The spaces around the URL are trimmed before it becomes the intent data.
        bridge.openExternalUrl(" https://www.example.org/navod ");
        Intent web = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, web.getAction());
        assertEquals("https://www.example.org/navod", web.getDataString());
        // A file: URL starts nothing, so only some schemes are passed on.
        bridge.openExternalUrl("file:///etc/passwd");
        assertNull(shadowOf(activity).getNextStartedActivity());
        // Latitude and longitude go into the geo path and again into the query, with the comma
        // encoded as %2C and the label in parentheses. The fourth argument does not appear in the
        // URI.
        bridge.openMapLocation("50.1", "14.4", "Sklad", "Praha");
        assertEquals("geo:50.1,14.4?q=50.1%2C14.4(Sklad)", shadowOf(activity).getNextStartedActivity().getDataString());
        // A latitude that cannot be parsed, together with a null longitude, falls back to geo:0,0
        // with the text as the query, percent-encoded as UTF-8, so í becomes %C3%AD.
        bridge.openGoogleMaps("?", null, "Brno hlavní nádraží");
        assertEquals("geo:0,0?q=Brno%20hlavn%C3%AD%20n%C3%A1dra%C5%BE%C3%AD", shadowOf(activity).getNextStartedActivity().getDataString());
    }

    /** J6: enabling through the prompt; then the lock, asked again on return, until the prompt passes. */
    @Test public void biometricLock() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        // Biometrics are made available before start, so getBiometricSupport reports "available".
        ShadowBiometricManager biometrics = Shadow.extract(app.getSystemService(BiometricManager.class));
        biometrics.setCanAuthenticate(true);
        MainActivity activity = start();
        NativeBridge bridge = activity.bridge;
        assertEquals("available", bridge.getBiometricSupport());
        // Enabling waits for the prompt: biometricInProgress is true in the meantime. Only the
        // successful session sets enabled and unlocked and pushes solvaren:biometric-unlocked to
        // the page.
        bridge.setBiometricEnabled(true);
        assertTrue(activity.biometricInProgress);
        ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully();
        idle(10);
        assertTrue(bridge.getBiometricEnabled());
        assertTrue(bridge.isBiometricUnlocked());
        assertTrue(lastScript(activity), lastScript(activity).contains("solvaren:biometric-unlocked"));

        // A new activity in the same application sees the stored enabled flag. It starts locked,
        // with the WebView INVISIBLE and the bridge not unlocked.
        ActivityController<MainActivity> relaunch = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity locked = relaunch.get();
        assertTrue(locked.isBiometricLocked());
        assertEquals(View.INVISIBLE, locked.webView.getVisibility());
        assertFalse(locked.bridge.isBiometricUnlocked());
        // A failed prompt ends the attempt but keeps the view hidden. Pausing and resuming asks
        // again, and only a successful prompt shows the WebView.
        ShadowBiometricPrompt.authenticateCurrentSessionWithError(BiometricManager.BIOMETRIC_ERROR_NONE_ENROLLED, "x");
        idle(10);
        assertFalse(locked.biometricInProgress);
        assertEquals(View.INVISIBLE, locked.webView.getVisibility());
        relaunch.pause().resume();
        ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully();
        idle(10);
        assertEquals(View.VISIBLE, locked.webView.getVisibility());

        // Disabling takes effect at once, without a prompt, and reports enabled false to the page.
        locked.bridge.setBiometricEnabled(false);
        assertFalse(locked.bridge.getBiometricEnabled());
        assertTrue(lastScript(locked), lastScript(locked).contains("\"enabled\":false"));
    }

    /** J1: app version, maker and the battery optimisation state. */
    @Test public void versionMakerAndBattery() {
        MainActivity activity = start();
        assertEquals("1.8.03", activity.bridge.getNativeAppVersion());
        assertEquals(Build.MANUFACTURER, activity.bridge.getDeviceManufacturer());
        // Battery status reads "optimized" until the PowerManager shadow marks this package as
        // ignoring optimizations, and then it reads "unrestricted".
        assertEquals("optimized", activity.bridge.getBatteryOptimizationStatus());
        shadowOf((PowerManager) activity.getSystemService(Context.POWER_SERVICE)).setIgnoringBatteryOptimizations("cz.solvaren.app", true);
        assertEquals("unrestricted", activity.bridge.getBatteryOptimizationStatus());
    }

    /**
     * Lists the short class name of each scheduled alarm's target, read from the saved Intent of
     * its PendingIntent. The short name is relative to the package, hence the leading dot.
     */
    static List<String> armedAlarms(Context context) {
        List<String> armed = new ArrayList<>();
        for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf((AlarmManager) context.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms()) {
            armed.add(shadowOf(alarm.operation).getSavedIntent().getComponent().getShortClassName());
        }
        return armed;
    }

    /**
     * A tracking config with background and reminder switched on. gpsCoreRunMode is included so
     * the test can check that it is dropped when the config is stored.
     */
    static final String TRACKING = "{\"gpsTrackingEnabled\":true,\"gpsBackgroundEnabled\":true,\"reminderEnabled\":true,\"gpsCoreRunMode\":\"always\"}";

    /** J3: the config is stored without the retired keys; alarms and the GPS service follow it. */
    @Test public void updateConfigStoresConfigAndReschedules() throws Exception {
        MainActivity activity = start();
        Application app = RuntimeEnvironment.getApplication();
        activity.bridge.updateConfig(TRACKING);
        // readGpsConfig returns what updateConfig stored, so reminderEnabled survives while
        // gpsCoreRunMode is gone.
        JSONObject stored = NativeBridge.readGpsConfig(activity);
        assertTrue(stored.getBoolean("reminderEnabled"));
        assertFalse(stored.has("gpsCoreRunMode"));
        List<String> armed = armedAlarms(app);
        assertTrue(armed.toString(), armed.contains(".ReminderReceiver") && armed.contains(".GpsWatchdogReceiver"));
        assertEquals(GpsTrackingService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
    }

    /** J11: a file is saved to Downloads and announced; empty, oversized and bad input answer error:*. */
    @Test public void saveBase64File() {
        MainActivity activity = start();
        NativeBridge bridge = activity.bridge;
        String data = Base64.encodeToString("foto".getBytes(), Base64.NO_WRAP);
        assertEquals("ok", bridge.saveBase64File("zakazka/1.jpg", "image/jpeg", data));
        // The slash in the file name is replaced with an underscore before saving, as the toast
        // text shows.
        assertEquals("Uloženo: zakazka_1.jpg", ShadowToast.getTextOfLatestToast());
        assertEquals("error:empty", bridge.saveBase64File("a.jpg", null, ""));
        // 16 * 1024 * 1024 + 1 = 16,777,217 bytes, one byte over 16 MiB, which gives
        // error:too-large. The text "@@@" is not valid Base64 and gives some other error: code.
        assertEquals("error:too-large", bridge.saveBase64File("a.jpg", null,
            Base64.encodeToString(new byte[16 * 1024 * 1024 + 1], Base64.NO_WRAP)));
        assertTrue(bridge.saveBase64File("a.jpg", null, "@@@").startsWith("error:"));
    }

    /** J32: the GPS core is stopped, its alarms cancelled and everything rescheduled: it starts again. */
    @Test public void restartGpsCore() {
        MainActivity activity = start();
        Application app = RuntimeEnvironment.getApplication();
        // The config is written straight into the solvaren-native preferences under the key
        // config, so restartGpsCore finds tracking switched on.
        activity.getSharedPreferences("solvaren-native", Context.MODE_PRIVATE).edit().putString("config", TRACKING).commit();
        // The assertions expect both steps: a stop of GpsTrackingService is recorded, then a new
        // start, and the watchdog alarm is armed again.
        activity.bridge.restartGpsCore();
        assertEquals(GpsTrackingService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        assertEquals(GpsTrackingService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        assertTrue(armedAlarms(app).contains(".GpsWatchdogReceiver"));
    }

    /** J33: a map action reaches the page as solvaren:gps-map-action; null becomes {}. */
    @Test public void relayGpsMapAction() {
        MainActivity activity = start();
        // The JSON is embedded in the script as an escaped JavaScript string inside JSON.parse, so
        // its quotes arrive as \" and the page gets an object back.
        activity.bridge.relayGpsMapAction("{\"action\":\"focus\",\"id\":7}");
        String script = lastScript(activity);
        assertTrue(script, script.contains("solvaren:gps-map-action"));
        assertTrue(script, script.contains("JSON.parse(\"{\\\"action\\\":\\\"focus\\\",\\\"id\\\":7}\")"));
        activity.bridge.relayGpsMapAction(null);
        assertTrue(lastScript(activity).contains("JSON.parse(\"{}\")"));
    }
}
