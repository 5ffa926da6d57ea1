/*
 * Starts one BLE service scan on a background thread after a three-second pause, using the
 * OgscScanManager's BleManager and its scanListener. A missing listener stops the run before any
 * scan. Otherwise the listener's callback in the shared scanners map is reused or a new
 * ScanCallbackHandler is built, and startScan runs for the given service UUIDs with the argument
 * 20. Lookup, start and registration all happen under that map's lock.
 */
package app.ble.scan;

import android.os.Bundle;

import app.callbacks.Disposable;
import ble.gatt.callback.ResponseCallback;
import app.ble.manager.BleManager;
import app.ble.manager.ScanCallbackHandler;
import app.core.BundleUtils;
import app.core.DebugLog;
import app.core.ErrorInfo;
import app.ipc.BinaryUtils;

import java.util.Arrays;
import java.util.List;

public class BleScanThread extends Thread {


    public final OgscScanManager scanner;
    public final String[] serviceUuids;

    public BleScanThread(OgscScanManager ogscScanManager, String[] serviceUuids) {
        this.scanner = ogscScanManager;
        this.serviceUuids = serviceUuids;
    }

    @Override
    public void run() {
        super.run();
        try {
            // An interrupt during the 3000 ms pause is only printed, and the scan still goes
            // ahead.
            Thread.sleep(3000);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }

        BleManager bleManager = scanner.bleManager;
        String[] serviceUuids = this.serviceUuids;

        Bundle bundle = new Bundle();
        Disposable scanListener = scanner.scanListener;
        Bundle[] bundles = {bundle};

        DebugLog.logVerboseCaller(
                "[OHQ]", "OHQBleManager", DebugLog.LogKind.S,
                null,
                ",", serviceUuids,
                ",", bundles,
                ",", 20,
                ",", scanListener);

        // Without a listener no callback can be keyed or built, so the method returns before
        // touching the scanner.
        if (scanListener == null) {
            DebugLog.logErrorCaller(
                    "[OHQ]", "OHQBleManager", DebugLog.LogKind.M,
                    "scanListener is null");
            BinaryUtils.createUint32Format(8);
            return;
        }

        List<Bundle> scanExtras = null;

        // 复制扫描附加参数
        if (bundles != null) {
            // The extras list holds one empty Bundle, deep-copied so the handler never shares the
            // local instance.
            scanExtras = BundleUtils.deepCopyList(Arrays.asList(bundles));
        }

        ErrorInfo errorInfo;
        // Holding the lock across get, startScan and put keeps two threads using the same listener
        // from each building and storing a handler.
        synchronized (bleManager.scanners) {
            ResponseCallback scanCallback = bleManager.scanners.get(scanListener);
            if (scanCallback == null) {
                scanCallback = new ScanCallbackHandler(bleManager, scanListener, scanExtras);
            }
            errorInfo = bleManager.bleScanner.startScan(null, serviceUuids, 20, scanCallback);
            // The handler is stored only when startScan returns an empty error code, so a newly
            // built handler whose scan failed is not kept.
            if (errorInfo.isEmptyCode()) {
                bleManager.scanners.put(scanListener, scanCallback);
            }
        }

        DebugLog.logVerboseCaller(
                "[OHQ]", "OHQBleManager", DebugLog.LogKind.E,
                errorInfo);

    }

}
