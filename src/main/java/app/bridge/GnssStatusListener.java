/*
 * Receives GNSS engine callbacks and publishes the results into the shared static fields of
 * GnssTestState, with each write made under GnssTestState.lock so that buildStatusJson sees a
 * consistent snapshot. Start, stop and first-fix events set flags and timestamps. Satellite
 * updates recompute counts and signal strength and choose a status message.
 */
package app.bridge;

import android.location.GnssStatus;

public final class GnssStatusListener extends GnssStatus.Callback {
    @Override
    public void onStarted() {
        synchronized (GnssTestState.lock) {
            GnssTestState.gnssStarted = true;
            GnssTestState.updatedAt = System.currentTimeMillis();
            GnssTestState.message = "GNSS běží, čekám na dostatečný signál…";
        }
    }

    @Override
    public void onStopped() {
        synchronized (GnssTestState.lock) {
            GnssTestState.gnssStarted = false;
            GnssTestState.updatedAt = System.currentTimeMillis();
        }
    }

    @Override
    public void onFirstFix(int ttffMs) {
        synchronized (GnssTestState.lock) {
            GnssTestState.firstFixAt = System.currentTimeMillis();
            // A negative time to first fix is stored as 0.
            GnssTestState.firstFixTimeMs = Math.max(0, ttffMs);
            GnssTestState.updatedAt = GnssTestState.firstFixAt;
            GnssTestState.message = "GPS fix získán, dokončuji krátké měření satelitů…";
        }
    }

    @Override
    public void onSatelliteStatusChanged(GnssStatus status) {
        // Per-satellite totals are computed outside the lock and then published together.
        int visible = status == null ? 0 : status.getSatelliteCount();
        int used = 0;
        float best = 0f;
        float sum = 0f;
        int withSignal = 0;

        if (status != null) {
            for (int i = 0; i < visible; i++) {
                if (status.usedInFix(i)) used++;
                float value = status.getCn0DbHz(i);
                // Only finite, positive C/N0 readings count, so readings of 30, 0 and 40 give a
                // best of 40 and an average of 35, not about 23.
                if (Float.isFinite(value) && value > 0f) {
                    best = Math.max(best, value);
                    sum += value;
                    withSignal++;
                }
            }
        }

        synchronized (GnssTestState.lock) {
            GnssTestState.satellitesVisible = visible;
            GnssTestState.satellitesUsedInFix = used;
            GnssTestState.bestCn0 = best;
            GnssTestState.averageCn0 = withSignal > 0 ? (sum / withSignal) : 0f;
            GnssTestState.updatedAt = System.currentTimeMillis();
            // The message reflects the strongest condition found: satellites used in a fix, then
            // satellites only visible, then none.
            if (used > 0) {
                GnssTestState.message = "Satelity se používají pro výpočet polohy.";
            } else if (visible > 0) {
                GnssTestState.message = "Telefon vidí satelity, ale zatím z nich nemá fix.";
            } else {
                GnssTestState.message = "GNSS běží, ale satelity zatím nejsou vidět.";
            }
        }
    }
}
