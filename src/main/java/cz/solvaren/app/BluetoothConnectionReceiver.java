/*
 * Reacts to Bluetooth link and audio-profile connection broadcasts by telling
 * BluetoothVehicleResolver whether a device came or went. When the resolver reports a matched
 * vehicle, it records a session start or end in DayRecordStore. After that, each handled broadcast
 * asks GpsTrackingService to refresh its vehicle state and notification. The current-day sync
 * starts when a matched device connects or when any device disconnects, and any exception along
 * this path is swallowed.
 */
package cz.solvaren.app;

import android.bluetooth.BluetoothA2dp;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothHeadset;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import app.bridge.BluetoothVehicleResolver;
import app.bridge.DayRecordStore;
import app.bridge.GpsDaySync;
import app.bridge.NativeBridge;

import org.json.JSONObject;

public class BluetoothConnectionReceiver extends BroadcastReceiver {

    @Override
    public final void onReceive(Context context, Intent intent) {
        if (intent == null || context == null) return;
        String action = intent.getAction();

        boolean acl = BluetoothDevice.ACTION_ACL_CONNECTED.equals(action);
        boolean disconnected = BluetoothDevice.ACTION_ACL_DISCONNECTED.equals(action);

        boolean profileState = BluetoothA2dp.ACTION_CONNECTION_STATE_CHANGED.equals(action)
                || BluetoothHeadset.ACTION_CONNECTION_STATE_CHANGED.equals(action);
        // Only the ACL connect and disconnect actions and the two profile state-change actions get
        // past this point; every other action is ignored.
        if (!acl && !disconnected && !profileState) return;

        try {
            BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
            // ACL_DISCONNECTED leaves connected false; for profile broadcasts the value is
            // overridden below from the carried state.
            boolean connected = acl;
            if (profileState) {
                // Profile broadcasts carry their own state; only fully connected or disconnected count.
                int state = intent.getIntExtra(BluetoothProfile.EXTRA_STATE, BluetoothProfile.STATE_DISCONNECTED);
                // A profile broadcast without EXTRA_STATE falls back to STATE_DISCONNECTED and so
                // counts as a disconnect, while connecting and disconnecting states return early.
                if (state == BluetoothProfile.STATE_CONNECTED) connected = true;
                else if (state == BluetoothProfile.STATE_DISCONNECTED) connected = false;
                else return;
            }

            // The timestamp is taken once, so the session save and the start or end record all
            // share the same instant.
            long atMs = System.currentTimeMillis();
            JSONObject result = BluetoothVehicleResolver.onDeviceStateChanged(context, device, connected);
            JSONObject cfg = NativeBridge.readGpsConfig(context);

            // Only a result flagged "matched" writes to the day record; the connected session is
            // saved before the start is recorded, and the sync follows.
            if (connected && result.optBoolean("matched", false)) {
                DayRecordStore.saveConnectedSession(atMs, context, result);
                DayRecordStore.recordSessionStart(context, result, atMs, cfg);
                GpsDaySync.startCurrentDaySyncIfEnabled(context);
            } else if (!connected && result.optBoolean("matched", false)) {
                DayRecordStore.recordSessionEnd(context, result, atMs, cfg);
            }

            GpsTrackingService.requestVehicleRefresh(context);
            GpsTrackingService.refreshNotification(context);
            // On disconnect the sync runs whether or not the device matched; a matched connect
            // already started it above, so each broadcast starts it at most once.
            if (!connected) GpsDaySync.startCurrentDaySyncIfEnabled(context);
        } catch (Exception ignored) {}
    }
}
