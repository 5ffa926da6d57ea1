// Stand-in for the vendor's scan SDK (com.vivo.aiengine.find.device.sdk), which no registry serves:
// the abstract entry point whose implementation is the project's scan.impl.ScanTriggerImpl.
package com.vivo.aiengine.find.device.sdk;

import android.content.Context;

import java.util.List;

import scan.impl.ScanTriggerImpl;
import scan.model.BleScanFilter;
import scan.model.ScanResultCallback;
import scan.model.WifiScanFilter;

public abstract class ScanTrigger {
    public static ScanTrigger instance;

    /** One process-wide trigger on the application context. */
    public static synchronized ScanTrigger create(Context context) {
        if (instance == null) {
            instance = new ScanTriggerImpl(context.getApplicationContext());
        }
        return instance;
    }

    public abstract void addBleScanConfig(List<BleScanFilter> filters, ScanResultCallback callback);

    public abstract void addWifiScanConfig(List<WifiScanFilter> filters, ScanResultCallback callback);

    public abstract void removeBleScanConfig(ScanResultCallback callback);

    public abstract void removeWifiScanConfig(ScanResultCallback callback);

    public abstract void quitScan();

    public abstract void triggerBleScan(long duration);

    public abstract void triggerWifiScan(long duration);

    public abstract void triggerBleAndWifiScan(long duration);
}
