/*
 * Wraps one platform GATT characteristic together with its owning BleService and a BleDescriptor
 * wrapper for each of its descriptors, built once when the object is constructed. Lookups go
 * through findDescriptors, which selects wrappers by UUID, while getProperties and getValue read
 * straight from the wrapped platform object. Each descriptor wrapper keeps a back-link to this
 * object, so the service, characteristic and descriptor layers can be walked in either direction.
 */
package app.bluetooth.ble;

import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;

import app.core.DebugLog;
import app.ipc.BinaryUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * This class focuses on GATT's Characteristics
 */
public class BleCharacteristic {
    /**
     * Platform object being wrapped; when the constructor gets null, the descriptor list is left
     * empty.
     */
    public BluetoothGattCharacteristic     characteristic = null;
    public BleService              		service = null;
    /**
     * Filled only by the constructor, in the order the platform reports descriptors, with one
     * wrapper per non-null descriptor.
     */
    public ArrayList<BleDescriptor>        descriptors = null;

    public BleCharacteristic(BluetoothGattCharacteristic characteristic, BleService service) {
        DebugLog.logVerboseCaller("[BLE]", "BLECharacteristic", DebugLog.LogKind.M, (characteristic==null)? "null" : String.valueOf(characteristic.getUuid()));
        this.characteristic = characteristic;
        this.service = service;
        this.descriptors = new ArrayList<BleDescriptor>();

        if(this.characteristic != null) {
            List<BluetoothGattDescriptor> gattDescriptors = this.characteristic.getDescriptors();
            for (BluetoothGattDescriptor gattDescriptor : gattDescriptors) {
                // Null entries are logged and skipped, because BleDescriptor's constructor reads
                // the UUID of the descriptor it is given.
                if( gattDescriptor == null ) {
                    DebugLog.logWarnCaller("[BLE]", "BLECharacteristic", DebugLog.LogKind.M, "descriptor is null.");
                    continue;
                }

                BleDescriptor descriptor = new BleDescriptor(gattDescriptor, this);
                this.descriptors.add(descriptor);
            }
        }
        this.descriptors.size();

    }


    /**
     * Returns descriptors whose UUID appears in the filter, grouped by filter order and then by
     * list order, or every descriptor when the filter is null or empty.
     */
    public BleDescriptor[] findDescriptors(UUID[] filter) {
        ArrayList<BleDescriptor> decriptorList = new ArrayList<BleDescriptor>();

        // There is no specified filter
        if (filter == null || filter.length == 0) {
            // The whole list is used in this case, and it is converted into a new array at the
            // end.
            decriptorList = this.descriptors;
        } else {
            // Add all descriptors matching filter list
            for (UUID f : filter) {
                for (BleDescriptor c : this.descriptors) {
                    // UUIDs are compared as strings, ignoring case. A UUID listed twice in the
                    // filter adds its matches twice: a filter of {X, X} against one descriptor X
                    // returns two entries.
                    if (f.toString().equalsIgnoreCase(c.getUuidString()))
                        decriptorList.add(c);
                }
            }
        }

        // Convert types
        return decriptorList.toArray(new BleDescriptor[0]);
    }


    public int getProperties() {
        // The platform's property bitmask is returned without change.
        int properties = this.characteristic.getProperties();
        if(this.characteristic != null) {
            UUID uuid = this.characteristic.getUuid();
        }
        String strValue = Integer.toHexString(properties);
        return properties;
    }
    public String getUuidString() { return this.characteristic.getUuid().toString(); }

    public byte[] getValue() {
        byte[] retval = this.characteristic.getValue();
        BinaryUtils.bytesToHex(retval);

        // A copy is returned so callers cannot change the array held by the platform object. The
        // result is null when the platform holds no value.
        return (retval != null)? retval.clone() : null;
    }

}
