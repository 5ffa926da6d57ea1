package ble.gatt.callback;

import app.core.ErrorInfo;

/**
 * Receives the link state changes of a BleDevice: 16 disconnected, 32 connecting, 48 connected,
 * 64 disconnecting.
 */
public interface BleEventListener {
    void onBleEvent(int previousState, int state, int reason, ErrorInfo result);
}
