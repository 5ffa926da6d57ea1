/*
 * Scans for BLE blood-pressure devices with the platform scanner and reports the first advertised
 * name that matches a DeviceModel to the ScanListener. startScan checks BLE support, the adapter
 * and the Bluetooth switch, then startOrStopScan(true) starts a low-latency scan without filters.
 * It also posts a 10-second timeout on the main looper and registers on EventBus, so results
 * arrive through both the platform callback and ScanCallBack events. Both paths end in
 * handleNewScanResult, which stops scanning on a match. The first timeout starts the scan again
 * and the second stops it and reports an error. listener must be set before startScan.
 */
package app.ble.scan;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import app.bond.ScanCallBack;
import app.card.animation.AppLog;
import app.util.ObtarenUtils;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

import java.util.List;

public class BpScanManager {


    /**
     * Static, so every constructor call overwrites the context that all instances use.
     */
    public static Context appContext;

    public ScanListener listener;

    public BluetoothManager bluetoothManager;

    public BluetoothAdapter bluetoothAdapter;

    /**
     * Empty accepts any matching device; otherwise only an advertiser with exactly this address is
     * accepted.
     */
    public String targetAddress = "";

    /**
     * Counts timeouts in the current scan session; it is reset to 0 on a stop and on the final
     * timeout.
     */
    public int scanCount = 0;

    public Handler handler;

    /**
     * getInstance uses double-checked locking, and volatile makes the fully built instance visible
     * to other threads. Only the first caller's context creates it.
     */
    public volatile static BpScanManager instance;

    public static BpScanManager getInstance(Context context) {
        if (instance == null) {
            synchronized (BpScanManager.class) {
                if (instance == null) {
                    instance = new BpScanManager(context);
                }
            }
        }
        return instance;

    }

    /**
     * Fetched again on each startOrStopScan call and kept so the stop path and timeoutTask stop
     * the scan that used scanCallback.
     */
    public BluetoothLeScanner leScanner;

    // 添加一个标志变量，表示是否已经找到符合条件的设备
    public boolean found = false;

    public BpScanManager(Context context) {
        // The application context is kept when there is one, so the static field does not hold on
        // to the caller's own context.
        if (context.getApplicationContext() != null) {
            context = context.getApplicationContext();
        }
        appContext = context;
    }

    /**
     * 扫描结果事件
     *
     * @param data ScanCallBack
     */
    @Subscribe
    public void aieScanResult(ScanCallBack data) {
        AppLog.info("BpNewScanManager", "aieScanResult scanCallBack:" + data);
        if (null != data) {
            ScanResult scanResult = data.scanResult;
            if (scanResult != null) {
                handleNewScanResult(scanResult);
            }
        }

    }

    public ScanCallback scanCallback = new ScanCallback() {
        @Override
        public void onScanResult(int i, ScanResult result) {
            super.onScanResult(i, result);
            handleNewScanResult(result);
        }

        @Override
        public void onBatchScanResults(List<ScanResult> results) {
            // Batched results go only to the superclass and are never matched.
            super.onBatchScanResults(results);
        }

        @Override
        public void onScanFailed(int i) {
            super.onScanFailed(i);
            AppLog.error("BpNewScanManager", "onScanFailed code:" + i);
        }
    };

    /**
     * Results pass three gates: a non-empty device name starting with BLESMART_ in any case, a
     * non-empty name from ObtarenUtils.getDeviceName, and the address and prefix check below.
     */
    public final void handleNewScanResult(ScanResult result) {
        BluetoothDevice device = result.getDevice();

        if (!TextUtils.isEmpty(device.getName())) {

            if (!found && device.getName().toUpperCase().startsWith("BLESMART_")) {
                String parseName = ObtarenUtils.getDeviceName(result, device.getName());
                AppLog.debug("BpNewScanManager", "device.name:" + device.getName() + ", parseName:" + parseName);
                if (TextUtils.isEmpty(parseName)) {
                    AppLog.error("BpNewScanManager", "parseName NULL return");
                    return;
                }

                DeviceModel deviceModel = null;

                // && binds tighter than ||, so this reads (target set, address equal and parsed
                // name starts with "BLESmart_") or (no target and parsed name starts with
                // "BLEsmart_"). Each prefix is compared with case as written.
                if (!targetAddress.equals("") && device.getAddress().equals(targetAddress) && parseName.startsWith("BLESmart_") || targetAddress.equals("") && parseName.startsWith("BLEsmart_")) {
                    // Picks the first DeviceModel whose bleName is a case-insensitive prefix of
                    // parseName. Setting deviceModel to null after each miss leaves it null when
                    // the loop ends without a match.
                    for (int i = 0; i < DeviceModel.values().length; i++) {
                        deviceModel = DeviceModel.values()[i];
                        AppLog.debug("DeviceNameUtils", deviceModel.bleName.toUpperCase() + " -- " + parseName.toUpperCase());
                        if (parseName.toUpperCase().startsWith(deviceModel.bleName.toUpperCase())) {
                            break;
                        }
                        deviceModel = null;
                    }

                    // 标记已经找到符合条件的设备，并停止扫描
                    if (deviceModel != null) {
                        // found is set before the stop, and the stop nulls handler and
                        // bluetoothAdapter, so later results and timeouts do nothing.
                        found = true;
                        startOrStopScan(false);
                        listener.onDeviceFound(device, deviceModel);
                    }
                    // Returning here also drops a candidate whose name matched no model, and
                    // scanning goes on until the timeout.
                    return;
                }
            }
        }

    }

    public final void startScan() {
        //判断是否支持设备
        if (!appContext.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
            AppLog.debug("BpNewScanManager", " scan()  不支持当前设备");
            listener.onError("不支持当前设备");
            return;
        }

        // startOrStopScan does nothing unless both handler and bluetoothAdapter are set, so they
        // are created here first. Every stop nulls them again, so each startScan rebuilds them.
        if (handler == null) {
            handler = new Handler(Looper.getMainLooper());
        }

        if (bluetoothManager == null) {
            bluetoothManager = (BluetoothManager) appContext.getSystemService(Context.BLUETOOTH_SERVICE);
        }
        if (bluetoothAdapter == null) {
            bluetoothAdapter = bluetoothManager.getAdapter();
        }

        AppLog.debug("BpNewScanManager", "scan" + " mBluetoothAdapter:" + bluetoothAdapter);

        if (bluetoothAdapter == null) {
            AppLog.debug("BpNewScanManager", "mBluetoothAdapter == null");
            listener.onError("不支持当前设备");
            AppLog.debug("BpNewScanManager", " scan()  不支持当前设备");
            return;
        }
        // 检查蓝牙是否已开启
        if (!bluetoothAdapter.isEnabled()) {
            AppLog.debug("BpNewScanManager", "mBluetoothAdapter disable ");
            listener.onError("请打开蓝牙开关后重新绑定");
            AppLog.debug("BpNewScanManager", " scan()  请打开蓝牙开关后重新绑定");
            return;
        }
        startOrStopScan(true);
    }


    public final void startOrStopScan(boolean isEnable) {
        // A second stop after an earlier stop or final timeout finds these null and does nothing.
        if (bluetoothAdapter != null && handler != null) {
            leScanner = bluetoothAdapter.getBluetoothLeScanner();
            if (isEnable) {
                // The timeout is posted even when no LE scanner is available, so the error path
                // still runs after 10 seconds.
                handler.postDelayed(timeoutTask, 10 * 1000);
                if (leScanner != null) {
                    ScanSettings.Builder scanSettingBuilder = new ScanSettings.Builder().setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY);//设置扫描方式
                    scanSettingBuilder.setCallbackType(ScanSettings.CALLBACK_TYPE_ALL_MATCHES);
                    scanSettingBuilder.setMatchMode(ScanSettings.MATCH_MODE_STICKY);
                    if (bluetoothAdapter.isOffloadedScanBatchingSupported()) {
                        scanSettingBuilder.setReportDelay(0);
                    }
                    ScanSettings scanSettings = scanSettingBuilder.build();
                    // With null filters every advertisement is reported, and all filtering happens
                    // in handleNewScanResult.
                    leScanner.startScan(null, scanSettings, scanCallback);
                }

                //初始化总线
                EventBus eventBus = EventBus.getDefault();
                // Registered only once however often the scan restarts.
                if (!eventBus.isRegistered(this)) {
                    EventBus.getDefault().register(this);
                }
                AppLog.debug("BpNewScanManager", "startScan device mBLEScanner:" + leScanner);
            } else {
                this.scanCount = 0;

                AppLog.debug("BpNewScanManager", "scanLeDevice()    stopScan   mNewScanCb");
                EventBus.getDefault().unregister(this);
                if (leScanner != null) {
                    leScanner.stopScan(scanCallback);
                }
                handler.removeCallbacks(timeoutTask);

                // Clearing these turns later startOrStopScan calls into no-ops until startScan
                // runs again.
                bluetoothAdapter = null;
                handler = null;
            }
        }
    }

    public Runnable timeoutTask = new Runnable() {
        @Override
        public void run() {
            // Example: the first timeout raises scanCount to 1, which is below 2, so the scan
            // starts again with a new 10 s timer. The second raises it to 2 and ends the session,
            // for about 20 s in all.
            scanCount++;
            if (scanCount < 2) {
                startOrStopScan(true);
                AppLog.debug("BpNewScanManager", "currentTimes :" + scanCount + ",timestamp:" + System.currentTimeMillis());
            } else {
                scanCount = 0;

                EventBus.getDefault().unregister(BpScanManager.this);
                if (leScanner != null) {
                    leScanner.stopScan(scanCallback);
                }
                AppLog.debug("BpNewScanManager", "Time out stop ");

                boolean gpsStatus = true;
                // The GPS provider is checked only below API level S. From S on, gpsStatus stays
                // true and the message depends on the Bluetooth switch alone.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) {
                    gpsStatus = ((LocationManager) appContext.getSystemService(Context.LOCATION_SERVICE)).isProviderEnabled(LocationManager.GPS_PROVIDER);
                    AppLog.debug("BpNewScanManager", "gps status:" + gpsStatus);
                }

                if (gpsStatus) {
                    // With location on, Bluetooth off gives the enable-Bluetooth message;
                    // otherwise the user gets the instruction to put the monitor into pairing
                    // mode.
                    if (!bluetoothAdapter.isEnabled()) {
                        listener.onError("请打开蓝牙开关后重新绑定");
                    } else {
                        listener.onError("请在血压计屏幕没有显示时，长按通信按钮，直到血压计屏幕上显示“P”");
                    }
                } else {
                    listener.onError("请打开位置信息开关后重新绑定");
                }
                // Clearing these makes the next startScan fetch a fresh adapter and handler.
                bluetoothAdapter = null;
                handler = null;
            }
        }
    };

}
