/*
 * Keeps track of which configured vehicle profile the phone is connected to over Bluetooth,
 * storing a JSON session in one private SharedPreferences file. Connect events are matched against
 * the config's "vehicleProfiles" by matchVehicleProfile, and buildActiveSession writes the result
 * as "activeVehicleSession". Disconnects write a short-lived guard, and markDisconnected moves the
 * stored session into a disconnected state. resolveActiveSession later reads that session back and
 * decides whether it is manual, still connected, in grace, or expired, using PROCESS_TOKEN to tell
 * confirmations made in this process from ones left by an earlier process. checkProfileWatchdog
 * requires sessions to be backed by a live audio output and ends them when none matches. State is
 * shared through the preference keys "recentConnected", "activeVehicleSession",
 * "explicitDisconnectGuard" and "lastResolvedVehicle", plus the static throttle timestamp
 * lastProfileScanAt.
 */
package app.bridge;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;
import android.os.Build;

import cz.solvaren.app.GpsTrackingService;

import java.text.Normalizer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class BluetoothVehicleResolver {

    /**
     * Every preference key this class reads or writes lives in this single file.
     */
    private static final String BT_VEHICLE_PREFS = "solvaren-bt-vehicle-v2";
    /**
     * A connected session whose sessionStartedAt is no more than 18 hours old is reported by
     * resolveActiveSession as "active-session".
     */
    private static final long PHYSICAL_SESSION_FALLBACK_MS = 18L * 60L * 60L * 1000L;
    /**
     * After a disconnect, or after the last sighting, the session is still reported as "grace" for
     * 5 minutes.
     */
    private static final long GRACE_MS = 5L * 60L * 1000L;
    /**
     * Profile proxy requests are throttled to at most one per 20 seconds unless the caller forces
     * one.
     */
    private static final long PROFILE_PROBE_MIN_INTERVAL_MS = 20L * 1000L;
    /**
     * Entries in "recentConnected" older than 30 seconds are ignored by getConnectedDeviceList.
     */
    private static final long CONNECTED_CACHE_MS = 30L * 1000L;
    /**
     * An ACL-only match gets 2 minutes to be confirmed by an audio output before the watchdog ends
     * the session.
     */
    private static final long PROFILE_CONFIRM_GRACE_MS = 2L * 60L * 1000L;
    /**
     * Computed once when the class loads, so each process gets its own value. It is stored as
     * physicalProcessToken on non-manual sessions, and a stored token that differs shows the
     * physical connection was confirmed by an earlier process.
     */
    public static final String PROCESS_TOKEN =
            Long.toHexString(System.currentTimeMillis()) + "-" + Long.toHexString(System.nanoTime());
    /**
     * Mutable shared throttle state. It is only read and updated inside the class-level
     * synchronized block in requestProfileProxies.
     */
    public static long lastProfileScanAt = 0L;
    /**
     * Handles a device connection. It drops unidentifiable or recently disconnected devices,
     * caches the device in "recentConnected", and only for a profile match builds and records a
     * session, starting the day sync and refreshing the notification when the vehicle was not
     * already connected.
     */
    public static void handleDeviceConnected(Context context, JSONObject config, BluetoothDevice device, String source) {
        if (context == null || device == null) return;
        long now = System.currentTimeMillis();
        String address = getDeviceAddress(device);
        String name = getDeviceName(device);
        // A device with neither a name nor an address can be neither cached nor matched.
        if (address.isEmpty() && name.isEmpty()) return;
        // A reconnect of the same device within two minutes of its disconnect is ignored entirely,
        // including the cache write.
        if (isExplicitDisconnectGuarded(now, context, name, address)) return;

        // Re-read the device before caching it as recently connected.
        String currentAddress = getDeviceAddress(device);
        String currentName = getDeviceName(device);
        if (!currentAddress.isEmpty() || !currentName.isEmpty()) {
            try {
                JSONObject seen = readPrefsJson(context, "recentConnected");
                JSONObject item = new JSONObject();
                item.put("name", currentName);
                item.put("address", currentAddress);
                item.put("at", now);
                // Entries are keyed by the uppercase address, so a device without an address is
                // not cached, although the unchanged map is still written back.
                if (!currentAddress.isEmpty()) seen.put(currentAddress, item);
                context.getSharedPreferences(BT_VEHICLE_PREFS, Context.MODE_PRIVATE).edit()
                        .putString("recentConnected", seen.toString()).apply();
            } catch (Exception ignored) {}
        }

        // A match with a saved vehicle profile starts the session itself.
        JSONObject match = matchVehicleProfile(config, name, address, source);
        // A non-matching device leaves only its cache entry behind.
        if (!match.optBoolean("matched", false)) return;
        try {
            // Setting profileVerifiedAt here makes buildActiveSession clear any confirmation
            // deadline, because the match already counts as verified.
            match.put("profileVerifiedAt", now);
            match.put("lastProfileSeenAt", now);
        } catch (JSONException ignored) {}

        // This must be read before buildActiveSession overwrites the stored session, otherwise
        // every connect would look like the same vehicle.
        JSONObject previous = readPrefsJson(context, "activeVehicleSession");
        boolean sameConnectedVehicle = previous.optBoolean("matched", false)
                && previous.optBoolean("connected", false)
                && match.optString("vehicleId", "").equals(previous.optString("vehicleId", ""));
        JSONObject active = buildActiveSession(context, match, now, source);
        // Called on every matched connect, including a repeat connect of the vehicle that is
        // already active.
        DayRecordStore.recordSessionStart(context, active, now, config);
        // Only a transition from a different or disconnected state starts the current-day sync.
        if (!sameConnectedVehicle) {
            GpsDaySync.startCurrentDaySyncIfEnabled(context);
            GpsTrackingService.refreshNotification(context);
        }
        // The vehicle refresh and core start are requested on every matched connect, not only on a
        // change of vehicle.
        GpsTrackingService.requestVehicleRefresh(context);
        // Start the core tracking service without waiting for the user to open the app.
        GpsTrackingService.requestCoreStart(context, false);
    }

    /**
     * Returns an empty array when the permission is missing, the adapter is absent or off, or an
     * exception occurs before the loop; an exception during the loop leaves the items added so
     * far.
     */
    public static JSONArray getBondedDeviceList(Context context) {
        JSONArray out = new JSONArray();
        if (!hasBluetoothConnectPermission(context)) return out;
        try {
            BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
            if (adapter == null || !adapter.isEnabled()) return out;
            Set<BluetoothDevice> devices = adapter.getBondedDevices();
            for (BluetoothDevice device : devices) {
                JSONObject item = new JSONObject();
                item.put("name", getDeviceName(device));
                item.put("address", getDeviceAddress(device));
                item.put("bonded", true);
                out.put(item);
            }
        } catch (Exception ignored) {}
        return out;
    }

    /**
     * Builds the connected list from Bluetooth audio outputs first, then from fresh
     * "recentConnected" entries. Bonded devices are used only to map names to addresses. The
     * shared "seen" set drops duplicates, so a cached device already listed as audio is not added
     * again.
     */
    public static JSONArray getConnectedDeviceList(Context context) {
        JSONArray out = new JSONArray();
        HashSet<String> seen = new HashSet<>();
        HashMap<String, String> nameAddressMap = new HashMap<>();

        JSONArray bonded = getBondedDeviceList(context);
        for (int i = 0; i < bonded.length(); i++) {
            JSONObject item = bonded.optJSONObject(i);
            if (item == null) continue;
            // The first bonded device for each normalized name wins, so two bonded devices that
            // normalize to the same name both map to the first address.
            String key = normalizeName(item.optString("name", ""));
            String address = item.optString("address", "").trim().toUpperCase(Locale.ROOT);
            if (!key.isEmpty() && !address.isEmpty() && !nameAddressMap.containsKey(key)) {
                nameAddressMap.put(key, address);
            }
        }

        try {
            AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
            if (audioManager != null) {
                AudioDeviceInfo[] devices = audioManager.getDevices(AudioManager.GET_DEVICES_OUTPUTS);
                for (AudioDeviceInfo device : devices) {
                    int type = device.getType();
                    // Because && binds tighter than ||, each SDK check guards only its own device
                    // types, while A2DP and SCO are accepted on every version.
                    boolean bluetooth = type == AudioDeviceInfo.TYPE_BLUETOOTH_A2DP
                            || type == AudioDeviceInfo.TYPE_BLUETOOTH_SCO
                            || Build.VERSION.SDK_INT >= Build.VERSION_CODES.P
                            && type == AudioDeviceInfo.TYPE_HEARING_AID
                            || Build.VERSION.SDK_INT >= Build.VERSION_CODES.S
                            && (type == AudioDeviceInfo.TYPE_BLE_HEADSET
                            || type == AudioDeviceInfo.TYPE_BLE_SPEAKER);
                    if (!bluetooth) continue;
                    String productName = device.getProductName() == null ? "" : device.getProductName().toString().trim();
                    // Audio outputs are matched by product name, so the address is recovered from
                    // the bonded map; for example a product "My Car" normalizes to "mycar" and
                    // takes that bonded device's address, or "" when none is bonded.
                    String address = nameAddressMap.getOrDefault(normalizeName(productName), "");
                    // The key is the address when known, otherwise the normalized name; an output
                    // with an empty key is skipped.
                    String key = !address.isEmpty() ? address : normalizeName(productName);
                    if (key.isEmpty() || !seen.add(key)) continue;
                    JSONObject item = new JSONObject();
                    item.put("name", productName);
                    item.put("address", address);
                    item.put("connected", true);
                    item.put("source", "audio");
                    out.put(item);
                }
            }
        } catch (Exception ignored) {}

        JSONObject connectedCache = readPrefsJson(context, "recentConnected");
        long now = System.currentTimeMillis();
        JSONArray names = connectedCache.names();
        if (names != null) {
            for (int i = 0; i < names.length(); i++) {
                JSONObject item = connectedCache.optJSONObject(names.optString(i, ""));
                // An entry without "at" reads as 0, so it always counts as stale and is skipped.
                if (item == null || now - item.optLong("at", 0L) > CONNECTED_CACHE_MS) continue;
                String address = item.optString("address", "").trim().toUpperCase(Locale.ROOT);
                String name = item.optString("name", "").trim();
                String key = !address.isEmpty() ? address : normalizeName(name);
                if (key.isEmpty() || !seen.add(key)) continue;
                try {
                    JSONObject entry = new JSONObject();
                    entry.put("name", name);
                    entry.put("address", address);
                    entry.put("connected", true);
                    entry.put("cached", true);
                    entry.put("source", "acl-cache");
                    out.put(entry);
                } catch (JSONException ignored) {}
            }
        }

        return out;
    }

    /**
     * Matches the live connected devices against the profiles. The first live match becomes the
     * active session; with no match, the stored session is resolved and returned.
     */
    public static JSONObject resolveFromConnectedDevices(Context context, JSONObject config) {
        JSONObject result = new JSONObject();
        try { result.put("matched", false); } catch (JSONException ignored) {}

        JSONArray profiles = config.optJSONArray("vehicleProfiles");
        if (profiles == null || profiles.length() == 0) return result;

        // Read before the loop so the comparison below sees the state before this call;
        // resolveActiveSession can also rewrite the stored session on its own (the
        // restart-unverified case).
        JSONObject previous = resolveActiveSession(context, profiles);
        // getProfileProxy returns immediately and reports later through a callback, so this
        // request cannot affect the device list read below.
        requestProfileProxies(context, config, false);

        JSONArray connected = getConnectedDeviceList(context);
        for (int i = 0; i < connected.length(); i++) {
            JSONObject device = connected.optJSONObject(i);
            if (device == null) continue;
            // Cached ACL entries are skipped, so only live audio outputs can start a session here.
            if (device.optBoolean("cached", false) || "acl-cache".equalsIgnoreCase(device.optString("source", ""))) continue;
            String name = device.optString("name", "");
            String address = device.optString("address", "");
            // The current time is read separately for each device.
            if (isExplicitDisconnectGuarded(System.currentTimeMillis(), context, name, address)) continue;
            JSONObject match = matchVehicleProfile(config, name, address, device.optString("source", "bluetooth"));
            if (!match.optBoolean("matched", false)) continue;
            long now = System.currentTimeMillis();
            String matchedVehicleId = match.optString("vehicleId", "").trim();
            boolean sameConnectedVehicle = previous.optBoolean("matched", false)
                    && previous.optBoolean("connected", false)
                    && matchedVehicleId.equals(previous.optString("vehicleId", "").trim());
            JSONObject active = buildActiveSession(context, match, now, match.optString("source", "bluetooth"));
            DayRecordStore.recordSessionStart(context, active, now, config);
            if (!sameConnectedVehicle) GpsDaySync.startCurrentDaySyncIfEnabled(context);
            // The first matching device in audio-output order decides the session; later devices
            // are never checked.
            return active;
        }

        return resolveActiveSession(context, profiles);
    }

    /**
     * Handles a connection state change. It updates the recent cache, sets or clears the
     * disconnect guard, and returns either a disconnected session (on disconnect) or a freshly
     * built "acl" session (on a matching connect).
     */
    public static JSONObject onDeviceStateChanged(Context context, BluetoothDevice device, boolean connected) {
        JSONObject result = new JSONObject();
        try {
            result.put("matched", false);
        } catch (JSONException ignored) {}
        // Without the permission nothing is recorded and an unmatched result is returned.
        if (!hasBluetoothConnectPermission(context)) return result;

        String address = getDeviceAddress(device);
        String name = getDeviceName(device);
        if (address.isEmpty() && name.isEmpty()) return result;

        JSONObject recent = readPrefsJson(context, "recentConnected");
        long now = System.currentTimeMillis();
        try {
            if (connected) {
                JSONObject item = new JSONObject();
                item.put("name", name);
                item.put("address", address);
                item.put("at", now);
                if (!address.isEmpty()) recent.put(address, item);
            } else if (!address.isEmpty()) {
                // A disconnect removes the cache entry at once, so getConnectedDeviceList stops
                // listing the device before its 30 seconds are up.
                recent.remove(address);
            }
            context.getSharedPreferences(BT_VEHICLE_PREFS, Context.MODE_PRIVATE).edit().putString("recentConnected", recent.toString()).apply();
        } catch (Exception ignored) {}

        // Remove the disconnect guard only when the same device reconnects; another device
        // connecting leaves it in place.
        if (connected) {
            try {
                JSONObject guard = readPrefsJson(context, "explicitDisconnectGuard");
                // sameDevice compares addresses when both are present and normalized names
                // otherwise.
                if (sameDevice(name, address, guard.optString("name", ""), guard.optString("address", ""))) {
                    SharedPreferences prefs = context.getSharedPreferences(BT_VEHICLE_PREFS, Context.MODE_PRIVATE);
                    prefs.edit().remove("explicitDisconnectGuard").apply();
                }
            } catch (Exception ignored) {}
        } else {
            try {
                // The guard is written for every disconnected device, whether or not it matches a
                // profile, and replaces any earlier guard.
                JSONObject guard = new JSONObject();
                guard.put("name", name == null ? "" : name.trim());
                guard.put("address", address.trim().toUpperCase(Locale.ROOT));
                guard.put("at", now);
                SharedPreferences prefs = context.getSharedPreferences(BT_VEHICLE_PREFS, Context.MODE_PRIVATE);
                prefs.edit().putString("explicitDisconnectGuard", guard.toString()).apply();
            } catch (Exception ignored) {}
            // The result is matched only when the stored session's device matches this one;
            // otherwise it stays { matched: false }.
            return markDisconnected(now, context, name, address);
        }

        // The config is read only on the connect path, after the guard handling above.
        JSONObject config = NativeBridge.readGpsConfig(context);
        JSONObject match = matchVehicleProfile(config, name, address, "acl");
        if (!match.optBoolean("matched", false)) return result;
        // Source "acl" makes buildActiveSession set a confirmation deadline unless this vehicle
        // was already verified earlier.
        return buildActiveSession(context, match, now, "acl");
    }

    /**
     * Builds a display label for a connected session. Session fields take precedence and the
     * profile fills in blanks; for example name "Van" and plate "ABC123" give "Van • ABC123", and
     * a session with only a Bluetooth name shows that name. Any failure gives "".
     */
    public static String getActiveVehicleLabel(Context context, JSONObject config) {
        if (context == null) return "";
        try {
            JSONArray profiles = config.optJSONArray("vehicleProfiles");
            if (profiles == null || profiles.length() == 0) return "";
            JSONObject active = resolveActiveSession(context, profiles);
            if (!active.optBoolean("matched", false) || !active.optBoolean("connected", false)) return "";
            String vehicleId = active.optString("vehicleId", "").trim();
            JSONObject vehicle = findVehicleProfileById(profiles, vehicleId);
            String vehicleName = active.optString("vehicleName", "").trim();
            String plate = active.optString("vehiclePlate", "").trim();
            String bluetoothName = active.optString("bluetoothName", "").trim();
            if (vehicle != null) {
                if (vehicleName.isEmpty()) vehicleName = vehicle.optString("name", "").trim();
                if (plate.isEmpty()) plate = vehicle.optString("plate", "").trim();
                if (bluetoothName.isEmpty()) bluetoothName = vehicle.optString("bluetoothName", "").trim();
            }
            if (!vehicleName.isEmpty() && !plate.isEmpty()) return vehicleName + " • " + plate;
            if (!vehicleName.isEmpty()) return vehicleName;
            if (!plate.isEmpty()) return plate;
            return bluetoothName;
        } catch (Exception ignored) {
            return "";
        }
    }

    /**
     * Returns the session only when it is matched, connected and physically confirmed, not manual
     * and not in grace, and its vehicle still exists in the profiles; otherwise it returns {
     * matched: false }.
     */
    public static JSONObject getConfirmedSession(Context context, JSONObject config) {
        JSONObject empty = new JSONObject();
        try {
            empty.put("matched", false);
        } catch (JSONException ignored) {}
        if (context == null) return empty;
        try {
            JSONArray profiles = config.optJSONArray("vehicleProfiles");
            if (profiles == null || profiles.length() == 0) return empty;
            JSONObject active = resolveActiveSession(context, profiles);
            boolean manual = active.optBoolean("manual", false)
                    || "manual".equalsIgnoreCase(active.optString("source", ""));
            boolean grace = active.optBoolean("grace", false)
                    || "grace".equalsIgnoreCase(active.optString("source", ""));
            // Only a physically confirmed session that is neither manual nor in grace counts.
            if (!active.optBoolean("matched", false) || !active.optBoolean("connected", false)
                    || !active.optBoolean("physicalConnected", false)
                    || manual || grace) return empty;
            String vehicleId = active.optString("vehicleId", "").trim();
            // A session whose vehicle was removed from the config is not confirmed, even if
            // Bluetooth still reports it.
            if (vehicleId.isEmpty() || findVehicleProfileById(profiles, vehicleId) == null) return empty;
            return active;
        } catch (Exception ignored) {
            return empty;
        }
    }

    /**
     * Reports whether the given device is the one disconnected within the last two minutes.
     */
    public static boolean isExplicitDisconnectGuarded(long now, Context context, String name, String address) {
        if (context == null) return false;
        try {
            JSONObject guard = readPrefsJson(context, "explicitDisconnectGuard");
            long guardedAt = guard.optLong("at", 0L);
            // A missing guard reads as 0 and never guards.
            if (guardedAt <= 0L) return false;
            // The guard expires two minutes after the disconnect.
            if (now - guardedAt > 120000L) {
                context.getSharedPreferences(BT_VEHICLE_PREFS, Context.MODE_PRIVATE).edit()
                        .remove("explicitDisconnectGuard").apply();
                return false;
            }
            return sameDevice(name, address, guard.optString("name", ""), guard.optString("address", ""));
        } catch (Exception ignored) {
            return false;
        }
    }

    public static boolean hasBluetoothConnectPermission(Context context) {
        // API 31 is Android 12, where BLUETOOTH_CONNECT became a runtime permission; earlier
        // versions always pass.
        return Build.VERSION.SDK_INT < 31 || context.checkSelfPermission(Manifest.permission.BLUETOOTH_CONNECT) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Moves a stored, non-manual session into the disconnected state when the given device matches
     * its Bluetooth identity. The persisted copy gets source "disconnect-grace" and keeps matched
     * true, so resolveActiveSession reports grace for 5 minutes afterwards.
     */
    public static JSONObject markDisconnected(long now, Context context, String name, String address) {
        JSONObject result = new JSONObject();
        try {
            result.put("matched", false);
        } catch (JSONException ignored) {}
        try {
            JSONObject prev = readPrefsJson(context, "activeVehicleSession");
            if (!prev.optBoolean("matched", false)) {
                return result;
            }
            // Manual sessions are detected by either the flag or the source string.
            if (prev.optBoolean("manual", false) || "manual".equalsIgnoreCase(prev.optString("source", ""))) {
                // Manual sessions are not ended by a Bluetooth disconnect.
                return result;
            }

            String lastAddress = prev.optString("bluetoothAddress", "").trim().toUpperCase(Locale.ROOT);
            String lastName = prev.optString("bluetoothName", "").trim();
            boolean addressMatches = !address.isEmpty() && !lastAddress.isEmpty() && address.equalsIgnoreCase(lastAddress);
            boolean nameMatches = !name.isEmpty() && !lastName.isEmpty() && name.equalsIgnoreCase(lastName);
            // Bails out when both addresses are known and differ, when an address is missing on
            // either side and both names are known but differ, or when neither an address pair nor
            // a name pair is complete. It proceeds on equal addresses, or on equal names (ignoring
            // case) when an address is missing.
            if ((!address.isEmpty() && !lastAddress.isEmpty() && !addressMatches)
                    || (address.isEmpty() || lastAddress.isEmpty()) && (!name.isEmpty() && !lastName.isEmpty() && !nameMatches)
                    || (address.isEmpty() || lastAddress.isEmpty()) && (name.isEmpty() || lastName.isEmpty())) {
                return result;
            }

            // The returned copy keeps the previous source, while the stored session gets the
            // "disconnect-grace" source below.
            JSONObject active = new JSONObject(prev.toString());
            active.put("matched", true);
            active.put("connected", false);
            active.put("physicalConnected", false);
            // This flag is only returned to the caller; it is not persisted.
            active.put("disconnectEvent", true);
            active.put("disconnectedAt", now);
            prev.put("connected", false);
            prev.put("physicalConnected", false);
            prev.put("disconnectedAt", now);
            // Setting lastSeenAt to the disconnect time makes the grace window run from now.
            prev.put("lastSeenAt", now);
            prev.put("source", "disconnect-grace");
            SharedPreferences prefs = context.getSharedPreferences(BT_VEHICLE_PREFS, Context.MODE_PRIVATE);
            prefs.edit().putString("activeVehicleSession", prev.toString()).apply();
            return active;
        } catch (Exception ignored) {
            return result;
        }
    }


    /**
     * Compares the untrimmed vehicleId with "id" exactly; callers pass trimmed ids. A null or
     * blank id, or null profiles, gives null.
     */
    public static JSONObject findVehicleProfileById(JSONArray profiles, String vehicleId) {
        if (vehicleId == null || vehicleId.trim().isEmpty()) return null;
        for (int i = 0; profiles != null && i < profiles.length(); i++) {
            JSONObject item = profiles.optJSONObject(i);
            if (item != null && vehicleId.equals(item.optString("id", ""))) return item;
        }
        return null;
    }

    /**
     * Returns the trimmed uppercase address, or "" when there is no device or when reading it
     * throws SecurityException because the permission is missing.
     */
    public static String getDeviceAddress(BluetoothDevice device) {
        if (device == null) return "";
        try {
            return device.getAddress() == null ? "" : device.getAddress().trim().toUpperCase(Locale.ROOT);
        } catch (SecurityException ignored) {
            return "";
        }
    }

    /**
     * Returns the trimmed name, or "" on a null device, a null name or a SecurityException.
     */
    public static String getDeviceName(BluetoothDevice device) {
        if (device == null) return "";
        try {
            return device.getName() == null ? "" : device.getName().trim();
        } catch (SecurityException ignored) {
            return "";
        }
    }

    /**
     * When both addresses are present they alone decide, even if the names differ. Otherwise the
     * names must normalize to the same non-empty string; for example "My-Car" and "my car" both
     * become "mycar".
     */
    public static boolean sameDevice(String nameA, String addressA, String nameB, String addressB) {
        String addrA = addressA == null ? "" : addressA.trim().toUpperCase(Locale.ROOT);
        String addrB = addressB == null ? "" : addressB.trim().toUpperCase(Locale.ROOT);
        if (!addrA.isEmpty() && !addrB.isEmpty()) return addrA.equalsIgnoreCase(addrB);
        String normalizedA = normalizeName(nameA);
        String normalizedB = normalizeName(nameB);
        return !normalizedA.isEmpty() && !normalizedB.isEmpty() && normalizedA.equals(normalizedB);
    }

    /**
     * Reconstructs the current state from the stored session. Manual sessions last 18 hours from
     * their start. A connected non-manual session stays active for 18 hours only if this process
     * confirmed it, and is otherwise downgraded to "restart-unverified". A disconnected session
     * gets 5 minutes of grace. Returned objects are the modified stored session and are not
     * written back, except in the downgrade case.
     */
    public static JSONObject resolveActiveSession(Context context, JSONArray profiles) {
        JSONObject result = new JSONObject();
        try {
            result.put("matched", false);
        } catch (JSONException ignored) {}
        try {
            JSONObject prev = readPrefsJson(context, "activeVehicleSession");
            if (!prev.optBoolean("matched", false)) return result;
            String prevId = prev.optString("vehicleId", "").trim();
            boolean manual = prev.optBoolean("manual", false) || "manual".equalsIgnoreCase(prev.optString("source", ""));
            JSONObject record = findVehicleProfileById(profiles, prevId);
            if (!manual) {
                if (prevId == null || prevId.trim().isEmpty()) return result;
                boolean profileStillEnabled = false;
                // A non-manual session also needs its profile to be enabled; a missing
                // "bluetoothEnabled" counts as enabled.
                for (int i = 0; i < profiles.length(); i++) {
                    JSONObject item = profiles.optJSONObject(i);
                    if (item != null && prevId.equals(item.optString("id", "")) && item.optBoolean("bluetoothEnabled", true)) {
                        profileStillEnabled = true;
                        break;
                    }
                }
                if (!profileStillEnabled) return result;
            } else if (record == null) {
                return result;
            }

            long now = System.currentTimeMillis();
            long lastSeenAt = prev.optLong("lastSeenAt", 0L);
            long disconnectedAt = prev.optLong("disconnectedAt", 0L);
            // Older sessions without sessionStartedAt fall back to lastSeenAt.
            long sessionStartedAt = prev.optLong("sessionStartedAt", lastSeenAt);
            boolean previousConnected = prev.optBoolean("connected", false);
            if (!manual && previousConnected && prev.optBoolean("physicalConnected", false)
                    && !PROCESS_TOKEN.equals(prev.optString("physicalProcessToken", ""))) {
                // A physical connection persisted by an earlier app process is no longer proof of a
                // connection; mark the session as unverified.
                prev.put("connected", false);
                prev.put("physicalConnected", false);
                prev.put("grace", false);
                prev.put("source", "restart-unverified");
                prev.put("disconnectedAt", now);
                SharedPreferences prefs = context.getSharedPreferences(BT_VEHICLE_PREFS, Context.MODE_PRIVATE);
                // commit writes synchronously, so the downgrade is stored before the method
                // returns.
                prefs.edit().putString("activeVehicleSession", prev.toString()).commit();
                // This call returns unmatched. Because disconnectedAt is now set, later calls
                // within 5 minutes fall through to the grace branch: a downgrade at t and a call
                // at t+3min return "grace".
                return result;
            }
            if (manual) {
                // A manual vehicle selection expires 18 hours after the session started.
                if (sessionStartedAt <= 0L || now - sessionStartedAt > 18L * 60L * 60L * 1000L) return result;
                prev.put("matched", true);
                prev.put("vehicleName", record.optString("name", prev.optString("vehicleName", "")));
                prev.put("vehiclePlate", record.optString("plate", prev.optString("vehiclePlate", "")));
                prev.put("source", "manual");
                prev.put("manual", true);
                prev.put("connected", true);
                prev.put("grace", false);
                return prev;
            }
            // Reached only when the session was confirmed by this process or is not physically
            // connected.
            if (previousConnected && sessionStartedAt > 0L && now - sessionStartedAt <= PHYSICAL_SESSION_FALLBACK_MS) {
                prev.put("matched", true);
                prev.put("source", "active-session");
                prev.put("grace", false);
                return prev;
            }
            // The disconnect time is used in place of the last sighting. For example, with a
            // disconnect at t, a call at t+4min returns grace and one at t+6min returns unmatched.
            if (disconnectedAt > 0L) lastSeenAt = disconnectedAt;
            if (lastSeenAt > 0L && now - lastSeenAt <= GRACE_MS) {
                prev.put("matched", true);
                prev.put("connected", false);
                prev.put("source", "grace");
                prev.put("grace", true);
                return prev;
            }
            return result;
        } catch (Exception ignored) {
            return result;
        }
    }

    /**
     * Turns a match into the stored session. For the same vehicle it carries over verification
     * timestamps, it sets or clears the profile confirmation deadline, marks the session physical
     * unless manual, and keeps the original start time only when the same vehicle stays physically
     * connected within this process. It also saves the result as the last resolved vehicle.
     */
    public static JSONObject buildActiveSession(Context context, JSONObject match, long now, String source) {
        if (!match.optBoolean("matched", false)) return match;
        try {
            JSONObject previous = readPrefsJson(context, "activeVehicleSession");
            String vehicleId = match.optString("vehicleId", "").trim();
            long previousSessionStartedAt = previous.optLong("sessionStartedAt", 0L);
            long previousProfileVerifiedAt = previous.optLong("profileVerifiedAt", 0L);
            long previousProfileSeenAt = previous.optLong("lastProfileSeenAt", 0L);
            // Two empty vehicle ids also count as the same vehicle.
            boolean samePreviousVehicle = vehicleId.equals(previous.optString("vehicleId", "").trim());
            boolean previousPhysicallyConnected = previous.optBoolean("physicalConnected", false)
                    && previous.optBoolean("connected", false);
            JSONObject active = new JSONObject(match.toString());
            // Timestamps from the previous session are only filled in when the match brings none
            // of its own.
            if (samePreviousVehicle && active.optLong("profileVerifiedAt", 0L) <= 0L
                    && previousProfileVerifiedAt > 0L) {
                active.put("profileVerifiedAt", previousProfileVerifiedAt);
            }
            if (samePreviousVehicle && active.optLong("lastProfileSeenAt", 0L) <= 0L
                    && previousProfileSeenAt > 0L) {
                active.put("lastProfileSeenAt", previousProfileSeenAt);
            }
            if (samePreviousVehicle && "acl".equalsIgnoreCase(source)
                    && previousProfileVerifiedAt > 0L) {
                // An ACL reconnect of an already verified vehicle refreshes the profile timestamp.
                active.put("lastProfileSeenAt", now);
            }
            // An ACL-only match must be confirmed by an audio profile before this deadline.
            if ("acl".equalsIgnoreCase(source)
                    && active.optLong("profileVerifiedAt", 0L) <= 0L) {
                active.put("profileConfirmDeadlineAt", now + PROFILE_CONFIRM_GRACE_MS);
            } else if (active.optLong("profileVerifiedAt", 0L) > 0L) {
                active.put("profileConfirmDeadlineAt", 0L);
            }
            active.put("matched", true);
            String sourceValue = source == null || source.isEmpty() ? match.optString("source", "bluetooth") : source;
            boolean manual = match.optBoolean("manual", false) || "manual".equalsIgnoreCase(sourceValue);
            active.put("source", sourceValue);
            active.put("manual", manual);
            // Manual sessions are never physical, so they carry no confirmation time and no
            // process token.
            active.put("physicalConnected", !manual);
            active.put("physicalConfirmedAt", manual ? 0L : now);
            if (!manual) active.put("physicalProcessToken", PROCESS_TOKEN);
            else active.remove("physicalProcessToken");
            // For example, the same vehicle reconnecting via audio, still connected from this
            // process since t0, keeps sessionStartedAt t0; after an app restart or a disconnect
            // the start time resets to now.
            boolean continuingSamePhysicalSession = samePreviousVehicle && previousPhysicallyConnected && !manual
                    && PROCESS_TOKEN.equals(previous.optString("physicalProcessToken", ""))
                    && previousSessionStartedAt > 0L;
            active.put("sessionStartedAt", continuingSamePhysicalSession
                    ? previousSessionStartedAt
                    : now);
            active.put("lastSeenAt", now);
            active.put("connected", true);
            active.put("disconnectedAt", 0L);
            active.put("grace", false);
            SharedPreferences prefs = context.getSharedPreferences(BT_VEHICLE_PREFS, Context.MODE_PRIVATE);
            prefs.edit().putString("activeVehicleSession", active.toString()).apply();
            saveLastResolved(context, active);
            return active;
        } catch (Exception ignored) {
            saveLastResolved(context, match);
            return match;
        }
    }


    /**
     * Checks a connected, non-manual session for a matching live audio output once its tolerance
     * has passed. A match refreshes the session as "audio-watchdog"; with no match the session is
     * disconnected and the end is recorded.
     */
    public static void checkProfileWatchdog(Context context, JSONObject config) {
        if (!hasBluetoothConnectPermission(context)) return;
        JSONArray profiles = config.optJSONArray("vehicleProfiles");
        if (profiles == null || profiles.length() == 0) return;
        requestProfileProxies(context, config, false);
        try {
            JSONObject session = readPrefsJson(context, "activeVehicleSession");
            if (!session.optBoolean("matched", false) || !session.optBoolean("connected", false)) return;
            if (session.optBoolean("manual", false) || "manual".equalsIgnoreCase(session.optString("source", ""))) return;
            long now = System.currentTimeMillis();
            long verifiedAt = session.optLong("profileVerifiedAt", 0L);
            // The last profile sighting defaults to the verification time.
            long lastSeenAt = session.optLong("lastProfileSeenAt", verifiedAt);
            long confirmDeadline = session.optLong("profileConfirmDeadlineAt", 0L);
            if (verifiedAt > 0 && lastSeenAt > 0) {
                // A verified profile may be missing for up to 45 seconds.
                if (now - lastSeenAt <= 45L * 1000L) return;
            } else {
                // A session without a verified profile waits until its confirmation deadline.
                long startedAt = session.optLong("sessionStartedAt", session.optLong("lastSeenAt", 0L));
                // Without a stored deadline, the session start plus 2 minutes is used; for example
                // a start at t gives t+120000, and no start time means the check never fires.
                long effectiveDeadline = confirmDeadline > 0L
                        ? confirmDeadline
                        : (startedAt > 0L ? startedAt + PROFILE_CONFIRM_GRACE_MS : 0L);
                if (effectiveDeadline <= 0L || now <= effectiveDeadline) return;
            }
            String expectedVehicleId = session.optString("vehicleId", "").trim();
            JSONArray connected = getConnectedDeviceList(context);
            for (int i = 0; i < connected.length(); i++) {
                JSONObject item = connected.optJSONObject(i);
                // Only live audio outputs count as profile confirmation; cached ACL entries are
                // ignored.
                if (item == null || !"audio".equalsIgnoreCase(item.optString("source", ""))) continue;
                String itemName = item.optString("name", "");
                String itemAddress = item.optString("address", "");
                if (isExplicitDisconnectGuarded(now, context, itemName, itemAddress)) continue;
                JSONObject match = matchVehicleProfile(config, itemName, itemAddress, "audio-watchdog");
                // A match for a different vehicle does not confirm this session.
                if (match.optBoolean("matched", false) && expectedVehicleId.equals(match.optString("vehicleId", "").trim())) {
                    // The original verification time is kept, and the deadline is cleared because
                    // the session is now confirmed.
                    match.put("profileVerifiedAt", verifiedAt > 0 ? verifiedAt : now);
                    match.put("lastProfileSeenAt", now);
                    match.put("profileConfirmDeadlineAt", 0L);
                    buildActiveSession(context, match, now, "audio-watchdog");
                    return;
                }
            }
            // No matching audio device is present: treat the session's device as disconnected.
            JSONObject disconnect = markDisconnected(now, context, session.optString("bluetoothName", ""),
                    session.optString("bluetoothAddress", ""));
            // The session end is recorded only when markDisconnected actually changed the stored
            // session.
            if (disconnect.optBoolean("matched", false)) {
                DayRecordStore.recordSessionEnd(context, disconnect, now, config);
                GpsTrackingService.requestVehicleRefresh(context);
                GpsTrackingService.refreshNotification(context);
                GpsDaySync.startCurrentDaySyncIfEnabled(context);
            }
        } catch (Exception ignored) {}
    }

    /**
     * Stores a copy of a matched result with resolvedAt added; unmatched results and a null
     * context are ignored.
     */
    public static void saveLastResolved(Context context, JSONObject result) {
        if (context == null || !result.optBoolean("matched", false)) return;
        try {
            JSONObject last = new JSONObject(result.toString());
            last.put("resolvedAt", System.currentTimeMillis());
            context.getSharedPreferences(BT_VEHICLE_PREFS, Context.MODE_PRIVATE).edit().putString("lastResolvedVehicle", last.toString()).apply();
        } catch (Exception ignored) {}
    }

    /**
     * Requests a proxy for each audio profile available on this SDK, each handled by its own
     * ConnectedDeviceListener with the application context. It does nothing without permission,
     * without profiles, with the adapter off, or within 20 seconds of the last request unless
     * forced.
     */
    public static void requestProfileProxies(Context context, JSONObject config, boolean force) {
        if (context == null || !hasBluetoothConnectPermission(context)) return;
        JSONArray profiles = config.optJSONArray("vehicleProfiles");
        if (profiles == null || profiles.length() == 0) return;
        long now = System.currentTimeMillis();
        synchronized (BluetoothVehicleResolver.class) {
            // The check and update happen under one lock, so two concurrent callers cannot both
            // pass the throttle; the time is recorded even if the adapter check then fails.
            if (!force && now - lastProfileScanAt < PROFILE_PROBE_MIN_INTERVAL_MS) return;
            lastProfileScanAt = now;
        }
        BluetoothAdapter adapter;
        try {
            adapter = BluetoothAdapter.getDefaultAdapter();
            if (adapter == null || !adapter.isEnabled()) return;
        } catch (Exception ignored) {
            return;
        }
        ArrayList<Integer> profileIds = new ArrayList<>();
        profileIds.add(BluetoothProfile.HEADSET);
        profileIds.add(BluetoothProfile.A2DP);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) profileIds.add(BluetoothProfile.HEARING_AID);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) profileIds.add(BluetoothProfile.LE_AUDIO);
        Context applicationContext = context.getApplicationContext();
        for (int profile : profileIds) {
            try {
                // A failure for one profile is ignored and the remaining profiles are still
                // requested.
                adapter.getProfileProxy(applicationContext, new ConnectedDeviceListener(applicationContext, config, adapter), profile);
            } catch (Exception ignored) {}
        }
    }

    /**
     * Returns the first enabled profile, in array order, whose address matches or whose name
     * matches ignoring case. Names are not normalized here, unlike in sameDevice. The result
     * reports the input name and address, falling back to the profile's values when an input is
     * empty.
     */
    public static JSONObject matchVehicleProfile(JSONObject config, String bluetoothName, String bluetoothAddress, String source) {
        JSONObject result = new JSONObject();
        try {
            result.put("matched", false);
            JSONArray profiles = config.optJSONArray("vehicleProfiles");
            if (profiles == null) return result;
            String normalizedName = bluetoothName == null ? "" : bluetoothName.trim();
            String normalizedAddress = bluetoothAddress == null ? "" : bluetoothAddress.trim().toUpperCase(Locale.ROOT);

            for (int i = 0; i < profiles.length(); i++) {
                JSONObject item = profiles.optJSONObject(i);
                if (item == null) continue;
                if (!item.optBoolean("bluetoothEnabled", true)) continue;
                String itemAddress = item.optString("bluetoothAddress", "").trim().toUpperCase(Locale.ROOT);
                String itemName = item.optString("bluetoothName", "").trim();
                // A profile with neither an address nor a name configured can never match.
                if (itemAddress.isEmpty() && itemName.isEmpty()) continue;

                boolean addressMatches = !itemAddress.isEmpty() && !normalizedAddress.isEmpty() && itemAddress.equalsIgnoreCase(normalizedAddress);
                boolean nameMatches = !itemName.isEmpty() && !normalizedName.isEmpty() && itemName.equalsIgnoreCase(normalizedName);

                if (addressMatches || nameMatches) {
                    result.put("matched", true);
                    result.put("vehicleId", item.optString("id", ""));
                    result.put("vehicleName", item.optString("name", ""));
                    result.put("vehiclePlate", item.optString("plate", ""));
                    result.put("bluetoothName", normalizedName.isEmpty() ? itemName : normalizedName);
                    result.put("bluetoothAddress", normalizedAddress.isEmpty() ? itemAddress : normalizedAddress);
                    result.put("source", source == null || source.isEmpty() ? "bluetooth" : source);
                    result.put("grace", false);
                    return result;
                }
            }
        } catch (JSONException ignored) {}
        return result;
    }

    /**
     * Lowercases, splits accented letters apart and drops the accents, then removes everything
     * except ASCII letters and digits; for example "Café Radio-2" becomes "caferadio2". Names
     * written only in other scripts reduce to "" and so never compare equal.
     */
    public static String normalizeName(String value) {
        String normalized = value == null ? "" : value.trim().toLowerCase(Locale.ROOT);
        if (normalized.isEmpty()) return "";
        normalized = Normalizer.normalize(normalized, Normalizer.Form.NFD);
        normalized = normalized.replaceAll("\\p{M}+", "");
        normalized = normalized.replaceAll("[^a-z0-9]+", "");
        return normalized;
    }

    /**
     * A missing key or unparsable text gives an empty object; a null context throws
     * NullPointerException.
     */
    public static JSONObject readPrefsJson(Context context, String key) {
        SharedPreferences prefs = context.getSharedPreferences(BT_VEHICLE_PREFS, Context.MODE_PRIVATE);
        String raw = prefs.getString(key, "{}");
        try {
            return new JSONObject(raw == null ? "{}" : raw);
        } catch (JSONException ignored) {
            return new JSONObject();
        }
    }
}
