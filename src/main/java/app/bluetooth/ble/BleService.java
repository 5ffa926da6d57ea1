/*
 * Wraps one platform GATT service and builds a BleCharacteristic for each of its characteristics;
 * each of those in turn wraps its descriptors and links back here. findCharacteristics selects
 * wrappers by UUID. getUuidString reports the service UUID but swaps in a different UUID for one
 * specific service.
 */
package app.bluetooth.ble;

import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;

import ble.gatt.uuids.ServiceUuids;
import app.core.DebugLog;

import java.util.ArrayList;
import java.util.UUID;

/**
 * This class focuses on GATT service
 */
public class BleService {
    public BluetoothGattService            		service = null;
    /**
     * Filled only by the constructor, one wrapper per platform characteristic, in platform order.
     */
    public ArrayList<BleCharacteristic>     characteristics = null;

    public BleService(BluetoothGattService service) {
        DebugLog.logVerboseCaller("[BLE]", "BLEService", DebugLog.LogKind.M, (service==null)? "null" : String.valueOf(service.getUuid()));
        this.service = service;
        this.characteristics = new ArrayList<BleCharacteristic>();

        if(this.service != null) {
            for (BluetoothGattCharacteristic characteristic : this.service.getCharacteristics()) {
                // A null entry is logged but still wrapped. BleCharacteristic accepts null, and
                // gives that wrapper an empty descriptor list.
                if (characteristic == null) {
                    DebugLog.logWarnCaller("[BLE]", "BLEService", DebugLog.LogKind.M, "characteristic is null.");
                }

                BleCharacteristic gatt = new BleCharacteristic(characteristic, this);
                this.characteristics.add(gatt);
            }
        }
        this.characteristics.size();
    }

    /**
     * Same selection rules as BleCharacteristic.findDescriptors: with no filter, every
     * characteristic is returned in list order; otherwise matches are grouped by filter order, and
     * a UUID repeated in the filter is returned once per repeat.
     */
    public BleCharacteristic[] findCharacteristics(UUID[] filter) {
        ArrayList<BleCharacteristic> charList = new ArrayList<BleCharacteristic>();

        // There is no specified filter
        if (filter == null || filter.length == 0) {
            // Copies the list into an array of exactly its size, so the caller never gets the
            // internal list itself.
            BleCharacteristic[] retval = new BleCharacteristic[characteristics.size()];
            int i = 0;
            for (BleCharacteristic c : characteristics)
                retval[i++] = c;
            return retval;
        } else {
            // Add all characteristics matching filter list
            for (UUID f : filter) {
                for (BleCharacteristic c : this.characteristics) {
                    // Matching uses the characteristic's own UUID string, compared ignoring case.
                    if (f.toString().equalsIgnoreCase(c.getUuidString()))
                        charList.add(c);
                }
            }
        }

        // Convert types
        return charList.toArray(new BleCharacteristic[0]);
    }

    public String getUuidString() {
        UUID uuid = this.service.getUuid();

        UUID temp = ServiceUuids.MEMBER_SERVICE_FE4A;
        // When the service UUID equals ServiceUuids.MEMBER_SERVICE_FE4A, the string of
        // ServiceUuids.VENDOR_SERVICE_ECBE3980 is reported instead. Every other UUID is returned
        // as is.
        if (uuid.compareTo(temp) == 0) {
            uuid = ServiceUuids.VENDOR_SERVICE_ECBE3980;
        }

        return uuid.toString();
    }
}
