package ble.gatt.callback;

import app.bluetooth.ble.BleCharacteristic;
import app.core.ErrorInfo;

/**
 * Receives a BleDevice's notifications and read results, and the results of its other GATT
 * requests as events (EVT_ON_WRITE_CHARACTERISTIC, EVT_ON_SET_NOTIFICATION, EVT_ON_MTU_CHANGED,
 * EVT_ON_DESCRIPTOR_CHANGED, EVT_ON_WRITE_DESCRIPTOR).
 */
public interface CharacteristicListener {
    void onCharacteristicChanged(BleCharacteristic characteristic, byte[] value, ErrorInfo result);

    void onGattEvent(String event, Object[] args);
}
