/*
 * Runs one platform LE scan for any number of callers and hands every result to BleScanObject.
 * startScan checks the callback and the adapter, registers a BleScanObject keyed by the callback,
 * can schedule its timeout on the scan handler, and starts the platform scanner only when none is
 * running. stopScan ends one caller's scan and stops the platform scanner once no BleScanObject
 * remains registered. Each advertisement passes through onScanResult, which pulls out the local
 * name and manufacturer data before BleScanObject.onDeviceFound receives it. The scanning flag,
 * guarded by this object's monitor, records whether the platform scan is active.
 */
package app.bluetooth;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.ScanFilter;
import android.content.Context;
import android.os.Bundle;

import app.ble.gatt.BleScanObject;
import app.ble.gatt.ScanTimeoutTask;
import app.bluetooth.ble.BleManager;
import app.core.ErrorInfo;
import app.ipc.BinaryUtils;
import ble.gatt.callback.ResponseCallback;

import java.io.UnsupportedEncodingException;
import java.util.Arrays;
import java.util.List;

/**
 * One platform LE scan shared by every registered BleScanObject; each scan ends by its own
 * timeout (0x11), by stopScan (0x0E) or by an error.
 */
public class BleScanner implements BleManager.ScanResultListener, app.ble.gatt.BleScanner.ScanResultCallback {
    /**
     * Created on first getInstance call and reused afterwards; the Context given then is the one
     * every later call uses.
     */
    public static BleScanner instance;
    /**
     * Static and shared by all instances, so startScan reads it under the BleScanner.class lock.
     */
    public static final Bundle config = new Bundle();

    public Context context;
    public List<ScanFilter> defaultScanFilters = null;
    /**
     * Platform results come back to this object through the ScanResultCallback it implements.
     */
    public app.ble.gatt.BleScanner scanner = new app.ble.gatt.BleScanner.NewScanner(this);
    public boolean scanning = false;

    static {
        config.putInt("bleScanMode", 2);
    }

    public BleScanner(Context context) {
        this.context = context;
    }

    public static synchronized BleScanner getInstance(Context context) {
        if (instance == null) {
            instance = new BleScanner(context);
        }
        return instance;
    }

    /**
     * Returns the code 0 once the scan is registered; the outcome of the scan itself reaches the
     * callback through BleScanObject.
     */
    public synchronized ErrorInfo startScan(String[] addresses, String[] names, int timeoutSec, ResponseCallback callback) {
        if (callback == null) {
            // Rejected with 4 before anything is registered or scheduled, since scan objects are
            // keyed by the callback.
            return BinaryUtils.createUint33Format(4);
        }
        BluetoothAdapter adapter = BleManager.getInstance(context).getAdapter();
        if (adapter == null) {
            // Gives 1 when BleManager finds no adapter and 2 when the adapter is off; neither case
            // registers a scan object.
            return BinaryUtils.createUint33Format(1);
        }
        if (!adapter.isEnabled()) {
            return BinaryUtils.createUint33Format(2);
        }
        BleScanObject scanObject = new BleScanObject(callback, addresses, names);
        // A timeoutSec of 0 or less schedules no timeout, so that scan runs until stopScan or an
        // error.
        if (timeoutSec > 0) {
            BleManager.ScanSession session = new BleManager.ScanSession();
            session.manager = BleManager.getInstance(context);
            BleManager.ScanSession.ScanListener listener = new BleManager.ScanSession.ScanListener();
            listener.owner = session;
            scanObject.timeoutTask = new ScanTimeoutTask(scanObject, listener);
            // The multiplication is done in long, so a large timeoutSec cannot overflow int; for
            // example 30 seconds posts the task 30000 ms later.
            BleScanObject.getScanHandler().postDelayed(scanObject.timeoutTask, timeoutSec * 1000L);
        }
        synchronized (BleScanObject.class) {
            // A second startScan with the same callback replaces the earlier entry in the map.
            BleScanObject.scanObjects.put(callback, scanObject);
        }
        // Later callers only add their scan object; the running platform scan already serves them.
        if (!scanning) {
            int scanMode;
            synchronized (BleScanner.class) {
                scanMode = config.getInt("bleScanMode");
            }
            scanner.startScan(adapter, defaultScanFilters, scanMode);
            scanning = true;
        }
        return BinaryUtils.createUint33Format(0);
    }

    public synchronized void stopScan(ResponseCallback callback) {
        // Ends this callback's scan with 0x0E, then checks whether any scan object is still
        // registered.
        BleScanObject.stopScan(callback, 0x0E);
        boolean idle;
        synchronized (BleScanObject.class) {
            idle = BleScanObject.scanObjects.isEmpty();
        }
        // The platform scan keeps running while another caller's scan object remains.
        if (idle && scanning) {
            scanner.stopScan(BleManager.getInstance(context).getAdapter());
            scanning = false;
        }
    }

    /**
     * Splits the advertising data into its local name ("localName") and manufacturer specific
     * data ("MSD", company id first).
     */
    @Override
    public void onScanResult(BluetoothDevice device, int rssi, byte[] scanRecord) {
        Bundle extras = new Bundle();
        int index = 0;
        // Walks the advertising structures, each a length byte, a type byte and length minus 1
        // data bytes. For bytes 05 09 41 42 43 44 at index 0: length 5, type 0x09, data holds the
        // 4 bytes from index 2 to 5, and the next structure starts at index 6.
        while (scanRecord != null && index + 1 < scanRecord.length) {
            int length = scanRecord[index] & 0xFF;
            // A zero length marks the padding after the last structure, and a length reaching past
            // the end marks a truncated structure; parsing stops at either.
            if (length == 0 || index + length >= scanRecord.length) {
                break;
            }
            int type = scanRecord[index + 1] & 0xFF;
            byte[] data = Arrays.copyOfRange(scanRecord, index + 2, index + 1 + length);
            // Both name types are stored under the same key, so a later name structure replaces an
            // earlier one.
            if (type == 0x08 || type == 0x09) {
                try {
                    extras.putString("localName", new String(data, "UTF-8"));
                } catch (UnsupportedEncodingException e) {
                    extras.putString("localName", new String(data));
                }
            } else if (type == 0xFF) {
                // The data still starts with the company id bytes.
                extras.putByteArray("MSD", data);
            }
            index += length + 1;
        }
        // The full raw record is passed on together with the parsed extras.
        BleScanObject.onDeviceFound(device, rssi, scanRecord, extras, context);
    }
}
