/*
 * Receives a Bluetooth profile proxy, reports each device connected over that profile to
 * BluetoothVehicleResolver with a label naming the profile, then closes the proxy. Context and
 * settings are passed through unchanged; the adapter serves only to close the proxy.
 */
package app.bridge;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.os.Build;

import org.json.JSONObject;

public final class ConnectedDeviceListener implements BluetoothProfile.ServiceListener {
    public final Context context;
    public final JSONObject settings;
    public final BluetoothAdapter adapter;

    public ConnectedDeviceListener(Context context, JSONObject settings, BluetoothAdapter adapter) {
        this.context = context;
        this.settings = settings;
        this.adapter = adapter;
    }

    @Override
    public final void onServiceConnected(int profile, BluetoothProfile proxy) {
        try {
            java.util.List<BluetoothDevice> devices = proxy.getConnectedDevices();
            for (BluetoothDevice device : devices) {
                // The HEARING_AID and LE_AUDIO constants exist only from API 28 and 33, so the
                // version test comes first; any other profile gets the plain label "profile".
                BluetoothVehicleResolver.handleDeviceConnected(context, settings, device,
                        profile == BluetoothProfile.HEADSET ? "profile-headset" :
                                profile == BluetoothProfile.A2DP ? "profile-a2dp" :
                                        Build.VERSION.SDK_INT >= 28 && profile == BluetoothProfile.HEARING_AID ? "profile-hearing-aid" :
                                                Build.VERSION.SDK_INT >= 33 && profile == BluetoothProfile.LE_AUDIO ? "profile-le-audio" :
                                                        "profile");
            }
        } catch (Exception ignored) {
        } finally {
            // Closing sits in finally so the proxy is released even when listing or handling
            // devices throws; a failed close is swallowed.
            try {
                adapter.closeProfileProxy(profile, proxy);
            } catch (Exception ignored) {
            }
        }
    }

    @Override
    public final void onServiceDisconnected(int profile) {
    }
}
