/*
 * Counts ACL-connected and UUID broadcasts for each Bluetooth device address and keeps the counts
 * as JSON in the private SharedPreferences file "OHQAppDetector". getInstance creates one shared
 * instance, whose constructor registers the receiver with the first context passed. For each
 * broadcast whose address is not in the matching seen set, the receiver calls recordEvent, which
 * loads that address's entry, raises one counter and saves it back. Only addresses that already
 * have an entry are counted, so one must first be written with saveInfo.
 */
package ohq.frame.detector;

import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;

import app.core.DebugLog;

import java.util.HashSet;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

public class AppDetector {

    public static AppDetector instance;
    /**
     * Creates the instance on the first call; later calls ignore their context argument.
     */
    public static synchronized AppDetector getInstance(Context context) {
        if (instance == null) {
            instance = new AppDetector(context);
        }
        return instance;
    }
    public SharedPreferences prefs = null;
    /**
     * Addresses whose UUID (uuidSeen) or ACL (aclSeen) broadcasts are skipped; each set is guarded
     * by its own monitor.
     */
    public Set<String> uuidSeen = new HashSet<>();
    public Set<String> aclSeen = new HashSet<>();

    public enum BroadcastType {
        BROADCAST_ACTION_UUID,
        // ACL接続を表す
        BROADCAST_ACL_CONNECTED,
    }

    public static class DeviceInfo {
        public String address = null;
        public int actionUuidCount = 0;
        public int aclConnectedCount = 0;

        public DeviceInfo(String address) {
            this.address = address;

        }

        @Override
        public String toString() {
            final StringBuilder sb = new StringBuilder("DeviceInfo{");
            sb.append("address='").append(address).append('\'');
            sb.append(", actionUuidCnt=").append(actionUuidCount);
            sb.append(", aclConnectedCnt=").append(aclConnectedCount);
            sb.append('}');
            return sb.toString();
        }
    }
    // 未登録のアドレスについて受信したブロードキャストを数える
    public BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            BroadcastType match = null;
            String action = intent.getAction();
            // Broadcasts without a device extra are ignored.
            BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
            if (device == null) {
                return;
            }
            String address = device.getAddress();
            switch (action) {
                case BluetoothDevice.ACTION_ACL_CONNECTED: {
                    // recordEvent runs while this set's lock is held, so an addSeen or removeSeen
                    // for the same kind waits until the count is saved.
                    synchronized (aclSeen) {
                        if (aclSeen.contains(address) == false) {
                            DebugLog.logVerboseCaller("[OHQ]", "OHQAppDetector", DebugLog.LogKind.M, "ACTION_ACL_CONNECTED ", address);
                            match = BroadcastType.BROADCAST_ACL_CONNECTED;
                            recordEvent(AppDetector.this, address, match);
                        }
                    }
                    break;
                }
                case BluetoothDevice.ACTION_UUID: {
                    synchronized (uuidSeen) {
                        if (uuidSeen.contains(address) == false) {
                            DebugLog.logVerboseCaller("[OHQ]", "OHQAppDetector", DebugLog.LogKind.M, "ACTION_UUID ", address);
                            match = BroadcastType.BROADCAST_ACTION_UUID;
                            recordEvent(AppDetector.this, address, match);
                        }
                    }
                    break;
                }
            }
        }
    };

    public AppDetector(Context context) {
        prefs = context.getSharedPreferences("OHQAppDetector", Context.MODE_PRIVATE);

        // Intentのフィルタを登録
        IntentFilter filter = new IntentFilter();
        filter.addAction(BluetoothDevice.ACTION_ACL_CONNECTED);
        filter.addAction(BluetoothDevice.ACTION_UUID);

        context.registerReceiver(receiver, filter);
    }

    /**
     * Addresses without a stored entry are neither counted nor saved. Example: stored counts 2
     * (UUID) and 5 (ACL) become 3 and 5 after one UUID broadcast.
     */
    public static void recordEvent(AppDetector detector, String address, BroadcastType match) {
        DeviceInfo info = detector.loadInfo(address);
        if (info != null) {
            switch (match) {
                case BROADCAST_ACTION_UUID:
                    ++info.actionUuidCount;
                    break;
                case BROADCAST_ACL_CONNECTED:
                    ++info.aclConnectedCount;
                    break;
            }
            detector.saveInfo(info);
        }
    }
    public DeviceInfo loadInfo(String address) {
        // Returns null when the address has no key, without creating one.
        boolean existsKey = prefs.contains(address);
        if (existsKey == false) {
            return null;
        }
        DeviceInfo info = new DeviceInfo(address);
        try {
            String value = prefs.getString(address, "");
            JSONObject json = new JSONObject(value);
            // Counts are saved as strings, and JSONObject.getInt parses a numeric string. If
            // parsing fails, the counts read so far are kept and the rest stay 0; recordEvent then
            // saves those values over the stored entry.
            info.actionUuidCount = json.getInt(BroadcastType.BROADCAST_ACTION_UUID.name());
            info.aclConnectedCount = json.getInt(BroadcastType.BROADCAST_ACL_CONNECTED.name());
        } catch (JSONException e) {
            DebugLog.logWarnCaller("[OHQ]", "OHQAppDetector", DebugLog.LogKind.M, String.format("%s : %s, %s", e.getClass().getSimpleName(), e.getCause(), e.getMessage()));
        }
        return info;
    }

    public final void saveInfo(DeviceInfo info) {
        SharedPreferences.Editor editor = prefs.edit();
        JSONObject json = new JSONObject();
        try {
            // Each counter is stored under its enum name as a decimal string. A JSONException
            // skips the write, and apply writes asynchronously.
            json.put(BroadcastType.BROADCAST_ACTION_UUID.name(), String.valueOf(info.actionUuidCount));
            json.put(BroadcastType.BROADCAST_ACL_CONNECTED.name(), String.valueOf(info.aclConnectedCount));
        } catch (JSONException e) {
            DebugLog.logWarnCaller("[OHQ]", "OHQAppDetector", DebugLog.LogKind.M, String.format("save End %s : %s, %s", e.getClass().getSimpleName(), e.getCause(), e.getMessage()));
            return;
        }
        String value = json.toString();
        editor.putString(info.address, value).apply();
    }

    /**
     * Adding an address stops the receiver from counting that broadcast kind for it; removeSeen
     * lets it be counted again.
     */
    public void addSeen(String address, BroadcastType seenIsA) {
        switch (seenIsA) {
            case BROADCAST_ACTION_UUID:
                synchronized (uuidSeen) {
                    uuidSeen.add(address);
                }
                break;
            case BROADCAST_ACL_CONNECTED:
                synchronized (aclSeen) {
                    aclSeen.add(address);
                }
                break;
        }
    }
    public void removeSeen(String address, BroadcastType seenIsA) {
        switch (seenIsA) {
            case BROADCAST_ACTION_UUID:
                synchronized (uuidSeen) {
                    uuidSeen.remove(address);
                }
                break;
            case BROADCAST_ACL_CONNECTED:
                synchronized (aclSeen) {
                    aclSeen.remove(address);
                }
                break;
        }
    }
}
