/*
 * Receives BLE scan results from the device-finding SDK and passes both first sightings and later
 * updates of a device to FastBindManager.onDeviceFound, with the manager and Context given at
 * construction.
 */
package app.jalvolio;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.ScanResult;
import android.content.Context;

import com.vivo.aiengine.find.device.sdk.FoundDeviceApi;

// 蓝牙扫描回调类
public class BleScanCallback extends FoundDeviceApi.ScanResultListener {
    public final FastBindManager manager;
    public final Context context;

    public BleScanCallback(FastBindManager manager, Context context) {
        this.manager = manager;
        this.context = context;
    }

    @Override
    public void onBleDeviceUpdate(BluetoothDevice bluetoothDevice, ScanResult scanResult, String extraInfo) {
        // The superclass handler runs first, then the result is forwarded unchanged, so both
        // callbacks get identical handling.
        super.onBleDeviceUpdate(bluetoothDevice, scanResult, extraInfo);
        FastBindManager.onDeviceFound(manager, bluetoothDevice, scanResult, extraInfo, this.context);
    }

    @Override
    public void onFoundBleDevice(BluetoothDevice bluetoothDevice, ScanResult scanResult, String extraInfo) {
        super.onFoundBleDevice(bluetoothDevice, scanResult, extraInfo);
        FastBindManager.onDeviceFound(manager, bluetoothDevice, scanResult, extraInfo, this.context);
    }
}
