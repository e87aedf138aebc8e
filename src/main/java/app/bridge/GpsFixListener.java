/*
 * Records each delivered location into GnssTestState under its lock: the time, the accuracy, the
 * provider, and whether it came from the GPS provider.
 */
package app.bridge;

import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;

public final class GpsFixListener implements LocationListener {
    @Override
    public void onLocationChanged(Location location) {
        if (location == null) return;
        synchronized (GnssTestState.lock) {
            // A zero fix time falls back to the current wall clock.
            GnssTestState.lastLocationAt = location.getTime() > 0 ? location.getTime() : System.currentTimeMillis();
            GnssTestState.accuracyM = location.hasAccuracy() ? location.getAccuracy() : -1f;
            GnssTestState.provider = String.valueOf(location.getProvider());
            // Set again for every location, so a later non-GPS location turns it back to false;
            // the message changes only for GPS fixes.
            GnssTestState.hasGpsFix = LocationManager.GPS_PROVIDER.equals(location.getProvider());
            GnssTestState.updatedAt = System.currentTimeMillis();
            if (GnssTestState.hasGpsFix) {
                GnssTestState.message = "Telefon získal polohu přímo z GPS.";
            }
        }
    }

    @Override
    public void onProviderEnabled(String provider) {
    }

    @Override
    public void onProviderDisabled(String provider) {
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
    }
}
