/*
 * The app's single screen: a WebView whose page reaches native code through a bridge object, plus
 * the native helpers that page relies on. These helpers cover permissions, file choosing, map
 * links, a full-screen document preview with print and PDF sharing, and update downloads. A
 * request that is answered later parks its callback or URL in a field (geoCallback,
 * pendingPermission, fileCallback, pendingUpdateUrl), and the matching result handler or onResume
 * takes it out and clears it once. The biometric lock keeps the WebView invisible until
 * biometricPassed is set, and each onResume prompts again while it is unset. Calls arriving on the
 * bridge thread are moved to the UI thread with runOnUiThread or the main-looper handler.
 */
package cz.solvaren.app;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.app.DownloadManager;
import android.app.KeyguardManager;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ClipData;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Canvas;
import android.graphics.pdf.PdfDocument;
import android.hardware.biometrics.BiometricManager;
import android.hardware.biometrics.BiometricPrompt;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.print.PrintAttributes;
import android.print.PrintManager;
import android.provider.MediaStore;
import android.provider.Settings;
import android.view.View;
import android.webkit.GeolocationPermissions;
import android.webkit.PermissionRequest;
import android.webkit.ValueCallback;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Toast;

import app.bridge.BiometricLoginCallback;
import app.bridge.ExitDialogClickListener;
import app.bridge.GeoIntentLauncher;
import app.bridge.MainActivityTask;
import app.bridge.MainWebChromeClient;
import app.bridge.MainWebViewClient;
import app.bridge.NativeBridge;
import app.bridge.NativeDocumentBridge;
import app.bridge.PrintingWebViewClient;
import app.bridge.WebViewBackKeyListener;
import app.bridge.WebViewDismissListener;
import app.gps.DeferredAction;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * The launcher activity. It hosts the web app in a WebView joined to NativeBridge as
 * "SolvaRenNative", guards it with the optional biometric lock, and answers the permission and
 * activity results the bridge and the WebView clients ask for: 4101 notifications, 4102 location,
 * 4104 file chooser or camera photo, 4105 Bluetooth, 4106 camera for the page.
 */
public class MainActivity extends Activity {

    /** App pages live under this URL; the first one is also the start page. */
    public static final String START_URL = "https://portal.example/app/";

    /**
     * The current main WebView; setupWebView replaces it and destroys the previous one.
     */
    public WebView webView;
    /**
     * Null only before setupWebView first runs, which is why onResume and the permission handler
     * check it.
     */
    public NativeBridge bridge;
    /** Read on the JavaScript bridge thread as well as the UI thread. */
    public volatile boolean biometricPassed;
    /**
     * showBiometricPrompt sets this and returns early while it is true, so repeated onResume calls
     * do not stack prompts; nothing in this class clears it.
     */
    public boolean biometricInProgress;
    /** True once the single cache retry after a main-frame load error has been used. */
    public boolean spareFlag;
    /**
     * Origin and callback of a page geolocation request that waits for the 4102 result; both are
     * cleared together when it is answered.
     */
    public String geoOrigin;
    public GeolocationPermissions.Callback geoCallback;
    /**
     * A page camera request that waits for the 4106 result.
     */
    public PermissionRequest pendingPermission;
    /**
     * File-chooser callback that waits for the 4104 result; it must get exactly one answer, null
     * on cancel.
     */
    public ValueCallback<Uri[]> fileCallback;
    /**
     * MediaStore entry created for a camera photo; onActivityResult deletes it when the result did
     * not use it.
     */
    public Uri cameraUri;
    /**
     * Preview WebView and its dialog, set while a document preview is open.
     */
    public WebView fullscreenWebView;
    public Dialog fullscreenDialog;
    /** Orientation saved by the first receipt-scanner lock, restored on unlock. */
    public Integer lastStatus;
    /** Update URL kept while the user allows installs from this app in settings. */
    public String pendingUpdateUrl;
    /**
     * Main-looper handler for delayed UI tasks; onDestroy removes everything posted to it.
     */
    public final Handler handler = new Handler(Looper.getMainLooper());

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The PDF export draws the whole preview document, which the WebView allows only when this
        // is switched on before the first WebView is created.
        try {
            WebView.enableSlowWholeDocumentDraw();
        } catch (Exception ignored) {
        }
        // The WebView is built before the lock check because hiding it needs the view to exist.
        setupWebView(savedInstanceState);
        // With the biometric lock on, the page stays hidden until the prompt (onResume) succeeds.
        if (isBiometricLocked()) {
            // INVISIBLE rather than GONE lets the page keep loading and laying out behind the
            // lock.
            webView.setVisibility(View.INVISIBLE);
        }
    }

    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Notifications only bring the running app to the front; their intents carry no extras.
        setIntent(intent);
    }

    /**
     * Runs on every return to the screen, including after the biometric prompt and the settings
     * screens.
     */
    @Override
    public void onResume() {
        super.onResume();
        // Tells the GPS service the UI is visible; onPause sets it back to false.
        GpsTrackingService.setUiForeground(this, true);
        // A cancelled or failed unlock sends the app to the background; coming back asks again.
        if (isBiometricLocked()) {
            showBiometricPrompt(false);
        }
        handler.post(new MainActivityTask(this, 1));
        // A page that finished loading but rendered nothing is reloaded.
        handler.postDelayed(new MainActivityTask(this, 0), 1500L);
        // Permissions may have changed in the settings screens; this also resumes a parked
        // location capture.
        if (bridge != null) {
            bridge.sendNativePermissions();
        }
        String url = pendingUpdateUrl;
        // canRequestPackageInstalls turns true once the user allows installs from this app. The
        // URL is cleared first so a later resume does not start a second download.
        if (url != null && getPackageManager().canRequestPackageInstalls()) {
            pendingUpdateUrl = null;
            startApkDownload(url);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        GpsTrackingService.setUiForeground(this, false);
        if (webView != null) {
            // pauseTimers stops JavaScript timers for every WebView in the process, not only this
            // one.
            webView.onPause();
            webView.pauseTimers();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (webView != null) {
            // The saved state lets setupWebView restore the page history instead of loading the
            // start page after recreation.
            webView.saveState(outState);
        }
    }

    @Override
    public void onDestroy() {
        // Pending posts are removed first so none of them runs against a destroyed WebView.
        handler.removeCallbacksAndMessages(null);
        if (fullscreenDialog != null) {
            // An open preview is closed so its dialog is not left attached to the finishing
            // activity.
            dismissDialog(fullscreenWebView);
        }
        if (webView != null) {
            try {
                // The interface is removed before destroy so the page can no longer reach the
                // bridge during teardown.
                webView.removeJavascriptInterface("SolvaRenNative");
                webView.destroy();
            } catch (Exception ignored) {
            }
        }
        super.onDestroy();
    }

    /**
     * Builds the main WebView with its clients and a new bridge, and loads the start page (or the
     * saved state). Also used to rebuild the view after its renderer died.
     */
    public void setupWebView(Bundle savedInstanceState) {
        // The old view is kept and destroyed only after the new one is installed, so the screen
        // always has a content view.
        WebView old = webView;
        WebView view = new WebView(this);
        WebSettings settings = view.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        settings.setGeolocationEnabled(true);
        settings.setMediaPlaybackRequiresUserGesture(false);
        settings.setCacheMode(WebSettings.LOAD_DEFAULT);
        view.setWebViewClient(new MainWebViewClient(this));
        view.setWebChromeClient(new MainWebChromeClient(this));
        // NativeBridge holds its WebView, so every WebView gets its own bridge.
        bridge = new NativeBridge(this, view);
        view.addJavascriptInterface(bridge, "SolvaRenNative");
        webView = view;
        // Each new view gets its own single cache retry.
        spareFlag = false;
        setContentView(view);
        if (old != null) {
            try {
                old.removeJavascriptInterface("SolvaRenNative");
                old.destroy();
            } catch (Exception ignored) {
            }
        }
        // restoreState returns null when the bundle holds no usable state, and then the start page
        // is loaded.
        if (savedInstanceState == null || view.restoreState(savedInstanceState) == null) {
            view.loadUrl(START_URL);
        }
    }

    public void showWebView() {
        if (webView != null) {
            webView.setVisibility(View.VISIBLE);
        }
    }

    public void reloadWebView() {
        if (webView != null) {
            webView.reload();
        }
    }

    public boolean isBiometricLocked() {
        // Both conditions must hold: the setting is on and this activity instance has not passed
        // yet. Because biometricPassed is an instance field, a recreated activity asks again.
        return NativeBridge.readBiometricEnabled(this) && !biometricPassed;
    }

    /**
     * Pages of https://portal.example stay in the WebView (false). Other http, https and geo links
     * are handed to the system; any other scheme is not loaded. Never throws.
     */
    public static boolean handleDeepLink(MainActivity activity, Uri uri) {
        try {
            if (uri == null) {
                return false;
            }
            String scheme = uri.getScheme() == null ? "" : uri.getScheme().toLowerCase(Locale.US);
            if ("https".equals(scheme) && "portal.example".equalsIgnoreCase(uri.getHost())) {
                return false;
            }
            if ("http".equals(scheme) || "https".equals(scheme) || "geo".equals(scheme)) {
                // The launch is posted to the UI thread, and returning true keeps the URL out of
                // the WebView in every case.
                activity.runOnUiThread(new DeferredAction(9, activity, uri));
            }
            // Schemes such as mailto: or intent: also return true, so they are neither loaded nor
            // launched.
            return true;
        } catch (Exception ignored) {
            // On any error the link is blocked rather than loaded.
            return true;
        }
    }

    public boolean hasLocationPermission() {
        // Either precise or approximate location counts, so a user who granted only approximate
        // still passes.
        return checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
            || checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Asks for precise and approximate location. With background true and foreground location
     * already granted, it asks for background location instead (Android grants that one only
     * after the foreground permission).
     */
    public void requestLocationPermission(boolean background) {
        // Below Android 10 there is no separate background permission, and without foreground
        // location the foreground pair is asked first even when background was wanted.
        if (background && hasLocationPermission() && Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            requestPermissions(new String[]{Manifest.permission.ACCESS_BACKGROUND_LOCATION}, 4102);
            return;
        }
        requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION}, 4102);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
            case 4102: {
                // A page geolocation request parked by MainWebChromeClient gets its answer now.
                GeolocationPermissions.Callback callback = geoCallback;
                String origin = geoOrigin;
                geoCallback = null;
                geoOrigin = null;
                if (callback != null) {
                    // Passing false for retain means the answer is not remembered for the origin,
                    // so the page asks again next time.
                    callback.invoke(origin, hasLocationPermission(), false);
                }
                break;
            }
            case 4106: {
                PermissionRequest request = pendingPermission;
                pendingPermission = null;
                if (request != null) {
                    // The grant is read from the system rather than grantResults, which come back
                    // empty when the dialog is interrupted.
                    if (checkSelfPermission(Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
                        request.grant(new String[]{PermissionRequest.RESOURCE_VIDEO_CAPTURE});
                    } else {
                        request.deny();
                    }
                }
                return;
            }
            case 4101:
            case 4105:
                break;
            default:
                // Unknown request codes are ignored completely.
                return;
        }
        // The page learns the new state; a parked captureCurrentLocation resumes from here.
        if (bridge != null) {
            bridge.sendNativePermissions();
        }
    }

    /** A new MediaStore image entry for the camera to write the photo into. */
    public Uri createPhotoUri() {
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DISPLAY_NAME,
            "doklad-" + new SimpleDateFormat("yyyyMMdd-HHmmss", Locale.US).format(new Date()) + ".jpg");
        values.put(MediaStore.MediaColumns.MIME_TYPE, "image/jpeg");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // RELATIVE_PATH exists only from Android 10; older versions get no subfolder.
            values.put(MediaStore.MediaColumns.RELATIVE_PATH, Environment.DIRECTORY_PICTURES + "/FakturyAVykazy");
        }
        // insert may return null, so callers must handle a missing URI.
        return getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode != 4104) {
            return;
        }
        // The chooser callback is answered once: picked files, else the camera photo, else null.
        ValueCallback<Uri[]> callback = fileCallback;
        Uri photo = cameraUri;
        fileCallback = null;
        cameraUri = null;
        Uri[] result = null;
        if (resultCode == RESULT_OK) {
            // Multiple selection arrives as ClipData, so it is checked before getData; three
            // picked images give a three-element array.
            if (data != null && data.getClipData() != null && data.getClipData().getItemCount() > 0) {
                ClipData clip = data.getClipData();
                result = new Uri[clip.getItemCount()];
                for (int i = 0; i < result.length; i++) {
                    result[i] = clip.getItemAt(i).getUri();
                }
            } else if (data != null && data.getData() != null) {
                result = new Uri[]{data.getData()};
            } else if (photo != null) {
                result = new Uri[]{photo};
            }
        }
        // An unused photo entry is removed so no empty image is left behind.
        if (photo != null && (result == null || !photo.equals(result[0]))) {
            try {
                getContentResolver().delete(photo, null, null);
            } catch (Exception ignored) {
            }
        }
        if (callback != null) {
            // Null tells the WebView the chooser was cancelled. Without this call the page's file
            // input would not open again.
            callback.onReceiveValue(result);
        }
    }

    /** False below Android 9, where the framework prompt does not exist. */
    public boolean canAuthenticateBiometric() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) {
            return false;
        }
        try {
            // From Android 11 canAuthenticate takes an authenticator class, and weak biometrics
            // count here.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                BiometricManager manager = getSystemService(BiometricManager.class);
                return manager != null
                    && manager.canAuthenticate(BiometricManager.Authenticators.BIOMETRIC_WEAK) == BiometricManager.BIOMETRIC_SUCCESS;
            }
            // Android 10 has only the no-argument form.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                BiometricManager manager = getSystemService(BiometricManager.class);
                return manager != null && manager.canAuthenticate() == BiometricManager.BIOMETRIC_SUCCESS;
            }
            // Android 9 has no BiometricManager, so a fingerprint sensor together with a secure
            // lock screen stands in for the check.
            KeyguardManager keyguard = getSystemService(KeyguardManager.class);
            return getPackageManager().hasSystemFeature(PackageManager.FEATURE_FINGERPRINT)
                && keyguard != null && keyguard.isDeviceSecure();
        } catch (Exception ignored) {
            // Any failure during these checks counts as unavailable.
            return false;
        }
    }

    /**
     * Shows the system biometric prompt. In enable mode the result switches the setting; otherwise
     * it unlocks the page. The negative button leaves enable mode as it was and sends the app to the
     * background from the lock.
     */
    public void showBiometricPrompt(boolean enableMode) {
        if (biometricInProgress) {
            return;
        }
        // The flag is set before the prompt is built, so even the failure path below counts as a
        // prompt in progress.
        biometricInProgress = true;
        BiometricLoginCallback callback = new BiometricLoginCallback(this, enableMode);
        try {
            BiometricPrompt prompt = new BiometricPrompt.Builder(this)
                .setTitle(enableMode ? "Zapnout biometrické odemykání" : "Odemknout Faktury & Výkazy")
                .setSubtitle("Ověř se otiskem prstu nebo obličejem.")
                .setNegativeButton(enableMode ? "Zrušit" : "Zavřít", getMainExecutor(), new ExitDialogClickListener(this, enableMode))
                .build();
            // The CancellationSignal is not kept, so the prompt ends only through the callback or
            // the negative button.
            prompt.authenticate(new CancellationSignal(), getMainExecutor(), callback);
        } catch (Exception error) {
            // When building or showing the prompt throws, the error goes to the same callback as a
            // hardware-unavailable error, so both are handled in one place.
            callback.onAuthenticationError(BiometricPrompt.BIOMETRIC_ERROR_HW_UNAVAILABLE, String.valueOf(error.getMessage()));
        }
    }

    /** Opens this app's details screen in system settings. */
    public void openAppSettings() {
        try {
            startActivity(new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                Uri.fromParts("package", getPackageName(), null)));
        } catch (Exception primary) {
            try {
                startActivity(new Intent(Settings.ACTION_SETTINGS));
            } catch (Exception ignored) {
            }
        }
    }

    /**
     * Called on the bridge thread. Unparsable coordinates become NaN, which GeoIntentLauncher turns
     * into a text search for the label.
     */
    public void openMap(String lat, String lon, String label) {
        double latitude;
        double longitude;
        try {
            // Decimal commas are accepted, so "50,08" becomes 50.08. A null or empty value makes
            // parseDouble throw, which gives NaN.
            latitude = Double.parseDouble(lat == null ? "" : lat.trim().replace(',', '.'));
        } catch (Exception ignored) {
            latitude = Double.NaN;
        }
        try {
            longitude = Double.parseDouble(lon == null ? "" : lon.trim().replace(',', '.'));
        } catch (Exception ignored) {
            longitude = Double.NaN;
        }
        String safeLabel = label == null ? "" : label.trim();
        // The label wins; without one the query is "lat,lon", for example "50.08,14.42", but only
        // when both numbers are finite, otherwise it is empty.
        String query = !safeLabel.isEmpty() ? safeLabel
            : Double.isFinite(latitude) && Double.isFinite(longitude) ? latitude + "," + longitude : "";
        // This method runs on the bridge thread, so the launch is posted to the UI thread.
        runOnUiThread(new GeoIntentLauncher(this, latitude, longitude, safeLabel, query));
    }

    /**
     * Opens an HTML document in a full-screen preview with its own WebView and document bridge.
     * With autoPrint true (shareDocumentPdf) the print dialog opens once the document has loaded;
     * there the user saves or sends it as a PDF.
     */
    public void showHtmlDialog(String html, String name, boolean autoPrint) {
        if (fullscreenDialog != null) {
            // Only one preview exists at a time, so an open one is closed before the new one is
            // built.
            dismissDialog(fullscreenWebView);
        }
        String title = name == null || name.trim().isEmpty() ? "Výkaz práce" : name.trim();
        Dialog dialog = new Dialog(this, android.R.style.Theme_Material_Light_NoActionBar_Fullscreen);
        WebView preview = new WebView(this);
        WebSettings settings = preview.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        settings.setUseWideViewPort(true);
        settings.setLoadWithOverviewMode(true);
        settings.setBuiltInZoomControls(true);
        settings.setDisplayZoomControls(false);
        // A fresh one-element boolean array is handed to the client as mutable state owned by this
        // preview.
        preview.setWebViewClient(new PrintingWebViewClient(this, autoPrint, new boolean[1], title));
        // The preview gets its own bridge under the same name the app pages use, so document HTML
        // can call native code.
        preview.addJavascriptInterface(new NativeDocumentBridge(this, preview), "SolvaRenNative");
        dialog.setContentView(preview);
        dialog.setOnKeyListener(new WebViewBackKeyListener(this, preview));
        dialog.setOnDismissListener(new WebViewDismissListener(this, preview, dialog));
        fullscreenWebView = preview;
        fullscreenDialog = dialog;
        dialog.show();
        // START_URL as base URL makes relative links and DOM storage in the document resolve
        // against the app's own origin.
        preview.loadDataWithBaseURL(START_URL, html == null ? "" : html, "text/html", "UTF-8", null);
    }

    /** Closes the document preview, whichever WebView the caller holds. */
    public void dismissDialog(WebView view) {
        Dialog dialog = fullscreenDialog;
        if (dialog == null) {
            return;
        }
        try {
            // Dismissing a dialog that is already closed or detached may throw; that is ignored.
            dialog.dismiss();
        } catch (Exception ignored) {
        }
    }

    /** Hands the page's print adapter to the system print dialog. */
    public void printView(WebView view, String title) {
        if (view == null) {
            return;
        }
        String jobName = title == null || title.trim().isEmpty() ? "Faktury & Výkazy" : title.trim();
        try {
            PrintManager printManager = (PrintManager) getSystemService(Context.PRINT_SERVICE);
            // A4 is preset as the paper size, and the user can still change it in the print
            // dialog.
            printManager.print(jobName, view.createPrintDocumentAdapter(jobName),
                new PrintAttributes.Builder().setMediaSize(PrintAttributes.MediaSize.ISO_A4).build());
        } catch (Exception ignored) {
            Toast.makeText(this, "Tisk se nepodařilo spustit.", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Draws the document onto A4 PDF pages in cache/shared-pdf and offers it to other apps through
     * PdfShareProvider with a read grant. The flag is false from every caller and not used.
     */
    public void sharePdf(WebView view, String name, boolean flag) {
        if (view == null) {
            return;
        }
        // Characters not allowed in file names become underscores, so "Faktura 3/5" turns into
        // "Faktura 3_5".
        String fileName = name == null ? "" : name.trim().replaceAll("[\\\\/:*?\"<>|]", "_");
        if (fileName.isEmpty()) {
            fileName = "Výkaz práce";
        }
        // The check ignores case, so "report.PDF" keeps its extension and is not given a second
        // one.
        if (!fileName.toLowerCase(Locale.ROOT).endsWith(".pdf")) {
            fileName = fileName + ".pdf";
        }
        try {
            File directory = new File(getCacheDir(), "shared-pdf");
            if (!directory.isDirectory() && !directory.mkdirs()) {
                throw new IOException("shared-pdf");
            }
            // A file with the same name replaces the previous export in the cache.
            File file = new File(directory, fileName);
            PdfDocument document = new PdfDocument();
            try {
                // A4 at 72 dpi; the page's width is scaled to the paper width and cut into pages.
                int width = Math.max(1, view.getWidth());
                // For example, a view 1080 px wide gives a scale of 595/1080 ≈ 0.551, so one page
                // holds 842/0.551 ≈ 1528 px of content.
                float scale = 595f / width;
                int contentHeight = Math.max(view.getHeight(),
                    Math.round(view.getContentHeight() * getResources().getDisplayMetrics().density));
                int pageHeight = Math.max(1, (int) (842f / scale));
                // Ceiling division: 4000 px of content over 1528 px pages gives 3 pages.
                int pages = Math.max(1, (contentHeight + pageHeight - 1) / pageHeight);
                for (int i = 0; i < pages; i++) {
                    PdfDocument.Page page = document.startPage(new PdfDocument.PageInfo.Builder(595, 842, i + 1).create());
                    Canvas canvas = page.getCanvas();
                    canvas.scale(scale, scale);
                    // Each page shifts the drawing up by all earlier pages, so page i starts at
                    // row i*pageHeight and the page size clips the rest.
                    canvas.translate(0, -i * pageHeight);
                    view.draw(canvas);
                    document.finishPage(page);
                }
                try (FileOutputStream out = new FileOutputStream(file)) {
                    document.writeTo(out);
                }
            } finally {
                // Closed in finally so the native document is released even when writing fails.
                document.close();
            }
            Uri uri = PdfShareProvider.buildShareUri(this, file);
            Intent send = new Intent(Intent.ACTION_SEND);
            send.setType("application/pdf");
            send.putExtra(Intent.EXTRA_STREAM, uri);
            // The subject drops ".pdf", which the name always ends with by this point.
            send.putExtra(Intent.EXTRA_SUBJECT, fileName.substring(0, fileName.length() - 4));
            // The URI is also put in ClipData so the read grant reaches whichever app is picked in
            // the chooser.
            send.setClipData(ClipData.newRawUri(fileName, uri));
            send.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            startActivity(Intent.createChooser(send, "Sdílet PDF"));
        } catch (Exception ignored) {
            Toast.makeText(this, "PDF se nepodařilo připravit.", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Downloads the update through the system download manager and opens the system installer on
     * the downloaded file when it is done.
     */
    public void startApkDownload(String url) {
        if (url == null || url.trim().isEmpty()) {
            return;
        }
        // The application context lets the receiver and its toasts outlive this activity instance.
        final Context appContext = getApplicationContext();
        try {
            final DownloadManager manager = (DownloadManager) appContext.getSystemService(Context.DOWNLOAD_SERVICE);
            DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url.trim()))
                .setTitle("Faktury & Výkazy")
                .setDescription("Stahuji aktualizaci aplikace…")
                .setMimeType("application/vnd.android.package-archive")
                .setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED)
                .setDestinationInExternalFilesDir(appContext, Environment.DIRECTORY_DOWNLOADS,
                    "solvaren-update-" + System.currentTimeMillis() + ".apk");
            final long downloadId = manager.enqueue(request);
            BroadcastReceiver receiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    // Completion broadcasts for other download IDs are ignored.
                    if (intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1L) != downloadId) {
                        return;
                    }
                    try {
                        // The receiver is unregistered on its own download's broadcast, whether
                        // that download succeeded or not, so it serves exactly one download.
                        appContext.unregisterReceiver(this);
                    } catch (Exception ignored) {
                    }
                    boolean done = false;
                    try (Cursor cursor = manager.query(new DownloadManager.Query().setFilterById(downloadId))) {
                        // The completion broadcast also fires for failed or cancelled downloads,
                        // so the stored status is checked.
                        done = cursor != null && cursor.moveToFirst()
                            && cursor.getInt(cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_STATUS)) == DownloadManager.STATUS_SUCCESSFUL;
                    } catch (Exception ignored) {
                    }
                    Uri apk = done ? manager.getUriForDownloadedFile(downloadId) : null;
                    if (apk == null) {
                        Toast.makeText(appContext, "Stažení aktualizace se nepodařilo.", Toast.LENGTH_LONG).show();
                        return;
                    }
                    Intent install = new Intent(Intent.ACTION_VIEW);
                    install.setDataAndType(apk, "application/vnd.android.package-archive");
                    // NEW_TASK is needed because the installer is started from the application
                    // context.
                    install.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_ACTIVITY_NEW_TASK);
                    try {
                        appContext.startActivity(install);
                    } catch (ActivityNotFoundException ignored) {
                        Toast.makeText(appContext, "Instalátor aplikací se nepodařilo otevřít.", Toast.LENGTH_LONG).show();
                    }
                }
            };
            IntentFilter filter = new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE);
            // The completion broadcast comes from the system download provider, another app.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                appContext.registerReceiver(receiver, filter, Context.RECEIVER_EXPORTED);
            } else {
                appContext.registerReceiver(receiver, filter);
            }
            Toast.makeText(this, "Stahuji aktualizaci…", Toast.LENGTH_SHORT).show();
        } catch (Exception ignored) {
            Toast.makeText(this, "Stažení aktualizace se nepodařilo spustit.", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Fallback when the "install unknown apps" screen cannot be opened: the app's details screen
     * leads to the same switch. The stored URL is downloaded on return (onResume).
     */
    public void handleInstallSettingsUnavailable() {
        // The URL stays in pendingUpdateUrl, and onResume starts the download once installs are
        // allowed.
        openAppSettings();
    }
}
