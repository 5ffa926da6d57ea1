/*
 * Turns BLE scan results into a bind or a data-sync run against one device and reports each step
 * to the widget. The scan listener moves onto the main-looper handler, compares the found device
 * with the stored MAC, then calls syncDataFromDevice or bindDevice. Both methods arm a 60-second
 * task on that handler, load the shared BpOgscManager singleton with a listener, mode and target,
 * then call initConnection. The listener callbacks cancel pending handler work, update the status
 * in the shared WidgetState singleton and post BondEvent messages on the default EventBus.
 * clearBindInfo wipes the stored link, tokens and saved readings.
 */
package app.jalvolio;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import app.bond.BondEvent;
import app.bond.BondStatus;
import app.bond.NewAlvaNexData;
import app.ble.scan.BpOgscManager;
import app.ble.scan.DeviceModel;
import app.ble.scan.ScanListener;
import app.card.animation.AppLog;
import app.store.SharedPrefUtil;
import app.util.ObtarenUtils;
import cn.com.elvodor.omronplus.vivo.WidgetApplication;
import cn.com.elvodor.omronplus.vivo.dao.BpDbData;
import org.greenrobot.eventbus.EventBus;
import org.litepal.crud.DataSupport;
import text.StringUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Objects;

public class DeviceManager {
    /**
     * Bound to the main looper, so posted work runs on the UI thread.
     * removeCallbacksAndMessages(null) on it clears everything queued, including a pending timeout
     * task and any scan callbacks not yet run.
     */
    public Handler handler = new Handler(Looper.getMainLooper());
    private DeviceManager() {}

    /**
     * Holder idiom: the single instance is created when this nested class is first touched; the
     * private constructor keeps other code from making more.
     */
    public static class DeviceManagerHolder {
        public static DeviceManager instance = new DeviceManager();
    }

    /**
     * The manager argument is only null-checked. Callers pass a MAC as the first value and a model
     * name as the second; commit writes synchronously on the calling thread.
     */
    public static void saveBindInfo(DeviceManager deviceManager, String name, String value) {
        Objects.requireNonNull(deviceManager);
        Context applicationContext = WidgetApplication.instance.getApplicationContext();
        AppLog.debug("BindDevUtil", StringUtils.startMessage("BindDevUtil saveConnMacAndName bindMac:").append(ObtarenUtils.maskString(name)).append(", bindName:").append(value).toString());
        SharedPreferences.Editor edit = applicationContext.getSharedPreferences("NAME", Context.MODE_PRIVATE).edit();
        edit.putString("P_MAC", name);
        edit.putString("P_NAME", value);
        edit.commit();
    }

    /**
     * Matching ignores case. Null is returned for a null or empty name, a name without the
     * "BLESMART_" prefix, or no matching model. Otherwise the first DeviceModel in declaration
     * order whose bleName is a prefix wins. So if one model's bleName is a prefix of another's,
     * the shorter must be declared later or it shadows the longer.
     */
    public DeviceModel identifyDeviceType(String bleName) {
        if (!TextUtils.isEmpty(bleName) && bleName.toUpperCase().startsWith("BLESMART_")) {
            AppLog.debug("DeviceManager", bleName);
            for (int i = 0; i < DeviceModel.values().length; i++) {
                DeviceModel deviceModel = DeviceModel.values()[i];
                AppLog.debug("DeviceManager", deviceModel.bleName.toUpperCase() + " -- " + bleName.toUpperCase());
                if (bleName.toUpperCase().startsWith(deviceModel.bleName.toUpperCase())) {
                    return deviceModel;
                }
            }
        }
        return null;
    }

    /**
     * Cleared by both scan callbacks once the scan reports back.
     */
    public boolean bindingInProgress = false;

    public void bindDevice(DeviceModel model, String address) {
        AppLog.info("DeviceManager", StringUtils.startMessage("bindDevice start mac:").append(ObtarenUtils.maskString(address)).toString());
        // 60000 ms is a 60-second guard. Every bind callback except onStatus clears the handler
        // queue, which cancels this task once the device answers.
        handler.postDelayed(BindTimeoutTask.INSTANCE, 60000L);
        BpOgscManager instance = BpOgscManager.getInstance(WidgetApplication.instance.getApplicationContext());
        BpOgscManager.BindListener listener = new BpOgscManager.BindListener() {
            @Override
            public void onError(String msg) {
                AppLog.info("DeviceManager", "bindDevice onFail msg:" + msg);
                handler.removeCallbacksAndMessages(null);
                // -2 marks a failed bind. The error text travels as the event's second argument.
                WidgetState.WidgetStateHolder.instance.status = -2;
                EventBus.getDefault().post(new BondEvent(model.model, msg, WidgetState.WidgetStateHolder.instance.status));
                ObtarenUtils.trackEvent(WidgetApplication.instance, "widgetBTstate002", "DeviceManager");
            }

            @Override
            public void onDataSaved(String mac, String id, int user) {
                AppLog.info("DeviceManager", StringUtils.startMessage("bindDevice onBindSuccess mac:").append(ObtarenUtils.maskString(mac)).append(", serialId:").append(id).append(", userIndex:").append(user).toString());
                handler.removeCallbacksAndMessages(null);
                // 3 marks a completed bind. The MAC, model, serial id, user index and the current
                // time in milliseconds are then persisted for later syncs.
                WidgetState.WidgetStateHolder.instance.status = 3;
                EventBus.getDefault().post(new BondEvent(model.model, null, WidgetState.WidgetStateHolder.instance.status));
                saveBindInfo(DeviceManager.this, mac, model.model);
                SharedPrefUtil.put(WidgetApplication.instance.getApplicationContext(), "BINDING_DEVICE_TYPE", model.model);
                SharedPrefUtil.put(WidgetApplication.instance.getApplicationContext(), "BINDING_DEVICE_ID", id);
                SharedPrefUtil.put(WidgetApplication.instance.getApplicationContext(), "USER_INDEX", Integer.valueOf(user));
                SharedPrefUtil.put(WidgetApplication.instance.getApplicationContext(), "LAST_GET_DATA", Long.valueOf(System.currentTimeMillis()));
                ObtarenUtils.trackEvent(WidgetApplication.instance, "widgetBTstate001", "DeviceManager");
            }

            @Override
            public void onStatus(String status) {
                AppLog.info("DeviceManager", "bindDevice onBindState state:" + status);
            }

            @Override
            public void onSettingsReceived(Bundle bundle) {
                // Cancels the bind timeout first. The parsing is posted to the main-looper
                // handler, so the WidgetState writes and the event happen on the UI thread.
                handler.removeCallbacksAndMessages(null);
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        AppLog.info("DeviceManager", StringUtils.startMessage("bindDevice onCheckSerialId devSetting:").append(bundle).toString());
                        // Expects one sub-bundle per user slot, under keys "1" and "2", each
                        // holding a "1005" sub-bundle with a "data" string.
                        String index1 = bundle.getBundle("1").getBundle("1005").getString("data");
                        String index2 = bundle.getBundle("2").getBundle("1005").getString("data");
                        AppLog.info("DeviceManager", "bindDevice onCheckSerialId index1,index2:" + index1 + ", " + index2);
                        // one flag per user slot: "1" when the slot's value is not "0"
                        boolean firstSlotSet = !index1.equals("0");
                        // Worked example: index1 "0" and index2 "7" give "01"; both non-zero give
                        // "11"; both "0" give "00".
                        String indexFlags = (firstSlotSet ? "1" : "0") + (!index2.equals("0") ? "1" : "0");
                        AppLog.info("DeviceManager", "bindDevice onCheckSerialId ont_two:" + indexFlags);
                        // 5 tells listeners that the user slots were read. indexFlags and
                        // deviceType are kept in WidgetState so the choice can be made after the
                        // event.
                        WidgetState.WidgetStateHolder.instance.status = 5;
                        WidgetState.WidgetStateHolder.instance.deviceType = model.model;
                        WidgetState.WidgetStateHolder.instance.indexFlags = indexFlags;
                        EventBus.getDefault().post(new BondEvent(model.model, indexFlags, WidgetState.WidgetStateHolder.instance.status));
                    }
                });
            }
        };
        // Every field is set before initConnection, so the connection starts with this model,
        // mode, listener and target. Bind always uses measurementNo 1. Because the manager is a
        // singleton, a later bind or sync overwrites these fields.
        instance.deviceInfo = model;
        instance.measurementNo = 1;
        instance.bindListener = listener;
        instance.mode = BpOgscManager.ConnectMode.Bind;
        instance.disconnected = false;
        instance.targetMac = address;
        instance.initConnection();
    }

    /**
     * An empty measurementMode skips the per-user mode write on success; the scan path passes ""
     * here.
     */
    public void syncDataFromDevice(DeviceModel model, String address, String measurementMode) {
        AppLog.info("DeviceManager", "syncDataFromDevice start mac:" + address);
        // Same 60-second guard as binding. Status 31 is published at once, before any connection
        // is attempted.
        handler.postDelayed(SyncTimeoutTask.INSTANCE, 60000L);
        WidgetState.WidgetStateHolder.instance.status = 31;
        EventBus.getDefault().post(new BondEvent(model.model, null, WidgetState.WidgetStateHolder.instance.status));
        // Read once at start and used as the manager's measurementNo for this sync.
        int userIndex = ObtarenUtils.getUserIndex(WidgetApplication.instance.getApplicationContext());
        BpOgscManager instance = BpOgscManager.getInstance(WidgetApplication.instance.getApplicationContext());
        BpOgscManager.SyncListener listener = new BpOgscManager.SyncListener() {
            @Override
            public void onError(String reason) {
                AppLog.info("DeviceManager", "syncDataFromDevice onFail msg:" + reason);
                handler.removeCallbacksAndMessages(null);
                // -3 marks a failed sync.
                WidgetState.WidgetStateHolder.instance.status = -3;
                EventBus.getDefault().post(new BondEvent(model.model, reason, WidgetState.WidgetStateHolder.instance.status));
                ObtarenUtils.trackEvent(WidgetApplication.instance, "widgetBTstate004", "DeviceManager");
            }

            @Override
            public void onDataReady(ArrayList<HashMap<String, String>> data, String id) {
                AppLog.info("DeviceManager", "syncDataFromDevice onSyncResult list:" + data);
                handler.removeCallbacksAndMessages(null);
                // 4 marks a successful sync. The device type and id are rewritten so they match
                // the device that just answered.
                WidgetState.WidgetStateHolder.instance.status = 4;
                EventBus.getDefault().post(new BondEvent(model.model, null, WidgetState.WidgetStateHolder.instance.status));
                SharedPrefUtil.put(WidgetApplication.instance.getApplicationContext(), "BINDING_DEVICE_TYPE", model.model);
                SharedPrefUtil.put(WidgetApplication.instance.getApplicationContext(), "BINDING_DEVICE_ID", id);
                if (!TextUtils.isEmpty(measurementMode)) {
                    // The key combines "UserData" with the user index as read at callback time.
                    SharedPrefUtil.put(WidgetApplication.instance.getApplicationContext(), StringUtils.keyWithIndex("UserData", ObtarenUtils.getUserIndex(WidgetApplication.instance.getApplicationContext())), measurementMode);
                }
                ObtarenUtils.trackEvent(WidgetApplication.instance, "widgetBTstate003", "DeviceManager");
                // Only the newest reading, the last list entry, is forwarded. With three entries,
                // index 2 supplies the systolic and diastolic strings. A null or empty list posts
                // no NewAlvaNexData.
                if (data != null && data.size() > 0) {
                    String systolic = data.get(data.size() - 1).get("systolic");
                    EventBus.getDefault().post(new NewAlvaNexData(systolic, data.get(data.size() - 1).get("diastolic")));
                }
            }
        };
        instance.deviceInfo = model;
        instance.measurementNo = userIndex;
        instance.syncListener = listener;
        instance.mode = BpOgscManager.ConnectMode.Sync;
        instance.disconnected = false;
        instance.targetMac = address;
        instance.initConnection();
    }

    public ScanListener scanCallback = new ScanListener() {
        @Override
        public void onError(final String reason) {
            // Scan results are posted to the main-looper handler, so they are serialized with the
            // timeout tasks and state writes.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    AppLog.info("DeviceManager", StringUtils.startMessage("scanOmrondevice onFailure errMsg:").append(reason).append(", widgetStatus:").append(WidgetState.WidgetStateHolder.instance.status).toString());
                    handler.removeCallbacksAndMessages(null);
                    // Only a failure while status is 1 becomes -1 with a stored message. In any
                    // other state the status is left alone, so a failure does not overwrite a bind
                    // or sync already under way.
                    if (WidgetState.WidgetStateHolder.instance.status == 1) {
                        WidgetState.WidgetStateHolder.instance.status = -1;
                        EventBus.getDefault().post(new BondEvent(null, reason, WidgetState.WidgetStateHolder.instance.status));
                        WidgetState.WidgetStateHolder.instance.errorMessage = reason;
                    }
                    bindingInProgress = false;
                }
            });
        }

        @Override
        public void onDeviceFound(BluetoothDevice bluetoothDevice, DeviceModel deviceModel) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    bindingInProgress = false;
                    // An empty stored MAC means no earlier device was kept.
                    String connectedMac = ObtarenUtils.getConnectedMac(WidgetApplication.instance.getApplicationContext());
                    AppLog.info("DeviceManager", StringUtils.startMessage("scanOmrondevice BluetoothDevice name:").append(bluetoothDevice.getName()).append(" ,OmronDeviceType:").append(deviceModel).append(", lastBond mac : ").append(ObtarenUtils.maskString(connectedMac)).toString());
                    handler.removeCallbacksAndMessages(null);
                    // An empty stored MAC or one equal to the found address proceeds; any other
                    // address is rejected below. Within it, a system-bonded device with a stored
                    // MAC is re-saved and synced. Any other case, such as a bonded device with an
                    // empty stored MAC, goes to a fresh bind with status 2.
                    if (TextUtils.isEmpty(connectedMac) || TextUtils.equals(connectedMac, bluetoothDevice.getAddress())) {
                        if (bluetoothDevice.getBondState() == BluetoothDevice.BOND_BONDED && !TextUtils.isEmpty(connectedMac)) {
                            saveBindInfo(DeviceManager.this, bluetoothDevice.getAddress(), deviceModel.model);
                            syncDataFromDevice(deviceModel, bluetoothDevice.getAddress(), "");
                        } else {
                            WidgetState.WidgetStateHolder.instance.status = 2;
                            bindDevice(deviceModel, bluetoothDevice.getAddress());
                        }
                        // Published after the branch. On the sync path status is already 31, so
                        // the event sent by syncDataFromDevice is repeated; on the bind path
                        // status is 2.
                        EventBus.getDefault().post(new BondEvent(deviceModel.model, null, WidgetState.WidgetStateHolder.instance.status));
                        return;
                    }
                    AppLog.info("DeviceManager", "not last bond device, return");
                    // A different device from the stored one sets -1 and posts a fixed user-facing
                    // message rejecting a second device.
                    WidgetState.WidgetStateHolder.instance.status = -1;
                    EventBus.getDefault().post(new BondEvent(deviceModel.model, "不能同时绑定多款设备，请在运动健康解除绑定", WidgetState.WidgetStateHolder.instance.status));
                }
            });
        }
    };

    /**
     * Blanks the stored MAC and name, tokens, member id, image and auth time, and resets status to
     * 0. It then deletes every BpDbData row through LitePal on the calling thread and posts
     * BondStatus. The BINDING_DEVICE_TYPE, BINDING_DEVICE_ID and USER_INDEX keys are not touched
     * here.
     */
    public void clearBindInfo(Context context) {
        AppLog.debug("BindDevUtil", "BindDevUtil clearNexConnDev");
        SharedPreferences.Editor edit = context.getSharedPreferences("NAME", Context.MODE_PRIVATE).edit();
        edit.putString("P_MAC", "");
        edit.putString("P_NAME", "");
        edit.commit();
        SharedPrefUtil.put(context, "ACCESS_TOKEN", "");
        SharedPrefUtil.put(context, "REFRESH_TOKEN", "");
        SharedPrefUtil.put(context, "MEMBER_ID", "");
        SharedPrefUtil.put(context, "MEMBER_IMAGE", "");
        SharedPrefUtil.put(context, "AUTH_TIME", "");
        WidgetState.WidgetStateHolder.instance.status = 0;
        DataSupport.deleteAll(BpDbData.class);
        EventBus.getDefault().post(new BondStatus());
    }
}
