/*
 * Drives one Bluetooth session with a blood-pressure monitor, either to bind it or to pull stored
 * readings from it. initConnection builds a DeviceSession for targetMac, passes it a scan and
 * connection configuration, and writes the mode flag. The rest is a chain of callbacks: connection
 * state, then product index, then device settings, then selectMeasurement, then one
 * vitalDataListener call per record, then the completion filter. On completion the reader either
 * writes the clock back or stores and reports the collected readings. Every step shares the
 * singleton's mutable fields, and every error is routed by mode to bindListener or syncListener.
 */
package app.ble.scan;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import app.jalvolio.BpDataManager;
import app.card.animation.AppLog;
import app.store.SharedPrefUtil;
import app.util.ObtarenUtils;
import cn.com.elvodor.omronplus.vivo.dao.BpDbData;
import app.bluetooth.ble.BleDevice;
import app.bluetooth.ble.BleManager;
import app.core.DebugLog;
import app.core.ErrorInfo;
import app.ble.manager.OhqBleDevice;
import ogsc.stp.CalendarHolder;
import ogsc.stp.StpCallback;
import app.ble.callbacks.BundleCallback;
import app.ble.callbacks.BundleHandler;
import app.ble.callbacks.FilterCallback;
import app.ble.callbacks.ResultCallback;
import app.ble.callbacks.StringCallback;
import app.device.session.DeviceSession;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.stream.Collectors;

/**
 * 血压计 OGSC 蓝牙连接与数据同步管理
 */
public class BpOgscManager {

    private static final String TAG = "BpOgscManager";

    /**
     * Process-wide singleton created lazily by getInstance; volatile so the double-checked lock in
     * getInstance sees a fully built object.
     */
    public static volatile BpOgscManager instance;

    /**
     * Chooses the flag written in initConnection and which listener receives errors. It also
     * decides whether completion saves readings to the database or hands a filtered list to
     * syncListener; it must be set before initConnection.
     */
    public ConnectMode mode;
    public Context context;
    public BleManager bleManager;
    public StpCallback ogscSession;
    /**
     * Must be non-null before initConnection: it is used to look up the remote device, to build
     * the stored sequence-number key, and to match the disconnect broadcast.
     */
    public String targetMac; // 当前连接的血压计macAddress地址
    /**
     * Cleared at the start of each selectMeasurement, filled by vitalDataListener, and read by the
     * completion filter; in Sync mode that filter replaces it with a new filtered list.
     */
    public ArrayList<HashMap<String, String>> measurementList = new ArrayList<>();
    /**
     * Loaded from preferences in initConnection, sent to the device in selectMeasurement, then
     * overwritten by every received record. The last value is persisted at completion, so the next
     * session resumes after it.
     */
    public int sequenceNo = 0;
    /**
     * Slot number; part of the preference key and of the bundle keys, and reported back through
     * onDataSaved.
     */
    public int measurementNo = 1;// 号位
    public String productIndex = ""; // 产品索引
    /**
     * Supplies model (used for the dual-slot check and stored records) and modelCode (memory-map
     * folder name and the two codes that skip the sequence request); must be set before
     * initConnection.
     */
    public DeviceModel deviceInfo; //型号信息
    public BindListener bindListener;
    public SyncListener syncListener;
    /**
     * Set true once the completion filter takes the final path, so a later state-1 callback is no
     * longer reported as "连接失败".
     */
    public boolean disconnected = false;

    public BpOgscManager(Context context) {
        // Keeps the application context when one exists, so the singleton does not hold an
        // Activity.
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
    }

    /**
     * Only the first call's context is used; later calls return the existing instance and ignore
     * their argument.
     */
    public static BpOgscManager getInstance(Context context) {
        if (instance == null) {
            synchronized (BpOgscManager.class) {
                if (instance == null) {
                    instance = new BpOgscManager(context);
                }
            }
        }
        return instance;
    }

    // 绑定回调接口
    public interface BindListener {
        void onDataSaved(String mac, String productIndex, int measurementNo);
        void onStatus(String msg);
        void onError(String error);
        /**
         * Called only for the four dual-slot models in Bind mode, with the device-setting bundle
         * in place of an automatic slot selection.
         */
        void onSettingsReceived(Bundle bundle); // 提供设备信息以便绑定
    }

    // 同步回调接口
    public interface SyncListener {
        /**
         * Receives the readings left after BpResultSaver filtering, with the product index
         * reported by the device.
         */
        void onDataReady(ArrayList<HashMap<String, String>> list, String productIndex);
        void onError(String error);
    }

    // 初始化蓝牙连接并读取设置
    public final void initConnection() {
        //读取单双号位和序列号
        sequenceNo = (int) SharedPrefUtil.get(context, "sqnumber" + targetMac.replace(":", "") + measurementNo + ObtarenUtils.getMemberId(context), 0);
        // The sequence number read just above uses the key "sqnumber" + targetMac with colons
        // removed + measurementNo + member id, defaulting to 0. A reader for slot 1 and member "m"
        // therefore reads "sqnumber" + bare mac + "1m". It is the same key the completion filter
        // writes.
        bleManager = BleManager.getInstance(context);
        AppLog.error("BpGoscManager","sequenceNo值读取之前====="+sequenceNo);

        // 根据 mac 创建设备会话
        String mac = targetMac;
        DebugLog.logVerboseCaller("[OHQ]", "OHQBleManager", DebugLog.LogKind.S, mac);
        BleManager controller = bleManager;
        BluetoothAdapter adapter = controller.getAdapter();
        BluetoothDevice device;
        // Each stage below passes null forward instead of throwing: no adapter gives no device,
        // which gives no BleDevice, then no OhqBleDevice, and session stays null. Each miss is
        // logged.
        if (adapter == null) {
            DebugLog.logErrorCaller("[BLE]", "BLEManager", DebugLog.LogKind.M, "bluetoothAdapter is null");
            device = null;
        } else {
            device = adapter.getRemoteDevice(mac);
        }
        BleDevice bleDevice;
        if (device != null) {
            bleDevice = BleDevice.create(device, device.getName(), 0L, controller.handler);
        } else {
            bleDevice = null;
        }
        OhqBleDevice ohqDevice;
        if (bleDevice != null) {
            ohqDevice = OhqBleDevice.getInstance(bleDevice, bleManager.context);
        } else {
            DebugLog.logVerboseCaller("[OHQ]", "OHQBleManager", DebugLog.LogKind.M, "not found the device :" + mac);
            ohqDevice = null;
        }
        DebugLog.logVerboseCaller("[OHQ]", "OHQBleManager", DebugLog.LogKind.E, ohqDevice);
        DeviceSession session = null;
        // Session construction is serialized on the DeviceSession class lock.
        synchronized (DeviceSession.class) {
            DebugLog.logVerboseCaller("[OGSC]", "OGSCDeviceCreator", DebugLog.LogKind.S, 0, ", ", ohqDevice);
            if (ohqDevice == null) {
                DebugLog.logErrorCaller("[OGSC]", "OGSCDeviceCreator", DebugLog.LogKind.M, "illegal argument");
            } else {
                session = new DeviceSession(ohqDevice);
            }
        }
        ogscSession = session;

        Bundle definitionFolderPath = new Bundle();
        // 获取文件夹的地址
        String deviceCode = deviceInfo.modelCode;
        String memoryMapPath = context.getFilesDir() + "/Memory_Map/" + deviceCode;
        File file = new File(memoryMapPath);
        // If this model's folder is absent, the whole Memory_Map tree is deleted and re-extracted
        // from the bundled Memory_Map.zip. Extraction errors are only printed, and the path is
        // passed on regardless.
        if (!file.exists()) {
            // 如果不存在，就解压
            try {
                ObtarenUtils.deleteRecursively(new File(context.getFilesDir() + "/Memory_Map"));
                ObtarenUtils.unzipToDirectory(context.getAssets().open("Memory_Map.zip"), context.getFilesDir() + "");
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        definitionFolderPath.putString("wlpDefinitionFolderPath", memoryMapPath);
        definitionFolderPath.putInt("bleScanRunTimeout", 10000);//蓝牙扫描运行超时时间
        definitionFolderPath.putBoolean("bleOsMessageFromBluetooth", false);
        definitionFolderPath.putInt("bleServerBreakTimeout", 2000);//蓝牙通信断链超时时间
        definitionFolderPath.putInt("bleScanBreakTimeout", 2000);//蓝牙扫描断链超时时间
        definitionFolderPath.putInt("bleWakeLockForScanTimeout", 0);//扫描期间需要从唤醒到休眠的时间
        definitionFolderPath.putBoolean("bleCANSServerEnabled", true);// CANS BLE蓝牙
        definitionFolderPath.putBoolean("bleWakeLockForScan", true);//扫描期间保持运行
        definitionFolderPath.putInt("bleParallelConnectionLimit", 1);//蓝牙连接限制
        definitionFolderPath.putInt("bleScanReportInterval", 60000);//蓝牙扫描报告间隔
        definitionFolderPath.putInt("bleConnectionLimit", 1);//蓝牙连接受限制，处于连接中状态最大数量
        definitionFolderPath.putBoolean("bleCTSServerEnabled", false);//CTS BLE蓝牙
        definitionFolderPath.putInt("bleScanRunPollingInterval", 5000);//蓝牙扫描运行轮询间隔，5秒
        definitionFolderPath.putInt("bleScanMode", 2);
        definitionFolderPath.putInt("bleScanRunTimeoutScreenOff", 1200000);//扫描运行超时关屏状态
        // Hands the definition folder and scan/connection settings to the session before any data
        // is exchanged.
        ogscSession.readDeviceSetting(definitionFolderPath);
        Bundle bundle = new Bundle();
        bundle.putBoolean("bleEnableTracking", false);
        // Turns off tracking in the global BleDevice configuration for later operations.
        BleDevice.updateConfig(bundle);

        // 绑定模式写 0x1	; 测量模式写 0x0
        if (mode == ConnectMode.Bind) {
            ogscSession.writeData(0x1, new byte[]{0x0, 0x0, 0x0, 0x0, 0x0, 0x0, 0x0, 0x0, 0x0, 0x0, 0x0, 0x0, 0x0, 0x0, 0x0, 0x0}, 30, connectStateListener);
        } else {
            ogscSession.writeData(0x0, new byte[]{0x0, 0x0, 0x0, 0x0, 0x0, 0x0, 0x0, 0x0, 0x0, 0x0, 0x0, 0x0, 0x0, 0x0, 0x0, 0x0}, 30, connectStateListener);
        }
    }

    // 蓝牙连接状态监听
    public ResultCallback connectStateListener = new ResultCallback() {
        @Override
        public void onResult(int oldState, int newState, int reason, ErrorInfo errorInfo) {
            // Success is detected as an empty description. Code 0, any unmapped code, and
            // 0x20000000E outside Bind mode all map to "" and take the state branch.
            String message = describeError(errorInfo.errorCode);
            AppLog.info("onConnectStateChange ", "errMsg=" + message+"; errorInfo isSuccess =" +errorInfo.isEmptyCode()+";errorInfo code = "+errorInfo.errorCode);
            AppLog.info("onConnectStateChange message=null","i="+oldState+"--"+"i1="+newState+"--"+"i2="+reason);
            if (!"".equals(message)) {
                if (mode == ConnectMode.Bind) {
                    bindListener.onError(message);
                } else {
                    syncListener.onError(message);
                }
            } else {
                // State 3 is logged as connected; only then is productIndexListener registered, so
                // the product-index step always follows a successful connection.
                if (3 == newState) {
                    AppLog.error("connect", "连接成功");
                    if (mode == ConnectMode.Bind) {
                        bindListener.onStatus("蓝牙通信中");
                    }
                    ogscSession.setNotification(productIndexListener);
                }
                // State 2 only reports progress, and only in Bind mode.
                if (2 == newState) {
                    AppLog.error("connect", "接続処理中");
                    if (mode == ConnectMode.Bind) {
                        bindListener.onStatus("蓝牙连接中，请稍后");
                    }
                }
                // State 1 is logged as a disconnect. It counts as a failure only while
                // disconnected is false, that is, before the completion filter has finished.
                if (1 == newState) {
                    AppLog.error("connect 1", "切断");
                    if (!disconnected) {
                        if (mode == ConnectMode.Bind) {
                            bindListener.onError("连接失败");
                        } else {
                            syncListener.onError("连接失败");
                        }
                    }
                }
            }
        }
    };

    // 产品索引监听
    public StringCallback productIndexListener = new StringCallback() {
        @Override
        public void deliver(String productIndex, ErrorInfo errorInfo) {
            // Second step of the chain; on success it stores the index and requests the device
            // settings.
            String message = describeError(errorInfo.errorCode);
            AppLog.error("BleTest", "onGetProductIndex errorInfo : " + message);
            if (!"".equals(message)) {
                if (mode == ConnectMode.Bind) {
                    bindListener.onError(message);
                } else {
                    syncListener.onError(message);
                }
            } else {
                // Stored for use in the database records, in onDataSaved and in onDataReady.
                BpOgscManager.this.productIndex = productIndex;
                //获取设备信息
                ogscSession.readCharacteristic(deviceSettingListener);
            }
        }
    };

    //获取设备信息
    public BundleCallback deviceSettingListener = new BundleCallback() {
        @Override
        public void deliver(Bundle bundle, ErrorInfo errorInfo) {
            String message = describeError(errorInfo.errorCode);
            AppLog.error("BleTest", "onGetDeviceSetting errorInfo : " + message);
            if (!"".equals(message)) {
                if (mode == ConnectMode.Bind) {
                    bindListener.onError(message);
                } else {
                    syncListener.onError(message);
                }
            } else {
                // The four model strings listed below are treated as dual-slot; every other model
                // goes straight to slot 1.
                String deviceType = deviceInfo.model;
                AppLog.error("BleTest", "deviceType = " + deviceType + "---" + deviceInfo);
                //双号位设备
                if (deviceType.equals("HEM-8732K") || deviceType.equals("HEM-8732T") || deviceType.equals("J735") || deviceType.equals("J738")) {
                    if (mode == ConnectMode.Bind) {
                        AppLog.error("BleTest", "onGetDeviceSetting 进入绑定流程");
                        // In Bind mode this path does not call selectMeasurement; the listener
                        // receives the settings bundle instead.
                        bindListener.onSettingsReceived(bundle);
                    } else {
                        AppLog.error("BleTest", "onGetDeviceSetting 双号位 进入同步流程，同步 " + measurementNo + " 号位数据");
                        // Sync mode on a dual-slot model reads the slot already stored in
                        // measurementNo.
                        selectMeasurement(measurementNo);
                    }
                } else { // 单号位设备 直接选择1号位
                    AppLog.error("BleTest", "readBpOgscData 单号位 进入同步流程");
                    // Single-slot models always use slot 1, in both modes, which also overwrites
                    // measurementNo.
                    selectMeasurement(1);
                }
            }
        }
    };

    //选择号位
    public void selectMeasurement(int measurementNo) {
        // The parameter shadows the field; the field is updated first because the listeners read
        // it later.
        AppLog.error("BleTest", "选择的号位是 " + measurementNo + "号位");
        this.measurementNo = measurementNo;
        Bundle bundle1 = null;
        //绑定的时候。不需要下面
        if (mode != ConnectMode.Bind) {
            AppLog.error("BleTest","同步 选择的号位是 " + measurementNo + "号位");
            if (!deviceInfo.modelCode.equals("HEM-7600T-SH3BK") && !deviceInfo.modelCode.equals("HEM-7600T_W-SH3W")) {
                bundle1 = new Bundle();
                Bundle contents = new Bundle();
                Bundle intermediate = new Bundle();
                contents.putString("data", sequenceNo + "");
                contents.putInt("exponent", 0);
                contents.putInt("unit", 0);
                intermediate.putBundle("1011", contents);
                bundle1.putBundle("" + this.measurementNo, intermediate);
                AppLog.error("VitalData：bundle1=", bundle1.toString());
            }
        }
        // Cleared so records from an earlier read are not reported again.
        measurementList.clear();
        ArrayList<Integer> arrayList = new ArrayList<>();
        arrayList.add(this.measurementNo);
        // Requests only the chosen slot; records stream to vitalDataListener and the end of the
        // transfer goes to vitalDataCompletedListener.
        ogscSession.writeCharacteristic(arrayList, bundle1, vitalDataListener, vitalDataCompletedListener);
    }

    //收到的数据
    public BundleHandler vitalDataListener = new BundleHandler() {
        @Override
        public void handle(Bundle bundle, ErrorInfo errorInfo) {
            String message = describeError(errorInfo.errorCode);
            AppLog.error("BleTest", "onGetVitalData errorInfo : " + message);
            AppLog.error("aassdd","---执行了回调---");
            if (!"".equals(message)) {
                if (mode == ConnectMode.Bind) {
                    bindListener.onError(message);
                } else {
                    syncListener.onError(message);
                }
            } else {
                AppLog.error("VitalData get date=", bundle.toString());
                AppLog.error("VitalData get error=", errorInfo.toString());
                // The record sits under the slot number as a string key. The local sequenceNo
                // shadows the field and is copied to it at once, so the field ends up holding the
                // last record's value.
                Bundle intermediate = bundle.getBundle(measurementNo + "");
                int totalNo = 0;
                int ordinalNo = 0;
                int sequenceNo = 0;
                totalNo = intermediate.getInt("totalNo");
                ordinalNo = intermediate.getInt("ordinalNo");
                sequenceNo = intermediate.getInt("sequenceNo");
                BpOgscManager.this.sequenceNo = sequenceNo;
                AppLog.error("get bundle1 =", "totalNo = " + totalNo + "//" + "ordinalNo = " + ordinalNo + "//" + "sequenceNo = " + sequenceNo);
                // Only records carrying endDate become readings; others only advance sequenceNo.
                if (intermediate.containsKey("endDate")) {
                    String date = intermediate.getString("endDate");
                    // Assumes a 14-digit yyyyMMddHHmmss string and reshapes it to "yyyy-MM-dd
                    // HH:mm:ss" by fixed substring positions.
                    String formattedTime = date.substring(0, 4) + "-" + date.substring(4, 6) + "-" + date.substring(6, 8) + " " + date.substring(8, 10) + ":" + date.substring(10, 12) + ":" + date.substring(12, 14);
                    AppLog.error("endDate", "onGetVitalData Time : " + formattedTime);

                    HashMap<String, String> dataMap = new HashMap<>();
                    // Items 0001, 0002, 0003, 0006 and 0008 are read unconditionally; only 0007 is
                    // optional.
                    long systolic = intermediate.getBundle("0001").getLong("measurement");
                    long diastolic = intermediate.getBundle("0002").getLong("measurement");
                    long pulse = intermediate.getBundle("0003").getLong("measurement");
                    long arrhythmiaFlg = intermediate.getBundle("0006").getLong("measurement");

                    // Defaults to 0 when the record has no 0007 entry.
                    long bmFlg = 0L;
                    if (intermediate.containsKey("0007")) {
                        Bundle bmBundle = intermediate.getBundle("0007");
                        bmFlg = bmBundle.getLong("measurement");
                    }

                    long cwsFlg = intermediate.getBundle("0008").getLong("measurement");

                    dataMap.put("measureTime", formattedTime); // 测量时间
                    dataMap.put("systolic", systolic + ""); // 收缩压value
                    dataMap.put("diastolic", diastolic + ""); // 舒张压value
                    dataMap.put("pulse", pulse + ""); // 脉率value
                    dataMap.put("arrhythmiaFlg", arrhythmiaFlg + ""); // 心跳节律不齐标志
                    dataMap.put("bmFlg", bmFlg + ""); // 体动标志
                    // The stored flag is inverted: a device value of 0 becomes "1", and any other
                    // value becomes "0".
                    dataMap.put("cwsFlg", cwsFlg == 0 ? "1" : "0");
                    measurementList.add(dataMap);
                    AppLog.error("保存了一条数据", "");
                }
            }
        }
    };

    //获取完成接口回调
    public FilterCallback vitalDataCompletedListener = new FilterCallback() {
        @Override
        public int filter(Bundle bundle, CalendarHolder calendarHolder, boolean requestSetting, ErrorInfo errorInfo) {
            // Called when the slot transfer ends. It runs in one of two ways, depending on whether
            // the session asks for settings to be written.
            final String message = describeError(errorInfo.errorCode);
            AppLog.error("BleTest", "onGetVitalDataCompleted errorInfo : " + message);
            if (bundle !=null ){
                AppLog.error("VitalDataCompleted", bundle.toString());
            }
            if (!"".equals(message)) {
                if (mode == ConnectMode.Bind) {
                    bindListener.onError(message);
                } else {
                    syncListener.onError(message);
                }
            } else {
                // When requested, the phone's current time is written back as yyyyMMddHHmmss under
                // item 1001 of key "0". In Bind mode on dual-slot models, the same time is also
                // written under item 1005 of the slot's key.
                if (requestSetting) {
                    Bundle bundle1 = new Bundle();
                    Bundle bundleItemEntry = new Bundle();
                    Bundle temporaryBundle = new Bundle();
                    // 传当前时间过去
                    Date nowTime = new Date();
                    SimpleDateFormat dateFormatSecond = new SimpleDateFormat("yyyyMMddHHmmss");
                    temporaryBundle.putString("data", dateFormatSecond.format(nowTime));
                    temporaryBundle.putInt("exponent", 0);
                    temporaryBundle.putInt("unit", 0);
                    bundleItemEntry.putBundle("1001", temporaryBundle);
                    bundle1.putBundle("0", bundleItemEntry);
                    if (mode == ConnectMode.Bind) {
                        String deviceType = deviceInfo.model;
                        if (deviceType.equals("HEM-8732K") || deviceType.equals("HEM-8732T") || deviceType.equals("J735") || deviceType.equals("J738")) {
                            Bundle temporaryBundle1 = new Bundle();
                            Bundle anotherItemEntry = new Bundle();
                            anotherItemEntry.putString("data", dateFormatSecond.format(nowTime));
                            anotherItemEntry.putInt("exponent", 0);
                            anotherItemEntry.putInt("unit", 0);
                            temporaryBundle1.putBundle("1005", anotherItemEntry);
                            bundle1.putBundle(measurementNo + "", temporaryBundle1);
                        }
                    }
                    AppLog.error("结束获取VitalDataCompleted=", bundle1.toString());
                    // Only the settings write happens on this path; readings are stored or
                    // reported on a later call with requestSetting false.
                    ogscSession.writeDeviceSetting(bundle1);
                } else {
                    // Set before anything else, so the disconnect that follows completion is not
                    // reported as "连接失败".
                    disconnected = true;
                    //标记当前的序号值
                    SharedPrefUtil.put(BpOgscManager.this.context, "sqnumber" + targetMac.replace(":", "") + measurementNo + ObtarenUtils.getMemberId(BpOgscManager.this.context), sequenceNo);
                    if (mode == ConnectMode.Bind) { // 保存数据
                        // In Bind mode every collected reading becomes a BpDbData row for this
                        // member, mac, product index, model and slot, marked as not uploaded.
                        for (int i = 0; i < measurementList.size(); i++) {
                            final HashMap<String, String> dataMap = measurementList.get(i);
                            BpDbData data = new BpDbData();
                            data.setServerId("");
                            data.setMemberId(ObtarenUtils.getMemberId(context));
                            data.setDeviceMac(targetMac);
                            data.setDeviceDigitalId(productIndex);
                            data.setDeviceType(deviceInfo.model);
                            data.setUserIndex(measurementNo + "");
                            data.setSystolic(dataMap.get("systolic"));
                            data.setDiastolic(dataMap.get("diastolic"));
                            data.setPulse(dataMap.get("pulse"));
                            data.setCwsFlg(dataMap.get("cwsFlg"));
                            data.setBmFlg(dataMap.get("bmFlg"));
                            data.setArrhythmiaFlg(dataMap.get("arrhythmiaFlg"));
                            data.setMeasureTime(dataMap.get("measureTime"));
                            data.setUploadTime("1900-01-01 00:00:00");
                            data.setIsUploaded("0");
                            // Rows that BpDbData.isDuplicate matches are skipped, so rereading the
                            // same records adds no copies.
                            if (!BpDbData.isDuplicate(data)) {
                                data.save();
                            }
                        }
                        // onDataSaved is reported only after BpDataManager.syncAll calls back.
                        BpDataManager.syncAll(context, new BpDataManager.SyncDoneCallback() {
                            @Override
                            public void onDone() {
                                bindListener.onDataSaved(targetMac, productIndex,measurementNo);
                            }
                        });
                    } else {
                        // Keeps only the readings for which BpResultSaver, built with this
                        // manager, returns true; the field then refers to the filtered list.
                        measurementList = (ArrayList)measurementList.stream()
                                .filter(new BpResultSaver(BpOgscManager.this))
                                .collect(Collectors.toList());

                        // The filtered list is delivered only after syncAll calls back.
                        BpDataManager.syncAll(context, new BpDataManager.SyncDoneCallback() {
                            @Override
                            public void onDone() {
                                // 数据回调
                                syncListener.onDataReady(measurementList, productIndex);
                            }
                        });
                    }
                }
            }
            // Returns 0 on every path.
            return 0;
        }
    };

    // 蓝牙断开广播
    public final BroadcastReceiver disconnectReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Reacts to ACL disconnect-requested or disconnected broadcasts for the target device
            // only; other devices and actions are ignored.
            String action = intent.getAction();
            if (BluetoothDevice.ACTION_ACL_DISCONNECT_REQUESTED.equals(action) || BluetoothDevice.ACTION_ACL_DISCONNECTED.equals(action)) {
                BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                AppLog.info(TAG,"收到回调啦！！"+(device != null ? device.getAddress() : "NULL") + ", targetMac:" + targetMac + ", action:" + action);
                AppLog.info(TAG,"收到回调啦！！"+(device != null ? device.getAddress() : "NULL") + ", targetMac:" + targetMac + ", action:" + action);
                if (device != null) {
                    String recMac = device.getAddress();
                    AppLog.info(TAG,"收到回调啦！！" + "mDeviceMac = " + targetMac + ", recMac:" + recMac+"--"+TextUtils.equals(targetMac, recMac));
                    // TextUtils.equals compares null-tolerantly, so a null targetMac never matches
                    // a real address.
                    if (TextUtils.equals(targetMac, recMac)) {
                        AppLog.error(TAG,"相同的mac,连接拒绝了");
                        AppLog.info(TAG,"相同的mac,连接拒绝了  ");
                        // On a matching disconnect it asks the session for the product index
                        // again, then unregisters itself, so it acts on one matching event per
                        // registration.
                        ogscSession.getProductIndex();
                        BpOgscManager.this.context.unregisterReceiver(disconnectReceiver);
                    }
                }
            }
        }
    };

    //获取描述信息
    public String describeError(long errorInfo) {
        // Maps session error codes to user-facing messages; any code not listed yields "", which
        // every caller treats as success.
        String info = "";
        if (0x01 == errorInfo) {
            info = "OGSC内部检测错误";
        } else if (0x02 == errorInfo) {
            info = "方法参数错误";
        } else if (0x09 == errorInfo) {
            info = "内存映射定义异常";
        } else if (0x0A == errorInfo) {
            info = "校验和错误";
        } else if (0x0B == errorInfo) {
            info = "设定更新Index写入失败 ";
        } else if (0x0C == errorInfo) {
            info = "数据读取失败";
        } else if (0x0D == errorInfo) {
            info = "数据异常";
        } else if (0x0F == errorInfo) {
            info = "内存映射获取失败";
        } else if (0x10 == errorInfo) {
            info = "无效的方法调用";
        } else if (0x12 == errorInfo) {
            info = "序列异常";
        } else if (0x14 == errorInfo) {
            info = "无法接受方法执行";
        } else if (0x100000001L == errorInfo
                || 0x100000002L == errorInfo
                || 0x100000004L == errorInfo
                || 0x100000006L == errorInfo) {
            info = "设备通信响应错误";
        } else if (0x100000008L == errorInfo) {
            info = "方法参数错误";
        } else if (0x100000009L == errorInfo || 0x10000000AL == errorInfo) {
            info = "WL命令（设备异常）";
        } else if (0x10000000BL == errorInfo) {
            info = "OGSC内部检测错误";
        } else if (0x10000000CL == errorInfo) {
            info = "方法调用错误";
        } else if (0x200000001L == errorInfo) {
            info = "Bluetooth未对应";
        } else if (0x200000002L == errorInfo) {
            info = "Bluetooth功能OFF";
        } else if (0x200000003L == errorInfo) {
            info = "方法调用错误";
        } else if (0x200000004L == errorInfo) {
            info = "方法参数错误";
        } else if (0x200000006L == errorInfo) {
            info = "发生意外的切断";
        } else if (0x200000007L == errorInfo) {
            info = "重复连接错误";
        } else if (0x200000008L == errorInfo) {
            info = "设备认证错误（认证失败）";
        } else if (0x200000009L == errorInfo) {
            info = "设备认证错误（不是初次通信模式）";
        } else if (0x20000000AL == errorInfo) {
            info = "设备认证错误（不是初次通信模式）";
        } else if (0x20000000BL == errorInfo) {
            info = "由于用户取消而导致的设备加密失败";
        } else if (0x20000000DL == errorInfo) {
            info = "未加密导致的通信错误";
        } else if (0x20000000EL == errorInfo) {
            // Stopped scanning is an error only in Bind mode; in Sync mode this code falls through
            // as "" and the callback takes the success branch.
            if (mode == ConnectMode.Bind) {
                info = "扫描停止";
            }
        } else if (0x20000000FL == errorInfo) {
            info = "OGSC内部检测错误";
        } else if (0x200000011L == errorInfo) {
            info = "扫描超时";
        } else if (0x200000012L == errorInfo) {
            info = "连接超时";
        } else if (0x200000013L == errorInfo) {
            info = "通信准备超时";
        } else if (0x200000014L == errorInfo) {
            info = "系统通信超时";
        } else if (0x200000021L == errorInfo) {
            info = "服务搜索超时";
        } else if (0x200000022L == errorInfo) {
            info = "服务信息不足";
        } else if (0x200000023L == errorInfo) {
            info = "GATT通信回呼异常";
        } else if (0x3000000E0L == errorInfo
                || 0x3000000E1L == errorInfo
                || 0x3000000E2L == errorInfo
                || 0x3000000E3L == errorInfo
                || 0x3000000E4L == errorInfo
                || 0x3000000E5L == errorInfo
                || 0x3000000E7L == errorInfo) {
            info = "设备通信请求错误";
        }
        return info;
    }

    // 连接模式
    public enum ConnectMode {
        /**
         * Bind pairs the device and saves readings locally; Sync returns the filtered readings
         * through syncListener.
         */
        Bind, Sync
    }

}
