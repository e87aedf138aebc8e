// Stands in for androidx.profileinstaller ProfileInstaller.writeProfile and its empty DiagnosticsCallback;
// hands on to the real ProfileInstaller (whose public writeProfile never forces a write).
package app.gps;

import android.content.Context;

import androidx.profileinstaller.ProfileInstaller;

import java.util.concurrent.Executor;

public final class GpsTestController {
    public static final ProfileInstaller.DiagnosticsCallback config = new ProfileInstaller.DiagnosticsCallback() {
        @Override
        public void onDiagnosticReceived(int code, Object data) {
        }

        @Override
        public void onResultReceived(int code, Object data) {
        }
    };

    public static void runSyncWork(Context context, Executor executor, ProfileInstaller.DiagnosticsCallback diagnostics, boolean forceWriteProfile) {
        ProfileInstaller.writeProfile(context, executor, diagnostics);
    }
}
