/*
 * Wraps one platform GATT descriptor and keeps a back-link to the BleCharacteristic that created
 * it. The UUID string and the value are read from the platform object on each call, and the value
 * comes back as a copy.
 */
package app.bluetooth.ble;

import android.bluetooth.BluetoothGattDescriptor;

import app.core.DebugLog;
import app.ipc.BinaryUtils;

import java.util.UUID;

/**
 * This class focuses on GATT's Descriptors
 */
public class BleDescriptor {
    public BluetoothGattDescriptor         descriptor = null;
    public BleCharacteristic        		characteristic = null;

    /**
     * The descriptor must be non-null, because its UUID is read here for logging before anything
     * is stored.
     */
    public BleDescriptor(BluetoothGattDescriptor descriptor, BleCharacteristic characteristic) {
        DebugLog.logVerboseCaller("[BLE]", "BLEDescriptor", DebugLog.LogKind.M, String.valueOf(descriptor.getUuid()));
        this.descriptor = descriptor;
        this.characteristic = characteristic;
    }

    public BluetoothGattDescriptor getDescriptor() {
        UUID uuid = this.descriptor.getUuid();
        return this.descriptor;
    }

    public BleCharacteristic getCharacteristic() {
        UUID uuid = this.descriptor.getUuid();
        return this.characteristic;
    }

    public String getUuidString() {
        UUID uuid = this.descriptor.getUuid();
        return this.descriptor.getUuid().toString();
    }

    public byte[] getValue() {
        UUID uuid = this.descriptor.getUuid();
        byte[] retval = this.descriptor.getValue();
        UUID uuid2 = this.descriptor.getUuid();
        BinaryUtils.bytesToHex(retval);

        // A copy keeps callers from changing the platform's stored bytes, and the result is null
        // when no value is held.
        return (retval != null)? retval.clone() : null;
    }

}
