/*
 * WebChromeClient that handles the page's requests for device capabilities through fields on the
 * activity. Geolocation is granted only to one https origin and its paths; when the app lacks
 * location permission, it stores the origin and callback on the activity and requests that
 * permission. Other permission requests go to a DeferredAction run on the UI thread, and a
 * cancellation clears the activity's pending request only if it is the same one. File chooser
 * requests store their callback on the activity, add a camera capture when images are acceptable,
 * and start an activity with request code 4104.
 */
package app.bridge;

import android.content.Intent;
import android.net.Uri;
import android.os.Parcelable;
import android.webkit.GeolocationPermissions;
import android.webkit.PermissionRequest;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import app.gps.DeferredAction;

import cz.solvaren.app.MainActivity;

public final class MainWebChromeClient extends WebChromeClient {

    public final MainActivity activity;

    public MainWebChromeClient(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback) {
        MainActivity activity = this.activity;
        // The origin must equal the root exactly or start with it plus a slash, so an origin such
        // as the root followed by ".other" is refused; denials pass retain false, so the question
        // is asked again next time.
        if (!origin.equals("https://portal.example") && !origin.startsWith("https://portal.example/")) {
            callback.invoke(origin, false, false);
        } else if (activity.hasLocationPermission()) {
            // The grant is also not retained, so each new prompt is decided again against the
            // current permission.
            callback.invoke(origin, true, false);
        } else {
            // Origin and callback stay on the activity for use once the permission request
            // returns; a pair still stored from before is replaced.
            activity.geoOrigin = origin;
            activity.geoCallback = callback;
            activity.requestLocationPermission(false);
        }
    }

    @Override
    public void onPermissionRequest(PermissionRequest request) {
        // The request is not answered here; DeferredAction 10 receives this client and the request
        // and runs on the UI thread.
        this.activity.runOnUiThread(new DeferredAction(10, this, request));
    }

    @Override
    public void onPermissionRequestCanceled(PermissionRequest request) {
        MainActivity activity = this.activity;
        // The identity comparison clears the field only when the cancelled request is the one
        // still held, so a newer pending request is kept.
        if (activity.pendingPermission == request) {
            activity.pendingPermission = null;
        }
    }

    @Override
    public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback, WebChromeClient.FileChooserParams params) {
        MainActivity activity = this.activity;
        // A callback still stored from an earlier chooser is answered with null before it is
        // replaced, so that earlier request ends as cancelled; its exceptions are ignored.
        ValueCallback<Uri[]> pendingCallback = activity.fileCallback;
        if (pendingCallback != null) {
            try {
                pendingCallback.onReceiveValue(null);
            } catch (Exception ignored) {
            }
        }
        activity.fileCallback = filePathCallback;
        // cameraUri is reset so that a photo location from an earlier chooser is never taken for
        // this one; it is set again only when a camera intent resolves.
        activity.cameraUri = null;

        Intent contentIntent;
        try {
            // With null params an OPEN_DOCUMENT intent is used; if createIntent throws,
            // OPEN_DOCUMENT for any openable type is used instead.
            contentIntent = params != null ? params.createIntent() : new Intent("android.intent.action.OPEN_DOCUMENT");
        } catch (Exception ignored) {
            contentIntent = new Intent("android.intent.action.OPEN_DOCUMENT");
            contentIntent.addCategory("android.intent.category.OPENABLE");
            contentIntent.setType("*/*");
        }

        Intent cameraIntent = null;
        boolean wantsImages = params == null;
        if (params != null) {
            String[] acceptTypes = params.getAcceptTypes();
            if (acceptTypes == null || acceptTypes.length <= 0) {
                wantsImages = true;
            } else {
                for (String type : acceptTypes) {
                    String normalized = type == null ? "" : type.toLowerCase();
                    if (normalized.isEmpty() || normalized.equals("*/*") || normalized.startsWith("image/")) {
                        wantsImages = true;
                        break;
                    }
                }
            }
        }

        if (wantsImages) {
            try {
                // The URI from createPhotoUri is kept in cameraUri only when some camera app
                // resolves the capture intent; otherwise it is deleted through the content
                // resolver.
                Uri photoUri = activity.createPhotoUri();
                if (photoUri != null) {
                    Intent photoIntent = new Intent("android.media.action.IMAGE_CAPTURE");
                    photoIntent.putExtra("output", photoUri);
                    photoIntent.addFlags(3);
                    if (photoIntent.resolveActivity(activity.getPackageManager()) != null) {
                        activity.cameraUri = photoUri;
                        cameraIntent = photoIntent;
                    } else {
                        try {
                            activity.getContentResolver().delete(photoUri, null, null);
                        } catch (Exception ignored) {
                        }
                    }
                }
            } catch (Exception ignored) {
                // Any failure while preparing the camera leaves cameraUri null and cameraIntent
                // unset, so the chooser opens without a camera option.
                activity.cameraUri = null;
            }
        }

        try {
            // The camera starts directly when the page asks for capture and a camera intent
            // exists; otherwise a chooser wraps the content intent and lists the camera as an
            // extra option when there is one. Both paths use request code 4104.
            if (params != null && params.isCaptureEnabled() && cameraIntent != null) {
                activity.startActivityForResult(cameraIntent, 4104);
            } else {
                Intent chooserIntent = new Intent("android.intent.action.CHOOSER");
                chooserIntent.putExtra("android.intent.extra.INTENT", contentIntent);
                chooserIntent.putExtra("android.intent.extra.TITLE", "Vybrat fotku nebo doklad / použít fotoaparát");
                if (cameraIntent != null) {
                    chooserIntent.putExtra("android.intent.extra.INITIAL_INTENTS", new Parcelable[]{cameraIntent});
                }
                activity.startActivityForResult(chooserIntent, 4104);
            }
            return true;
        } catch (Exception ignored) {
            // On launch failure the callback is answered with null and cleared. Returning true
            // reports that it was answered, so the WebView does not answer it again.
            ValueCallback<Uri[]> abandoned = activity.fileCallback;
            activity.fileCallback = null;
            if (abandoned != null) {
                abandoned.onReceiveValue(null);
            }
            return true;
        }
    }
}
