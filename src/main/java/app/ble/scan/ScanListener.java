/*
 * Receives the result of a scan: either a matched device with its DeviceModel, or a message to
 * show the user.
 */
package app.ble.scan;

import android.bluetooth.BluetoothDevice;

public interface ScanListener {

    void onDeviceFound(BluetoothDevice bluetoothDevice, DeviceModel deviceModel);

    void onError(String msg);
}
