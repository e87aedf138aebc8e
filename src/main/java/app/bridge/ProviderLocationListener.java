/*
 * LocationListener that passes each location update from a provider to
 * NativeBridge.sendNativeLocation under a fixed key. The status and provider enable/disable
 * callbacks do nothing.
 */
package app.bridge;

import android.location.Location;
import android.location.LocationListener;
import android.os.Bundle;

public final class ProviderLocationListener implements LocationListener {
    public final NativeBridge controller;
    public final String key;

    public ProviderLocationListener(NativeBridge controller, String key) {
        this.controller = controller;
        this.key = key;
    }

    @Override
    public void onLocationChanged(Location loc) {
        controller.sendNativeLocation(key, loc);
    }

    @Override
    public void onStatusChanged(String p, int s, Bundle e) {}

    @Override
    public void onProviderEnabled(String p) {}

    @Override
    public void onProviderDisabled(String p) {}
}
