/*
 * Base class for a Bluetooth device session that runs connection, product-index, device-setting
 * and vital-data retrieval as a state machine. Public entry points and BLE callbacks become
 * StpEvents passed to changeState, which picks a transition from the current DeviceState and sets
 * stateHolder. The holder notifies update() on the same thread, which starts the BLE work for the
 * new state and, on failure, feeds CONNECT_CANCEL back in. BLE results are handled on the stp
 * handler thread and listener callbacks are posted to the separate apl handler thread. Subclasses
 * supply the vital-data and device-setting requests and per-characteristic read handling.
 */
package app.device.session;

import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Parcel;
import android.os.Parcelable;

import app.ipc.BinaryUtils;

import app.bluetooth.ble.BleCharacteristic;
import app.bluetooth.ble.BleService;
import ble.gatt.uuids.GattUuids;
import ble.gatt.uuids.ServiceUuids;
import app.ble.manager.OhqBleDevice;
import app.ble.callbacks.ResultCallback;
import app.callbacks.Tagged;
import app.ble.data.BatteryLevel;
import app.core.DebugLog;
import app.core.DebugLog.LogKind;
import app.core.ErrorInfo;
import ogsc.stp.CalendarHolder;
import ogsc.stp.StpCallback;
import app.ble.callbacks.CompletionListener;
import app.ble.callbacks.BundleCallback;
import app.ble.callbacks.BundleHandler;
import app.ble.callbacks.FilterCallback;
import app.ble.callbacks.StringCallback;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;
import java.util.Observable;
import java.util.Observer;
import java.util.UUID;

import static app.ipc.BinaryUtils.createZeroFormat;

public abstract class StpDevice implements StpCallback, ResultCallback, Tagged, Observer {

    /**
     * UUID strings used with findCharacteristic; onNotification compares incoming characteristic
     * UUIDs against the char names ignoring case.
     */
    public static final String systemIdServiceName = ServiceUuids.DEVICE_INFORMATION_SERVICE.toString();
    public static final String systemIdCharName = GattUuids.SYSTEM_ID.toString();

    public static final String batteryServiceName = ServiceUuids.BATTERY_SERVICE.toString();
    public static final String batteryCharName = GattUuids.BATTERY_LEVEL.toString();

    public static final String currentTimeServiceName = ServiceUuids.CURRENT_TIME_SERVICE.toString();
    public static final String currentTimeCharName = GattUuids.CURRENT_TIME.toString();

    /**
     * Inputs to changeState. An event the current state doesn't match makes changeState return
     * code 16, unless that state's hook returns some other code.
     */
    public enum StpEvent {
        CONNECTING_DEVICE,
        CONNECTED_DEVICE,
        DISCONNECTING_DEVICE,
        DISCONNECTED_DEVICE,
        GET_PRODUCT_INDEX,
        GET_PRODUCT_INDEX_OK,
        GET_DEVICE_SETTING,
        GET_DEVICE_SETTING_OK,
        GET_VITAL_DATA,
        GET_VITAL_DATA_OK,
        GET_VITAL_DATA_COMPLETED,
        GET_VITAL_DATA_COMPLETED_OK,
        CONNECT_CANCEL,
        SET_NOTIFICATION_OK,
        SET_NOTIFICATION_NG,
        SET_NOTIFICATION_RETRY,
        READ_CHARACTERISTIC_OK,
        READ_CHARACTERISTIC_NG,
        READ_CHARACTERISTIC_RETRY,
        WRITE_CHARACTERISTIC_OK,
        WRITE_CHARACTERISTIC_NG,
        WRITE_CHARACTERISTIC_RETRY,
        ENABLE_CURRENT_TIME_OK,
        GET_BATTERY_LEVEL_OK,
        GLP_CHECK_STORED_RECORD_NUM_OK,
        GLP_CHECK_UNSEND_STORED_RECORD_NUM_OK,
        GLP_CHECK_FEATURE_OK,
        GLP_CHANGE_MEASUREMENT,
        GLP_CHANGE_MEASUREMENT_CONTEXT,
        GLP_CHANGE_FEATURE,
        GLP_CHANGE_RACP,
        BLP_CHECK_FEATURE_OK,
        BLP_CHANGE_MEASUREMENT,
        BLP_CHANGE_FEATURE,
        PLXP_CHANGE_PLX_FEATURES,
        PLXP_CHANGE_PLX_SPOTCHECKMEASUREMENT,
        PLXP_CHANGE_RACP
    }

    /**
     * Session states; each setValue on stateHolder runs update(), which starts the work for the
     * state entered.
     */
    public enum DeviceState implements Parcelable {
        NONE,
        IDLE,
        GET_PRODUCT_INDEX,
        GET_DEVICE_SETTING,
        GET_VITAL_DATA,
        DISCONNECTING,
        GET_BATTERY_LEVEL,
        ENABLE_CURRENT_TIME;

        /**
         * Parcels carry only the ordinal, so reading a value back depends on the constant order
         * being the same on both sides.
         */
        public static final Creator<DeviceState> CREATOR = new Creator<DeviceState>() {
            @Override
            public DeviceState createFromParcel(Parcel in) {
                return values()[in.readInt()];
            }

            @Override
            public DeviceState[] newArray(int size) {
                return new DeviceState[size];
            }
        };

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeInt(ordinal());
        }
    }

    public OhqBleDevice device;
    /**
     * stp runs state-machine work and the timeout; apl runs listener callbacks. Both are created
     * lazily by getStpHandler and getAplHandler, so use those rather than the fields.
     */
    public Handler stpHandler;
    public Handler aplHandler;

    /**
     * Guards gaCustomDimensions between readDeviceSetting and its reader.
     */
    public Object customDimensionLock;

    /**
     * Set either from the Bluetooth address in update() or from the system-ID characteristic in
     * onNotification, and copied into every vital-data record.
     */
    public String serialId;

    public ArrayList<Integer> userIds;

    public Bundle deviceSettingsBundle;
    public int connectMode;
    /**
     * Zeroed by the vital-data entry point and bumped for each GET_VITAL_DATA_OK record; only
     * logged on completion.
     */
    public int vitalDataCount;
    /**
     * Nested bundle filled by putVitalData and handed to the completed listener; reset() replaces
     * it with an empty one.
     */
    public Bundle vitalData;

    public boolean connectCancelled;
    public String definitionFolderName;

    /**
     * Reason handed to listeners and to cancelConnect when the session is cancelled; it must be
     * set before CONNECT_CANCEL is fed in.
     */
    public ErrorInfo lastResult;
    public StateObservable<DeviceState> stateHolder;
    /**
     * Set by notifyVitalDataCompleted from whether its error is empty.
     */
    public Boolean lastCallSucceeded;
    /**
     * Set true by reset(); while true, startBatteryRead skips the notification path and reads the
     * battery level directly.
     */
    public Boolean resetPending;
    public ArrayList<String> gaCustomDimensions;
    public int vitalDataRetryMax;

    /**
     * Feeds CONNECT_CANCEL on the stp thread when 20 seconds pass after startTimeout with no
     * restart or cancel.
     */
    public Runnable timeoutTask;
    public ResultCallback scanListener;
    public CompletionListener connectCallback;
    public StringCallback productIndexListener;
    public BundleCallback deviceSettingListener;
    public BundleHandler vitalDataListener;
    public FilterCallback vitalDataCompletedListener;
    /**
     * Makes the current-time write happen once per vital-data run; cleared when GET_VITAL_DATA is
     * accepted from IDLE.
     */
    public boolean currentTimeWritten;
    public boolean trackingSent;
    public boolean vitalDataCompleted;

    /**
     * batteryReadPending is true when the level is awaited through a notification instead of a
     * direct read; batteryLevel stays null until a one-byte value arrives.
     */
    public boolean batteryReadPending;
    public BatteryLevel batteryLevel;
    /**
     * Stamped by onResult when newState is 3; GET_VITAL_DATA_OK falls back to the current time
     * while it is null.
     */
    public Calendar communicationStartTime;

    /**
     * Registers this as observer of stateHolder so every later setValue reaches update(); the
     * initial NONE is assigned directly, so no update() runs for it.
     */
    public StpDevice() {
        customDimensionLock = new Object();
        vitalDataRetryMax = 0;
        stateHolder = new StateObservable<DeviceState>();
        stateHolder.value = DeviceState.NONE;
        stateHolder.addObserver(this);
        timeoutTask = new Runnable() {
            @Override
            public void run() {
                changeState(StpEvent.CONNECT_CANCEL, null);
            }
        };

        reset();
    }

    /**
     * Starts a connection: sets device parameters, then calls connect. Code 1 without a device,
     * code 2 for a null onScan. Session fields are reset and onScan stored only after connect
     * returns an empty code, so a failed attempt leaves the previous session's fields as they
     * were.
     */
    @Override
    public ErrorInfo writeData(int bleConnectionSetting, byte[] data, int timeout, ResultCallback onScan) {

        DebugLog.logVerboseCaller("[OGSC]", "OGSCStpDevice", LogKind.S, bleConnectionSetting, ",", timeout);

        ErrorInfo err;
        if (device == null) {
            DebugLog.logErrorCaller("[OGSC]", "OGSCStpDevice", LogKind.M, "mOhqStpDevice is null.");
            err = createZeroFormat(1);
        } else if (null == onScan) {
            DebugLog.logErrorCaller("[OGSC]", "OGSCStpDevice", LogKind.M, "onScan is null.");
            err = createZeroFormat(2);
        } else {
            Bundle bundle = new Bundle();
            bundle.putBoolean("bleDuplicateConnection", true);
            bundle.putInt("bleDiscoverServiceTimeout", 13000);
            String deviceModelName = Build.MODEL;
            // Models whose Build.MODEL matches this list also get bleWaitConnectGattInterval 1000;
            // any other model omits that key.
            if (deviceModelName.equals("ONE E1001") || deviceModelName.equals("ONE E1003") || deviceModelName.equals("ONE E1005") ||
                    deviceModelName.equals("ONE A2001") || deviceModelName.equals("ONE A2003") || deviceModelName.equals("ONE A2005") ||
                    deviceModelName.equals("ONEPLUS A3000") || deviceModelName.equals("ONEPLUS A3003") || deviceModelName.equals("ONEPLUS A3005") ||
                    deviceModelName.equals("A0001") || deviceModelName.equals("One")) {
                bundle.putInt("bleWaitConnectGattInterval", 1000);
            }

            ((OhqBleDevice) device).setDeviceParameter(bundle);
            connectMode = bleConnectionSetting;
            int cancelType;
            // Setting 1 maps to cancel type 0; any other value, including 0, maps to 1.
            if (bleConnectionSetting == 1) {
                cancelType = 0;
            } else {
                cancelType = 1;
            }

            err = ((OhqBleDevice) device).connect(cancelType, null, 2, timeout);
        }

        if (!err.isEmptyCode()) {
            DebugLog.logErrorCaller("[OGSC]", "OGSCStpDevice", LogKind.M, err);
        } else {
            // reset() clears scanListener, so onScan must be assigned after it.
            reset();
            scanListener = onScan;
            connectCallback = null;
        }

        DebugLog.logVerboseCaller("[OGSC]", "OGSCStpDevice", LogKind.E, err);

        return err;
    }

    /**
     * Wraps the settings and a fresh CalendarHolder into a GET_VITAL_DATA_COMPLETED event. No
     * built-in case in changeState matches that event, so the result is code 16 unless the current
     * state's hook (handleConnectStep, handleProcess or handleDisconnectStep) returns another
     * code.
     */
    @Override
    public ErrorInfo writeDeviceSetting(Bundle deviceSettings) {

        CalendarHolder timeSettings = new CalendarHolder();
        DebugLog.logVerboseCaller("[OGSC]", "OGSCStpDevice", LogKind.S, deviceSettings, ",", timeSettings);

        Bundle settings = new Bundle();
        settings.putBundle("inDeviceSettings", deviceSettings);
        settings.putSerializable("timeSettings", timeSettings);

        ErrorInfo result = changeState(StpEvent.GET_VITAL_DATA_COMPLETED, settings);
        if (!result.isEmptyCode()) {
            DebugLog.logErrorCaller("[OGSC]", "OGSCStpDevice", LogKind.M, "changeState error.");
        }

        DebugLog.logVerboseCaller("[OGSC]", "OGSCStpDevice", LogKind.E, result);
        return result;
    }

    /**
     * Records why the session ends before feeding CONNECT_CANCEL; the transitions to DISCONNECTING
     * pass lastResult on to listeners, and update() passes it to cancelConnect.
     */
    public synchronized ErrorInfo cancelConnectWith(ErrorInfo reason) {
        lastResult = reason;

        return changeState(StpEvent.CONNECT_CANCEL, null);
    }

    /**
     * Runs one event against the current state under this object's lock. States with a hook call
     * it first: a result other than code 16 is returned as is and the state's own switch is
     * skipped, while 16 lets the built-in transitions run. setValue calls update() on this thread
     * while the lock is held, and update() can call changeState again, so one call may cascade
     * through several states before it returns.
     */
    public ErrorInfo changeState(StpEvent event, Bundle arguments) {

        ErrorInfo result;
        synchronized (this) {
            String message = "changeState " + event;
            // Starts as code 0; the checks after the switch turn it into 16 for an unmatched event
            // or into a hook's own code.
            result = createZeroFormat(0);
            ErrorInfo stepResult = null;

            // Events not handled by the current state end with code 16
            boolean defaultProc = true;
            switch (getState()) {
                // Only CONNECTED_DEVICE and CONNECT_CANCEL are handled here; any other event
                // returns 16.
                case NONE: {
                    switch (event) {
                        case CONNECTED_DEVICE: {
                            // A failed checkPrecondition cancels with code 1 and stays in NONE;
                            // the event still counts as handled, so the result stays 0.
                            if (checkPrecondition().isEmptyCode()) {
                                stateHolder.setValue(DeviceState.IDLE);
                            } else {
                                ((OhqBleDevice) device).cancelConnect(createZeroFormat(1));
                            }
                            defaultProc = false;
                            break;
                        }
                        case CONNECT_CANCEL: {
                            // NONE is the only state that returns the cancelConnect result to the
                            // caller.
                            result = ((OhqBleDevice) device).cancelConnect(createZeroFormat(0));
                            defaultProc = false;
                            break;
                        }
                    }
                    break;
                }
                case IDLE: {

                    // IDLE has no hook, so stepResult is fixed at 16 and the switch always runs.
                    stepResult = createZeroFormat(16);
                    if (stepResult.errorCode == createZeroFormat(16).errorCode) {
                        switch (event) {
                            case DISCONNECTING_DEVICE:
                            case DISCONNECTED_DEVICE: {
                                stateHolder.setValue(DeviceState.NONE);
                                defaultProc = false;
                                break;
                            }
                            case GET_PRODUCT_INDEX: {
                                // The listener is stored before setValue because update() may
                                // finish the step and post ProductIndexTask inside that call.
                                productIndexListener = (StringCallback) arguments.getSerializable("getProductIndexListener");
                                stateHolder.setValue(DeviceState.GET_PRODUCT_INDEX);
                                defaultProc = false;
                                break;
                            }
                            case GET_DEVICE_SETTING: {
                                deviceSettingListener = (BundleCallback) arguments.getSerializable("getDeviceSettingListener");
                                stateHolder.setValue(DeviceState.GET_DEVICE_SETTING);
                                defaultProc = false;
                                break;
                            }
                            case GET_VITAL_DATA: {

                                // Requires a non-null bundle, as built by writeCharacteristic.
                                userIds = arguments.getIntegerArrayList("userIDs");
                                deviceSettingsBundle = arguments.getBundle("inDeviceSettings");
                                vitalDataListener = (BundleHandler) arguments.getSerializable("getVitalDataListener");
                                vitalDataCompletedListener = (FilterCallback) arguments.getSerializable("getVitalDataCompletedListener");
                                currentTimeWritten = false;
                                // A vital-data run first enables the current-time notification; if
                                // that can't be started it tries the battery level, and if that
                                // can't be started either it requests vital data at once.
                                if (setNotification(currentTimeCharName, currentTimeServiceName, true).isEmptyCode()) {
                                    stateHolder.setValue(DeviceState.ENABLE_CURRENT_TIME);
                                } else {
                                    if (startBatteryRead()) {
                                        stateHolder.setValue(DeviceState.GET_BATTERY_LEVEL);
                                    } else {
                                        stateHolder.setValue(DeviceState.GET_VITAL_DATA);
                                    }
                                }

                                defaultProc = false;
                                break;
                            }
                            // From IDLE a cancel posts no listener callback; update() then calls
                            // cancelConnect with lastResult.
                            case CONNECT_CANCEL: {
                                stateHolder.setValue(DeviceState.DISCONNECTING);
                                defaultProc = false;
                                break;
                            }
                        }
                    }
                    break;
                }
                case GET_PRODUCT_INDEX: {

                    stepResult = createZeroFormat(16);
                    if (stepResult.errorCode == createZeroFormat(16).errorCode) {
                        switch (event) {
                            case DISCONNECTING_DEVICE:
                            case DISCONNECTED_DEVICE: {
                                stateHolder.setValue(DeviceState.NONE);
                                defaultProc = false;
                                break;
                            }
                            case GET_PRODUCT_INDEX_OK: {

                                // Success reports code 0; the cancel case below reports lastResult
                                // through the same task type and moves on to DISCONNECTING.
                                getAplHandler().post(new ProductIndexTask(this, createZeroFormat(0)));
                                stateHolder.setValue(DeviceState.IDLE);
                                defaultProc = false;
                                break;
                            }
                            case CONNECT_CANCEL: {
                                getAplHandler().post(new ProductIndexTask(this, lastResult));
                                stateHolder.setValue(DeviceState.DISCONNECTING);
                                defaultProc = false;
                                break;
                            }
                        }
                    }
                    break;
                }
                case GET_DEVICE_SETTING: {

                    // handleConnectStep returns 16 by default, so without an override only the
                    // transitions below apply.
                    stepResult = handleConnectStep(event, arguments);
                    if (stepResult.errorCode == createZeroFormat(16).errorCode) {
                        switch (event) {
                            case DISCONNECTING_DEVICE:
                            case DISCONNECTED_DEVICE: {
                                stateHolder.setValue(DeviceState.NONE);
                                defaultProc = false;
                                break;
                            }
                            case GET_DEVICE_SETTING_OK: {

                                defaultProc = false;
                                getAplHandler().post(new DeviceSettingTask(this, createZeroFormat(0)));
                                stateHolder.setValue(DeviceState.IDLE);
                                break;
                            }
                            case CONNECT_CANCEL: {
                                getAplHandler().post(new DeviceSettingTask(this, lastResult));
                                stateHolder.setValue(DeviceState.DISCONNECTING);
                                defaultProc = false;
                                break;
                            }
                        }
                    }
                    break;
                }
                case GET_VITAL_DATA: {
                    // handleProcess is the subclass hook for this state; it must return 16 for any
                    // event it leaves to the switch below.
                    stepResult = handleProcess(event, arguments);
                    if (stepResult.errorCode == createZeroFormat(16).errorCode) {
                        switch (event) {
                            case DISCONNECTING_DEVICE:
                            case DISCONNECTED_DEVICE: {

                                defaultProc = false;
                                // The timer is stopped on each of these exits so a pending timeout
                                // doesn't feed CONNECT_CANCEL after the run has ended.
                                cancelTimeout();
                                stateHolder.setValue(DeviceState.NONE);
                                break;
                            }
                            case GET_VITAL_DATA_COMPLETED_OK: {

                                defaultProc = false;
                                cancelTimeout();
                                notifyVitalDataCompleted(false, createZeroFormat(0));
                                // Goes to DISCONNECTING, whose update() cancels the connection,
                                // only while the device's communicationState is 3; otherwise
                                // straight to NONE.
                                if (((OhqBleDevice) device).communicationState == 3) {
                                    stateHolder.setValue(DeviceState.DISCONNECTING);
                                } else {
                                    stateHolder.setValue(DeviceState.NONE);
                                }
                                break;
                            }
                            case GET_VITAL_DATA_OK: {

                                defaultProc = false;
                                // Each record restarts the timer, so the 20 seconds count from the
                                // latest record rather than from the request.
                                startTimeout();
                                // A null bundle only restarts the timer: nothing is counted or
                                // posted.
                                if (null != arguments) {
                                    arguments.putString("serialId", serialId);
                                    // Records carry the communicationStartTime stamped by
                                    // onResult, or the time of this record when none was stamped.
                                    Calendar nowTime = communicationStartTime;
                                    if (null == nowTime) {
                                        nowTime = Calendar.getInstance();
                                    }
                                    arguments.putSerializable("communicationStartTime", nowTime);
                                    vitalDataCount++;
                                    getAplHandler().post(new ResultTask(this, arguments));
                                }
                                break;
                            }
                            case CONNECT_CANCEL: {

                                defaultProc = false;
                                cancelTimeout();
                                notifyVitalDataCompleted(false, lastResult);
                                stateHolder.setValue(DeviceState.DISCONNECTING);
                                break;
                            }
                        }
                    }
                    break;
                }
                case DISCONNECTING: {

                    // handleDisconnectStep returns 16 by default, so DISCONNECTING otherwise only
                    // waits for the link to go down.
                    stepResult = handleDisconnectStep(event, arguments);
                    if (stepResult.errorCode == createZeroFormat(16).errorCode) {
                        switch (event) {
                            case DISCONNECTING_DEVICE:
                            case DISCONNECTED_DEVICE: {
                                stateHolder.setValue(DeviceState.NONE);
                                defaultProc = false;
                                break;
                            }
                        }
                    }
                    break;
                }
                // No hook here; GET_BATTERY_LEVEL_OK, sent by onNotification for the battery
                // characteristic whatever its value, moves on to vital data.
                case GET_BATTERY_LEVEL: {
                    switch (event) {
                        case DISCONNECTING_DEVICE:
                        case DISCONNECTED_DEVICE: {
                            stateHolder.setValue(DeviceState.NONE);
                            defaultProc = false;
                            break;
                        }
                        case CONNECT_CANCEL: {
                            notifyVitalDataCompleted(false, lastResult);
                            stateHolder.setValue(DeviceState.DISCONNECTING);
                            defaultProc = false;
                            break;
                        }
                        case GET_BATTERY_LEVEL_OK: {
                            stateHolder.setValue(DeviceState.GET_VITAL_DATA);
                            defaultProc = false;
                            break;
                        }
                    }
                    break;
                }
                case ENABLE_CURRENT_TIME: {
                    switch (event) {
                        case DISCONNECTING_DEVICE:
                        case DISCONNECTED_DEVICE: {
                            stateHolder.setValue(DeviceState.NONE);
                            defaultProc = false;
                            break;
                        }
                        case CONNECT_CANCEL: {
                            notifyVitalDataCompleted(false, lastResult);
                            stateHolder.setValue(DeviceState.DISCONNECTING);
                            defaultProc = false;
                            break;
                        }
                        // Either a write confirmation or the current-time OK event ends this step;
                        // the next step is chosen as in the IDLE case.
                        case WRITE_CHARACTERISTIC_OK:
                        case ENABLE_CURRENT_TIME_OK: {
                            if (startBatteryRead()) {
                                stateHolder.setValue(DeviceState.GET_BATTERY_LEVEL);
                            } else {
                                stateHolder.setValue(DeviceState.GET_VITAL_DATA);
                            }
                            defaultProc = false;
                            break;
                        }
                    }
                    break;
                }
                default: {

                    DebugLog.logErrorCaller("[OGSC]", "OGSCStpDevice", LogKind.M, "unknown process");
                    break;
                }
            }

            // Trace: a hook returning code 5 leaves defaultProc true, so result becomes 16 and
            // then 5 on the next check; a hook returning 16 with no matching case leaves 16.
            if (defaultProc) {
                result = createZeroFormat(16);
            }
            if (stepResult != null && stepResult.errorCode != createZeroFormat(16).errorCode) {
                result = stepResult;
            }
        }
        return result;
    }

    /**
     * Observer callback for stateHolder, run on the thread that called setValue, which in this
     * class is inside changeState. It starts the BLE work for the state just entered; a non-empty
     * error is stored in lastResult and turned into CONNECT_CANCEL. IDLE, NONE, GET_BATTERY_LEVEL
     * and ENABLE_CURRENT_TIME start nothing here.
     */
    @Override
    public void update(Observable o, Object arg) {

        ErrorInfo err = createZeroFormat(0);
        if (arg instanceof Bundle) {
            Bundle bundle = ((Bundle) arg);
            Parcelable oldState = bundle.getParcelable("oldState");
            Parcelable newState = bundle.getParcelable("newState");
            DebugLog.logVerboseCaller("[OGSC]", "OGSCStpDevice", LogKind.M, oldState, " => ", newState);
            if ((oldState instanceof DeviceState) && (newState instanceof DeviceState)) {
                switch ((DeviceState) newState) {
                    case GET_PRODUCT_INDEX: {

                        err = createZeroFormat(0);
                        // Without a system-ID characteristic the serial ID is derived from the
                        // address; otherwise it is read, and onNotification's system-ID branch
                        // sets serialId from the bytes and sends GET_PRODUCT_INDEX_OK.
                        BleCharacteristic characteristic = findCharacteristic(systemIdCharName, systemIdServiceName);
                        if (characteristic == null) {

                            // Build the system ID from the Bluetooth address
                            String address = ((OhqBleDevice) device).bleDevice.deviceAddress;
                            boolean addressOk = false;
                            // Example: address 00:11:22:33:44:55 (17 chars) gives bytes 00 11 22
                            // 33 44 55, reversed 55 44 33 22 11 00, and serialId 554433feff221100.
                            // A null, empty or other-length address fails with code 1.
                            if (address != null && !address.equals("") && address.length() == 17) {
                                byte[] mac = new byte[6];
                                for (int i = 0; i < mac.length; i++)
                                    mac[i] = BinaryUtils.hexToBytes(address.substring(i * 3, i * 3 + 2))[0];
                                mac = BinaryUtils.reverseBytes(mac);
                                String systemId = BinaryUtils.bytesToHex(mac);
                                serialId = (systemId.substring(0, 6) + "feff" + systemId.substring(6, 12));

                                addressOk = true;
                                // Re-enters changeState while the outer call still holds the lock,
                                // so the state is already IDLE when the outer setValue returns.
                                changeState(StpEvent.GET_PRODUCT_INDEX_OK, null);
                            }

                            if (!addressOk) {

                                DebugLog.logErrorCaller("[OGSC]", "OGSCStpDevice", LogKind.M, "SystemID is not found");
                                err = createZeroFormat(1);
                            }
                            break;
                        }

                        err = ((OhqBleDevice) device).readCharacteristic(characteristic);
                        break;
                    }
                    case GET_DEVICE_SETTING: {

                        err = requestDeviceSetting();
                        break;
                    }
                    case GET_VITAL_DATA: {

                        err = requestVitalData();
                        // The timer starts whatever the request returned; a failed request cancels
                        // just below, and the cancel case of GET_VITAL_DATA stops the timer again.
                        startTimeout();
                        break;
                    }
                    case DISCONNECTING: {
                        ((OhqBleDevice) device).cancelConnect(lastResult);
                        break;
                    }
                }
            }
            if (!err.isEmptyCode()) {
                // Holding the lock keeps storing lastResult and feeding the cancel together, so
                // another thread's changeState can't run between them.
                synchronized (this) {
                    lastResult = err;
                    changeState(StpEvent.CONNECT_CANCEL, null);
                }
            }
        }
    }

    /**
     * Locks both this and the holder so it sees the value swapped under the holder's lock in
     * setValue.
     */
    public synchronized DeviceState getState() {
        synchronized (stateHolder) {
            return stateHolder.value;
        }
    }

    /**
     * Subclass hook for GET_VITAL_DATA that sees each event first; returning code 16 lets
     * changeState apply its built-in transitions, and any other code is returned to the caller as
     * is.
     */
    public abstract ErrorInfo handleProcess(StpEvent event, Bundle arguments);

    /**
     * Default hook for GET_DEVICE_SETTING; code 16 means the event is left to changeState.
     */
    public ErrorInfo handleConnectStep(StpEvent event, Bundle arguments) {

        return createZeroFormat(16);
    }

    /**
     * Default hook for DISCONNECTING; code 16 means the event is left to changeState.
     */
    public ErrorInfo handleDisconnectStep(StpEvent event, Bundle arguments) {

        return createZeroFormat(16);
    }

    /**
     * Called from update() on entering GET_DEVICE_SETTING; a non-empty result cancels the session
     * with that result.
     */
    public abstract ErrorInfo requestDeviceSetting();

    /**
     * Called from update() on entering GET_VITAL_DATA; a non-empty result cancels the session with
     * that result.
     */
    public abstract ErrorInfo requestVitalData();

    /**
     * Stores one value as vitalData[category][id] = {data, exponent 0, unit 0}, with the category
     * key in decimal and the id key in lower-case hex. Example: putVitalData(0, 4129, 87) stores
     * data "87" under "0" then "1021". A second call with the same category and id replaces the
     * earlier entry.
     */
    public void putVitalData(int category, int id, int value) {
        String data = Integer.toString(value);
        if (vitalData == null)
            vitalData = new Bundle();
        String categoryKey = Integer.toString(category);
        Bundle category_bundle = vitalData.getBundle(categoryKey);
        if (category_bundle == null)
            category_bundle = new Bundle();
        String idHex = Integer.toHexString(id);
        Bundle vitalBundle = new Bundle();
        vitalBundle.putString("data", data);
        vitalBundle.putInt("exponent", 0);
        vitalBundle.putInt("unit", 0);
        category_bundle.putBundle(idHex.toLowerCase(Locale.US), vitalBundle);
        vitalData.putBundle(categoryKey, category_bundle);
    }

    /**
     * Replaces any pending timeout with a fresh 20-second one on the stp thread; on expiry
     * CONNECT_CANCEL runs with whatever lastResult holds at that time.
     */
    public void startTimeout() {

        cancelTimeout();
        getStpHandler().postDelayed(timeoutTask, 20000L);
    }

    public final void cancelTimeout() {
        getStpHandler().removeCallbacks(timeoutTask);
    }

    /**
     * Starts a dedicated looper thread on first use; synchronized so concurrent first calls can't
     * start two.
     */
    public final synchronized Handler getStpHandler() {
        if (null == stpHandler) {
            HandlerThread workerThread = new HandlerThread("OGSCStpHandler");
            workerThread.start();
            stpHandler = new Handler(workerThread.getLooper());
        }
        return stpHandler;
    }

    public final synchronized Handler getAplHandler() {
        if (null == aplHandler) {
            HandlerThread workerThread = new HandlerThread("OGSCStpAplHandler");
            workerThread.start();
            aplHandler = new Handler(workerThread.getLooper());
        }
        return aplHandler;
    }

    /**
     * Link-state callback from the BLE layer. It stamps communicationStartTime when newState is 3,
     * then hands the rest to LinkStateTask on the stp thread; note that LinkStateTask takes
     * newState before previousState.
     */
    @Override
    public void onResult(int previousState, int newState, int reason, ErrorInfo err) {

        if (newState == 3) {
            communicationStartTime = Calendar.getInstance();
        }
        getStpHandler().post(new LinkStateTask(this, err, newState, previousState, reason));
    }

    /**
     * Posts the raw data to SendDataTask on the apl thread, then dispatches on the stp thread by
     * characteristic. A null characteristic, a null error or a non-empty error cancels with that
     * error; system ID, current time and battery level are handled here, and any other
     * characteristic goes to the subclass onRead.
     */
    public void onNotification(final BleCharacteristic characteristic, final byte[] data, final ErrorInfo err) {

        getAplHandler().post(new SendDataTask(this, data));
        getStpHandler().post(new Runnable() {
            @Override
            public void run() {
                StpDevice stpDevice;
                ErrorInfo errorInfo;
                if (characteristic == null || err == null || !err.isEmptyCode()) {
                    stpDevice = StpDevice.this;
                    errorInfo = err;
                } else {
                    // A system-ID value arriving outside GET_PRODUCT_INDEX cancels with code 18;
                    // an empty decoded string cancels with code 1.
                    if (characteristic.getUuidString().compareToIgnoreCase(systemIdCharName) == 0) {
                        if (StpDevice.this.getState() != DeviceState.GET_PRODUCT_INDEX) {
                            stpDevice = StpDevice.this;
                            errorInfo = createZeroFormat(18);
                        } else {
                            StpDevice.this.serialId = BinaryUtils.bytesToString(data);
                            if (StpDevice.this.serialId == null || StpDevice.this.serialId.equals("")) {
                                stpDevice = StpDevice.this;
                                errorInfo = createZeroFormat(1);
                            } else {
                                StpDevice.this.changeState(StpEvent.GET_PRODUCT_INDEX_OK, null);
                                return;
                            }
                        }
                    } else if (characteristic.getUuidString().compareToIgnoreCase(currentTimeCharName) == 0) {
                        // The first current-time value triggers one write of the current time;
                        // later values are ignored until a new run from IDLE clears the flag.
                        if (!StpDevice.this.currentTimeWritten) {
                            writeCharacteristic(StpDevice.this, currentTimeCharName, currentTimeServiceName, BinaryUtils.currentTimeBytes());
                            StpDevice.this.currentTimeWritten = true;
                        }
                        return;
                    } else if (characteristic.getUuidString().compareToIgnoreCase(batteryCharName) != 0) {
                        StpDevice.this.onRead(characteristic, data, err);
                        return;
                    } else {
                        StpDevice stpDevice2 = StpDevice.this;
                        BatteryLevel batteryLevel = null;
                        byte[] bArr = data;
                        // Only a one-byte value yields a level; anything else leaves batteryLevel
                        // null but still sends GET_BATTERY_LEVEL_OK, so the run continues without
                        // a battery entry.
                        if (bArr != null && bArr.length == 1) {
                            batteryLevel = new BatteryLevel();
                            batteryLevel.level = BinaryUtils.readUnsignedByte(bArr[0]);
                        }
                        stpDevice2.batteryLevel = batteryLevel;
                        StpDevice.this.changeState(StpEvent.GET_BATTERY_LEVEL_OK, null);
                        return;
                    }
                }
                // Reached only from the error branches; the successful ones return early.
                stpDevice.cancelConnectWith(errorInfo);
            }
        });
    }

    public abstract void onWrite(BleCharacteristic characteristic, ErrorInfo err);

    public abstract void onRead(BleCharacteristic characteristic, byte[] data, ErrorInfo err);

    /**
     * Starts device-setting retrieval: the listener travels in the bundle to changeState, which
     * accepts GET_DEVICE_SETTING only from IDLE. Code 2 for a null callback.
     */
    @Override
    public ErrorInfo readCharacteristic(BundleCallback callback) {

        DebugLog.logVerboseCaller("[OGSC]", "OGSCStpDevice", LogKind.S, callback);
        ErrorInfo err = createZeroFormat(0);
        if (null == callback) {
            DebugLog.logErrorCaller("[OGSC]", "OGSCStpDevice", LogKind.M, "callback is null.");
            err = createZeroFormat(2);
        } else {
            Bundle bundle = new Bundle();
            bundle.putSerializable("getDeviceSettingListener", callback);
            err = changeState(StpEvent.GET_DEVICE_SETTING, bundle);
            if (!err.isEmptyCode()) {
                DebugLog.logErrorCaller("[OGSC]", "OGSCStpDevice", LogKind.M, "changeState error.");
            }
        }
        DebugLog.logVerboseCaller("[OGSC]", "OGSCStpDevice", LogKind.E, err);
        return err;
    }

    /**
     * Starts a vital-data run from IDLE; both listeners are required (code 2 otherwise), userIds
     * may be null and deviceSettings is added only when present. vitalDataCount is zeroed before
     * changeState, even if the event is then rejected.
     */
    @Override
    public ErrorInfo writeCharacteristic(ArrayList<Integer> userIds, Bundle deviceSettings, BundleHandler getVitalDataListener, FilterCallback completedListener) {

        DebugLog.logVerboseCaller("[OGSC]", "OGSCStpDevice", LogKind.S, userIds, ",", deviceSettings, ",", getVitalDataListener, ",", completedListener);

        ErrorInfo err = createZeroFormat(0);

        if (getVitalDataListener == null || completedListener == null) {

            DebugLog.logErrorCaller("[OGSC]", "OGSCStpDevice", LogKind.M, "callback is null.");
            err = createZeroFormat(2);
        } else {

            Bundle bundle = new Bundle();
            bundle.putIntegerArrayList("userIDs", userIds);
            if (deviceSettings != null)
                bundle.putBundle("inDeviceSettings", deviceSettings);
            bundle.putSerializable("getVitalDataListener", getVitalDataListener);
            bundle.putSerializable("getVitalDataCompletedListener", completedListener);
            vitalDataCount = 0;

            err = changeState(StpEvent.GET_VITAL_DATA, bundle);
            if (!err.isEmptyCode()) {
                DebugLog.logErrorCaller("[OGSC]", "OGSCStpDevice", LogKind.M, "changeState error.");
            }
        }
        DebugLog.logVerboseCaller("[OGSC]", "OGSCStpDevice", LogKind.E, err);
        return err;
    }

    /**
     * Clears batteryLevel so an earlier run's value isn't reported, then picks notification when
     * resetPending is false and enabling succeeds, else a direct read. Returns whether either was
     * started; false makes callers go straight to GET_VITAL_DATA.
     */
    public final boolean startBatteryRead() {
        batteryReadPending = false;
        batteryLevel = null;
        if (!resetPending && setNotification(batteryCharName, batteryServiceName, true).isEmptyCode()) {
            batteryReadPending = true;
        } else {
            return readCharacteristic(batteryCharName, batteryServiceName).isEmptyCode();
        }
        return true;
    }

    /**
     * Applies configuration: custom dimensions and the retry max are kept here, the whole bundle
     * goes to setDeviceParameter, and the definition folder name is the last path segment. Code 1
     * without a device; otherwise the setDeviceParameter result, though the other keys are applied
     * whatever it returns.
     */
    @Override
    public ErrorInfo readDeviceSetting(Bundle deviceSettingsDetail) {

        ErrorInfo err = createZeroFormat(0);
        if (device == null) {
            DebugLog.logErrorCaller("[OGSC]", "OGSCStpDevice", LogKind.M, "mOhqStpDevice is null.");
            err = createZeroFormat(1);
        } else {
            if (deviceSettingsDetail.containsKey("ogscGACustomDimensionInfo")) {
                // gaCustomDimensions is read under this lock by LinkStateTask.
                synchronized (customDimensionLock) {
                    gaCustomDimensions = deviceSettingsDetail.getStringArrayList("ogscGACustomDimensionInfo");
                }
            }
            if (deviceSettingsDetail.containsKey("ogscGetVitalDataRetryMax")) {
                vitalDataRetryMax = deviceSettingsDetail.getInt("ogscGetVitalDataRetryMax");
            }
            err = ((OhqBleDevice) this.device).setDeviceParameter(deviceSettingsDetail);
            if (deviceSettingsDetail.containsKey("wlpDefinitionFolderPath")) {
                String path = deviceSettingsDetail.getString("wlpDefinitionFolderPath");
                // split with limit 0 drops trailing empty strings, so both "defs/wlp/" and
                // "defs/wlp" give "wlp".
                String[] names = path.split("/", 0);
                if (names != null && names.length != 0) {
                    definitionFolderName = names[names.length - 1];
                }
            }
        }
        DebugLog.logVerboseCaller("[OGSC]", "OGSCStpDevice", LogKind.E, err);
        return err;
    }

    /**
     * Cancels the session with an empty reason and sets connectCancelled only when that returns an
     * empty code; code 1 without a device.
     */
    @Override
    public ErrorInfo getProductIndex() {

        DebugLog.logVerboseCaller("[OGSC]", "OGSCStpDevice", LogKind.S);
        ErrorInfo err = null;
        if (null == this.device) {

            DebugLog.logErrorCaller("[OGSC]", "OGSCStpDevice", LogKind.M, "mOhqStpDevice is null.");
            err = createZeroFormat(1);
        } else {

            err = cancelConnectWith(createZeroFormat(0));
            if (!err.isEmptyCode()) {
                DebugLog.logErrorCaller("[OGSC]", "OGSCStpDevice", LogKind.M, "connectCancel error.");
            } else
                connectCancelled = true;
        }
        DebugLog.logVerboseCaller("[OGSC]", "OGSCStpDevice", LogKind.E, err);
        return err;
    }

    /**
     * Starts product-index retrieval: changeState accepts GET_PRODUCT_INDEX only from IDLE, and
     * update() then derives or reads the serial ID.
     */
    @Override
    public ErrorInfo setNotification(StringCallback productIndexListener) {

        DebugLog.logVerboseCaller("[OGSC]", "OGSCStpDevice", LogKind.S, productIndexListener);

        ErrorInfo err = createZeroFormat(0);

        if (productIndexListener == null) {
            DebugLog.logErrorCaller("[OGSC]", "OGSCStpDevice", LogKind.M, "callback is null.");

            err = createZeroFormat(2);
        } else {
            Bundle bundle = new Bundle();
            bundle.putSerializable("getProductIndexListener", productIndexListener);
            err = changeState(StpEvent.GET_PRODUCT_INDEX, bundle);
            if (!err.isEmptyCode()) {
                DebugLog.logErrorCaller("[OGSC]", "OGSCStpDevice", LogKind.M, "changeState error.");
            }
        }
        DebugLog.logVerboseCaller("[OGSC]", "OGSCStpDevice", LogKind.E, err);
        return err;
    }

    public boolean isBusy() {
        return false;
    }

    /**
     * Overridable gate for NONE to IDLE on CONNECTED_DEVICE; a non-empty result cancels the
     * connection instead.
     */
    public ErrorInfo checkPrecondition() {
        return createZeroFormat(0);
    }

    /**
     * Clears per-session data: listeners, serial ID, user IDs, start time and collected vitalData.
     * Current state, handlers, vitalDataCount, battery fields and readDeviceSetting configuration
     * are kept. It also sets resetPending, which steers startBatteryRead to a direct read.
     */
    public synchronized void reset() {

        lastResult = createZeroFormat(0);
        this.serialId = null;
        this.userIds = null;
        this.scanListener = null;
        this.connectCallback = null;
        this.productIndexListener = null;
        this.deviceSettingListener = null;
        this.vitalDataListener = null;
        this.vitalDataCompletedListener = null;
        this.communicationStartTime = null;
        this.deviceSettingsBundle = null;
        this.vitalData = new Bundle();
        this.lastCallSucceeded = Boolean.FALSE;
        this.resetPending = Boolean.TRUE;
        this.connectCancelled = false;
        this.vitalDataCompleted = false;
    }

    /**
     * Reports the end of a vital-data run. The listener and batteryLevel are read when the posted
     * task runs, so a reset() in between means nothing is delivered. A known battery level is
     * added as category 0, id 4129 (key "1021") before the bundle is handed over.
     */
    public final void notifyVitalDataCompleted(final boolean isLastPageOver, final ErrorInfo err) {
        // Set on the calling thread before the post, so LinkStateTask sees it right after its
        // changeState returns.
        this.lastCallSucceeded = err.isEmptyCode() ? Boolean.TRUE : Boolean.FALSE;
        getAplHandler().post(new Runnable() {
            @Override
            public void run() {
                if (vitalDataCompletedListener != null) {
                    BatteryLevel level = batteryLevel;
                    if (level != null) {
                        putVitalData(0, 4129, level.level);
                    }
                    DebugLog.logVerbose("[OGSC]", "OGSCStpDevice", "onGetVitalDataCompleted", LogKind.M, "null,", isLastPageOver, err);
                    DebugLog.logVerbose("[OGSC]", "OGSCStpDevice", "onGetVitalDataCompleted", LogKind.M, "Num of VitalData=", vitalDataCount);
                    vitalDataCompletedListener.filter(vitalData, null, isLastPageOver, err);
                    DebugLog.logVerbose("[OGSC]", "OGSCStpDevice", "onGetVitalDataCompleted", LogKind.M);
                }
            }
        });
    }

    /**
     * Code 1 when the service or characteristic can't be found; otherwise the BLE layer's result.
     */
    public ErrorInfo setNotification(String charName, String serviceName, boolean enabled) {

        BleCharacteristic characteristic = findCharacteristic(charName, serviceName);
        return (null != characteristic) ? ((OhqBleDevice) device).setNotification(characteristic, enabled) : createZeroFormat(1);
    }

    public ErrorInfo readCharacteristic(String charName, String serviceName) {

        BleCharacteristic characteristic = findCharacteristic(charName, serviceName);
        return (null != characteristic) ? ((OhqBleDevice) device).readCharacteristic(characteristic) : createZeroFormat(1);
    }

    /**
     * Writes with write type 0; code 1 when the characteristic is missing.
     */
    public static ErrorInfo writeCharacteristic(StpDevice device, String charName, String serviceName, byte[] data) {

        BleCharacteristic characteristic = device.findCharacteristic(charName, serviceName);
        return (null != characteristic) ? ((OhqBleDevice) device.device).writeCharacteristic(characteristic, data, 0) : createZeroFormat(1);
    }

    /**
     * Takes the first matching service, then the first matching characteristic in it. Null names,
     * a missing service or characteristic and any exception, such as from a malformed UUID string,
     * all give null, so callers only see "not found".
     */
    public BleCharacteristic findCharacteristic(String charName, String serviceName) {

        if (null == charName || null == serviceName) {
            DebugLog.logErrorCaller("[OGSC]", "OGSCStpDevice", LogKind.M, "Illigal Argument");
            return null;
        }

        try {
            BleService[] services = ((OhqBleDevice) device).bleDevice.findServices(new UUID[]{UUID.fromString(serviceName)});
            if (null == services || 0 == services.length) {
                DebugLog.logWarnCaller("[OGSC]", "OGSCStpDevice", LogKind.M, "service(", serviceName, ") is not found");
                return null;
            }

            BleCharacteristic[] characteristics = services[0].findCharacteristics(new UUID[]{UUID.fromString(charName)});
            if (null == characteristics || 0 == characteristics.length) {
                DebugLog.logWarnCaller("[OGSC]", "OGSCStpDevice", LogKind.M, "characteristic(", charName, " in ", serviceName, ") is not found");
                return null;
            }
            return characteristics[0];
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Holds one value and notifies observers on every setValue, even when the value doesn't
     * change. The swap happens under the holder's lock but notification runs outside it on the
     * caller's thread; setChanged must come first, since Observable skips notification otherwise.
     */
    public class StateObservable<T extends Parcelable> extends Observable {
        public T value;

        public void setValue(T newValue) {
            T oldValue;
            synchronized (this) {
                oldValue = value;
                value = newValue;
            }
            Bundle bundle = new Bundle();
            bundle.putParcelable("oldState", oldValue);
            bundle.putParcelable("newState", newValue);
            setChanged();
            notifyObservers(bundle);
        }
    }
}
