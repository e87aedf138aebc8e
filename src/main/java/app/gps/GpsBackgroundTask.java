/*
 * Runs one of several GPS and sync jobs, chosen by an integer mode, so one Runnable type can be
 * posted to handlers and executors. Mode 0 hands mode 1 to a fresh one-thread executor, and modes
 * 2 and any unlisted value start a night sync with different reason labels. Mode 3 drains a
 * pending day upload and may start a history back-fill. Modes 4 and 5 start and finish a timed
 * GNSS test, sharing state with the listeners through GnssTestState under its lock.
 */
package app.gps;

import app.alarms.NightSyncRunner;
import app.bridge.DayRecordStore;
import app.bridge.GnssStatusListener;
import app.bridge.GnssTestState;
import app.bridge.GpsDaySync;
import app.bridge.GpsFixListener;
import app.bridge.NativeBridge;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.os.Looper;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public final class GpsBackgroundTask implements Runnable {
  public final int mode;
  public final Context context;

  public GpsBackgroundTask(Context context, int mode) {
    this.mode = mode;
    this.context = context;
  }

  @Override
  public final void run() {
    switch (this.mode) {
      case 0:
        // With core size 0 and keep-alive 0, the single worker thread ends once the task finishes.
        // The sync work runs off the caller's thread without leaving a pool alive.
        new ThreadPoolExecutor(0, 1, 0L, TimeUnit.MILLISECONDS, new LinkedBlockingQueue<Runnable>())
            .execute(new GpsBackgroundTask(this.context, 1));
        return;
      case 1: GpsTestController.runSyncWork(this.context, new SwitchingExecutor(0), GpsTestController.config, false);
      return;
      case 2: NightSyncRunner.runNightSync(this.context, "morning-fallback", NativeBridge.readGpsConfig(this.context));
      return;
      case 3: {
        Context context = this.context;
        try {
          // A second pass runs when another upload was queued during the first one.
          for (int attempt = 0; attempt < 2; attempt++) {
            synchronized (GpsDaySync.class) {
              // The flag is cleared before each pass, so afterwards it is true only if another
              // upload was requested while this pass ran.
              GpsDaySync.dayUploadQueued = false;
            }
            String pendingDate = DayRecordStore.readPendingState(context).optString("date", "");
            if (!pendingDate.isEmpty()) {
              try {
                // Exceptions from the day upload are swallowed, so the back-fill check and the
                // flag reset in finally still run.
                GpsDaySync.syncDay(context, pendingDate, GpsDaySync.findLocalDayRecord(context, pendingDate));
              }
              catch (Exception ignored) { }
            }
            synchronized (GpsDaySync.class) {
              // attempt >= 1 ends the loop after the second pass, even if yet another upload was
              // queued.
              if (!GpsDaySync.dayUploadQueued || attempt >= 2 - 1) {
                break;
              }
            }
          }
          if (context != null) {
            SharedPreferences prefs = context.getSharedPreferences("solvaren-gps-sync", 0);
            long now = System.currentTimeMillis();
            // Math.max turns a negative stored value into 0, which counts as never run.
            long lastBackfill = Math.max(0L, prefs.getLong("autoHistoryBackfillAt", 0L));
            // 12 × 60 × 60,000 = 43,200,000 ms.
            long twelveHours = 12L * 60L * 60_000L;
            // History back-fill runs at most once every twelve hours.
            if (lastBackfill <= 0L || now - lastBackfill >= twelveHours) {
              // The timestamp is saved before the sync starts. A sync that fails still waits the
              // full interval before the next try.
              prefs.edit().putLong("autoHistoryBackfillAt", now).apply();
              GpsDaySync.startFullSync(context, false);
            }
          }
        }
        finally {
          // Both flags are reset under the same class lock, even if an exception escapes the
          // upload or the back-fill.
          synchronized (GpsDaySync.class) {
            GpsDaySync.dayUploadRunning = false;
            GpsDaySync.dayUploadQueued = false;
          }
        }
        return;
      }
      case 4: {
        Context context = this.context;
        GnssTestState.stopListeners();
        LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        if (manager == null) {
          GnssTestState.startTest(context, "unsupported", "Telefon neposkytl systémovou GPS službu.");
          return;
        }
        if (context.checkSelfPermission(android.Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
          GnssTestState.startTest(context, "permission_denied", "Chybí oprávnění k přesné poloze.");
          return;
        }
        // A failing isProviderEnabled call counts as a disabled provider instead of aborting the
        // test.
        boolean gpsEnabled = false;
        try {
          gpsEnabled = manager.isProviderEnabled(LocationManager.GPS_PROVIDER);
        }
        catch (Exception ignored) { }
        // The shared fields change together under the lock, so mode 5, which reads under the same
        // lock, never sees them half-written.
        synchronized (GnssTestState.lock) {
          GnssTestState.locationManager = manager;
          GnssTestState.providerEnabled = gpsEnabled;
          GnssTestState.state = gpsEnabled ? "running" : "gps_disabled";
          GnssTestState.message = gpsEnabled ? "Čekám na satelity a GPS fix…" : "Systémová GPS je vypnutá.";
          GnssTestState.updatedAt = System.currentTimeMillis();
        }
        if (!gpsEnabled) {
          GnssTestState.startTest(context, "gps_disabled", "Systémová GPS je vypnutá.");
          return;
        }
        GnssTestState.gnssCallback = new GnssStatusListener();
        GnssTestState.locationCallback = new GpsFixListener();
        try {
          manager.registerGnssStatusCallback(GnssTestState.gnssCallback, GnssTestState.handler);
          // Fixes are requested every 1000 ms with no minimum distance and arrive on the main
          // looper. GNSS status goes to the shared handler.
          manager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 1000L, 0f, GnssTestState.locationCallback, Looper.getMainLooper());
        }
        catch (SecurityException securityException) {
          GnssTestState.startTest(context, "permission_denied", "Android nepovolil přístup k přesné GPS poloze.");
          return;
        }
        catch (Exception exception) {
          // String.valueOf turns a null message into the text "null", so only a blank message
          // falls back to the generic wording.
          String message = String.valueOf(exception.getMessage()).trim();
          GnssTestState.startTest(context, "error", "Test GPS se nepodařilo spustit: " + (message.isEmpty() ? "neznámá chyba" : message));
          return;
        }
        // Mode 5 runs on the shared handler after GPS_TEST_MAX_MS to report the final result.
        GnssTestState.pendingTimeout = new GpsBackgroundTask(context, 5);
        GnssTestState.handler.postDelayed(GnssTestState.pendingTimeout, GnssTestState.GPS_TEST_MAX_MS);
        return;
      }
      case 5: {
        Context context = this.context;
        int visibleSatellites;
        int usedInFix;
        boolean hasFix;
        synchronized (GnssTestState.lock) {
          visibleSatellites = GnssTestState.satellitesVisible;
          usedInFix = GnssTestState.satellitesUsedInFix;
          // A fix counts if the flag is set or a first-fix time was ever recorded.
          hasFix = GnssTestState.hasGpsFix || GnssTestState.firstFixAt > 0;
        }
        String state = "finished";
        String message;
        // Messages go from best to worst: a fix with satellites in use, satellites in use without
        // a fresh point, satellites only seen, and none seen. The state is "finished" in every
        // case.
        if (hasFix && usedInFix > 0) {
          message = "GPS funguje: telefon získal satelitní fix.";
        }
        else if (usedInFix > 0) {
          message = "Satelity se používají pro fix, ale během testu nepřišel čerstvý GPS bod.";
        }
        else if (visibleSatellites > 0) {
          message = "Telefon vidí satelity, ale během 30 s nezískal použitelný fix.";
        }
        else {
          message = "Během 30 s nebyly zachyceny žádné GNSS satelity. Zkus test venku nebo u okna.";
        }
        GnssTestState.startTest(context, state, message);
        return;
      }
      default: NightSyncRunner.runNightSync(this.context, "manual", NativeBridge.readGpsConfig(this.context));
    }
  }
}
