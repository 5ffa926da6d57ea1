/*
 * Receives whether a BLE scan configuration started and only logs that flag; the manager passed in
 * is not kept.
 */
package app.jalvolio;

import app.card.animation.AppLog;
import scan.model.ScanResultCallback;

public class BleScanTrigger implements ScanResultCallback {
    public BleScanTrigger(FastBindManager fastBindManager) {
    }

    @Override
    public void onResult(boolean isStartedScan) {
        AppLog.info("FastBindManager", "ScanTrigger addBleScanConfig b:" + isStartedScan);
    }
}
