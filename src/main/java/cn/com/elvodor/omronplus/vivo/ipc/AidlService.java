/*
 * Runs a bound service that lets widget clients drive blood-pressure device pairing and scanning
 * over AIDL, and pushes state changes back to them. Clients register callbacks through the binder
 * stub. EventBus events (BondState, BondEvent, BondStatus, NewAlvaNexData, UpdateAlvaNex) and some
 * stub calls are fanned out to those callbacks. The shared widget status lives in
 * WidgetState.WidgetStateHolder.instance: setAndNotifyBondStatus writes it, and permissionPass and
 * the getters read it. EventBus registration is tied to onBind/onUnbind, so the subscriber methods
 * only run while a client is bound. When Bluetooth is off, a self-removing receiver waits for it
 * to turn on and then moves the status to 1.
 */
package cn.com.elvodor.omronplus.vivo.ipc;

import android.Manifest;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteCallbackList;
import android.os.RemoteException;
import android.text.TextUtils;

import androidx.core.content.ContextCompat;

import app.jalvolio.AidlCallBack;
import app.jalvolio.DeviceManager;
import app.jalvolio.SearchTimeoutTask;
import app.jalvolio.WidgetState;
import app.bluetooth.aidl.AidlOptions;
import app.bluetooth.aidl.EnableBluetoothTask;
import app.bond.BondEvent;
import app.bond.BondState;
import app.bond.BondStatus;
import app.bond.NewAlvaNexData;
import app.bond.UpdateAlvaNex;
import app.ble.scan.BpOgscManager;
import app.ble.scan.BpScanManager;
import app.ble.scan.ScanListener;
import app.store.SharedPrefUtil;
import app.card.animation.AppLog;

import app.util.ObtarenUtils;

import cn.com.elvodor.omronplus.vivo.WidgetApplication;
import cn.com.elvodor.omronplus.vivo.dao.BpDbData;
import cn.com.elvodor.omronplus.vivo.model.BpAverageBean;

import com.obtaren.process.AgentProcess;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

import java.util.Collections;
import java.util.List;

public class AidlService extends Service {
    public static final int DEFAULT_STATUS = 0;
    private static final String TAG = "AidlService";
    /**
     * Callbacks of bound clients. Every broadcast over this list runs while holding the service's
     * monitor. beginBroadcast must not be called again before finishBroadcast, and binder threads
     * and EventBus posters can reach these methods at the same time, so the lock keeps broadcasts
     * from overlapping.
     */
    public RemoteCallbackList<AidlCallBack> callBackList = new RemoteCallbackList<>();
    /**
     * Time of the last Bluetooth enable attempt, in milliseconds. It starts at 0, so the first
     * attempt is never debounced.
     */
    public long lastPermissionPassTime;

    /**
     * Stores the new status in the shared widget state first, so getVersionCode returns it. It
     * then sends every client the connected device name, a null message and the status. The nested
     * monitor taken by callers such as clearData is reentrant, so calling this while already
     * holding the lock is fine.
     */
    public final void setAndNotifyBondStatus(int status) {
        synchronized (this) {
            WidgetState.WidgetStateHolder.instance.status = status;
            int count = callBackList.beginBroadcast();
            AppLog.info(TAG, "setAndNotifyBondStatus callBackList.size:" + count);
            // Iterates indices count-1 down to 0. For example, 3 clients get indices 2, 1 and 0. A
            // RemoteException from one client is logged and the remaining clients are still
            // notified.
            while (count > 0) {
                count--;
                try {
                    AidlCallBack callback = callBackList.getBroadcastItem(count);
                    callback.onDataChanged(ObtarenUtils.getConnectedName(getApplicationContext()), null, status);
                } catch (RemoteException e) {
                    AppLog.logException("updateView", e);
                }
            }
            // Must pair with beginBroadcast even after failures; otherwise the next beginBroadcast
            // throws.
            callBackList.finishBroadcast();
        }
    }

    @Subscribe
    public void permissionPass(BondState bondState) {
        // Statuses 3 and above are left untouched, so a later stage is never pushed back to 1 or
        // re-enabled here.
        if (WidgetState.WidgetStateHolder.instance.status < 3) {
            if (!BluetoothAdapter.getDefaultAdapter().isEnabled()) {
                AppLog.info(TAG, "permissionPass, bt not enable");
                // Debounce: an event at 400 ms after the last attempt is dropped, while one at
                // 1200 ms proceeds.
                if (System.currentTimeMillis() - lastPermissionPassTime < 1000) {
                    AppLog.error(TAG, "permissionPass, ignore event in 1 second!");
                    return;
                }
                IntentFilter filter = new IntentFilter();
                filter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
                // bluetoothStateReceiver unregisters itself on STATE_ON; otherwise onDestroy
                // releases it.
                getApplicationContext().registerReceiver(bluetoothStateReceiver, filter);
                // The enable task runs on a new thread, not the caller's thread. The receiver
                // registered just above reports the result.
                new Thread(EnableBluetoothTask.INSTANCE).start();
                lastPermissionPassTime = System.currentTimeMillis();
            } else {
                AppLog.info(TAG, "permissionPass, updateViews");
                // Bluetooth is already on, so clients move straight to status 1 without waiting
                // for the receiver.
                setAndNotifyBondStatus(1);
            }
        } else {
            AppLog.info(TAG, "permissionPass, but return because status is:" + WidgetState.WidgetStateHolder.instance.status);
        }
    }

    /**
     * Forwards the event's name, message and status to each client without changing the shared
     * status, unlike setAndNotifyBondStatus.
     */
    @Subscribe
    public synchronized void updateBondEvent(BondEvent bondEvent) {
        AppLog.info(TAG, "updateBondEvent bondEvent:" + bondEvent);
        if (bondEvent == null) {
            // A null event still produces a notification, carrying the current shared status with
            // a null name and message.
            bondEvent = new BondEvent(null, null, WidgetState.WidgetStateHolder.instance.status);
            AppLog.info(TAG, "updateBondEvent new bondEvent:" + bondEvent);
        }
        int count = callBackList.beginBroadcast();
        AppLog.info(TAG, "updateBondEvent callBackList.size:" + count);
        while (count > 0) {
            count--;
            try {
                AidlCallBack callback = callBackList.getBroadcastItem(count);
                callback.onDataChanged(bondEvent.deviceName, bondEvent.msg, bondEvent.status);
            } catch (RemoteException e) {
                AppLog.logException("updateView", e);
            }
        }
        callBackList.finishBroadcast();
    }

    @Subscribe
    public void logout(BondStatus bondStatus) {
        AppLog.info(TAG, "logout");
        // Resets the shared status to 0 and tells every client.
        setAndNotifyBondStatus(0);
    }

    /**
     * One stub instance is returned from every onBind.
     */
    public AidlServiceStub binder = new AidlServiceStub();

    /**
     * Binder-side implementation. Method names do not always describe their effect, so each method
     * below is documented by what it does.
     */
    public class AidlServiceStub extends AidlOptions.AidlOptionsStub {

        @Override
        public boolean unregisterCallBack(AidlCallBack aidlCallBack) {
            return callBackList.unregister(aidlCallBack);
        }

        @Override
        public void registerCallBack(AidlCallBack aidlCallBack) throws RemoteException {
            // RemoteCallbackList.register returns false if the callback is already registered or
            // the list has been killed.
            boolean result = callBackList.register(aidlCallBack);
            AppLog.debug(TAG, "registCallBack aidlCallBack:" + aidlCallBack + ", result:" + result);
        }

        /**
         * Permission gate before pairing. On Android 12 and later it asks ObtarenUtils whether
         * nearby scanning was refused; on older versions it checks fine location. Missing
         * permission sends onFinish to each client and stops there. Otherwise it either starts the
         * Bluetooth enable path or moves the status to 1. All of this runs under the service
         * monitor.
         */
        @Override
        public void clearData() throws RemoteException {
            synchronized (AidlService.this) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                    if (ObtarenUtils.isNearbyScanRefused(AidlService.this.getApplicationContext())) {
                        int count = callBackList.beginBroadcast();
                        AppLog.info(TAG, "scanStart no permission request activity callBackList.size:" + count);
                        while (count > 0) {
                            count--;
                            try {
                                AidlCallBack callback = callBackList.getBroadcastItem(count);
                                callback.onFinish();
                            } catch (RemoteException e) {
                                AppLog.logException("jumpToPage", e);
                            }
                        }
                        callBackList.finishBroadcast();
                        return;
                    }
                } else {
                    if (ContextCompat.checkSelfPermission(AidlService.this.getApplicationContext(), Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                        int count = callBackList.beginBroadcast();
                        AppLog.info(TAG, "scanStart no permission request activity callBackList.size:" + count);
                        while (count > 0) {
                            count--;
                            try {
                                AidlCallBack callback = callBackList.getBroadcastItem(count);
                                callback.onFinish();
                            } catch (RemoteException e) {
                                AppLog.logException("jumpToPage", e);
                            }
                        }
                        callBackList.finishBroadcast();
                        return;
                    }
                }

                if (!BluetoothAdapter.getDefaultAdapter().isEnabled()) {
                    // Enters permissionPass directly, so its status < 3 check and the 1-second
                    // debounce still apply.
                    permissionPass(new BondState());
                } else {
                    setAndNotifyBondStatus(1);
                }
            }
        }

        /**
         * Stops pairing. It passes false to startOrStopScan, clears the binding flag, and drops
         * every pending handler callback, which includes the 60-second timeout posted by reset. It
         * then resets the status to 0.
         */
        @Override
        public void startSync() throws RemoteException {
            DeviceManager deviceManager = DeviceManager.DeviceManagerHolder.instance;
            BpScanManager.getInstance(WidgetApplication.instance).startOrStopScan(false);
            deviceManager.bindingInProgress = false;
            deviceManager.handler.removeCallbacksAndMessages(null);
            setAndNotifyBondStatus(0);
        }

        /**
         * Starts a device search unless one is already running, with the check and the flag update
         * done under the DeviceManager monitor so two calls cannot both start. With no stored MAC
         * it scans with an empty target address. With a stored MAC it targets that address. Both
         * paths reset found and route results to deviceManager.scanCallback.
         */
        @Override
        public void reset() throws RemoteException {
            DeviceManager deviceManager = DeviceManager.DeviceManagerHolder.instance;
            Context applicationContext = AidlService.this.getApplicationContext();
            synchronized (deviceManager) {
                if (deviceManager.bindingInProgress) {
                    AppLog.info("DeviceManager", "scanContosodevice cannot start, because in scanning");
                } else {
                    AppLog.info("DeviceManager", "scanContosodevice start");
                    // Schedules the search timeout 60000 ms (60 s) ahead, before the scan starts.
                    // startSync removes it.
                    deviceManager.handler.postDelayed(SearchTimeoutTask.INSTANCE, 60000L);
                    String deviceMac = ObtarenUtils.getConnectedMac(applicationContext);
                    deviceManager.bindingInProgress = true;
                    // TextUtils.isEmpty treats both null and "" as empty, so a missing MAC takes
                    // the untargeted branch.
                    if (TextUtils.isEmpty(deviceMac)) {
                        BpScanManager scanManager = BpScanManager.getInstance(applicationContext);
                        ScanListener scanListener = deviceManager.scanCallback;
                        AppLog.debug("BpNewScanManager", "  getContosoDevice()   \u626b\u63cf\u65b9\u6cd5    ");
                        scanManager.listener = scanListener;
                        scanManager.found = false;
                        scanManager.targetAddress = "";
                        AppLog.debug("BpNewScanManager", "");
                        AppLog.debug("BpNewScanManager", "mDeviceType == null");
                        scanManager.startScan();
                    } else {
                        // a bonded device is known: scan for its MAC address only
                        BpScanManager scanManager = BpScanManager.getInstance(applicationContext);
                        ScanListener scanListener = deviceManager.scanCallback;
                        AppLog.debug("BpNewScanManager", "  scanByMac()   \u626b\u63cf\u65b9\u6cd5    ");
                        scanManager.listener = scanListener;
                        scanManager.targetAddress = deviceMac;
                        scanManager.found = false;
                        scanManager.startScan();
                    }
                }
            }
        }

        @Override
        public void setMode(int updateStatus) throws RemoteException {
            // Writes a caller-chosen status into the shared state and broadcasts it, with no range
            // check.
            setAndNotifyBondStatus(updateStatus);
        }

        @Override
        public void setInterval(int mode) throws RemoteException {
            // Passes the value on to BpOgscManager.selectMeasurement.
            BpOgscManager.getInstance(WidgetApplication.instance.getApplicationContext()).selectMeasurement(mode);
        }

        @Override
        public boolean isMeasuring() throws RemoteException {
            // Returns true when nearby scanning has not been refused, i.e. it reports the
            // permission state.
            return !ObtarenUtils.isNearbyScanRefused(AidlService.this.getApplicationContext());
        }

        @Override
        public int getVersionCode() throws RemoteException {
            // Returns the shared widget status, the same value that setAndNotifyBondStatus writes.
            int status = WidgetState.WidgetStateHolder.instance.status;
            AppLog.info(TAG, "getWidgetStatus status:" + status);
            return status;
        }

        @Override
        public String getAppKey() throws RemoteException {
            // Returns the shared errorMessage from WidgetState.
            return WidgetState.WidgetStateHolder.instance.errorMessage;
        }

        @Override
        public boolean isSupported() throws RemoteException {
            return ObtarenUtils.isSensitiveEnabled();
        }

        @Override
        public String getCountryCode() throws RemoteException {
            // Returns WidgetState's deviceType.
            return WidgetState.WidgetStateHolder.instance.deviceType;
        }

        @Override
        public String getDeviceName() throws RemoteException {
            return ObtarenUtils.getConnectedName(AidlService.this.getApplicationContext());
        }

        @Override
        public String getVersionName() throws RemoteException {
            // Returns WidgetState's indexFlags.
            return WidgetState.WidgetStateHolder.instance.indexFlags;
        }

        @Override
        public boolean isLogin() throws RemoteException {
            // The default is "", so a missing MEMBER_ID key reports false, the same as an empty
            // one.
            String memberId = (String) SharedPrefUtil.get(AidlService.this
                    .getApplicationContext(), "MEMBER_ID", "");
            return !TextUtils.isEmpty(memberId);
        }

        @Override
        public void release() throws RemoteException {
            // Initialization only runs when AgentProcess reports it is not yet inited, so repeated
            // calls do not initialize twice.
            if (!AgentProcess.getInstance().isInited()) {
                ObtarenUtils.initObtaren(AidlService.this.getApplicationContext());
            }
        }

        @Override
        public List<BpAverageBean> getBpAverages() throws RemoteException {
            List<BpAverageBean> dataFromDb;
            String memberId = ObtarenUtils.getMemberId(AidlService.this.getApplicationContext());
            // A beginDate of 0 and isCW of true are passed to BpDbData.getBpAverages.
            int beginDate = 0;
            boolean isCW = true;
            dataFromDb = BpDbData.getBpAverages(memberId, beginDate, isCW);
            AppLog.info(TAG, "getDataFromDb result : " + dataFromDb);
            // Sorts with BpAverageBean.compareTo, which puts the largest measureAt string first.
            Collections.sort(dataFromDb);
            return dataFromDb;
        }

        @Override
        public void saveUserInfo(String name, String value) throws RemoteException {
            // Passes the name and value to ObtarenUtils.trackEvent.
            ObtarenUtils.trackEvent(WidgetApplication.instance.getApplicationContext(), name, value);
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            try {
                return super.onTransact(code, data, reply, flags);
            } catch (RuntimeException e) {
                AppLog.error(TAG, e.getMessage());
                throw e;
            }
        }
    }

    @Subscribe
    public synchronized void newDataComing(NewAlvaNexData newAlvaNexData) {
        // Hands the event's label and data to each client's onMessage, under the same lock as the
        // other broadcasts.
        int count = callBackList.beginBroadcast();
        AppLog.info(TAG, "newDataComing callBackList.size:" + count);
        while (count > 0) {
            count--;
            try {
                AidlCallBack callBack = callBackList.getBroadcastItem(count);
                callBack.onMessage(newAlvaNexData.label, newAlvaNexData.data);
            } catch (RemoteException e) {
                AppLog.logException("newDataComing", e);
            }
        }
        callBackList.finishBroadcast();

    }

    @Override
    public IBinder onBind(Intent intent) {
        AppLog.info(TAG, "onBind");
        // Pairs with onUnbind. Since onUnbind returns the default false, onRebind is skipped and
        // onBind runs again for later binds, re-registering after each unregister.
        EventBus.getDefault().register(this);
        return binder;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        AppLog.info(TAG, "onUnbind");
        // After this, EventBus events are no longer delivered until the next onBind.
        EventBus.getDefault().unregister(this);
        return super.onUnbind(intent);
    }

    @Override
    public void onDestroy() {
        try {
            // unregisterReceiver throws IllegalArgumentException when the receiver is not
            // registered. That happens when it was never registered or already removed itself on
            // STATE_ON, and the catch makes the call harmless in both cases.
            getApplicationContext().unregisterReceiver(bluetoothStateReceiver);
        } catch (IllegalArgumentException e) {
            // not registered
        }
        super.onDestroy();
    }

    /**
     * Each UpdateAlvaNex event reaches every client as onCancel.
     */
    @Subscribe
    public synchronized void updateList(UpdateAlvaNex updateAlvaNex) {
        // Runs under the service monitor, like the other broadcasts.
        int count = callBackList.beginBroadcast();
        AppLog.info(TAG, "updateList callBackList.size:" + count);
        while (count > 0) {
            count--;
            try {
                AidlCallBack callBack = callBackList.getBroadcastItem(count);
                callBack.onCancel();
            } catch (RemoteException e) {
                AppLog.logException("updateAlvaNex", e);
            }
        }
        callBackList.finishBroadcast();
    }

    /**
     * Registered only by permissionPass. It ignores every adapter state except STATE_ON, so it
     * stays registered through intermediate and off states.
     */
    public final BroadcastReceiver bluetoothStateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals(BluetoothAdapter.ACTION_STATE_CHANGED)) {
                // A missing extra reads as BluetoothAdapter.ERROR, which is not STATE_ON and is
                // ignored.
                int blueToothState = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR);
                if (blueToothState == BluetoothAdapter.STATE_ON) {
                    setAndNotifyBondStatus(1);
                    // Unregisters itself after the first STATE_ON, so later toggles do not notify
                    // clients again until permissionPass registers it once more.
                    getApplicationContext().unregisterReceiver(bluetoothStateReceiver);
                }
            }
        }
    };
}
