/*
 * WorkManager job that runs the night sync, labelled "work-manager", when the GPS config enables
 * it. gpsNightSyncEnabled decides; if that key is absent, gpsTrackingEnabled is used, defaulting
 * to false. Every path returns success.
 */
package cz.solvaren.app;

import app.alarms.NightSyncRunner;

import android.content.Context;

import androidx.work.Worker;
import androidx.work.WorkerParameters;

import app.bridge.NativeBridge;

import org.json.JSONObject;

public class GpsNightSyncWorker extends Worker {
  public GpsNightSyncWorker(Context ctx, WorkerParameters p) { super(ctx, p); }
  @Override public final Result doWork() {
    Context context = getApplicationContext();
    JSONObject cfg = NativeBridge.readGpsConfig(context);
    boolean enabled = cfg.optBoolean("gpsNightSyncEnabled", cfg.optBoolean("gpsTrackingEnabled", false));
    if (!enabled) return Result.success();
    if (NightSyncRunner.runNightSync(context, "work-manager", cfg)) return Result.success();
    return Result.success();
  }
}
