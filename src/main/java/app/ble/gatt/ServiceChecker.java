/*
 * Keeps a per-name set of GATT keys, each "[service/characteristic]" or
 * "[service/characteristic/descriptor]" built from UUID strings, and persists it in the
 * "BLEServiceChecker" SharedPreferences file under the given name. The constructor reloads the
 * saved set, addCharacteristic and addDescriptor add keys as items are seen, and isSatisfied then
 * checks that every stored key occurs in a discovered service list. reset clears both the stored
 * value and the in-memory list.
 */
package app.ble.gatt;

import android.content.Context;
import android.content.SharedPreferences;

import app.bluetooth.ble.BleCharacteristic;
import app.bluetooth.ble.BleDescriptor;
import app.bluetooth.ble.BleService;
import app.core.DebugLog;
import text.StringUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Tracks BLE characteristic/descriptor discovery keys persisted in SharedPreferences,
 * and checks whether a discovered service list satisfies a required set of keys.
 */
public class ServiceChecker {

    public String tag;
    public SharedPreferences preferences = null;
    public String key = null;
    public List<String> entries = null;

    /**
     * A key already present is ignored, so addEntry never adds a duplicate; each new key rewrites
     * the whole list, and apply() updates the in-memory preferences at once while writing to disk
     * asynchronously.
     */
    public final void addEntry(String entry) {
        if (entries.contains(entry)) {
            return;
        }
        entries.add(entry);
        SharedPreferences.Editor editor = preferences.edit();
        // With entries [s/c] and [s/c/d], Arrays.toString gives "[[s/c], [s/c/d]]", and the
        // substring below keeps "[s/c], [s/c/d]"; a key must not contain ", " or the constructor's
        // split would cut it in two.
        String str = Arrays.toString(entries.toArray());
        // Stored without the surrounding brackets, entries separated by ", "
        editor.putString(key, str.substring(1, str.length() - 1));
        editor.apply();
    }

    public void addCharacteristic(BleCharacteristic characteristic) {
        if (characteristic == null) {
            DebugLog.logWarnCaller("[BLE]", tag, DebugLog.LogKind.M, "haracteristic is null");
            return;
        }
        addEntry(makeCharacteristicKey(characteristic.service, characteristic));
    }

    public void addDescriptor(BleDescriptor descriptor) {
        if (descriptor == null) {
            DebugLog.logWarnCaller("[BLE]", tag, DebugLog.LogKind.M, "descriptor is null");
            return;
        }
        BleCharacteristic ch = descriptor.getCharacteristic();
        addEntry(makeDescriptorKey(ch.service, ch, descriptor));
    }

    public ServiceChecker(Context context, String prefName) {
        tag = StringUtils.concat("BLEServiceChecker(", prefName, ")");
        preferences = context.getSharedPreferences("BLEServiceChecker", Context.MODE_PRIVATE);
        key = prefName;
        // A missing key yields "", which the isEmpty check skips; splitting "" would otherwise
        // produce one empty entry that no discovered item could ever match.
        String saved = preferences.getString(prefName, "");
        entries = new ArrayList<String>();
        if (!saved.isEmpty()) {
            // Reverses the join in addEntry: "[s/c], [s/c/d]" splits back into "[s/c]" and
            // "[s/c/d]" with their brackets intact.
            String[] parts = saved.split(", ");
            entries.addAll(Arrays.asList(parts));
        }
    }

    public final String makeCharacteristicKey(BleService service, BleCharacteristic ch) {
        return StringUtils.newBuilder("[").append(service.getUuidString()).append("/")
                   .append(ch.getUuidString()).append("]").toString();
    }

    public final String makeDescriptorKey(BleService service, BleCharacteristic ch, BleDescriptor desc) {
        return StringUtils.newBuilder("[").append(service.getUuidString()).append("/")
                   .append(ch.getUuidString()).append("/").append(desc.getUuidString()).append("]").toString();
    }

    /**
     * Removes only this checker's key; other names stored in the same preferences file are
     * untouched.
     */
    public void reset() {
        SharedPreferences.Editor editor = preferences.edit();
        editor.remove(key);
        editor.apply();
        entries.clear();
    }

    /**
     * Computes a difference: starting from a copy of the stored keys, it removes every key the
     * discovered services can produce and returns true only if none remain. Extra discovered items
     * don't matter, and a null or empty list gives false even when no keys are stored.
     */
    public boolean isSatisfied(List<BleService> serviceList) {
        DebugLog.LogKind K = DebugLog.LogKind.M;
        if (serviceList == null || serviceList.size() == 0) {
            DebugLog.logWarnCaller("[BLE]", tag, K, "serviceList is nil");
            return false;
        }

        ArrayList<String> shortage = new ArrayList<String>(entries);
        for (BleService service : serviceList) {
            for (BleCharacteristic ch : service.findCharacteristics(null)) {
                BleDescriptor[] descriptors = ch.findDescriptors(null);
                for (BleDescriptor desc : descriptors) {
                    // ArrayList.remove(Object) drops one occurrence, which clears a key added once
                    // through addEntry.
                    shortage.remove(makeDescriptorKey(service, ch, desc));
                }
                shortage.remove(makeCharacteristicKey(service, ch));
            }
        }
        DebugLog.logVerboseCaller("[BLE]", tag, K, "Shortage:" + shortage);
        shortage.size();
        return shortage.isEmpty();
    }
}
