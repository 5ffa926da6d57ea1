/*
 * Holds the BLE layer's shared parts: the application context, access to the adapter and a handler
 * on a dedicated HandlerThread on which BleDevice delivers its listener calls. The single instance
 * is created on the first getInstance call and used by BleScanner and BleDevice. postEvent turns a
 * scan timeout into the end of that caller's scan.
 */
package app.bluetooth.ble;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;

import app.ble.gatt.BleScanObject;
import ble.gatt.callback.ResponseCallback;

/**
 * The BLE layer's holder: the application context, the Bluetooth adapter and the handler on
 * which BleDevice reports to its listeners.
 */
public class BleManager {
    public static BleManager instance;

    public Context context;
    public Handler handler;

    public interface ScanResultListener {
        void onScanResult(BluetoothDevice device, int rssi, byte[] scanRecord);
    }

    public static class ScanSession {
        public BleManager manager;

        public static class ScanListener implements BleScanObject.ScanTimeoutListener {
            public ScanSession owner;
        }
    }

    public BleManager(Context context) {
        // The application context is preferred when there is one.
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        HandlerThread thread = new HandlerThread("BLEManagerHandler");
        thread.start();
        handler = new Handler(thread.getLooper());
    }

    public static synchronized BleManager getInstance(Context context) {
        if (instance == null) {
            instance = new BleManager(context);
        }
        return instance;
    }

    public BluetoothAdapter getAdapter() {
        BluetoothManager manager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
        // Null when the Bluetooth system service is unavailable, which BleScanner.startScan
        // reports as 1.
        return manager != null ? manager.getAdapter() : null;
    }

    // A scan that timed out ends with error 0x11 (scan timeout).
    public static void postEvent(BleManager manager, String event, Object[] args) {
        // Only this event is acted on; args[0] must be the scan's ResponseCallback, and any other
        // event is ignored.
        if ("EVT_SCAN_TIMEOUT".equals(event)) {
            BleScanObject.stopScan((ResponseCallback) args[0], 0x11);
        }
    }
}
