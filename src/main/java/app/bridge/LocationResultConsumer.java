/*
 * Raw Consumer that forwards a delivered Location to NativeBridge.sendNativeLocation, tagged with
 * key. A null value is dropped without any report.
 */
package app.bridge;

import android.location.Location;

import java.util.function.Consumer;

public final class LocationResultConsumer implements Consumer {
    public final NativeBridge controller;
    public final String key;

    public LocationResultConsumer(NativeBridge controller, String key) {
        this.controller = controller;
        this.key = key;
    }

    @Override
    public void accept(Object value) {
        // Because the Consumer is raw, any argument other than a Location fails this cast with
        // ClassCastException.
        Location location = (Location) value;
        if (location != null) controller.sendNativeLocation(key, location);
    }
}
