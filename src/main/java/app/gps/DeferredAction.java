/*
 * Runs one of several deferred jobs chosen by an integer kind, casting target and argument to
 * whatever types that kind expects. The jobs are a delayed background start-up, draining a serial
 * queue, work listener and stop calls, and a nightly GPS report handled from a broadcast. Others
 * are MainActivity actions on its WebView, orientation and links, WebView camera permission, and
 * font delivery. Callers must pair each kind with matching objects, since a mismatch fails with
 * ClassCastException when run executes. The receiver constructor always builds kind 6.
 */
package app.gps;

import serial.SerialQueue;

import app.alarms.WorkIdCommands;
import app.alarms.NightSyncRunner;
import app.alarms.AlarmScheduler;
import app.alarms.NotificationHelper;

import workruntime.WorkProcessor;
import workruntime.WorkRuntime;

import scheduling.PendingStop;

import tracking.StateTracker;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.webkit.PermissionRequest;
import android.webkit.WebView;

import androidx.core.content.res.ResourcesCompat;
import androidx.profileinstaller.ProfileInstallerInitializer;
import androidx.work.impl.ExecutionListener;
import androidx.work.impl.StartStopToken;
import androidx.work.impl.constraints.ConstraintListener;
import androidx.work.impl.model.WorkGenerationalId;

import app.bridge.DayRecordStore;
import app.bridge.GpsAutoReports;
import app.bridge.GpsDaySync;
import app.bridge.GpsNightSyncStatus;
import app.bridge.MainWebChromeClient;
import app.bridge.NativeBridge;

import cz.solvaren.app.MainActivity;

import java.util.Iterator;
import java.util.List;
import java.util.Random;
import java.util.UUID;

import org.json.JSONObject;

public final class DeferredAction implements Runnable {
    public final int kind;
    public final Object target;
    public final Object argument;

    /**
     * Kind 6 expects the PendingResult as target and the Context as argument, the reverse of this
     * constructor's parameter order.
     */
    public DeferredAction(Context context, BroadcastReceiver.PendingResult pendingResult) {
        this.kind = 6;
        this.argument = context;
        this.target = pendingResult;
    }

    public DeferredAction(int kind, Object target, Object argument) {
        this.kind = kind;
        this.target = target;
        this.argument = argument;
    }

    @Override
    public final void run() {
        // The kind picks both the work and the runtime types of target and argument; any kind
        // outside 0 to 10 is treated as a font callback with a Typeface.
        switch (kind) {
            case 0:
                ProfileInstallerInitializer profileInstallerInitializer = (ProfileInstallerInitializer) this.target;
                profileInstallerInitializer.getClass();
                // API 28 and up gets an asynchronous handler, older versions a plain
                // Handler; both are bound to the main looper.
                Handler handler = Build.VERSION.SDK_INT >= 28 ? Handler.createAsync(Looper.getMainLooper()) : new Handler(Looper.getMainLooper());
                // nextInt(1000) draws 0 to 999, so the task is posted 5000 to 5999 ms later; a
                // draw of 250 waits 5250 ms.
                long jitterMs = new Random().nextInt(Math.max(1000, 1));
                Context context0 = (Context) this.argument;
                handler.postDelayed(new GpsBackgroundTask(context0, 0), jitterMs + 5000);
                return;
            case 1:
                Runnable runnable = (Runnable) this.target;
                java.util.Objects.requireNonNull(runnable, "$command");
                SerialQueue owner = (SerialQueue) this.argument;
                java.util.Objects.requireNonNull(owner, "this$0");
                // The finally advances the queue even when the command throws, so one failing
                // command still lets the next one start, while its exception still leaves run.
                try {
                    runnable.run();
                    return;
                } finally {
                    owner.runNext();
                }

            case 2:
                final WorkProcessor processor = (WorkProcessor) this.target;
                final WorkGenerationalId workKey = (WorkGenerationalId) this.argument;
                // Every registered listener receives onExecuted(workKey, false) while
                // processor.lock is held, and the loop returns once the iterator is exhausted.
                synchronized (processor.lock) {
                    Iterator iterator = processor.listeners.iterator();
                    while (true) {
                        if (!iterator.hasNext()) {
                            return;
                        }
                        ((ExecutionListener) iterator.next()).onExecuted(workKey, false);
                    }
                }

            case 3:
                PendingStop pendingStop = (PendingStop) this.target;
                pendingStop.target.stop((StartStopToken) this.argument, 3);
                return;
            case 4:
                // The tracker's currentState is read again for each listener rather than once
                // before the loop.
                for (ConstraintListener listener : (List<ConstraintListener>) this.target) {
                    listener.onConstraintChanged(((StateTracker) this.argument).currentState);
                }
                return;
            case 5:
                // The UUID is passed on in its string form.
                WorkIdCommands.run((WorkRuntime) this.target, ((UUID) this.argument).toString());
                return;
            case 6:
                Context context = (Context) this.argument;
                BroadcastReceiver.PendingResult pendingResult = (BroadcastReceiver.PendingResult) this.target;
                try {
                    JSONObject backupConfig = NativeBridge.readGpsConfig(context);
                    // The night-sync flag falls back to the tracking flag and then to false, so a
                    // config with only gpsTrackingEnabled true still takes the night-sync branch.
                    boolean backupEnabled = backupConfig.optBoolean("gpsNightSyncEnabled", backupConfig.optBoolean("gpsTrackingEnabled", false));
                    String backupDate = GpsAutoReports.yesterdayDate();
                    if (backupEnabled) {
                        // Night sync runs only if yesterday is not yet marked complete, so a
                        // repeated alarm does not sync the same day twice.
                        if (!GpsNightSyncStatus.isSyncCompleteFor(context, backupDate))
                            NightSyncRunner.runNightSync(context, "alarm-backup", backupConfig);

                    } else {
                        // Without night sync, settings are applied first. Yesterday's report is
                        // then built, pushed to the server only when gpsServerSyncEnabled is set,
                        // and announced with a reminder if non-null.
                        DayRecordStore.applySettings(context, backupConfig);
                        JSONObject backupResult = GpsAutoReports.createNightReport(context, backupDate, backupConfig);
                        if (backupConfig.optBoolean("gpsServerSyncEnabled", false))
                            GpsDaySync.syncDay(context, backupDate, backupResult);

                        if (backupResult != null) {
                            // Mode "save" selects the first reminder text; any other mode, or a
                            // missing one (which defaults to "draft"), selects the second.
                            String backupMessage = "save".equals(backupResult.optString("mode", "draft"))
                                    ? "V\u010derej\u0161\u00ed den m\u00e1 pou\u017eiteln\u00e1 GPS data. Pokud je st\u00e1le pr\u00e1zdn\u00fd, v\u00fdkaz se automaticky dopln\u00ed po otev\u0159en\u00ed aplikace."
                                    : "V\u010derej\u0161\u00ed den m\u00e1 GPS podklad p\u0159ipraven\u00fd ke kontrole.";

                            NotificationHelper.showSimpleReminder(context, "Faktury & V\u00fdkazy \u2013 kontrola v\u010derej\u0161\u00edho dne", backupMessage);
                        }

                    }

                } catch (Exception ignored) {
                } finally {
                    // On every exit, including an exception swallowed above, the config is read
                    // again, the nightly alarm is rescheduled and the broadcast's PendingResult is
                    // finished.
                    JSONObject backupConfig = NativeBridge.readGpsConfig(context);
                    AlarmScheduler.scheduleNightlyReportAlarm(context, backupConfig);
                    pendingResult.finish();
                }

                return;
            case 7:
                String url = (String) this.argument;
                MainActivity mainActivity0 = (MainActivity) this.target;
                mainActivity0.getClass();
                try {
                    WebView webView0 = mainActivity0.webView;
                    // A missing WebView skips the load, and any failure while loading is ignored.
                    if (webView0 != null) {
                        webView0.loadUrl(url);
                    }

                } catch (Exception ignored) {
                }

                return;
            case 8:
                MainActivity mainActivity1 = (MainActivity) this.target;
                mainActivity1.getClass();
                Integer value = (Integer) this.argument;
                try {
                    // A non-null value saves the current orientation only when none is saved yet,
                    // so stacked requests keep the first original. For example, orientation 1 is
                    // saved, 0 is applied, and a later null restores 1.
                    if (value != null) {
                        Integer status0 = mainActivity1.lastStatus;

                        if (status0 == null)
                            mainActivity1.lastStatus = mainActivity1.getRequestedOrientation();

                        mainActivity1.setRequestedOrientation(value);
                    } else {
                        Integer status1 = mainActivity1.lastStatus;

                        int b;
                        // With nothing saved, -1 (unspecified orientation) is applied; lastStatus
                        // is cleared in either case.
                        if (status1 == null)
                            b = -1;
                        else
                            b = status1;

                        mainActivity1.lastStatus = null;
                        mainActivity1.setRequestedOrientation(b);
                    }
                } catch (Exception ignored) {
                }

                return;
            case 9:
                Uri uri = (Uri) this.argument;
                MainActivity mainActivity2 = (MainActivity) this.target;
                mainActivity2.getClass();
                try {
                    // Opens the URI with a VIEW intent; failures such as no matching activity are
                    // ignored.
                    mainActivity2.startActivity(new Intent("android.intent.action.VIEW", uri));
                } catch (Exception ignored) {
                }

                return;
            case 10:
                MainWebChromeClient webChromeClient0 = (MainWebChromeClient) this.target;
                webChromeClient0.getClass();
                PermissionRequest request = (PermissionRequest) this.argument;
                if (request == null)
                    return;

                Uri origin = request.getOrigin();
                // Only https requests from one fixed host, compared case-insensitively, are
                // considered; every other origin is denied.
                if (origin != null && "https".equalsIgnoreCase(origin.getScheme()) && "webapp.example".equalsIgnoreCase(origin.getHost())) {
                    String[] resources = request.getResources();
                    // The first VIDEO_CAPTURE entry decides. With camera permission already
                    // granted, only that resource is granted. Otherwise the request is parked on
                    // the activity, unanswered, while camera permission is requested.
                    for (int e = 0; e < resources.length; e++) {
                        if ("android.webkit.resource.VIDEO_CAPTURE".equals(resources[e])) {
                            MainActivity activity0 = webChromeClient0.activity;
                            if (activity0.checkSelfPermission("android.permission.CAMERA") == 0) {
                                request.grant(new String[]{"android.webkit.resource.VIDEO_CAPTURE"});
                            } else {
                                activity0.pendingPermission = request;
                                activity0.requestPermissions(new String[]{"android.permission.CAMERA"}, 4106);
                            }
                            return;
                        }
                    }

                    // Requests from that host that ask for no video capture are denied.
                    request.deny();
                    return;

                } else {
                    request.deny();
                }

                return;
            default:
                ResourcesCompat.FontCallback fontCallback = (ResourcesCompat.FontCallback) this.target;
                fontCallback.onFontRetrieved((Typeface) this.argument);
        }
    }
}
