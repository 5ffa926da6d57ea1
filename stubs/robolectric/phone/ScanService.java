/*
 * Stand-in for the phone's system scan service (package com.vivo.aiengine), which this machine lacks: a plain
 * stand-in under Robolectric (a test source, as it drives Robolectric's shadows). It keeps the BLE scan configs
 * that apps register through the scan SDK's ScanTrigger, scans with the phone's Bluetooth LE scanner while it holds
 * any, and hands each advertisement that matches a config (its service UUID and minimum RSSI) to the registering
 * app's found-device service (FoundDeviceService.ACTION) as IFoundDevice.onDevice. Wi-Fi triggers are not offered.
 */
package phone;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.os.ParcelUuid;
import android.os.RemoteException;

import com.vivo.aiengine.find.device.sdk.FoundDeviceService;
import com.vivo.aiengine.find.device.sdk.IFoundDevice;
import com.vivo.aiengine.find.device.sdk.IScanTrigger;
import com.vivo.aiengine.find.device.sdk.MessageCallback;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.Robolectric;

public class ScanService extends IScanTrigger.Stub {
    public static final String PACKAGE = "com.vivo.aiengine";

    private final Context context;
    /** The BLE scan configs each app registered, by package. */
    public final Map<String, JSONArray> bleConfigs = new HashMap<>();
    private final Map<String, IFoundDevice> apps = new HashMap<>();
    private long round;
    private final ScanCallback scanner = new ScanCallback() {
        @Override
        public void onScanResult(int callbackType, ScanResult result) {
            found(result);
        }
    };

    private ScanService(Context context) {
        this.context = context;
    }

    /** Installs the service's package on the phone and answers the SDK's bind by its action. */
    public static ScanService install(Application app) {
        PackageInfo info = new PackageInfo();
        info.packageName = PACKAGE;
        info.versionCode = 1;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = PACKAGE;
        shadowOf(app.getPackageManager()).installPackage(info);
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        ScanService service = new ScanService(app);
        Intent bind = new Intent("com.vivo.aiengine.finddevice.sdk.TRIGGER_SCAN_SERVICE").setPackage(PACKAGE);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind, new ComponentName(PACKAGE, ScanService.class.getName()), service);
        return service;
    }

    @Override
    public synchronized void request(String packageName, String action, Bundle args, MessageCallback callback) throws RemoteException {
        boolean done = false;
        if ("ACTION_REGISTER_BLE_TRIGGER".equals(action)) {
            try {
                bleConfigs.put(packageName, new JSONObject(args.getString("k_ble_config_change")).getJSONArray("ble_scan_config"));
                done = true;
            } catch (JSONException e) {
                done = false;
            }
        } else if ("ACTION_UNREGISTER_BLE_TRIGGER".equals(action)) {
            done = bleConfigs.remove(packageName) != null;
        }
        rescan();
        reply(callback, done);
    }

    @Override
    public synchronized void triggerScan(String packageName, int scanType, long duration, MessageCallback callback) throws RemoteException {
        rescan();
        reply(callback, !bleConfigs.isEmpty());
    }

    @Override
    public void quitScan(String packageName, MessageCallback callback) throws RemoteException {
        reply(callback, true);
    }

    private static void reply(MessageCallback callback, boolean done) throws RemoteException {
        Bundle result = new Bundle();
        result.putBoolean("K_RESULT_BOOL", done);
        callback.onComplete(result);
    }

    /** Scans while any config is held; each new scan is a new round of results. */
    private void rescan() {
        BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner().stopScan(scanner);
        if (!bleConfigs.isEmpty()) {
            round = System.currentTimeMillis();
            BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner().startScan(scanner);
        }
    }

    synchronized void found(ScanResult result) {
        for (Map.Entry<String, JSONArray> app : bleConfigs.entrySet()) {
            for (int i = 0; i < app.getValue().length(); i++) {
                JSONObject config = app.getValue().optJSONObject(i);
                List<ParcelUuid> uuids = result.getScanRecord() == null ? null : result.getScanRecord().getServiceUuids();
                if (uuids != null && uuids.contains(ParcelUuid.fromString(config.optString("uuid")))
                        && result.getRssi() >= config.optInt("min_rssi", -127)) {
                    deliver(app.getKey(), result, config);
                    break;
                }
            }
        }
    }

    /** Hands the result to the app's found-device service, bound by its action as the system does. */
    private void deliver(String packageName, ScanResult result, JSONObject config) {
        try {
            IFoundDevice app = apps.get(packageName);
            if (app == null) {
                Intent intent = new Intent(FoundDeviceService.ACTION).setPackage(packageName);
                ResolveInfo service = context.getPackageManager().resolveService(intent, 0);
                if (service == null) {
                    return;
                }
                Class<? extends Service> type = Class.forName(service.serviceInfo.name).asSubclass(Service.class);
                app = (IFoundDevice) Robolectric.buildService(type, intent).create().get().onBind(intent);
                apps.put(packageName, app);
            }
            Bundle bundle = new Bundle();
            bundle.putInt("type", 1);
            bundle.putParcelable("device", result.getDevice());
            bundle.putParcelable("scan_result", result);
            bundle.putString("config_json", config.toString());
            bundle.putLong("timestamp", round);
            app.onDevice(bundle);
        } catch (ClassNotFoundException | RemoteException e) {
            throw new IllegalStateException(e);
        }
    }
}
