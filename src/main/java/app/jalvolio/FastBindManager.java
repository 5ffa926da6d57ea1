/*
 * Decides what to do with each BLE device the scanner reports: sync fresh readings from the bonded
 * device, or offer a quick-bind screen for a new one. onDeviceFound first reads the bond state and
 * the stored connected MAC, then, when enabled is set, splits on whether the scanned address
 * equals that MAC. The bonded path uses manufacturer data and stored preferences to skip unchanged
 * data and limits syncs to one per 10 seconds; the new-device path needs an empty stored MAC,
 * widget state 0, the shared instance's show limits and the home check before starting
 * FastBindActivity.
 */
package app.jalvolio;

import android.app.ActivityOptions;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.ScanResult;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;

import app.ble.scan.DeviceModel;
import app.store.SharedPrefUtil;
import app.bond.ScanCallBack;
import app.card.animation.AppLog;
import app.util.ObtarenUtils;

import cn.com.elvodor.omronplus.vivo.WidgetApplication;
import cn.com.elvodor.omronplus.vivo.ui.activity.FastBindActivity;

import java.util.Arrays;
import java.util.Objects;

import org.greenrobot.eventbus.EventBus;

public class FastBindManager {
    /**
     * Gate for all handling in onDeviceFound; while false, a scan result is only logged.
     */
    public boolean enabled;
    public boolean dialogShown = false;
    /**
     * Earliest time, in epoch milliseconds, at which a bind screen may be offered; compared with
     * System.currentTimeMillis.
     */
    public long nextShowTime = 0;

    public FastBindManager() {
    }

    public static class InstanceHolder {
        public static FastBindManager INSTANCE = new FastBindManager();
    }

    public static void onDeviceFound(FastBindManager fastBindManager, BluetoothDevice bluetoothDevice, ScanResult scanResult, String extraInfo, Context context) {
        Objects.requireNonNull(fastBindManager);
        // Stays BOND_NONE if getBondState throws, so a failed read is treated as not bonded.
        int bondStateInt = BluetoothDevice.BOND_NONE;
        try {
            bondStateInt = bluetoothDevice.getBondState();
        } catch (Exception e2) {
            AppLog.info("FastBindManager", "onBleDeviceFound bondedStatus e :" + e2.getMessage());
        }
        String connectedMac = ObtarenUtils.getConnectedMac(context);
        AppLog.info("FastBindManager", "onBleDeviceFound bondedStatus :" + bondStateInt);
        // Continues only when the device is bonded or no MAC is stored; an unbonded device seen
        // while a MAC is stored is dropped.
        if (bondStateInt != BluetoothDevice.BOND_BONDED && !TextUtils.isEmpty(connectedMac)) {
            AppLog.info("FastBindManager", "onBleDeviceFound but bondedStatus error return :" + bondStateInt);
            return;
        }
        String userDataBroadcast = "";
        String deviceName;
        // On API 31 and above, when nearby scan is refused, getName is skipped and the name stays
        // empty for getDeviceName.
        if (Build.VERSION.SDK_INT < 31 ? false : ObtarenUtils.isNearbyScanRefused(context)) {
            deviceName = "";
        } else {
            deviceName = bluetoothDevice.getName();
        }
        byte[] manufacturerSpecificData = scanResult.getScanRecord().getManufacturerSpecificData(526);
        AppLog.info("FastBindManager", "onBleDeviceFound:" + bluetoothDevice.getAddress() + ", isEnable:" + fastBindManager.enabled + ", name:" + deviceName + ", getScanRecord:" + Arrays.toString(manufacturerSpecificData));
        if (fastBindManager.enabled) {
            String parseScanRecordName = ObtarenUtils.getDeviceName(scanResult, deviceName);
            AppLog.info("FastBindManager", "onBleDeviceFound deviceName:" + parseScanRecordName);
            // Counts as the bonded device only when the address equals the stored MAC exactly; an
            // empty stored MAC does not match a device address.
            boolean isBondedDevice = TextUtils.equals(connectedMac, bluetoothDevice.getAddress());
            String address = bluetoothDevice.getAddress();
            if (isBondedDevice) {
                String errorMessage;
                // A name that is empty or lacks the BLESmart prefix is logged as a status error
                // and ignored.
                if (!TextUtils.isEmpty(parseScanRecordName) && parseScanRecordName.startsWith("BLESmart")) {
                    if (manufacturerSpecificData != null && manufacturerSpecificData.length >= 5) {
                        // Keeps only bit 3 of byte 1, for example byte 0x08 gives 8 >> 3 = 1 and 1
                        // & 1 = 1, so the result is "1", the device counts as in pairing mode and
                        // no sync runs; a negative byte works the same since only that bit is
                        // kept.
                        String binaryString = Integer.toBinaryString(manufacturerSpecificData[1] >> 3 & 1);
                        AppLog.error("FastBindManager", "foundBoundedDevice binaryType_pair: " + binaryString);
                        if (TextUtils.equals(binaryString, "1")) {
                            errorMessage = "foundBoundedDevice type3 and is pairing model";
                            AppLog.error("FastBindManager", errorMessage);
                            return;
                        }
                        // The per-user comparison needs at least 8 bytes; with 5 to 7 bytes it is
                        // skipped and the flow goes straight to the time check.
                        if (manufacturerSpecificData.length >= 8) {
                            int userIndex = ObtarenUtils.getUserIndex(WidgetApplication.instance.getApplicationContext());
                            if (userIndex == 1) {
                                // User 1 reads byte 2, user 2 reads byte 5, any other index gives
                                // an empty string; the signed byte is printed in decimal, so 0xC8
                                // becomes "-56".
                                userDataBroadcast = String.valueOf((int) manufacturerSpecificData[2]);
                            } else {
                                userDataBroadcast = userIndex != 2 ? "" : String.valueOf((int) manufacturerSpecificData[5]);
                            }
                            String userDataLocal = (String) SharedPrefUtil.get(context, "UserData" + userIndex, "");
                            AppLog.info("FastBindManager", "foundBoundedDevice type3 userIndex:" + userIndex + ", userDataStr_broadcast:" + userDataBroadcast + ", userData_local:" + userDataLocal);
                            // A match with the value stored under "UserData" plus the index means
                            // nothing new, so no sync starts.
                            if (TextUtils.equals(userDataBroadcast, userDataLocal)) {
                                errorMessage = "foundBoundedDevice type3 and data not change";
                                AppLog.error("FastBindManager", errorMessage);
                                return;
                            }
                        }
                    }
                    // Syncs at most once per 10000 ms: with LAST_GET_DATA at 50000 and now at
                    // 58000 the gap is 8000 and nothing happens. The name and timestamp are stored
                    // before syncDataFromDevice runs, so the limit holds even if that call throws.
                    long longValue = ((Long) SharedPrefUtil.get(context, "LAST_GET_DATA", 0L)).longValue();
                    if (System.currentTimeMillis() - longValue > 10000L) {
                        AppLog.info("FastBindManager", "foundBoundedDevice try to get new data");
                        DeviceModel deviceModel = DeviceManager.DeviceManagerHolder.instance.identifyDeviceType(parseScanRecordName);
                        SharedPrefUtil.put(context, "DEVICE_NAME", parseScanRecordName);
                        SharedPrefUtil.put(context, "LAST_GET_DATA", System.currentTimeMillis());
                        DeviceManager.DeviceManagerHolder.instance.syncDataFromDevice(deviceModel, address, userDataBroadcast);
                    }
                    return;
                }
                errorMessage = "foundBoundedDevice device status error device.name: " + parseScanRecordName;
                AppLog.error("FastBindManager", errorMessage);
                return;
            }
            // A stored MAC belonging to another device blocks offering this one.
            if (TextUtils.isEmpty(connectedMac)) {
                if (TextUtils.isEmpty(parseScanRecordName) || !parseScanRecordName.startsWith("BLEsmart")) {
                    String errorMessage = "foundNewDevice device status error device.name: " + parseScanRecordName;
                    AppLog.error("FastBindManager", errorMessage);
                } else {
                    // Only state 0 may offer binding; state 1 passes the result, wrapped in a
                    // ScanCallBack, to the EventBus; other states drop it.
                    if (WidgetState.WidgetStateHolder.instance.status != 0) {
                        AppLog.info("FastBindManager", "foundNewDevice but not in init status:" + WidgetState.WidgetStateHolder.instance.status);
                        if (WidgetState.WidgetStateHolder.instance.status == 1) {
                            EventBus.getDefault().post(new ScanCallBack(scanResult));
                            return;
                        }
                        return;
                    }
                    // The show limits are read from the shared instance, not from the caller's manager
                    FastBindManager instance = InstanceHolder.INSTANCE;
                    int canShow;
                    // An offer is allowed only while no dialog is marked shown and the current
                    // time has reached nextShowTime.
                    if (!instance.dialogShown && System.currentTimeMillis() >= instance.nextShowTime) {
                        canShow = 1;
                    } else {
                        canShow = 0;
                    }
                    if (canShow != 0) {
                        if (isAtHome()) {
                            DeviceModel deviceModel = DeviceManager.DeviceManagerHolder.instance.identifyDeviceType(parseScanRecordName);
                            AppLog.info("FastBindManager", "omronDeviceInfoSuc");
                            // Re-reads the stored MAC through the application context just before
                            // launching and stops if one is now set.
                            if (!TextUtils.isEmpty(ObtarenUtils.getConnectedMac(WidgetApplication.instance.getApplicationContext()))) {
                                AppLog.info("FastBindManager", "has bonded device, return");
                                return;
                            }
                            // A name that identifyDeviceType maps to no model ends the attempt.
                            if (deviceModel == null) {
                                AppLog.info("FastBindManager", "deviceType null, return");
                                return;
                            }
                            AppLog.info("FastBindManager", "start activity!!!!");
                            Intent intent = new Intent(WidgetApplication.instance.getApplicationContext(), FastBindActivity.class);
                            intent.putExtra("deviceType", deviceModel);
                            intent.putExtra("needPermission", false);
                            intent.putExtra("mac", address);
                            // NEW_TASK is required because the launch uses the application context
                            // rather than an activity; EXCLUDE_FROM_RECENTS keeps the screen out
                            // of the recents list.
                            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
                            // Passing 0 for both animations, and display 0, opens the screen
                            // without a transition on the default display.
                            ActivityOptions makeCustomAnimation = ActivityOptions.makeCustomAnimation(WidgetApplication.instance.getApplicationContext(), 0, 0);
                            makeCustomAnimation.setLaunchDisplayId(0);
                            WidgetApplication.instance.getApplicationContext().startActivity(intent, makeCustomAnimation.toBundle());
                            return;
                        }
                        AppLog.info("FastBindManager", "foundNewDevice but not in launcher");
                    } else {
                        AppLog.info("FastBindManager", "foundNewDevice but cannot show");
                    }
                }
            } else {
                AppLog.info("FastBindManager", "foundNewDevice but has bonded other device");
            }
        }
    }

    /**
     * Asks a content provider whether the home screen is showing. Returns false when the context
     * or resolver is missing or the query yields no cursor; when several rows come back, the last
     * row's isHome value wins.
     */
    public static boolean isAtHome() {
        ContentResolver contentResolver;
        if (WidgetApplication.instance.getApplicationContext() == null || (contentResolver = WidgetApplication.instance.getApplicationContext().getContentResolver()) == null) {
            return false;
        }
        Cursor query = contentResolver.query(Uri.parse("content://com.vivo.health.omron.provider/isHomeNow"), null, null, null, null);
        String isHome = "false";
        if (query != null) {
            while (query.moveToNext()) {
                isHome = query.getString(query.getColumnIndex("isHome"));
                AppLog.info("FastBindManager", "isHome = " + isHome);
            }
            query.close();
        } else {
            AppLog.info("FastBindManager", "query is null");
        }
        // parseBoolean yields true only for "true" in any letter case; null or any other text
        // gives false.
        return Boolean.parseBoolean(isHome);
    }
}
