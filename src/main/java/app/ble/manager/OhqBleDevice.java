/*
 * Drives a BLE link to one device address through a hierarchical state machine that
 * getStateMachine builds lazily; its behaviour lives in the Action, DoAction, Guard and
 * IntProvider fields. Public methods issue commands synchronously, while BleDevice connection and
 * GATT callbacks are posted as events. Connecting enables notifications, may change the MTU,
 * confirms encryption and registers or authenticates a user. Once connected, block modes queue WL
 * and SYS commands and split and reassemble WL frames across several characteristics, while other
 * modes forward raw GATT calls. Results reach callbacks on a dedicated handler thread, and session
 * counters are attached to the connection result at disconnect.
 */
package app.ble.manager;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.service.notification.StatusBarNotification;

import app.ipc.BinaryUtils;

import app.ble.gatt.BluetoothGattClient;

import app.bluetooth.ble.BleCharacteristic;
import app.bluetooth.ble.BleDescriptor;
import app.bluetooth.ble.BleDevice;
import app.bluetooth.ble.BleManager;

import ble.gatt.callback.CharacteristicListener;
import ble.gatt.callback.BleEventListener;

import ble.gatt.uuids.CharacteristicDescriptorUuids;
import ble.gatt.uuids.GattUuids;
import ble.gatt.uuids.ServiceUuids;

import app.callbacks.BundleCallback;
import app.callbacks.ChangeListener;
import app.callbacks.ResultCallback;
import app.callbacks.Reservable;
import app.callbacks.Tagged;

import app.device.session.ConnectStateTask;
import app.device.session.SessionCallbacks.SysResponseCallback;
import app.device.session.SessionCallbacks.WlResponseCallback;
import app.device.session.StpDevice;
import app.device.session.WriteCompleteTask;

import app.core.BluetoothEnabler;
import app.core.BundleUtils;
import app.core.DebugLog;
import app.core.EmptyPlaceholder;
import app.core.ErrorInfo;
import app.core.LruWeakCache;
import app.core.MethodInvoker;

import app.protocol.ExtendedUuidGroups;
import app.protocol.ServiceUuidLists;

import app.statemachine.ActiveState;
import app.statemachine.ConditionalState;
import app.statemachine.JunctionState;
import app.statemachine.Region;
import app.statemachine.StateMachine;
import app.statemachine.StateMachine2;

import statemachine.callback.Action;
import statemachine.callback.Callback;
import statemachine.callback.DoAction;
import statemachine.callback.Guard;
import statemachine.callback.IntProvider;

import app.statemachine.state.EventResult;

import app.store2.RequestParams;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import ohq.frame.detector.AppDetector;
import ohq.frame.detector.AppDetector.BroadcastType;
import ohq.frame.detector.SessionState;
import ohq.frame.detector.SessionState.SessionCounters;
import ohq.frame.detector.SessionState.SessionTimings;

import java.io.UnsupportedEncodingException;
import java.lang.reflect.InvocationTargetException;
import java.nio.charset.Charset;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * OHQ機器とのBLE通信を状態マシンで制御する。
 */
public class OhqBleDevice implements FrameObserver, FrameListener {
    /**
     * getInstance keeps one instance per device address here, so repeated lookups for the same
     * address share parameters, queues and the state machine; the cache is created with a size of
     * 20.
     */
    public static final LruWeakCache<String, OhqBleDevice> deviceCache = new LruWeakCache<>(20); // OhqBleDeviceインスタンスをキャッシュ
    /**
     * Template copied into parameters at construction and again by finishSessionAction. The static
     * block fills it once; changing it would change what every later session starts from.
     */
    public static final Bundle defaultParams;
    /**
     * Requested detail keys. setDeviceDetailsAction stores the caller's list itself, and
     * storeDeviceInfoAction and readDeviceInfoAction remove entries from it until it is empty, so
     * the caller sees its own list shrink.
     */
    public ArrayList<String> detailKeys;
    /**
     * Result of the latest Device Information read request; isDeviceInfoErrorCondition ends detail
     * reading as soon as this holds a non-empty code.
     */
    public ErrorInfo detailsResult; //デバイス詳細情報取得結果
    /**
     * Collected detail values under the names SERIAL_NO, FIRMWARE_REVISION, SOFTWARE_REVISION and
     * SYSTEM_ID; recreated for each request.
     */
    public Bundle deviceDetails; //デバイス詳細情報
    /**
     * Handler on the OHQ_DEVICE_CALLBACK thread created in getStateMachine, and null until then.
     * Every user callback is posted here, so callbacks run on that thread and not on the thread
     * that ran the action.
     */
    public Handler callbackHandler;
    public String alias = "";
    /**
     * The constructor configures it for the phone-state and SMS-received actions;
     * finishSessionAction unregisters phoneReceiver at the end of each session.
     */
    public IntentFilter phoneFilter = new IntentFilter();
    public BroadcastReceiver phoneReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String tag = OhqBleDevice.this.tag;
            intent.getAction();
            OhqBleDevice device = OhqBleDevice.this;
            tag = device.tag;
            synchronized (device) {
            }
            tag = OhqBleDevice.this.tag;
        }
    };
    /**
     * The constructor configures it for the ACTION_NOTIFICATION_POSTED action;
     * notificationReceiver is unregistered from LocalBroadcastManager at the end of each session.
     */
    public IntentFilter notificationFilter = new IntentFilter();
    public BroadcastReceiver notificationReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            final DebugLog.LogKind LOG_KIND = DebugLog.LogKind.M;
            String tag = OhqBleDevice.this.tag;
            StatusBarNotification statusBarNotification = (StatusBarNotification) intent
                    .getParcelableExtra("statusBarNotification");
            // Intents without a StatusBarNotification extra, or whose notification has no package
            // name, are logged and dropped.
            if (statusBarNotification == null) {
                DebugLog.logError("[OHQ]", OhqBleDevice.this.tag, "mNotificationServiceReceiver", LOG_KIND,
                        "StatusBarNotification is null");
                return;
            }

            if (statusBarNotification.getPackageName() == null) {
                DebugLog.logError("[OHQ]", OhqBleDevice.this.tag, "mNotificationServiceReceiver", LOG_KIND,
                        "packageName is null");
                return;
            }

            OhqBleDevice device = OhqBleDevice.this;
            tag = device.tag;
            synchronized (device) {
            }
        }
    };
    public Context context = null;
    public BleDevice bleDevice = null;
    public BleManager bluetoothHelper = null;
    /**
     * updateStateAction calls it with (previous, current, 1, connectionResult) whenever the
     * top-level state changes; it is read under deviceStateLock.
     */
    public ResultCallback deviceStateCallback = null;
    public Object deviceStateLock = new Object();
    /**
     * Must be an StpDevice when set, because the STP-mode actions cast it without checking; it is
     * read under commandLock on the callback thread.
     */
    public Tagged commandCallback = null;
    public Object commandLock = new Object();
    /**
     * Must be a WlResponseCallback when set. Every WL outcome (response, timeout, write failure,
     * block-size reset) is delivered to it under wlLock.
     */
    public Reservable wlCallback = null; // WLコマンド応答コールバック
    public Object wlLock = new Object();
    /**
     * Must be a SysResponseCallback when set. SYS responses, timeouts and write failures are
     * delivered to it under sysLock.
     */
    public ChangeListener sysCallback = null; // システムコマンド応答コールバック
    public Object sysLock = new Object();
    /**
     * setDeviceDetailsAction sets it, and callbackDeviceDetailsAction reads it on the callback
     * thread without taking a lock.
     */
    public BundleCallback deviceDetailsCallback = null; // デバイス詳細情報取得コールバック
    public Object blockLock = new Object();
    public BleEventListener connectionStateListener = new BleEventListener() {

        // BLE接続状態の変化を状態マシンへ通知する
        public void onBleEvent(int previousState, int state, int reason, ErrorInfo result) {

            String tag = OhqBleDevice.this.tag;
            // Raw connection states from BleDevice become events: 16 is disconnected, 32
            // connecting, 48 connected and 64 disconnecting; any other value is ignored. The
            // events go through postEvent and are not issued synchronously.
            switch (state) {
                case 16:
                    notifyEventWithCallback(OhqBleDevice.this, "EVT_BLE_DISCONNECTED", new Object[]{result});
                    break;
                case 32:
                    notifyEventWithCallback(OhqBleDevice.this, "EVT_BLE_CONNECTING", new Object[]{result});
                    break;
                case 48:
                    notifyEventWithCallback(OhqBleDevice.this, "EVT_BLE_CONNECTED", new Object[]{result});
                    break;
                case 64:
                    notifyEventWithCallback(OhqBleDevice.this, "EVT_BLE_DISCONNECTING", new Object[]{result});
                    break;
                default:
                    break;
            }

            tag = OhqBleDevice.this.tag;
        }
    };
    public CharacteristicListener characteristicListener = new CharacteristicListener() {

        public void onCharacteristicChanged(BleCharacteristic changedCharacteristic, byte[] writeData, ErrorInfo result) {

            OhqBleDevice device = OhqBleDevice.this;
            String tag = device.tag;

            final boolean useCheckFlag;
            // Read under the parameters lock because setParamsAction and finishSessionAction
            // change the same Bundle under that lock.
            synchronized (device.parameters) {
                useCheckFlag = parameters.getBoolean("ohqUseCheckFlag", false);
            }

            // With the use-check flag on, each notification is first offered synchronously as
            // EVT_CHECK_OTHER_APP_CONNECTING. Only when that does not return SUCCESS is it posted
            // as the ordinary EVT_ON_CHARACTERISTIC_CHANGED, so an accepted check frame never
            // reaches the WL receive flow.
            if (useCheckFlag) {
                if (!runCommand("EVT_CHECK_OTHER_APP_CONNECTING", changedCharacteristic, writeData, result)) {
                    notifyEventWithoutCallback(OhqBleDevice.this, "EVT_ON_CHARACTERISTIC_CHANGED",
                            new Object[]{changedCharacteristic, writeData, result});
                }
            } else {
                notifyEventWithoutCallback(OhqBleDevice.this, "EVT_ON_CHARACTERISTIC_CHANGED",
                        new Object[]{changedCharacteristic, writeData, result});
            }

            tag = OhqBleDevice.this.tag;
        }

        // BleDevice's other GATT results (write, notification setting, MTU, descriptors)
        public void onGattEvent(String event, Object[] args) {
            // Forwards the event name and arguments unchanged; the transitions built in
            // getStateMachine match names such as EVT_ON_WRITE_CHARACTERISTIC,
            // EVT_ON_SET_NOTIFICATION and EVT_ON_MTU_CHANGED.
            notifyEventWithoutCallback(OhqBleDevice.this, event, args);
        }
    };
    // 実行中通信状態を保持する
    public int communicationState = 0;
    /**
     * Starts as code 0 and startSessionAction resets it. setConnectionResultAction overwrites it
     * with the error carried by EVT_CONNECT_FAILED or EVT_BLE_DISCONNECTED, and
     * finishSessionAction attaches the session counters to it.
     */
    public ErrorInfo connectionResult = BinaryUtils.createUint32Format(0); //接続結果を一時的に保持する
    /**
     * Per-session counters, replaced by startSessionAction. The fields are used as counters
     * whatever their names say: timings.startMillis counts WL requests, endMillis responses,
     * lastMillis send timeouts, elapsedMillis re-reads of missed blocks and startTime other-app
     * checks, while timeoutMillis receives blockLength.
     */
    public SessionState statistics = null;
    /**
     * Live connection parameters; the Bundle also serves as its own lock. setParamsAction merges
     * into it only what BundleUtils.filterKeys keeps for the current key set, and
     * finishSessionAction restores the defaults after each session.
     */
    public Bundle parameters = BundleUtils.deepCopy(OhqBleDevice.defaultParams);
    /**
     * The StateMachine2 built by getStateMachine. It stays null until the first call, and that
     * null is how getStateMachine knows it still has to build the tree.
     */
    public StateMachine2 callbackQueue = null;

    // 状態マシン
    public StateMachine disconnectedState = null;
    /**
     * The four top-level states. updateStateAction probes them in this order to map the active one
     * to communicationState 1 to 4.
     */
    public StateMachine connectingState = null;
    public StateMachine connectedState = null;
    public StateMachine disconnectingState = null;
    /**
     * Kept as a field so sendWlCommand can tell a busy WLP mode (code 6) from a call made in the
     * wrong mode (code 12).
     */
    public StateMachine wlpModeState = null;
    /**
     * The top-level state seen by the last updateStateAction run; a change from a non-null value
     * triggers the device-state callback.
     */
    public StateMachine currentCommState = null;

    // コネクション時に設定するパラメータ
    public byte[] receivedData = null;
    /**
     * Set by each connect. Modes 1 and 3 select block communication with vendor UUID sets. Mode 3
     * also skips system-com enabling and user confirmation and turns on bleWaitPairConfirmFlag.
     * Any other value takes the plain path into STP mode.
     */
    public int communicationMode = 2;
    // システムコマンド用キュー
    public ArrayList<FrameBuffer> sysCommandQueue = new ArrayList<FrameBuffer>();
    // 現在送信中のSYSコマンド
    public FrameBuffer currentSysCommand = null;
    /**
     * Retry counter shared by the encryption, registration and authentication writes and by SYS
     * command sends. resetRetryAction and clearSysCommandAction set it back to 0.
     */
    public int retryCount = 0;
    // WLコマンド用キュー
    public ArrayList<CommandFrame> wlCommandQueue = new ArrayList<CommandFrame>();
    // 現在のWLコマンド
    public CommandFrame currentWlCommand = null;
    /**
     * Counts send attempts of the current WL command. incrementWlRetryAction raises it on each
     * entry to WL_COMMAND_SENDING, and isRetryAllowedCondition compares it with the command's
     * offset field.
     */
    public int wlRetryCount = 0;
    // 書き込むコマンド格納
    public Map<UUID, byte[]> writeBlocks = new HashMap<UUID, byte[]>();
    // 読み取ったデータ格納
    public Map<UUID, byte[]> readBlocks = new HashMap<UUID, byte[]>();
    /**
     * Bytes per block characteristic. Starts at 16, takes the negotiated MTU in onMtuChangedAction
     * and the first received block length (at least 16) in changeMtuDefaultAction, and returns to
     * 16 in finishSessionAction.
     */
    public int blockLength = 16;
    // 使用チェック時に送信したチェックデータ
    public byte[] pendingCheckData = null;
    /**
     * Index of the next block that writeComOutAction writes. incrementWlRetryAction resets it to
     * 0, so a retry resends from the first block.
     */
    public int blockIndex = 0;
    /**
     * Vendor block characteristics for the current mode, chosen by startConnectAction for modes 1
     * and 3. Other modes leave the previous values, which may be null.
     */
    public UUID[] writeCharacteristicUuids = null;
    public UUID[] readCharacteristicUuids = null;
    public Action updateStateAction = new Action() {

        @Override
        public void perform(Object event, Object... eventArgs) {
            String tag = OhqBleDevice.this.tag;

            //state変更処理
            StateMachine mState;
            // prevState is captured before communicationState changes, so the callback reports
            // both the old and the new value; it is 0 before the first state is entered.
            final int prevState = communicationState;
            // The states are checked in a fixed order. If none of the four reports
            // isRootMachine(), mState is null, communicationState and the callback stay as they
            // are, and currentCommState becomes null.
            if (disconnectedState.isRootMachine()) {
                mState = disconnectedState;
                communicationState = 1;
            } else if (connectingState.isRootMachine()) {
                mState = connectingState;
                communicationState = 2;
            } else if (connectedState.isRootMachine()) {
                mState = connectedState;
                communicationState = 3;
            } else if (disconnectingState.isRootMachine()) {
                mState = disconnectingState;
                communicationState = 4;
            } else {
                mState = null;
            }

            // The first state ever entered only records currentCommState, because it is still
            // null. Example: a move from CONNECTING to CONNECTED posts (2, 3, 1,
            // connectionResult).
            if (currentCommState != null && mState != null && currentCommState != mState) {
                final int currState = communicationState;
                DebugLog.logVerbose("[OHQ]", OhqBleDevice.this.tag, "notifyState", DebugLog.LogKind.M, currState, " <- ", prevState);
                callbackHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // connectionResult is read when the runnable runs on the callback thread,
                        // not when it is posted, so a later setConnectionResultAction can already
                        // be visible.
                        synchronized (deviceStateLock) {
                            // コールバック実行
                            if (null != deviceStateCallback) {
                                deviceStateCallback.onResult(prevState, currState, 1, connectionResult);
                            } else {
                                DebugLog.logWarn("[OHQ]", OhqBleDevice.this.tag, "notifyState", DebugLog.LogKind.M, "mOnDeviceStateChangeCallback is null");
                            }
                        }
                    }
                });
            }
            currentCommState = mState;
        }
    };
    public Action setParamsAction = new Action() {

        @Override
        public void perform(Object event, Object... pExtras) {
            String tag = OhqBleDevice.this.tag;

            // Unless the arguments match a single Bundle, nothing is changed.
            if (true != StateMachine2.argsMatch(new Class[]{Bundle.class}, pExtras)) {
                return;
            }

            Bundle bundle = (Bundle) pExtras[0];
            synchronized (parameters) {
                Bundle current = parameters;
                // Only what BundleUtils.filterKeys keeps for the current key set is merged, under
                // the same lock that readers of parameters take.
                current.putAll(BundleUtils.filterKeys(bundle, current.keySet()));
            }
            // BleDevice receives the full bundle, not the filtered one.
            bleDevice.setParameters(bundle);

            tag = OhqBleDevice.this.tag;
        }

    };
    public Action startSessionAction = new Action() {

        @Override
        public void perform(Object event, Object... pExtras) {
            String tag = OhqBleDevice.this.tag;

            // Marks the address as seen for both broadcast types in AppDetector;
            // finishSessionAction reads their counts and removes both marks at the end of the
            // session.
            AppDetector.getInstance(context).addSeen(bleDevice.deviceAddress, BroadcastType.BROADCAST_ACTION_UUID);
            AppDetector.getInstance(context).addSeen(bleDevice.deviceAddress, BroadcastType.BROADCAST_ACL_CONNECTED);
            // A fresh code 0, so a result left over from the previous session is not reported for
            // this one.
            connectionResult = BinaryUtils.createUint32Format(0);
            statistics = new SessionState();
            SessionState sessionState = new SessionState();
            statistics = sessionState;
            // Both Bundles are logged into the statistics at session end. currentState is the live
            // parameters Bundle itself, so it reflects changes made during the session.
            sessionState.lastState = app.ble.manager.BleManager.defaults;
            sessionState.currentState = parameters;

            tag = OhqBleDevice.this.tag;
        }

    };
    public Action finishSessionAction = new Action() {

        @Override
        public void perform(Object event, Object... pExtras) {

            final BroadcastType mAction2 = BroadcastType.BROADCAST_ACL_CONNECTED;
            final BroadcastType mAction1 = BroadcastType.BROADCAST_ACTION_UUID;

            final DebugLog.LogKind LOG_KIND = DebugLog.LogKind.M;
            String tag = OhqBleDevice.this.tag;

            // Unregistering a receiver that is not registered throws. Such exceptions are ignored
            // so the rest of the teardown still runs.
            try {
                context.unregisterReceiver(phoneReceiver);
                LocalBroadcastManager.getInstance(context).unregisterReceiver(notificationReceiver);
            } catch (Exception e) {
                e.getMessage();
            }

            // 未登録の機器は初期値で保存する
            AppDetector appDetector = AppDetector.getInstance(context);
            String address = bleDevice.deviceAddress;
            // An address with no stored entry gets a JSON record with both counter names set to
            // "0". A JSONException only logs and skips the save.
            if (address != null && !appDetector.prefs.contains(address)) {
                SharedPreferences.Editor editor = appDetector.prefs.edit();
                JSONObject object = new JSONObject();
                try {
                    object.put(mAction1.name(), String.valueOf(0));
                    object.put(mAction2.name(), String.valueOf(0));
                    editor.putString(address, object.toString());
                    editor.apply();
                } catch (JSONException e) {
                    DebugLog.logWarnCaller("[OHQ]", "OHQAppDetector", LOG_KIND,
                            String.format("save End %s : %s, %s", e.getClass().getSimpleName(), e.getCause(),
                                    e.getMessage()));
                }
            }

            AppDetector.DeviceInfo info = AppDetector.getInstance(context).loadInfo(bleDevice.deviceAddress);
            // Statistics are attached only when there is a connection result and AppDetector holds
            // info for the address; the counters are then copied from that info.
            if (null != connectionResult && null != info) {
                //通信統計通知
                DebugLog.logVerbose("[OHQ]", tag, "finalize", LOG_KIND, "broadcast detected : (actionUuid:", info.actionUuidCount, ", aclConnected:", info.aclConnectedCount);
                SessionState statistics = OhqBleDevice.this.statistics;
                // blockLength is recorded here, before it is reset to 16 further down, and is
                // reported under the key mtu.
                statistics.timings.timeoutMillis = blockLength;
                SessionCounters counters = statistics.counters;
                counters.aclConnectedCount = info.aclConnectedCount;
                counters.actionUuidCount = info.actionUuidCount;
                ErrorInfo result = connectionResult;

                RequestParams wlData = new RequestParams();

                Bundle logParam = new Bundle();
                // currentState is added first and lastState second, so for a key present in both
                // Bundles the lastState value wins.
                Bundle currParam = statistics.currentState;
                if (null != currParam) {
                    logParam.putAll(currParam);
                }
                Bundle lastParam = statistics.lastState;
                if (null != lastParam) {
                    logParam.putAll(lastParam);
                }

                // Each Bundle entry becomes a key/value object in the param array; with an empty
                // Bundle the param key is left out.
                if (0 < logParam.size()) {
                    ArrayList<?> keyvalue = BinaryUtils.bundleToProperties(logParam, "key", "value");
                    wlData.putArray(Arrays.asList(keyvalue.toArray()).toArray(new RequestParams[keyvalue.size()]),
                            "param");
                }

                wlData.putString("007_004_00003", "version");
                DebugLog.logAlwaysCaller("[OHQ]", "d", LOG_KIND, "ohq.version is ", "007_004_00003", ".");

                SessionCounters stats_p = statistics.counters;
                RequestParams peripheralInfo = new RequestParams();
                peripheralInfo.putLong(stats_p.aclConnectedCount, "cntAclConnected");
                peripheralInfo.putLong(stats_p.actionUuidCount, "cntActionUuid");
                wlData.putObject(peripheralInfo, "peripheral");

                SessionTimings stats_w = statistics.timings;
                RequestParams wlInfo = new RequestParams();
                // The timing fields are written under the counter names they hold, e.g.
                // startMillis as requestCnt and elapsedMillis as rspLossCnt.
                wlInfo.putLong(stats_w.startMillis, "requestCnt");
                DebugLog.logAlwaysCaller("[OHQ]", "d", LOG_KIND, "ohq.wlCommand.requestCnt is ", stats_w.startMillis, ".");
                wlInfo.putLong(stats_w.endMillis, "responseCnt");
                DebugLog.logAlwaysCaller("[OHQ]", "d", LOG_KIND, "ohq.wlCommand.responseCnt is ", stats_w.endMillis, ".");
                wlInfo.putLong(stats_w.lastMillis, "timeoutCnt");
                DebugLog.logAlwaysCaller("[OHQ]", "d", LOG_KIND, "ohq.wlCommand.timeoutCnt is ", stats_w.lastMillis, ".");
                wlInfo.putLong(stats_w.elapsedMillis, "rspLossCnt");
                DebugLog.logAlwaysCaller("[OHQ]", "d", LOG_KIND, "ohq.wlCommand.rspLossCnt is ", stats_w.elapsedMillis, ".");
                wlInfo.putLong(stats_w.timeoutMillis, "mtu");
                DebugLog.logAlwaysCaller("[OHQ]", "d", LOG_KIND, "ohq.wlCommand.mtu is ", stats_w.timeoutMillis, ".");
                wlData.putObject(wlInfo, "wlCommand");

                // statistics.startTime holds the number of other-app checks counted by
                // checkOtherAppAction and checkOtherAppResponseAction.
                wlData.putLong(statistics.startTime, "interferenceCnt");

                // 接続結果に統計情報を付与する
                result.handle(wlData, "ohq");
            }

            // The broadcast counters are zeroed after they are reported, so the next session
            // starts counting from 0.
            AppDetector mDetector = AppDetector.getInstance(context);
            AppDetector.DeviceInfo emitterInfo = mDetector.loadInfo(bleDevice.deviceAddress);
            if (null != emitterInfo) {
                emitterInfo.actionUuidCount = 0;
                emitterInfo.aclConnectedCount = 0;
                mDetector.saveInfo(emitterInfo);
            }

            // Reset before the parameters return to defaults, so a new session starts with 16-byte
            // blocks until an MTU change sets another length.
            blockLength = 16;
            AppDetector.getInstance(context).removeSeen(bleDevice.deviceAddress, mAction1);
            AppDetector.getInstance(context).removeSeen(bleDevice.deviceAddress, mAction2);

            // The Bundle is cleared and refilled rather than replaced, because synchronized blocks
            // lock on this object and statistics.currentState points to it.
            synchronized (parameters) {
                // 接続情報保持エリアクリア
                parameters.clear();
                // デフォルトパラメータで初期化
                parameters.putAll(BundleUtils.deepCopy(defaultParams));
            }

            tag = OhqBleDevice.this.tag;
        }

    };
    public Action startConnectAction = new Action() {

        @Override
        public void perform(Object event, Object... pExtras) {

            String tag = OhqBleDevice.this.tag;

            // The arguments must be (connect type, received data, communication mode, timeout
            // seconds) as built by connect(); otherwise nothing happens and no BLE connect is
            // started.
            if (true != StateMachine2.argsMatch(new Class[]{Integer.class, byte[].class, Integer.class, Integer.class}, pExtras)) {
                return;
            }

            int connectType = (Integer) pExtras[0];
            receivedData = (byte[]) pExtras[1];
            // receivedData is later copied after the first byte of a 17-byte message, so it must
            // be non-null and at most 16 bytes long when registration or authentication runs.
            communicationMode = (Integer) pExtras[2];
            int connectTimeOutSec = (Integer) pExtras[3];

            Bundle setRequest = new Bundle();
            BluetoothAdapter adapter = null;
            // Modes 1 and 3 differ here only in the UUID sets and in bleWaitPairConfirmFlag, which
            // only mode 3 turns on.
            if (communicationMode == 1) {
                readCharacteristicUuids = ExtendedUuidGroups.primaryUuidSet;
                writeCharacteristicUuids = ExtendedUuidGroups.secondaryUuidSet;
                // システム通信
                bleDevice.logUuids(
                        ServiceUuids.VENDOR_SERVICE_ECBE3980,
                        GattUuids.CUSTOM_B305B680,
                        CharacteristicDescriptorUuids.CLIENT_CONFIG_DESCRIPTOR);

                // 受信ブロック
                for (UUID uuid : readCharacteristicUuids) {
                    // Each read block characteristic is passed with the client configuration
                    // descriptor, while write blocks are passed without a descriptor.
                    bleDevice.logUuids(
                            ServiceUuids.VENDOR_SERVICE_ECBE3980,
                            uuid,
                            CharacteristicDescriptorUuids.CLIENT_CONFIG_DESCRIPTOR);
                }
                // 送信ブロック
                for (UUID uuid : writeCharacteristicUuids) {
                    bleDevice.logUuids(ServiceUuids.VENDOR_SERVICE_ECBE3980, uuid, null);
                }

                setRequest.putBoolean("bleWaitPairConfirmFlag", false);
            } else if (communicationMode == 3) {
                readCharacteristicUuids = ServiceUuidLists.primaryUuids;
                writeCharacteristicUuids = ServiceUuidLists.secondaryUuids;

                // システム通信
                bleDevice.logUuids(
                        ServiceUuids.VENDOR_SERVICE_ECBE3980,
                        GattUuids.CUSTOM_B305B680,
                        CharacteristicDescriptorUuids.CLIENT_CONFIG_DESCRIPTOR);

                // 受信ブロック
                for (UUID uuid : readCharacteristicUuids) {
                    bleDevice.logUuids(
                            ServiceUuids.VENDOR_SERVICE_ECBE3980,
                            uuid,
                            CharacteristicDescriptorUuids.CLIENT_CONFIG_DESCRIPTOR);
                }
                // 送信ブロック
                for (UUID uuid : writeCharacteristicUuids) {
                    bleDevice.logUuids(ServiceUuids.VENDOR_SERVICE_ECBE3980, uuid, null);
                }

                setRequest.putBoolean("bleWaitPairConfirmFlag", true);
            } else {
                setRequest.putBoolean("bleWaitPairConfirmFlag", false);
            }

            // With the use-check flag on, BleDevice is told not to force bond removal on a
            // disconnect timeout.
            if (parameters.getBoolean("ohqUseCheckFlag")) {
                setRequest.putBoolean("bleForcedRemovebondForDisconnectTimeout", false);
            }

            bleDevice.setParameters(setRequest);

            // BLE接続開始
            BleDevice device = bleDevice;
            DebugLog.logVerboseCaller("[BLE]", device.logTag, DebugLog.LogKind.S, connectType, ",", connectTimeOutSec);
            final DebugLog.LogKind LOG_KIND = DebugLog.LogKind.M;
            DebugLog.logVerboseCaller("[BLE]", device.logTag, LOG_KIND, "Param:", device.parameters);
            boolean osMessageFromBluetooth;
            boolean duplicateConnection;
            // The two BLE flags are copied under BleDevice's parameters lock; they decide the
            // Bluetooth-off and already-connected cases below.
            synchronized (device.parameters) {
                osMessageFromBluetooth = device.parameters.getBoolean("bleOsMessageFromBluetooth");
                duplicateConnection = device.parameters.getBoolean("bleDuplicateConnection");
            }

            BluetoothGattClient gattClient = device.gattClient;
            int bluetoothState;
            // bluetoothState is 0 with no adapter, 1 with the adapter off and 2 with it on; only 2
            // lets the connect proceed.
            synchronized (gattClient) {
                BluetoothManager manager = (BluetoothManager) gattClient.context.getSystemService("bluetooth");
                if (manager != null) {
                    adapter = manager.getAdapter();
                }
                if (adapter == null) {
                    DebugLog.logVerboseCaller("[BLE]", gattClient.logTag, LOG_KIND, "bluetooth is not available");
                    bluetoothState = 0;
                } else {
                    bluetoothState = adapter.isEnabled() ? 2 : 1;
                }
            }

            ErrorInfo result;
            // When Bluetooth is off and bleOsMessageFromBluetooth is set, a BluetoothEnabler is
            // posted to the main looper, but the connect itself still fails with code 2.
            if (2 != bluetoothState) {
                DebugLog.logWarnCaller("[BLE]", device.logTag, LOG_KIND, "Bluetooth state is off");
                if (osMessageFromBluetooth) {
                    Context deviceContext = device.context;
                    Handler handler = new Handler(Looper.getMainLooper());
                    BluetoothEnabler enabler = new BluetoothEnabler();
                    enabler.context = deviceContext;
                    handler.post(enabler);
                }
                result = BinaryUtils.createUint33Format(2);
            } else if (!duplicateConnection
                    && (2 == device.gattClient.getConnectionState() || 1 == device.gattClient.getConnectionState())) {
                DebugLog.logWarnCaller("[BLE]", device.logTag, LOG_KIND,
                        "Device is already connected. " + device.bluetoothDevice.getAddress());
                // Unless bleDuplicateConnection is set, a GATT client in connection state 1 or 2
                // makes the attempt fail with code 7.
                result = BinaryUtils.createUint33Format(7);
            } else {
                // Negative timeouts become 0, and seconds become milliseconds: 30 gives 30000 and
                // -5 gives 0.
                int timeOutSec = connectTimeOutSec < 0 ? 0 : connectTimeOutSec;
                if (device.dispatchCommand("CMD_CONNECT", connectType, timeOutSec * 1000)) {
                    result = BinaryUtils.createUint33Format(0);
                } else {
                    DebugLog.logWarnCaller("[BLE]", device.logTag, LOG_KIND, "connect can not call");
                    result = BinaryUtils.createUint33Format(3);
                }
            }
            DebugLog.logVerboseCaller("[BLE]", device.logTag, DebugLog.LogKind.E, result);

            // Any failure posts EVT_CONNECT_FAILED. CONNECTING stores that error as the connection
            // result and moves through DISCONNECT_JUNCTION to DISCONNECTED.
            if (!result.isEmptyCode()) {
                notifyEventWithCallback(OhqBleDevice.this, "EVT_CONNECT_FAILED", new Object[]{result});
            }
            tag = OhqBleDevice.this.tag;
        }

    };
    public Action cancelConnectAction = new Action() {

        @Override
        public void perform(Object event, Object... pExtras) {
            String tag = OhqBleDevice.this.tag;

            if (true != StateMachine2.argsMatch(new Class[]{ErrorInfo.class}, pExtras)) {
                return;
            }

            // BleDevice cancels with the given error, and the BLE state events that follow drive
            // this machine toward DISCONNECTING.
            ErrorInfo mResult = (ErrorInfo) pExtras[0];
            bleDevice.cancelConnect(mResult);

            tag = OhqBleDevice.this.tag;
        }

    };
    public Action checkOtherAppAction = new Action() {

        @Override
        public void perform(Object event, Object... pExtras) {
            String tag = OhqBleDevice.this.tag;
            // Counted as an other-app check for the session statistics before the connection is
            // cancelled with code 25.
            statistics.startTime += 1L;
            ErrorInfo mResult = BinaryUtils.createUint32Format(25);
            bleDevice.cancelConnect(mResult);

            tag = OhqBleDevice.this.tag;
        }

    };
    public Action checkOtherAppResponseAction = new Action() {

        @Override
        public void perform(Object event, Object... pExtras) {
            String tag = OhqBleDevice.this.tag;
            statistics.startTime += 1L;
            // Counted like checkOtherAppAction. A status frame on the first block characteristic
            // is only counted; any other frame that reached this action cancels the connection
            // with code 25.
            BleCharacteristic mCharacteristic = (BleCharacteristic) pExtras[0];
            byte[] writeData = (byte[]) pExtras[1];

            // ステータスフレーム以外を受信した場合は切断する
            if (0 != mCharacteristic.getUuidString().compareToIgnoreCase(GattUuids.CUSTOM_DB5B55E0.toString())
                    || true != CommandFrame.isStatusFrame(writeData)) {
                ErrorInfo mResult = BinaryUtils.createUint32Format(25);
                bleDevice.cancelConnect(mResult);
            }

            tag = OhqBleDevice.this.tag;
        }

    };
    public Action changeMtuAction = new Action() {

        @Override
        public void perform(Object event, Object... pExtras) {
            String tag = OhqBleDevice.this.tag;

            // The requested size comes from ohqMtuSize. isMtuNotDefaultCondition routes here only
            // when that value is not 20.
            int newMtu = parameters.getInt("ohqMtuSize");
            BleDevice device = bleDevice;
            synchronized (device) {
                // A rejected request cancels the connection with code 3; the reply arrives as
                // EVT_ON_MTU_CHANGED.
                if (device.dispatchEvent("CMD_REQUEST_MTU", newMtu)) {
                    BinaryUtils.createUint33Format(0);
                } else {
                    DebugLog.logWarnCaller("[BLE]", device.logTag, DebugLog.LogKind.M, "illegal call");
                    device.cancelConnect(BinaryUtils.createUint33Format(3));
                }
            }
            tag = OhqBleDevice.this.tag;
        }

    };
    public Action changeConnPriorityAction = new Action() {

        @Override
        public void perform(Object event, Object... pExtras) {

            String tag = OhqBleDevice.this.tag;
            BleDevice device = bleDevice;
            synchronized (device) {
                // The request result is not acted on, because CHANGE_CONNECTION_PRIORITY moves on
                // by its unkeyed transition either way.
                if (device.dispatchEvent("CMD_REQUEST_CON_PRIORITY", 1)) {
                    BinaryUtils.createUint33Format(0);
                } else {
                    DebugLog.logWarnCaller("[BLE]", device.logTag, DebugLog.LogKind.M, "illegal call");
                    BinaryUtils.createUint33Format(3);
                }
            }

            tag = OhqBleDevice.this.tag;
        }

    };
    public Action onMtuChangedAction = new Action() {

        /*
         * EVT_ON_MTU_CHANGEDが呼ばれた際にコールする
         * 引数1：MTUサイズ
         * 引数2：エラー情報
         */
        @Override
        public void perform(Object event, Object... pExtras) {
            String tag = OhqBleDevice.this.tag;

            if (true != StateMachine2.argsMatch(new Class[]{Integer.class, ErrorInfo.class},
                    pExtras)) {
                return;
            }

            // The arguments are (new MTU, error). Only a success with an MTU above 3 changes
            // blockLength; e.g. 185 gives 185-byte blocks, while a failure keeps the previous
            // length and only logs.
            int mtuSize = (Integer) pExtras[0];
            ErrorInfo result = (ErrorInfo) pExtras[1];

            // MTUサイズが3以下なら無視する
            if (result.isEmptyCode() && 3 < mtuSize) {
                blockLength = mtuSize;
            } else {
                DebugLog.logError("[OHQ]", OhqBleDevice.this.tag, "updateBlockLength", DebugLog.LogKind.M, "error onMtuChanged:",
                        result);
            }

            tag = OhqBleDevice.this.tag;
            int tmp = blockLength;
        }

    };
    public DoAction waitWakeupAction = new DoAction() {

        @Override
        public void dispatch(Completion completion, Object event, Object... pExtras) {
            String tag = OhqBleDevice.this.tag;

            // ウェイクアップ待ち
            synchronized (parameters) {
                // Waits up to ohqWaitWakeupDeviceTime milliseconds (500 by default) or until the
                // completion is signalled; the parameters lock is held for the whole wait.
                completion.awaitDone(parameters.getInt("ohqWaitWakeupDeviceTime"));
            }

            tag = OhqBleDevice.this.tag;
        }

    };
    public DoAction readDeviceNameAction = new DoAction() {

        @Override
        public void dispatch(Completion completion, Object event, Object... pExtras) {
            String tag = OhqBleDevice.this.tag;

            //デバイス名を取得
            UUID uuid = ServiceUuids.GENERIC_ACCESS_SERVICE;
            UUID uuid2 = GattUuids.DEVICE_NAME;
            // A missing characteristic, or a value already cached, skips the read.
            BleCharacteristic bleCharacteristic = bleDevice.findCharacteristic(uuid, uuid2);

            if (bleCharacteristic == null) {
                return;
            }

            if (bleCharacteristic.getValue() != null) {
                //取得済みの場合は読み出さない
                return;
            }

            bleDevice.readCharacteristicByUuid(uuid, uuid2);
            // Waits at most 3000 ms for the read. The Device Name reply is matched by
            // isDeviceNameCondition to end CONNECTING.
            completion.awaitDone(3000L);

            tag = OhqBleDevice.this.tag;
        }

    };
    /**
     * Each of the four block actions below enables notifications on one vendor characteristic; the
     * EVT_ON_SET_NOTIFICATION replies step the setup chain in getStateMachine from one to the
     * next.
     */
    public Action enableBlockCom1Action = new Action() {

        @Override
        public void perform(Object event, Object... pExtras) {
            String tag = OhqBleDevice.this.tag;

            bleDevice.setNotificationByUuid(ServiceUuids.VENDOR_SERVICE_ECBE3980, GattUuids.CUSTOM_DB5B55E0, true);

            tag = OhqBleDevice.this.tag;
        }

    };
    public Action enableBlockCom2Action = new Action() {

        @Override
        public void perform(Object event, Object... pExtras) {
            String tag = OhqBleDevice.this.tag;

            bleDevice.setNotificationByUuid(ServiceUuids.VENDOR_SERVICE_ECBE3980, GattUuids.CUSTOM_E0B8A060, true);

            tag = OhqBleDevice.this.tag;
        }

    };
    public Action enableBlockCom3Action = new Action() {

        @Override
        public void perform(Object event, Object... pExtras) {
            String tag = OhqBleDevice.this.tag;

            bleDevice.setNotificationByUuid(ServiceUuids.VENDOR_SERVICE_ECBE3980, GattUuids.CUSTOM_0AE12B00, true);

            tag = OhqBleDevice.this.tag;
        }

    };
    public Action enableBlockCom4Action = new Action() {

        @Override
        public void perform(Object event, Object... pExtras) {
            String tag = OhqBleDevice.this.tag;

            bleDevice.setNotificationByUuid(ServiceUuids.VENDOR_SERVICE_ECBE3980, GattUuids.CUSTOM_10E1BA60, true);

            tag = OhqBleDevice.this.tag;
        }

    };
    /**
     * Enables the stream characteristic. Reached only when isStreamingDisabledCondition found
     * streaming allowed but its notifications not yet on.
     */
    public Action enableStreamComAction = new Action() {

        @Override
        public void perform(Object event, Object... pExtras) {
            String tag = OhqBleDevice.this.tag;

            bleDevice.setNotificationByUuid(ServiceUuids.VENDOR_SERVICE_ECBE3980, GattUuids.CUSTOM_8858EB40, true);

            tag = OhqBleDevice.this.tag;
        }

    };
    /**
     * System-com notifications are enabled for the encryption and user confirmation exchange, and
     * disableSystemComAction turns them off right after it.
     */
    public Action enableSystemComAction = new Action() {

        @Override
        public void perform(Object event, Object... pExtras) {
            String tag = OhqBleDevice.this.tag;

            bleDevice.setNotificationByUuid(ServiceUuids.VENDOR_SERVICE_ECBE3980, GattUuids.CUSTOM_B305B680, true);

            tag = OhqBleDevice.this.tag;
        }

    };
    public Action disableSystemComAction = new Action() {

        @Override
        public void perform(Object event, Object... pExtras) {
            String tag = OhqBleDevice.this.tag;

            bleDevice.setNotificationByUuid(ServiceUuids.VENDOR_SERVICE_ECBE3980, GattUuids.CUSTOM_B305B680, false);

            tag = OhqBleDevice.this.tag;
        }

    };
    public Action readAliasAction = new Action() {

        @Override
        public void perform(Object event, Object... pExtras) {
            final DebugLog.LogKind LOG_KIND = DebugLog.LogKind.M;
            String tag = OhqBleDevice.this.tag;

            //デバイス名を取得
            BleCharacteristic mGattCharacteristic = bleDevice
                    .findCharacteristic(ServiceUuids.GENERIC_ACCESS_SERVICE,
                            GattUuids.DEVICE_NAME);

            if (mGattCharacteristic == null) {
                DebugLog.logWarn("[OHQ]", tag, "changeAliasName", LOG_KIND, "characteristic is null");
                return;
            }

            // The Device Name value read during connection is the source of the alias; an absent
            // or empty value leaves the alias unchanged.
            byte[] value = mGattCharacteristic.getValue();
            if (value == null || value.length == 0) {
                DebugLog.logWarn("[OHQ]", tag, "changeAliasName", LOG_KIND, "characteristic value is null or empty");
                return;
            }

            // 現在の別名を取得
            BluetoothGattClient gattClient = bleDevice.gattClient;
            // The current alias is read by reflection on BluetoothDevice.getAlias under the GATT
            // client lock; a failed call only logs and leaves nName null.
            String nName;
            synchronized (gattClient) {
                String clientTag = gattClient.logTag;
                BluetoothDevice device = gattClient.device;
                nName = null;
                if (device == null) {
                    DebugLog.logVerboseCaller("[BLE]", clientTag, LOG_KIND, "device is not available");
                } else {
                    try {
                        nName = (String) MethodInvoker.invokeMethod(device, "getAlias", null, null);
                    } catch (IllegalAccessException | NoSuchMethodException | IllegalArgumentException
                            | InvocationTargetException e) {
                        BinaryUtils.logBleWarning(gattClient.logTag, LOG_KIND, e, "refreshGatt exception. ", e.getMessage());
                    }
                    DebugLog.logVerboseCaller("[BLE]", gattClient.logTag, DebugLog.LogKind.E, nName);
                }
            }

            // 端末名を別名にしておく
            if (nName == null || nName.equalsIgnoreCase(bleDevice.deviceName)) {
                // Reached when there is no alias, or the alias still equals the device name
                // ignoring case, so an alias that differs is kept. The UTF-8 decode falls back to
                // the platform charset if that encoding is unsupported.
                try {
                    bleDevice
                            .setAlias(new String(value, "UTF-8"));
                } catch (UnsupportedEncodingException e) {
                    DebugLog.logError("[OHQ]", tag, "changeAliasName", LOG_KIND, e.getMessage());
                    bleDevice
                            .setAlias(new String(value, Charset
                                    .defaultCharset()));
                }

                DebugLog.logVerbose("[OHQ]", tag, "changeAliasName", LOG_KIND, "changed alias ");
            } else {
                DebugLog.logVerbose("[OHQ]", tag, "changeAliasName", LOG_KIND, "alias is already changed");
            }

            tag = OhqBleDevice.this.tag;
        }

    };
    public Action resetRetryAction = new Action() {

        @Override
        public void perform(Object event, Object... pExtras) {
            String tag = OhqBleDevice.this.tag;

            // Runs on entry to user confirmation and after each encryption ACK, so encryption,
            // registration and authentication each get the full retry budget.
            retryCount = 0;
        }

    };
    public DoAction confirmEncryptionAction = new DoAction() {

        @Override
        public void dispatch(Completion completion, Object event, Object... pExtras) {
            String tag = OhqBleDevice.this.tag;

            int retryCountNum;
            synchronized (parameters) {
                retryCountNum = parameters.getInt("bleSystemCommunicationRetryCount");
            }
            // retryCount grows by one per write. With the default limit of 3, the fourth run
            // cancels with code 20. The timed transition in getStateMachine targets this state
            // every bleSystemCommunicationTimeOut seconds.
            if (retryCount < retryCountNum) {
                // 暗号化問い合わせ用プロトコル
                byte[] connMessage = new byte[]{
                        0x02, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00,
                        0x00, 0x00, 0x00, 0x00, 0x00
                };

                // Written with write type 1; a non-empty result cancels the connection with that
                // result.
                ErrorInfo mResult = bleDevice
                        .writeCharacteristicByUuid(
                                ServiceUuids.VENDOR_SERVICE_ECBE3980, GattUuids.CUSTOM_B305B680,
                                connMessage, 1);
                incrementRetryCount(OhqBleDevice.this);

                if (!mResult.isEmptyCode()) {
                    bleDevice.cancelConnect(mResult);
                }
            } else {
                // リトライ回数超過でキャンセル
                bleDevice.cancelConnect(BinaryUtils.createUint33Format(20));
            }

            tag = OhqBleDevice.this.tag;
        }

    };
    public DoAction registerUserAction = new DoAction() {

        @Override
        public void dispatch(Completion completion, Object event, Object... pExtras) {
            String tag = OhqBleDevice.this.tag;

            int retryCountNum;
            synchronized (parameters) {
                retryCountNum = parameters.getInt("bleSystemCommunicationRetryCount");
            }

            if (retryCount < retryCountNum) {

                // A 17-byte frame: byte 0 selects registration (0x00) and bytes 1 onward carry
                // receivedData. Example: 16 bytes of data fill it exactly, while more than 16 make
                // arraycopy throw.
                byte[] connMessage = new byte[17];
                // 先頭はユーザ登録を示す
                connMessage[0] = 0x00;
                // 後続は接続時に受け取ったデータ
                byte[] data = receivedData;
                System.arraycopy(data, 0, connMessage, 1, data.length);

                //初回は一定時間待つ
                if (0 == retryCount) {
                    // Only the first attempt waits, for ohqUserRegistrationDelayTime ms (50 by
                    // default). If the completion is signalled during that wait, nothing is
                    // written.
                    completion.awaitDone(parameters.getInt("ohqUserRegistrationDelayTime", 50));

                    if (completion.isDone()) {
                        return;
                    }
                }

                // Sent on the system characteristic. The reply is matched by isWlNackCondition
                // (first byte 0x80) and judged by isRegisteredCondition.
                ErrorInfo mResult = bleDevice
                        .writeCharacteristicByUuid(
                                ServiceUuids.VENDOR_SERVICE_ECBE3980, GattUuids.CUSTOM_B305B680,
                                connMessage, 1);
                incrementRetryCount(OhqBleDevice.this);

                if (!mResult.isEmptyCode()) {
                    bleDevice.cancelConnect(mResult);
                }
            } else {
                // リトライ回数超過でキャンセル
                bleDevice.cancelConnect(BinaryUtils.createUint33Format(20));
            }

            tag = OhqBleDevice.this.tag;
        }

    };
    public Action cancelRegisterFailedAction = new Action() {

        @Override
        public void perform(Object event, Object... pExtras) {
            final DebugLog.LogKind LOG_KIND = DebugLog.LogKind.M;
            String tag = OhqBleDevice.this.tag;

            ErrorInfo mResult;
            BleDevice bleDevice;

            // Runs when isRegisteredCondition fails. Arguments other than (characteristic, data,
            // error) cancel with code 11, as do a null error or data shorter than 2 bytes.
            if (true != StateMachine2.argsMatch(
                    new Class[]{BleCharacteristic.class, byte[].class, ErrorInfo.class}, pExtras)) {
                OhqBleDevice.this.bleDevice.cancelConnect(BinaryUtils.createUint32Format(11));
                return;
            }

            byte[] writeData = (byte[]) pExtras[1];
            mResult = (ErrorInfo) pExtras[2];

            if (null == mResult || null == writeData || writeData.length < 2) {
                bleDevice = OhqBleDevice.this.bleDevice;
                mResult = BinaryUtils.createUint32Format(11);
                bleDevice.cancelConnect(mResult);
                tag = OhqBleDevice.this.tag;
                return;
            }

            // A transport error is passed through as the cancel reason; otherwise byte 1 of the
            // reply picks the code.
            if (!mResult.isEmptyCode()) {
                bleDevice = OhqBleDevice.this.bleDevice;
            } else {
                // Byte 1 maps to codes: 0x01 gives 9, 0x02 gives 10 and 0x04 gives 13; any other
                // value gives 15 and logs the whole reply in hex.
                switch (writeData[1]) {
                    case 0x01:
                        DebugLog.logWarn("[OHQ]", tag, "cancelByRegisterFailed", LOG_KIND, "Failure By Com mode");
                        bleDevice = OhqBleDevice.this.bleDevice;
                        mResult = BinaryUtils.createUint33Format(9);
                        break;
                    case 0x02: //ハードウェア不具合
                        DebugLog.logWarn("[OHQ]", tag, "cancelByRegisterFailed", LOG_KIND, "Failure By HardWare");
                        bleDevice = OhqBleDevice.this.bleDevice;
                        mResult = BinaryUtils.createUint33Format(10);
                        break;
                    case 0x04: //暗号化未実施
                        DebugLog.logWarn("[OHQ]", tag, "cancelByRegisterFailed", LOG_KIND, "Failure By Encryption Unfinished");
                        bleDevice = OhqBleDevice.this.bleDevice;
                        mResult = BinaryUtils.createUint33Format(13);
                        break;
                    default:
                        DebugLog.logError("[OHQ]", tag, "cancelByRegisterFailed", LOG_KIND, "Failure By Other : ", BinaryUtils.bytesToHex(writeData));
                        bleDevice = OhqBleDevice.this.bleDevice;
                        mResult = BinaryUtils.createUint33Format(15);
                        break;
                }
            }

            bleDevice.cancelConnect(mResult);

            tag = OhqBleDevice.this.tag;
        }

    };
    public DoAction authenticateUserAction = new DoAction() {

        @Override
        public void dispatch(Completion completion, Object event, Object... pExtras) {
            String tag = OhqBleDevice.this.tag;

            int retryCountNum;
            synchronized (parameters) {
                retryCountNum = parameters.getInt("bleSystemCommunicationRetryCount");
            }
            // Same retry scheme as registerUserAction, but byte 0 is 0x01 and the first wait is
            // ohqUserAuthenticationDelayTime. The reply is matched by isWlErrorCondition (first
            // byte 0x81).
            if (retryCount < retryCountNum) {
                byte[] connMessage = new byte[17];

                // 先頭はユーザ認証を示す
                connMessage[0] = 0x01;
                // 後続は接続時に受け取ったデータ
                byte[] data = receivedData;
                System.arraycopy(data, 0, connMessage, 1, data.length);

                //初回は一定時間待つ
                if (0 == retryCount) {
                    completion.awaitDone(parameters.getInt("ohqUserAuthenticationDelayTime", 50));

                    if (completion.isDone()) {
                        return;
                    }
                }

                ErrorInfo mResult = bleDevice
                        .writeCharacteristicByUuid(
                                ServiceUuids.VENDOR_SERVICE_ECBE3980, GattUuids.CUSTOM_B305B680,
                                connMessage, 1);
                incrementRetryCount(OhqBleDevice.this);

                if (!mResult.isEmptyCode()) {
                    bleDevice.cancelConnect(mResult);
                }
            } else {
                // リトライ回数超過でキャンセル
                bleDevice.cancelConnect(BinaryUtils.createUint33Format(20));
            }

            tag = OhqBleDevice.this.tag;
        }

    };
    public Action cancelAuthenticateFailedAction = new Action() {

        @Override
        public void perform(Object event, Object... pExtras) {
            final DebugLog.LogKind LOG_KIND = DebugLog.LogKind.M;
            String tag = OhqBleDevice.this.tag;

            ErrorInfo mResult;
            BleDevice bleDevice;

            if (true != StateMachine2.argsMatch(
                    new Class[]{BleCharacteristic.class, byte[].class, ErrorInfo.class}, pExtras)) {
                OhqBleDevice.this.bleDevice.cancelConnect(BinaryUtils.createUint32Format(11));
                return;
            }

            byte[] writeData = (byte[]) pExtras[1];
            mResult = (ErrorInfo) pExtras[2];

            if (null == mResult || null == writeData || writeData.length < 2) {
                bleDevice = OhqBleDevice.this.bleDevice;
                mResult = BinaryUtils.createUint32Format(11);
                bleDevice.cancelConnect(mResult);
                tag = OhqBleDevice.this.tag;
                return;
            }

            if (!mResult.isEmptyCode()) {
                bleDevice = OhqBleDevice.this.bleDevice;
            } else {
                // Byte 1 maps to codes: 0x01 gives 8, 0x03 gives 10 and 0x04 gives 13; anything
                // else gives 15. The mapping differs from registration, where 0x01 gives 9.
                switch (writeData[1]) {
                    case 0x01: //ユーザ登録失敗
                        DebugLog.logError("[OHQ]", tag, "cancelByAuthenticateFailed", LOG_KIND, "Failure By Registration");
                        bleDevice = OhqBleDevice.this.bleDevice;
                        mResult = BinaryUtils.createUint33Format(8);
                        break;
                    case 0x03: //ハードウェア不具合
                        DebugLog.logError("[OHQ]", tag, "cancelByAuthenticateFailed", LOG_KIND, "Failure By HardWare");
                        bleDevice = OhqBleDevice.this.bleDevice;
                        mResult = BinaryUtils.createUint33Format(10);
                        break;
                    case 0x04: //暗号化未実施
                        DebugLog.logError("[OHQ]", tag, "cancelByAuthenticateFailed", LOG_KIND, "Failure By Encryption Unfinished");
                        bleDevice = OhqBleDevice.this.bleDevice;
                        mResult = BinaryUtils.createUint33Format(13);
                        break;
                    default:
                        DebugLog.logError("[OHQ]", tag, "cancelByAuthenticateFailed", LOG_KIND, "Failure By Other : " + BinaryUtils.bytesToHex(writeData));
                        bleDevice = OhqBleDevice.this.bleDevice;
                        mResult = BinaryUtils.createUint33Format(15);
                        break;
                }
            }

            bleDevice.cancelConnect(mResult);

            tag = OhqBleDevice.this.tag;
        }

    };
    public Action settingTimeoutAction = new Action() {

        @Override
        public void perform(Object event, Object... pExtras) {
            String tag = OhqBleDevice.this.tag;

            // Action of SETTING_WL's preparation timeout; cancelling with code 19 leads into the
            // normal disconnect path.
            bleDevice.cancelConnect(BinaryUtils.createUint33Format(19));

            tag = OhqBleDevice.this.tag;
        }

    };
    public Action wlSendTimeoutAction = new Action() {

        @Override
        public void perform(Object event, Object... pExtras) {
            // Counts WL send timeouts, reported as timeoutCnt.
            statistics.timings.lastMillis += 1L;
        }

    };
    public Action readDescriptorAction = new Action() {

        @Override
        public void perform(Object event, Object... pExtras) {
            String tag = OhqBleDevice.this.tag;

            if (true != StateMachine2.argsMatch(new Class[]{BleDescriptor.class}, pExtras)) {
                return;
            }

            BleDescriptor bleDescriptor = (BleDescriptor) pExtras[0];
            BleDevice device = bleDevice;
            final DebugLog.LogKind LOG_KIND = DebugLog.LogKind.M;
            ErrorInfo mResult;
            synchronized (device) {
                String deviceTag = device.logTag;
                // A null descriptor yields code 4 and a rejected dispatch yields code 3; code 0
                // means EVT_READ_DESCRIPTOR was accepted by BleDevice.
                if (bleDescriptor == null) {
                    DebugLog.logWarnCaller("[BLE]", deviceTag, LOG_KIND, "bleDescriptor is null");
                    mResult = BinaryUtils.createUint33Format(4);
                } else if (device.dispatchEvent("EVT_READ_DESCRIPTOR", bleDescriptor)) {
                    mResult = BinaryUtils.createUint33Format(0);
                } else {
                    DebugLog.logWarnCaller("[BLE]", device.logTag, LOG_KIND, "illegal call");
                    mResult = BinaryUtils.createUint33Format(3);
                }
            }
            if (!mResult.isEmptyCode()) {
                callbackHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        synchronized (commandLock) {
                            Tagged callback = commandCallback;
                        }
                    }
                });
            }
            tag = OhqBleDevice.this.tag;
        }

    };
    public Action onDescriptorChangedAction = new Action() {

        @Override
        public void perform(Object event, Object... pExtras) {
            String tag = OhqBleDevice.this.tag;

            if (true != StateMachine2.argsMatch(new Class[]{BleDescriptor.class, byte[].class, ErrorInfo.class}, pExtras)) {
                return;
            }

            final BleDescriptor bleDescriptor = (BleDescriptor) pExtras[0];
            final byte[] value = (byte[]) pExtras[1];
            final ErrorInfo resultCode = (ErrorInfo) pExtras[2];
            callbackHandler.post(new Runnable() {
                @Override
                public void run() {
                    synchronized (commandLock) {
                        Tagged callback = commandCallback;
                    }
                }
            });

            tag = OhqBleDevice.this.tag;
        }

    };
    public Action writeDescriptorAction = new Action() {

        @Override
        public void perform(Object event, Object... pExtras) {
            String tag = OhqBleDevice.this.tag;

            if (true != StateMachine2.argsMatch(new Class[]{BleDescriptor.class, byte[].class},
                    pExtras)) {
                return;
            }

            final BleDescriptor bleDescriptor = (BleDescriptor) pExtras[0];
            final byte[] writeData = (byte[]) pExtras[1];
            BleDevice device = bleDevice;
            final DebugLog.LogKind LOG_KIND = DebugLog.LogKind.M;
            ErrorInfo mResult;
            synchronized (device) {
                String deviceTag = device.logTag;
                // A null descriptor or null data yields code 4, and a rejected
                // EVT_WRITE_DESCRIPTOR dispatch yields code 3.
                if (bleDescriptor == null) {
                    DebugLog.logWarnCaller("[BLE]", deviceTag, LOG_KIND, "bleDescriptor is null");
                    mResult = BinaryUtils.createUint33Format(4);
                } else if (writeData != null) {
                    if (device.dispatchEvent("EVT_WRITE_DESCRIPTOR", bleDescriptor, writeData)) {
                        mResult = BinaryUtils.createUint33Format(0);
                    } else {
                        DebugLog.logWarnCaller("[BLE]", device.logTag, LOG_KIND, "illegal call, " + bleDescriptor.getUuidString());
                        mResult = BinaryUtils.createUint33Format(3);
                    }
                } else {
                    DebugLog.logWarnCaller("[BLE]", deviceTag, LOG_KIND, "writeData is null, " + bleDescriptor.getUuidString());
                    mResult = BinaryUtils.createUint33Format(4);
                }
            }
            if (!mResult.isEmptyCode()) {
                callbackHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        synchronized (commandLock) {
                            Tagged callback = commandCallback;
                        }
                    }
                });
            }
            tag = OhqBleDevice.this.tag;
        }

    };
    public Action onWriteDescriptorAction = new Action() {

        @Override
        public void perform(Object event, Object... pExtras) {
            String tag = OhqBleDevice.this.tag;

            if (true != StateMachine2.argsMatch(new Class[]{BleDescriptor.class, ErrorInfo.class},
                    pExtras)) {
                return;
            }

            final BleDescriptor bleDescriptor = (BleDescriptor) pExtras[0];
            final ErrorInfo resultCode = (ErrorInfo) pExtras[1];
            callbackHandler.post(new Runnable() {
                @Override
                public void run() {
                    synchronized (commandLock) {
                        Tagged callback = commandCallback;
                    }
                }
            });

            tag = OhqBleDevice.this.tag;
        }

    };
    public Action readCharacteristicAction = new Action() {

        @Override
        public void perform(Object event, Object... pExtras) {
            String tag = OhqBleDevice.this.tag;

            if (true != StateMachine2.argsMatch(new Class[]{BleCharacteristic.class}, pExtras)) {
                return;
            }

            final BleCharacteristic bleCharacteristic = (BleCharacteristic) pExtras[0];
            // A failed start is reported at once through onRead with a null value, the same
            // callback a successful read reaches later through onCharacteristicChangedAction.
            final ErrorInfo result = bleDevice.readCharacteristic(bleCharacteristic);
            if (!result.isEmptyCode()) {
                callbackHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        synchronized (commandLock) {
                            Tagged callback = commandCallback;
                            if (null != callback) {
                                ((StpDevice) callback).onRead(bleCharacteristic, null, result);
                            }
                        }
                    }
                });
            }
            tag = OhqBleDevice.this.tag;
        }

    };
    public Action onCharacteristicChangedAction = new Action() {

        @Override
        public void perform(Object event, Object... pExtras) {
            String tag = OhqBleDevice.this.tag;

            if (true != StateMachine2.argsMatch(
                    new Class[]{BleCharacteristic.class, byte[].class, ErrorInfo.class}, pExtras)) {
                return;
            }

            final BleCharacteristic bleCharacteristic = (BleCharacteristic) pExtras[0];
            final byte[] value = (byte[]) pExtras[1];
            final ErrorInfo result = (ErrorInfo) pExtras[2];

            // Values from notifications and from reads both go to onRead. The callback is looked
            // up when the runnable runs, so a callback cleared in the meantime receives nothing.
            callbackHandler.post(new Runnable() {
                @Override
                public void run() {
                    synchronized (commandLock) {
                        Tagged callback = commandCallback;
                        if (null != callback) {
                            ((StpDevice) callback).onRead(bleCharacteristic, value, result);
                        }
                    }
                }
            });

            tag = OhqBleDevice.this.tag;
        }

    };
    public Action writeCharacteristicAction = new Action() {

        @Override
        public void perform(Object event, Object... pExtras) {
            String tag = OhqBleDevice.this.tag;

            if (true != StateMachine2.argsMatch(new Class[]{BleCharacteristic.class, byte[].class, Integer.class},
                    pExtras)) {
                return;
            }

            final BleCharacteristic bleCharacteristic = (BleCharacteristic) pExtras[0];
            final byte[] writeData = (byte[]) pExtras[1];
            final int writeType = (Integer) pExtras[2];
            // Only a failed start is reported here, as a WriteCompleteTask;
            // onWriteCharacteristicAction later reports the completed write in the same form.
            final ErrorInfo result = bleDevice.writeCharacteristic(bleCharacteristic, writeData, writeType);
            if (!result.isEmptyCode()) {
                callbackHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        synchronized (commandLock) {
                            Tagged callback = commandCallback;
                            if (null != callback) {
                                StpDevice stpDevice = (StpDevice) callback;
                                // The callback thread only posts the task to the StpDevice's own
                                // handler, so the StpDevice processes the write result on its
                                // handler thread.
                                stpDevice.getStpHandler().post(
                                        new WriteCompleteTask(stpDevice, bleCharacteristic, result));
                            }
                        }
                    }
                });
            }
            tag = OhqBleDevice.this.tag;
        }

    };
    public Action onWriteCharacteristicAction = new Action() {

        @Override
        public void perform(Object event, Object... pExtras) {
            String tag = OhqBleDevice.this.tag;

            if (true != StateMachine2.argsMatch(
                    new Class[]{BleCharacteristic.class, ErrorInfo.class}, pExtras)) {
                return;
            }

            final BleCharacteristic bleCharacteristic = (BleCharacteristic) pExtras[0];
            final ErrorInfo result = (ErrorInfo) pExtras[1];
            // Every write result, success or failure, goes to the StpDevice handler as a
            // WriteCompleteTask.
            callbackHandler.post(new Runnable() {
                @Override
                public void run() {
                    synchronized (commandLock) {
                        Tagged callback = commandCallback;
                        if (null != callback) {
                            StpDevice stpDevice = (StpDevice) callback;
                            stpDevice.getStpHandler().post(
                                    new WriteCompleteTask(stpDevice, bleCharacteristic, result));
                        }
                    }
                }
            });

            tag = OhqBleDevice.this.tag;
        }

    };
    public Action setNotificationAction = new Action() {

        @Override
        public void perform(Object event, Object... pExtras) {
            String tag = OhqBleDevice.this.tag;

            if (true != StateMachine2.argsMatch(
                    new Class[]{BleCharacteristic.class, Boolean.class}, pExtras)) {
                return;
            }
            final BleCharacteristic bleCharacteristic = (BleCharacteristic) pExtras[0];
            final Boolean enabled = (Boolean) pExtras[1];
            // A failed start is reported as a ConnectStateTask, in the same form
            // onSetNotificationAction uses for the completed operation.
            final ErrorInfo resultInfo = bleDevice.enableNotification(bleCharacteristic, enabled);
            if (!resultInfo.isEmptyCode()) {
                callbackHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        synchronized (commandLock) {
                            Tagged callback = commandCallback;
                            if (null != callback) {
                                StpDevice stpDevice = (StpDevice) callback;
                                stpDevice.getStpHandler().post(
                                        new ConnectStateTask(stpDevice, bleCharacteristic, resultInfo));
                            }
                        }
                    }
                });
            }

            tag = OhqBleDevice.this.tag;
        }

    };
    public Action onSetNotificationAction = new Action() {

        @Override
        public void perform(Object event, Object... pExtras) {
            String tag = OhqBleDevice.this.tag;

            if (true != StateMachine2.argsMatch(
                    new Class[]{BleCharacteristic.class, ErrorInfo.class}, pExtras)) {
                return;
            }

            final BleCharacteristic bleCharacteristic = (BleCharacteristic) pExtras[0];
            final ErrorInfo resultInfo = (ErrorInfo) pExtras[1];
            // Completion of a notification setting reaches the StpDevice handler as a
            // ConnectStateTask.
            callbackHandler.post(new Runnable() {
                @Override
                public void run() {
                    synchronized (commandLock) {
                        Tagged callback = commandCallback;
                        if (null != callback) {
                            StpDevice stpDevice = (StpDevice) callback;
                            stpDevice.getStpHandler().post(
                                    new ConnectStateTask(stpDevice, bleCharacteristic, resultInfo));
                        }
                    }
                }
            });

            tag = OhqBleDevice.this.tag;
        }

    };
    public Action onWlCharacteristicChangedAction = new Action() {

        @Override
        public void perform(Object event, Object... pExtras) {
            String tag = OhqBleDevice.this.tag;

            if (true != StateMachine2.argsMatch(
                    new Class[]{BleCharacteristic.class, byte[].class, ErrorInfo.class}, pExtras)) {
                return;
            }

            final byte[] value = (byte[]) pExtras[1];
            final ErrorInfo result = (ErrorInfo) pExtras[2];

            callbackHandler.post(new Runnable() {
                @Override
                public void run() {
                    synchronized (blockLock) {
                    }
                }
            });

            tag = OhqBleDevice.this.tag;
        }

    };
    public Action resetWlStateAction = new Action() {

        @Override
        public void perform(Object event, Object... pExtras) {
            String tag = OhqBleDevice.this.tag;

            // エラー状態を初期化
            CommandFrame request = currentWlCommand;
            // Given to WAIT_WL_COMMAND ahead of clearWlCommandAction, while currentWlCommand still
            // refers to the finished command, so that command's errorCode is reset to 0 before the
            // field is cleared.
            if (null != request) {
                request.errorCode = 0;
            }
        }

    };
    public Action clearWlCommandAction = new Action() {

        @Override
        public void perform(Object event, Object... pExtras) {
            String tag = OhqBleDevice.this.tag;

            // Forgets the finished command and its retry count and empties both block maps, so the
            // next command starts with empty writeBlocks and readBlocks.
            currentWlCommand = null;
            wlRetryCount = 0;

            writeBlocks.clear();
            readBlocks.clear();

            tag = OhqBleDevice.this.tag;
        }

    };
    public Action clearSysCommandAction = new Action() {

        @Override
        public void perform(Object event, Object... pExtras) {
            String tag = OhqBleDevice.this.tag;

            // Also resets retryCount, the counter used during connection setup, on every return to
            // WAIT_WL_COMMAND.
            currentSysCommand = null;
            retryCount = 0;
        }

    };
    public Action addWlCommandAction = new Action() {
        @Override
        public void perform(Object event, Object... pExtras) {
            String tag = OhqBleDevice.this.tag;

            if (true != StateMachine2.argsMatch(new Class[]{CommandFrame.class}, pExtras)) {
                return;
            }

            // Commands are queued in arrival order, and WAIT_WL_COMMAND takes them from index 0.
            wlCommandQueue.add((CommandFrame) pExtras[0]);

            tag = OhqBleDevice.this.tag;
        }

    };
    public Action clearCommandListAction = new Action() {

        @Override
        public void perform(Object event, Object... pExtras) {
            String tag = OhqBleDevice.this.tag;

            // Drops both queues; currentWlCommand and currentSysCommand are not touched.
            wlCommandQueue.clear();
            sysCommandQueue.clear();

            tag = OhqBleDevice.this.tag;
        }

    };
    public Action addSysCommandAction = new Action() {
        @Override
        public void perform(Object event, Object... pExtras) {
            String tag = OhqBleDevice.this.tag;

            if (true != StateMachine2.argsMatch(new Class[]{FrameBuffer.class}, pExtras)) {
                return;
            }

            // Queued in arrival order; popSysCommandAction removes index 0.
            sysCommandQueue.add((FrameBuffer) pExtras[0]);

            tag = OhqBleDevice.this.tag;
        }

    };
    public Action prepareWlCommandAction = new Action() {

        // キューの先頭のWLコマンドを取り出し、ブロック長ごとに分割して送信ブロックに格納する
        @Override
        public void perform(Object event, Object... pExtras) {
            String tag = OhqBleDevice.this.tag;

            // Reached only after hasPendingWlCommandCondition saw a non-empty queue, since
            // remove(0) on an empty list throws.
            currentWlCommand = wlCommandQueue.remove(0);
            CommandFrame request = currentWlCommand;
            if (request == null) {
                return;
            }
            // errorCode becomes 1 here, 2 once all blocks are written, 3 when a block is received,
            // and 0 again on return to WAIT_WL_COMMAND.
            request.errorCode = 1;
            byte[] data = request.getRequest();
            // 先頭1バイトはデータ長
            int remain = data[0] & 0xff;
            int index = 0;
            while (remain != 0) {
                int length = blockLength;
                int copyLength = remain < length ? remain : length;
                byte[] block = new byte[copyLength];
                System.arraycopy(data, length * index, block, 0, copyLength);
                remain -= copyLength;
                // Needs one write UUID per block. sendWlCommand rejects requests longer than
                // getMaxWriteLength() before they are queued.
                writeBlocks.put(writeCharacteristicUuids[index], block);
                index++;
            }
            // Counts WL requests, reported as requestCnt.
            statistics.timings.startMillis += 1L;
        }

    };
    public Action incrementWlRetryAction = new Action() {

        @Override
        public void perform(Object event, Object... pExtras) {
            String tag = OhqBleDevice.this.tag;

            // Resetting the index makes every entry to WL_COMMAND_SENDING, including a retry,
            // resend from the first block.
            blockIndex = 0;
            wlRetryCount++;
        }

    };
    public Action writeComOutAction = new Action() {

        @Override
        public void perform(Object event, Object... pExtras) {
            String tag = OhqBleDevice.this.tag;

            // Once the index reaches the number of read UUIDs, the action only marks the command
            // with errorCode 2 and writes nothing.
            int index = blockIndex;
            if (index >= readCharacteristicUuids.length) {
                // 全ブロック送信済み
                CommandFrame request = currentWlCommand;
                if (null != request) {
                    request.errorCode = 2;
                }
                return;
            }

            byte[] writeData = writeBlocks.get(writeCharacteristicUuids[index]);
            // No stored block at this index means every block has been written, so the command is
            // marked with errorCode 2.
            if (null == writeData) {
                setWlCommandState(OhqBleDevice.this, 2);
                tag = OhqBleDevice.this.tag;
                return;
            }

            // Intermediate blocks use write type 2 and the last block uses write type 1. Example:
            // three blocks are written as types 2, 2 and 1, and the next run finds no block 3 and
            // marks the command.
            if (blockIndex == writeBlocks.size() - 1) {
                //最後の書き込み
                bleDevice.writeCharacteristicByUuid(
                        ServiceUuids.VENDOR_SERVICE_ECBE3980, writeCharacteristicUuids[blockIndex],
                        writeData, 1);
            } else {
                //最後以外の書き込み
                bleDevice.writeCharacteristicByUuid(
                        ServiceUuids.VENDOR_SERVICE_ECBE3980, writeCharacteristicUuids[blockIndex],
                        writeData, 2);
            }

            // Advanced after each write; the EVT_ON_WRITE_CHARACTERISTIC success transition
            // re-enters WRITING_COM_OUT, which then writes the next block.
            blockIndex++;
        }

    };
    public Action readFirstComInAction = new Action() {

        @Override
        public void perform(Object event, Object... pExtras) {
            String tag = OhqBleDevice.this.tag;

            // The first block is read only if no notification has already delivered it; its first
            // byte tells how many blocks to expect.
            if (readBlocks.get(readCharacteristicUuids[0]) == null) {
                bleDevice.readCharacteristicByUuid(ServiceUuids.VENDOR_SERVICE_ECBE3980,
                        readCharacteristicUuids[0]);
            }

            tag = OhqBleDevice.this.tag;
        }

    };
    public Action readMissComInAction = new Action() {

        @Override
        public void perform(Object event, Object... pExtras) {
            String tag = OhqBleDevice.this.tag;

            // Counts re-reads of missed blocks, reported as rspLossCnt.
            statistics.timings.elapsedMillis += 1L;

            // Only the lowest-index missing block is re-read per run. Its reply re-enters
            // BRANCH_READ_COMPLETED, which comes back here while blocks are still missing.
            for (int index = 0; index < readCharacteristicUuids.length; index++) {
                if (null == readBlocks.get(readCharacteristicUuids[index])) {
                    // 先頭から未受信のブロックを再読出しする
                    DebugLog.logWarn("[OHQ]", tag, "readMissComIn", DebugLog.LogKind.M, "re-read miss blockComIn[", index, "]");
                    bleDevice.readCharacteristicByUuid(ServiceUuids.VENDOR_SERVICE_ECBE3980,
                            readCharacteristicUuids[index]);
                    break;
                }
            }

            tag = OhqBleDevice.this.tag;
        }

    };
    public Action storeBlockAction = new Action() {

        @Override
        public void perform(Object event, Object... pExtras) {
            String tag = OhqBleDevice.this.tag;

            if (true != StateMachine2.argsMatch(
                    new Class[]{BleCharacteristic.class, byte[].class, ErrorInfo.class}, pExtras)) {
                return;
            }

            BleCharacteristic bleCharacteristic = (BleCharacteristic) pExtras[0];
            byte[] value = (byte[]) pExtras[1];

            // Marks the command with errorCode 3 even when the value is null.
            setWlCommandState(OhqBleDevice.this, 3);

            // Blocks are keyed by characteristic UUID, so a repeated notification for the same
            // block replaces the earlier value.
            if (null != bleCharacteristic && null != value) {
                readBlocks.put(bleCharacteristic.characteristic.getUuid(), value);
            } else {
                DebugLog.logWarn("[OHQ]", tag, "storeBlock", DebugLog.LogKind.M, "read miss");
            }

            tag = OhqBleDevice.this.tag;
        }

    };
    public Action changeMtuDefaultAction = new Action() {

        // 受信した先頭ブロックの長さ(最小16)をブロック長にする
        @Override
        public void perform(Object event, Object... pExtras) {
            String tag = OhqBleDevice.this.tag;

            byte[] data = readBlocks.get(readCharacteristicUuids[0]);
            // Example: a 20-byte first block gives 20, while a 12-byte block or no block gives 16.
            // callbackWlBlockSizeAction then reports the change with code 27.
            int newBlockLength = data != null ? Math.max(data.length, 16) : 16;

            tag = OhqBleDevice.this.tag;
            int oldBlockLength = blockLength;
            blockLength = newBlockLength;
        }

    };
    public Action callbackWlResponseAction = new Action() {

        /*
         * WLプロトコル処理.
         * ブロックデータを組み立て、WLコマンドの応答としてコールバックに送信する。
         */
        @Override
        public void perform(Object event, Object... pExtras) {
            final DebugLog.LogKind LOG_KIND = DebugLog.LogKind.M;
            String tag = OhqBleDevice.this.tag;
            // Counts WL responses, reported as responseCnt, whatever the outcome of the checks
            // below.
            statistics.timings.endMillis += 1L;
            ErrorInfo result = BinaryUtils.createUint32Format(0);

            // The first byte of the first block is the total response length, counted from that
            // byte itself.
            byte[] data = readBlocks.get(readCharacteristicUuids[0]);
            byte[] wlResponse = null;
            if (null != data && 0 != data.length) {
                // 先頭1バイトの長さ取得
                int wlResponseLength = BinaryUtils.readUnsignedByte(data[0]);
                // The buffer holds getMaxWriteLength() bytes; a declared length beyond that makes
                // arraycopy throw, which is reported as code 4.
                byte[] buffer = new byte[getMaxWriteLength()];

                int index = 0;
                int offset = 0;
                while (index < readCharacteristicUuids.length) {
                    byte[] block = readBlocks.get(readCharacteristicUuids[index]);
                    if (null == block) {
                        break;
                    }

                    // Each block contributes at most what remains of the declared length. Example:
                    // length 20 with 16-byte blocks copies 16 bytes, then 4.
                    int copyLength = wlResponseLength - offset;
                    try {
                        // コピー長を確定
                        if (copyLength >= block.length) {
                            copyLength = block.length;
                        }
                        // Any arraycopy failure, such as a negative remainder once the declared
                        // length has been passed or an overrun of buffer, is caught and turns the
                        // whole response into code 4 with no frame.
                        System.arraycopy(block, 0, buffer, offset, copyLength);
                    } catch (Exception e) {
                        DebugLog.logError("[OHQ]", tag, "callbackWLResponse", LOG_KIND, "command size error ", e.getMessage());
                        result = BinaryUtils.createUint32Format(4);
                        buffer = null;
                        break;
                    }
                    offset += block.length;
                    index++;
                }

                if (null != buffer) {
                    // Missing blocks leave the assembled length short of the declared length,
                    // which is reported as code 4. Example: a declared 40 with only two 16-byte
                    // blocks gives 32 bytes and fails.
                    byte[] response = Arrays.copyOfRange(buffer, 0, Math.min(wlResponseLength, offset));
                    if (response.length != wlResponseLength) {
                        DebugLog.logError("[OHQ]", tag, "callbackWLResponse", LOG_KIND, "frame length check error");
                        result = BinaryUtils.createUint32Format(4);
                    } else {
                        wlResponse = response;
                    }
                }
            } else {
                DebugLog.logError("[OHQ]", tag, "callbackWLResponse", LOG_KIND, "Data Error");
                result = BinaryUtils.createUint32Format(4);
            }

            if (null != wlResponse) {
                //ここからbccチェック
                boolean bcc;
                synchronized (CommandFrame.class) {
                    String frameTag = CommandFrame.TAG;
                    // Block check character: the XOR of every byte except the last must equal the
                    // last byte. Example: 03 01 02 passes because 03 XOR 01 is 02. Frames shorter
                    // than 2 bytes fail.
                    if (wlResponse.length >= 2) {
                        int last = wlResponse.length - 1;
                        byte sum = 0;
                        for (int i = 0; i < last; i++) {
                            sum ^= wlResponse[i];
                        }
                        Integer.toHexString(sum);
                        Integer.toHexString(wlResponse[last]);
                        bcc = sum == wlResponse[last];
                    } else {
                        DebugLog.logErrorCaller("[OHQ]", frameTag, LOG_KIND, "data size error");
                        bcc = false;
                    }
                }
                // A failed check gives code 2. A frame that passes goes to setResponseAndVerify,
                // and a rejection there gives code 26.
                if (false == bcc) {
                    DebugLog.logWarn("[OHQ]", tag, "callbackWLResponse", LOG_KIND, "wlCommand bcc check error");
                    result = BinaryUtils.createUint32Format(2);
                } else {
                    tag = OhqBleDevice.this.tag;
                    BinaryUtils.bytesToHex(wlResponse);
                    if (!currentWlCommand.setResponseAndVerify(wlResponse)) {
                        result = BinaryUtils.createUint32Format(26);
                    }
                }
            }

            //WL保留中のコマンドを初期化
            if (!result.isEmptyCode()) {
                // Any error drops all queued WL and SYS commands, so commands queued behind a
                // failed one are never sent.
                wlCommandQueue.clear();
                sysCommandQueue.clear();
            }

            // The callback receives the command object and the code; it runs later on the callback
            // thread.
            final CommandFrame request = currentWlCommand;
            final ErrorInfo finalResult = result;
            callbackHandler.post(new Runnable() {
                @Override
                public void run() {
                    synchronized (wlLock) {
                        Reservable callback = wlCallback;
                        if (null != callback) {
                            ((WlResponseCallback) callback).onWlResponse(request, finalResult);
                        }
                    }
                }
            });

            tag = OhqBleDevice.this.tag;
        }

    };
    public Action callbackWlTimeoutAction = new Action() {

        @Override
        public void perform(Object event, Object... pExtras) {
            DebugLog.logVerbose("[OHQ]", OhqBleDevice.this.tag, "callbackWLTimeout", DebugLog.LogKind.M, "WL command send timeout.");

            //WL保留中のコマンドを初期化
            wlCommandQueue.clear();
            sysCommandQueue.clear();

            // Reached after the attempts allowed by isRetryAllowedCondition are used up: the
            // queues are dropped and the command is reported with code 9.
            final CommandFrame request = currentWlCommand;
            callbackHandler.post(new Runnable() {
                @Override
                public void run() {
                    synchronized (wlLock) {
                        Reservable callback = wlCallback;
                        if (null != callback) {
                            ((WlResponseCallback) callback).onWlResponse(request, BinaryUtils.createUint32Format(9));
                        }
                    }
                }
            });

            String tag = OhqBleDevice.this.tag;
        }

    };
    public Action callbackWlFailAction = new Action() {

        @Override
        public void perform(Object event, Object... pExtras) {
            DebugLog.logVerbose("[OHQ]", OhqBleDevice.this.tag, "callbackWLFail", DebugLog.LogKind.M, "WL command send fail.");

            // The arguments are (characteristic, error) from the write result, and the error is
            // passed to the callback unchanged.
            if (true != StateMachine2.argsMatch(
                    new Class[]{BleCharacteristic.class, ErrorInfo.class}, pExtras)) {
                return;
            }

            //WL保留中のコマンドを初期化
            wlCommandQueue.clear();
            sysCommandQueue.clear();
            final ErrorInfo result = (ErrorInfo) pExtras[1];
            final CommandFrame request = currentWlCommand;
            callbackHandler.post(new Runnable() {
                @Override
                public void run() {
                    synchronized (wlLock) {
                        Reservable callback = wlCallback;
                        if (null != callback) {
                            ((WlResponseCallback) callback).onWlResponse(request, result);
                        }
                    }
                }
            });

            String tag = OhqBleDevice.this.tag;
        }

    };
    public Action callbackWlBlockSizeAction = new Action() {

        @Override
        public void perform(Object event, Object... pExtras) {
            DebugLog.logVerbose("[OHQ]", OhqBleDevice.this.tag, "callbackWLBlockSizeChanged", DebugLog.LogKind.M, "WLBlockSize was changed default.");

            //WL保留中のコマンドを初期化
            wlCommandQueue.clear();
            sysCommandQueue.clear();

            // Reached when the response length check failed and blockLength was reset from the
            // first block; the command is reported with code 27 and the queues are dropped.
            final CommandFrame request = currentWlCommand;
            callbackHandler.post(new Runnable() {
                @Override
                public void run() {
                    synchronized (wlLock) {
                        Reservable callback = wlCallback;
                        if (null != callback) {
                            ((WlResponseCallback) callback).onWlResponse(request, BinaryUtils.createUint32Format(27));
                        }
                    }
                }
            });

            String tag = OhqBleDevice.this.tag;
        }

    };
    public Action popSysCommandAction = new Action() {

        @Override
        public void perform(Object event, Object... pExtras) {
            String tag = OhqBleDevice.this.tag;

            // Reached only through hasPendingSysCommandCondition, since remove(0) on an empty list
            // throws.
            currentSysCommand = sysCommandQueue.remove(0);
            FrameBuffer command = currentSysCommand;
        }

    };
    public DoAction checkSysComAction = new DoAction() {

        /*
         * システム通信の通知が無効なら有効にし、完了を待つ。
         */
        @Override
        public void dispatch(Completion completion, Object event, Object... pExtras) {
            String tag = OhqBleDevice.this.tag;

            UUID serviceUuid = ServiceUuids.VENDOR_SERVICE_ECBE3980;
            UUID characteristicUuid = GattUuids.CUSTOM_B305B680;
            // Without the client configuration descriptor the action does nothing.
            BleDescriptor mDescriptor = bleDevice.findDescriptor(
                    serviceUuid, characteristicUuid,
                    CharacteristicDescriptorUuids.CLIENT_CONFIG_DESCRIPTOR);

            if (mDescriptor == null) {
                return;
            }

            byte[] value = mDescriptor.getValue();
            // A null or disabled descriptor value means notifications are off. They are enabled
            // and the action then waits in 1000 ms slices, with no overall limit, until the
            // completion is signalled.
            if (null == value || Arrays.equals(value, BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE)) {
                bleDevice.setNotificationByUuid(serviceUuid, characteristicUuid, true);

                while (!completion.isDone()) {
                    completion.awaitDone(1000L);
                }
            }

            tag = OhqBleDevice.this.tag;
        }

    };
    public Action incrementSysRetryAction = new Action() {
        @Override
        public void perform(Object event, Object... pExtras) {
            String tag = OhqBleDevice.this.tag;

            // The same retryCount used during connection; isBlockRetryAllowedCondition compares it
            // with the command's blockSize field.
            retryCount++;
        }

    };
    public Action writeSysComAction = new Action() {

        @Override
        public void perform(Object event, Object... pExtras) {
            String tag = OhqBleDevice.this.tag;

            // The payload is written with write type 0 on the system characteristic. A failed
            // start cancels the whole connection, not only this command.
            byte[] writeData = currentSysCommand.getPayload();

            ErrorInfo result = bleDevice.writeCharacteristicByUuid(
                    ServiceUuids.VENDOR_SERVICE_ECBE3980, GattUuids.CUSTOM_B305B680, writeData, 0);
            if (!result.isEmptyCode()) {
                bleDevice.cancelConnect(result);
            }

            tag = OhqBleDevice.this.tag;
        }

    };
    public Action callbackSysResponseAction = new Action() {

        @Override
        public void perform(Object event, Object... pExtras) {
            String tag = OhqBleDevice.this.tag;

            if (true != StateMachine2.argsMatch(
                    new Class[]{BleCharacteristic.class, byte[].class, ErrorInfo.class}, pExtras)) {
                return;
            }

            byte[] value = (byte[]) pExtras[1];
            final ErrorInfo result = (ErrorInfo) pExtras[2];
            // On success the raw reply is stored in the command's spare field under the command's
            // lock before the callback sees the command; on error both queues are dropped.
            if (result.isEmptyCode()) {
                tag = OhqBleDevice.this.tag;
                BinaryUtils.bytesToHex(value);
                FrameBuffer command = currentSysCommand;
                synchronized (command) {
                    command.spare = value;
                }
            } else {
                wlCommandQueue.clear();
                sysCommandQueue.clear();
            }

            // The callback receives the same FrameBuffer object with either result.
            final FrameBuffer command = currentSysCommand;
            callbackHandler.post(new Runnable() {
                @Override
                public void run() {
                    synchronized (sysLock) {
                        ChangeListener callback = sysCallback;
                        if (null != callback) {
                            ((SysResponseCallback) callback).onSysResponse(command, result);
                        }
                    }
                }
            });

            tag = OhqBleDevice.this.tag;
        }

    };
    public Action callbackSysTimeoutAction = new Action() {

        @Override
        public void perform(Object event, Object... pExtras) {
            DebugLog.logVerbose("[OHQ]", OhqBleDevice.this.tag, "callbackSysTimeout", DebugLog.LogKind.M, "SYS command send timeout.");

            //保留中のコマンドを初期化
            wlCommandQueue.clear();
            sysCommandQueue.clear();

            // The retries are used up here; the SYS command is reported with code 9 and all queued
            // commands are dropped.
            final FrameBuffer command = currentSysCommand;
            callbackHandler.post(new Runnable() {
                @Override
                public void run() {
                    synchronized (sysLock) {
                        ChangeListener callback = sysCallback;
                        if (null != callback) {
                            ((SysResponseCallback) callback).onSysResponse(command, BinaryUtils.createUint32Format(9));
                        }
                    }
                }
            });

            String tag = OhqBleDevice.this.tag;
        }
    };
    public Action callbackSysFailAction = new Action() {

        @Override
        public void perform(Object event, Object... pExtras) {
            DebugLog.logVerbose("[OHQ]", OhqBleDevice.this.tag, "callbackSysFail", DebugLog.LogKind.M, "SYS command send fail.");

            if (true != StateMachine2.argsMatch(
                    new Class[]{BleCharacteristic.class, ErrorInfo.class}, pExtras)) {
                return;
            }

            //保留中のコマンドを初期化
            wlCommandQueue.clear();
            sysCommandQueue.clear();
            // The write error carried by EVT_ON_WRITE_CHARACTERISTIC is passed to the callback
            // unchanged.
            final ErrorInfo result = (ErrorInfo) pExtras[1];

            final FrameBuffer command = currentSysCommand;
            callbackHandler.post(new Runnable() {
                @Override
                public void run() {
                    synchronized (sysLock) {
                        ChangeListener callback = sysCallback;
                        if (null != callback) {
                            ((SysResponseCallback) callback).onSysResponse(command, result);
                        }
                    }
                }
            });

            String tag = OhqBleDevice.this.tag;
        }
    };
    public Action setDeviceDetailsAction = new Action() {

        @Override
        public void perform(Object event, Object... pExtras) {
            String tag = OhqBleDevice.this.tag;

            if (true != StateMachine2.argsMatch(
                    new Class[]{BundleCallback.class, ArrayList.class}, pExtras)) {
                return;
            }

            // The arguments come from getDeviceDetails as (callback, keys); a mismatch leaves the
            // previous request's fields in place.
            deviceDetailsCallback = (BundleCallback) pExtras[0];
            deviceDetails = new Bundle();
            detailsResult = BinaryUtils.createUint32Format(0);
            // The caller's list is stored itself, not a copy.
            detailKeys = (ArrayList<String>) pExtras[1];
        }

    };
    public Action readDeviceInfoAction = new Action() {

        @Override
        public void perform(Object event, Object... pExtras) {
            String tag = OhqBleDevice.this.tag;

            // Reads one key per entry, in a fixed order whatever the list order: SYSTEM_ID,
            // FIRMWARE_REVISION, SOFTWARE_REVISION, SERIAL_NO. A list holding none of these is
            // cleared, which ends the loop. Example: [SERIAL_NO, FOO] reads the serial number, and
            // the next entry clears [FOO].
            if (detailKeys.contains("SYSTEM_ID")) {
                detailsResult = bleDevice.readCharacteristicByUuid(ServiceUuids.DEVICE_INFORMATION_SERVICE,
                        GattUuids.SYSTEM_ID);
            } else if (detailKeys.contains("FIRMWARE_REVISION")) {
                detailsResult = bleDevice.readCharacteristicByUuid(ServiceUuids.DEVICE_INFORMATION_SERVICE,
                        GattUuids.FIRMWARE_REVISION);
            } else if (detailKeys.contains("SOFTWARE_REVISION")) {
                detailsResult = bleDevice.readCharacteristicByUuid(ServiceUuids.DEVICE_INFORMATION_SERVICE,
                        GattUuids.SOFTWARE_REVISION);
            } else if (detailKeys.contains("SERIAL_NO")) {
                detailsResult = bleDevice.readCharacteristicByUuid(ServiceUuids.DEVICE_INFORMATION_SERVICE,
                        GattUuids.SERIAL_NUMBER);
            } else {
                //読み取り完了
                detailKeys.clear();
            }
            tag = OhqBleDevice.this.tag;
        }

    };
    public Action callbackDeviceDetailsAction = new Action() {

        @Override
        public void perform(Object event, Object... pExtras) {
            String tag = OhqBleDevice.this.tag;

            // Captured before posting, so the callback gets this request's Bundle and result.
            final Bundle details = deviceDetails;
            final ErrorInfo result = detailsResult;
            callbackHandler.post(new Runnable() {

                @Override
                public void run() {
                    // The callback field is read when the runnable runs.
                    BundleCallback callback = deviceDetailsCallback;
                    if (null != callback) {
                        callback.onBundleReceived(details, result);
                    }
                }
            });

            tag = OhqBleDevice.this.tag;
        }

    };
    public Action setConnectionResultAction = new Action() {

        @Override
        public void perform(Object event, Object... pExtras) {

            String tag = OhqBleDevice.this.tag;

            if (true != StateMachine2.argsMatch(new Class[]{ErrorInfo.class}, pExtras)) {
                return;
            }

            // Stores the error carried by EVT_CONNECT_FAILED or EVT_BLE_DISCONNECTED;
            // finishSessionAction reports it at the end of the session.
            connectionResult = (ErrorInfo) pExtras[0];
        }

    };
    public Action storeDeviceInfoAction = new Action() {

        @Override
        public void perform(Object event, Object... pExtras) {

            final DebugLog.LogKind LOG_KIND = DebugLog.LogKind.M;
            String tag = OhqBleDevice.this.tag;
            if (true != StateMachine2.argsMatch(
                    new Class[]{BleCharacteristic.class, byte[].class, ErrorInfo.class}, pExtras)) {
                return;
            }
            String resultInfo = null;
            BleCharacteristic bleCharacteristic = (BleCharacteristic) pExtras[0];
            byte[] value = (byte[]) pExtras[1];
            // A null characteristic or value stores nothing and leaves detailKeys unchanged.
            if (null == bleCharacteristic || null == value) {
                tag = OhqBleDevice.this.tag;
                return;
            }
            UUID targetUUID = bleCharacteristic.characteristic.getUuid();

            // Only the serial number and the firmware and software revisions (as text) and the
            // system ID (as hex) are stored; other Device Information characteristics are logged
            // and ignored.
            if (targetUUID.equals(GattUuids.MANUFACTURER_NAME)) {
            } else if (targetUUID.equals(GattUuids.MODEL_NUMBER)) {
            } else if (targetUUID.equals(GattUuids.SERIAL_NUMBER)) {
                deviceDetails.putString("SERIAL_NO", BinaryUtils.bytesToString(value));
                resultInfo = "SERIAL_NO";
            } else if (targetUUID.equals(GattUuids.HARDWARE_REVISION)) {
            } else if (targetUUID.equals(GattUuids.FIRMWARE_REVISION)) {
                deviceDetails.putString("FIRMWARE_REVISION", BinaryUtils.bytesToString(value));
                resultInfo = "FIRMWARE_REVISION";
            } else if (targetUUID.equals(GattUuids.SOFTWARE_REVISION)) {
                deviceDetails.putString("SOFTWARE_REVISION", BinaryUtils.bytesToString(value));
                resultInfo = "SOFTWARE_REVISION";
            } else if (targetUUID.equals(GattUuids.SYSTEM_ID)) {
                deviceDetails.putString("SYSTEM_ID", BinaryUtils.bytesToHex(value));
                resultInfo = "SYSTEM_ID";
            } else if (targetUUID.equals(GattUuids.IEEE_11073_CERT_DATA)) {
            } else {
                targetUUID.equals(GattUuids.PNP_ID);
            }

            // Removing the key makes readDeviceInfoAction, which runs again on re-entry, move on
            // to the next requested key.
            if (null != resultInfo) {
                DebugLog.logVerbose("[OHQ]", tag, "storeDeviceInformation", LOG_KIND, "got ", resultInfo, " : ", BinaryUtils.bytesToHex(value));
                //要求keyから削除
                detailKeys.remove(resultInfo);
            } else {
                DebugLog.logWarn("[OHQ]", tag, "storeDeviceInformation", LOG_KIND, "ignore ", targetUUID);
            }

            tag = OhqBleDevice.this.tag;
        }

    };

    public Action sendRandomKeyAction = new Action() {
        /*
         * 使用チェック用のランダムなチェックデータを送信する。
         */
        @Override
        public void perform(Object event, Object... pExtras) {

            final DebugLog.LogKind LOG_KIND = DebugLog.LogKind.E;
            String tag = OhqBleDevice.this.tag;

            long time = System.currentTimeMillis();
            long hash = Runtime.getRuntime().freeMemory();

            // Seeded from the current time plus the free memory.
            Random random = new Random(hash + time);

            SimpleDateFormat dataParser = new SimpleDateFormat("yyyy/MM/dd_HH:mm:ss.SSS");
            dataParser.format(new Date(time));

            // nextInt(0x0FFFFF) yields 0 to 0x0FFFFE, at most 20 bits, which the loop splits
            // big-endian into three bytes. Example: 0x0ABCDE gives 0A BC DE, so the first byte
            // never exceeds 0x0F.
            long rand = random.nextInt(0x0FFFFF);
            byte[] view = new byte[3];
            for (int i = view.length; i > 0; --i) {
                view[i - 1] = (byte) (rand >>> (8 * (view.length - i)) & 0xFFL);
            }

            // チェックデータを埋め込んだフレームを作成
            byte[] message;
            synchronized (CommandFrame.class) {
                String frameTag = CommandFrame.TAG;
                if (view.length != 3) {
                    DebugLog.logErrorCaller("[OHQ]", frameTag, LOG_KIND, "Argument data was shorter or longer than expected");
                }
                message = new byte[8];
                byte[] template = CommandFrame.FRAME_ACTIVATE;
                message[0] = template[0];
                message[1] = template[1];
                // The first check byte is ORed into byte 2 of the FRAME_ACTIVATE template;
                // isEncryptionResponseCondition compares only the low four bits of the reply's
                // byte 2 with it.
                message[2] = (byte) (template[2] | view[0]);
                message[3] = view[1];
                message[4] = view[2];
                message[5] = template[5];
                message[6] = 0;
                message[7] = 0;
                // Byte 7 is zeroed before CommandFrame.xorChecksum(message, 7) fills it.
                message[7] = CommandFrame.xorChecksum(message, 7);
            }

            // Written to the first write block characteristic with type 1. The three check bytes
            // stay in pendingCheckData until a matching reply clears them.
            bleDevice.writeCharacteristicByUuid(ServiceUuids.VENDOR_SERVICE_ECBE3980,
                    writeCharacteristicUuids[0], message, 1);

            // 応答照合用に保管
            pendingCheckData = view;
        }

    };

    public Guard isMtuNotDefaultCondition = new Guard() {

        @Override
        public boolean check(Object event, Object... pExtras) {
            String tag = OhqBleDevice.this.tag;

            // 20 is also the default ohqMtuSize, so with default parameters no MTU request is
            // made.
            boolean result = 20 != parameters.getInt("ohqMtuSize");

            tag = OhqBleDevice.this.tag;
            parameters.getInt("ohqMtuSize");
            tag = OhqBleDevice.this.tag;

            return result;
        }

    };

    public Guard isBlockComCondition = new Guard() {

        @Override
        public boolean check(Object event, Object... pExtras) {
            String tag = OhqBleDevice.this.tag;

            // The same modes for which startConnectAction chooses block UUID sets: 1 and 3.
            return communicationMode == 1 || communicationMode == 3;
        }

    };

    public Guard isNotBlockComCondition = new Guard() {

        @Override
        public boolean check(Object event, Object... pExtras) {
            String tag = OhqBleDevice.this.tag;

            return communicationMode != 1 && communicationMode != 3;
        }

    };

    public Guard isPairingModeCondition = new Guard() {

        @Override
        public boolean check(Object event, Object... pExtras) {
            // In the setup chain, mode 3 skips system-com enabling, user confirmation and blocks 2
            // to 4.
            return communicationMode == 3;
        }

    };

    public Guard isDirectConnectCondition = new Guard() {

        @Override
        public boolean check(Object event, Object... pExtras) {
            String tag = OhqBleDevice.this.tag;

            // A BleDevice connect type of 0 leads to registration and any other value to
            // authentication; connect() passes only 0 or 1.
            return bleDevice.connectType == 0;
        }

    };

    /**
     * Guards every EVT_ON_SET_NOTIFICATION step of the setup chain and the system-com check before
     * a SYS command.
     */
    public Guard responseSuccessCondition = new ResponseSuccessCondition();

    public Guard isWlAckCondition = new Guard() {

        @Override
        public boolean check(Object event, Object... pExtras) {
            String tag = OhqBleDevice.this.tag;

            // pExtras[0] and [1] are cast without checks, so a matching event must carry
            // (characteristic, value, ...).
            if (null == pExtras) {
                return false;
            }

            BleCharacteristic characteristic = (BleCharacteristic) pExtras[0];
            byte[] value = (byte[]) pExtras[1];
            // Only the first ErrorInfo among the arguments is checked; the loop breaks after it.
            for (Object extra : pExtras) {
                if (!(extra instanceof ErrorInfo)) {
                    continue;
                }

                // True for a successful notification on the system characteristic whose first byte
                // is -126, the signed value of 0x82. The two guards below differ only in that
                // byte: -128 (0x80) and -127 (0x81).
                if (true == ((ErrorInfo) extra).isEmptyCode()
                        && 0 == characteristic.getUuidString().compareToIgnoreCase(GattUuids.CUSTOM_B305B680.toString())
                        && 0 < value.length
                        && -126 == value[0]) {
                    tag = OhqBleDevice.this.tag;
                    return true;
                }

                break;
            }

            tag = OhqBleDevice.this.tag;
            return false;
        }

    };

    public Guard isWlNackCondition = new Guard() {

        @Override
        public boolean check(Object event, Object... pExtras) {
            String tag = OhqBleDevice.this.tag;

            if (null == pExtras) {
                return false;
            }

            BleCharacteristic characteristic = (BleCharacteristic) pExtras[0];
            byte[] value = (byte[]) pExtras[1];
            for (Object extra : pExtras) {
                if (!(extra instanceof ErrorInfo)) {
                    continue;
                }

                // Matches first byte 0x80 (-128 as a signed byte); used for the registration
                // reply.
                if (true == ((ErrorInfo) extra).isEmptyCode()
                        && 0 == characteristic.getUuidString().compareToIgnoreCase(GattUuids.CUSTOM_B305B680.toString())
                        && 0 < value.length
                        && -128 == value[0]) {
                    tag = OhqBleDevice.this.tag;
                    return true;
                }

                break;
            }

            tag = OhqBleDevice.this.tag;
            return false;
        }

    };

    public Guard isWlErrorCondition = new Guard() {

        @Override
        public boolean check(Object event, Object... pExtras) {
            String tag = OhqBleDevice.this.tag;

            if (null == pExtras) {
                return false;
            }

            BleCharacteristic characteristic = (BleCharacteristic) pExtras[0];
            byte[] value = (byte[]) pExtras[1];
            for (Object extra : pExtras) {
                if (!(extra instanceof ErrorInfo)) {
                    continue;
                }

                // Matches first byte 0x81 (-127 as a signed byte); used for the authentication
                // reply.
                if (true == ((ErrorInfo) extra).isEmptyCode()
                        && 0 == characteristic.getUuidString().compareToIgnoreCase(GattUuids.CUSTOM_B305B680.toString())
                        && 0 < value.length
                        && -127 == value[0]) {
                    tag = OhqBleDevice.this.tag;
                    return true;
                }

                break;
            }

            tag = OhqBleDevice.this.tag;
            return false;
        }

    };

    public Guard isCheckFlagCondition = new Guard() {

        @Override
        public boolean check(Object event, Object... pExtras) {
            String tag = OhqBleDevice.this.tag;

            // False when the key is missing.
            boolean flag = parameters.getBoolean("ohqUseCheckFlag", false);

            tag = OhqBleDevice.this.tag;
            return flag;
        }

    };
    public Guard isDeviceNameCondition = new Guard() {

        @Override
        public boolean check(Object event, Object... pExtras) {
            final DebugLog.LogKind LOG_KIND = DebugLog.LogKind.M;
            String tag = OhqBleDevice.this.tag;

            if (true != StateMachine2.argsMatch(
                    new Class[]{BleCharacteristic.class, byte[].class, ErrorInfo.class}, pExtras)) {
                return false;
            }

            BleCharacteristic characteristic = (BleCharacteristic) pExtras[0];
            if (characteristic == null) {
                DebugLog.logWarn("[OHQ]", tag, "isDeviceName", LOG_KIND, "characteristic is null");
                return false;
            }

            // Compares the UUID string with the Device Name UUID, ignoring case.
            if (!characteristic.getUuidString()
                    .equalsIgnoreCase(GattUuids.DEVICE_NAME.toString())) {
                DebugLog.logWarn("[OHQ]", tag, "isDeviceName", LOG_KIND, "not match characteristic " + characteristic.getUuidString());
                return false;
            }

            tag = OhqBleDevice.this.tag;
            return true;
        }

    };
    public Guard isEncryptedCondition = new Guard() {

        @Override
        public boolean check(Object event, Object... pExtras) {
            final DebugLog.LogKind LOG_KIND = DebugLog.LogKind.M;
            String tag = OhqBleDevice.this.tag;

            boolean result = false;

            if (true != StateMachine2.argsMatch(
                    new Class[]{BleCharacteristic.class, byte[].class, ErrorInfo.class}, pExtras)) {
                return false;
            }

            byte[] writeData = (byte[]) pExtras[1];
            ErrorInfo d = (ErrorInfo) pExtras[2];

            // Needs a successful event and at least 2 bytes of data; byte 1 is the result code.
            if (d != null && d.isEmptyCode() && null != writeData && writeData.length >= 2) {
                // Byte 1 values 0x00, 0x08 and 23 (0x17) count as encrypted, while 0x01, 0x0F and
                // all others do not; a false result re-enters CONFIRMING_ENCRYPTION for another
                // write.
                switch (writeData[1]) {
                    //暗号化成功
                    case 0x00:
                        result = true;
                        break;
                    case 0x01:
                        DebugLog.logWarn("[OHQ]", tag, "isEncrypted", LOG_KIND, "Encryption Failure By Cancel");
                        break;
                    case 0x08:
                        DebugLog.logWarn("[OHQ]", tag, "isEncrypted", LOG_KIND, "Encryption Failure By Loss Info iPhone5");
                        result = true;
                        break;
                    case 0x0F://タイムアウト
                        DebugLog.logWarn("[OHQ]", tag, "isEncrypted", LOG_KIND, "Encryption Failure By Time Out");
                        break;
                    case 23:
                        DebugLog.logWarn("[OHQ]", tag, "isEncrypted", LOG_KIND, "Encryption Failure By Loss Info iPhone4S");
                        result = true;
                        break;
                    default:
                        DebugLog.logError("[OHQ]", tag, "isEncrypted", LOG_KIND, "Encryption Failure By Other : " + BinaryUtils.bytesToHex(writeData));
                        break;
                }
            }

            tag = OhqBleDevice.this.tag;
            return result;
        }

    };

    public Guard isRegisteredCondition = new Guard() {

        @Override
        public boolean check(Object event, Object... pExtras) {
            String tag = OhqBleDevice.this.tag;

            boolean result = false;
            if (true != StateMachine2.argsMatch(
                    new Class[]{BleCharacteristic.class, byte[].class, ErrorInfo.class}, pExtras)) {
                return false;
            }

            byte[] writeData = (byte[]) pExtras[1];
            ErrorInfo d = (ErrorInfo) pExtras[2];

            // Registered only when byte 1 is 0x00; a false result leads to
            // cancelRegisterFailedAction.
            if (d != null && d.isEmptyCode() && null != writeData && writeData.length >= 2) {
                if (0x00 == writeData[1]) {
                    //登録済み
                    result = true;
                } else {
                    DebugLog.logWarn("[OHQ]", tag, "isRegistered", DebugLog.LogKind.M, "result = ", writeData[1]);
                }
            }

            tag = OhqBleDevice.this.tag;
            return result;
        }

    };
    public Guard isAuthenticatedCondition = new Guard() {

        @Override
        public boolean check(Object event, Object... pExtras) {
            String tag = OhqBleDevice.this.tag;

            boolean result = false;
            if (true != StateMachine2.argsMatch(
                    new Class[]{BleCharacteristic.class, byte[].class, ErrorInfo.class}, pExtras)) {
                return false;
            }

            byte[] writeData = (byte[]) pExtras[1];
            ErrorInfo d = (ErrorInfo) pExtras[2];
            // Authenticated only when byte 1 is 0x00; a false result leads to
            // cancelAuthenticateFailedAction.
            if (d != null && d.isEmptyCode() && null != writeData && writeData.length >= 2) {
                if (0x00 == writeData[1]) {
                    //認証済み
                    result = true;
                } else {
                    DebugLog.logWarn("[OHQ]", tag, "isAuthenticated", DebugLog.LogKind.M, "result = ", writeData[1]);
                }
            }

            tag = OhqBleDevice.this.tag;
            return result;
        }

    };
    public Guard isRetryAllowedCondition = new Guard() {

        @Override
        public boolean check(Object event, Object... pExtras) {
            String tag = OhqBleDevice.this.tag;

            // Needs currentWlCommand to be set; the limit is its offset field. Example: with
            // offset 3, wlRetryCount is 3 after three sends, so the third timeout ends in
            // callbackWlTimeoutAction.
            return wlRetryCount < currentWlCommand.offset;
        }

    };

    public Guard isBlockRetryAllowedCondition = new Guard() {

        @Override
        public boolean check(Object event, Object... pExtras) {
            String tag = OhqBleDevice.this.tag;

            // retryCount rises on each entry to SYS_COMMAND_SENDING. Example: with blockSize 2,
            // the command is sent twice and the second timeout reports code 9.
            return retryCount < currentSysCommand.blockSize;
        }

    };
    public Guard hasPendingWlCommandCondition = new Guard() {

        @Override
        public boolean check(Object event, Object... pExtras) {
            String tag = OhqBleDevice.this.tag;

            // The source of commands for prepareWlCommandAction.
            return !wlCommandQueue.isEmpty();
        }

    };
    public Guard hasPendingSysCommandCondition = new Guard() {

        @Override
        public boolean check(Object event, Object... pExtras) {
            String tag = OhqBleDevice.this.tag;

            // The source of commands for popSysCommandAction.
            return !sysCommandQueue.isEmpty();
        }

    };
    public Guard isStreamingDisabledCondition = new Guard() {

        // Stream通信を許可していて、通知が未設定または無効ならtrue
        @Override
        public boolean check(Object event, Object... pExtras) {
            String tag = OhqBleDevice.this.tag;

            // With ohqStreamingSupport off, which is the default, the stream characteristic is
            // never enabled.
            if (!parameters.getBoolean("ohqStreamingSupport")) {
                return false;
            }

            BleDescriptor mDescriptor = bleDevice.findDescriptor(
                    ServiceUuids.VENDOR_SERVICE_ECBE3980, GattUuids.CUSTOM_8858EB40,
                    CharacteristicDescriptorUuids.CLIENT_CONFIG_DESCRIPTOR);
            if (mDescriptor == null) {
                return false;
            }

            byte[] value = mDescriptor.getValue();
            // A non-null value other than the disabled value means notifications are already on,
            // so the step is skipped.
            if (value != null && !Arrays.equals(value, BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE)) {
                tag = OhqBleDevice.this.tag;
                return false;
            }
            return true;
        }

    };
    public Guard isWlWriteUuidCondition = new Guard() {

        @Override
        public boolean check(Object event, Object... pExtras) {
            String tag = OhqBleDevice.this.tag;

            Boolean result = Boolean.FALSE;
            // pExtras[0] is cast without a check. True only for the system characteristic, whose
            // notifications carry SYS replies.
            BleCharacteristic characteristic = (BleCharacteristic) pExtras[0];
            if (0 == characteristic.getUuidString().compareToIgnoreCase(
                    GattUuids.CUSTOM_B305B680.toString())) {
                result = Boolean.TRUE;
            }

            tag = OhqBleDevice.this.tag;
            return result;
        }

    };
    public Guard isWlLikeUuidCondition = new Guard() {
        // 受信ブロックのUUIDか
        @Override
        public boolean check(Object event, Object... pExtras) {
            String tag = OhqBleDevice.this.tag;

            // Matches the four block characteristics enabled during setup.
            BleCharacteristic characteristic = (BleCharacteristic) pExtras[0];
            return 0 == characteristic.getUuidString().compareToIgnoreCase(
                    GattUuids.CUSTOM_DB5B55E0.toString())
                    || 0 == characteristic.getUuidString().compareToIgnoreCase(
                    GattUuids.CUSTOM_E0B8A060.toString())
                    || 0 == characteristic.getUuidString().compareToIgnoreCase(
                    GattUuids.CUSTOM_0AE12B00.toString())
                    || 0 == characteristic.getUuidString().compareToIgnoreCase(
                    GattUuids.CUSTOM_10E1BA60.toString());
        }

    };

    public Guard isStreamUuidCondition = new Guard() {

        @Override
        public boolean check(Object event, Object... pExtras) {
            String tag = OhqBleDevice.this.tag;

            // Matches the stream characteristic; in WLP mode its notifications go to
            // onWlCharacteristicChangedAction.
            BleCharacteristic characteristic = (BleCharacteristic) pExtras[0];
            return 0 == characteristic.getUuidString().compareToIgnoreCase(
                    GattUuids.CUSTOM_8858EB40.toString());
        }

    };

    public Guard isFailedResultCondition = new Guard() {

        @Override
        public boolean check(Object event, Object... pExtras) {
            String tag = OhqBleDevice.this.tag;

            if (true != StateMachine2.argsMatch(
                    new Class[]{BleCharacteristic.class, ErrorInfo.class}, pExtras)) {
                return false;
            }
            ErrorInfo d = (ErrorInfo) pExtras[1];

            tag = OhqBleDevice.this.tag;
            // Needs (characteristic, error) arguments; a null error counts as neither failure nor
            // success.
            return null != d && !d.isEmptyCode();
        }

    };

    public Guard isSuccessResultCondition = new Guard() {

        @Override
        public boolean check(Object event, Object... pExtras) {
            String tag = OhqBleDevice.this.tag;

            if (true != StateMachine2.argsMatch(
                    new Class[]{BleCharacteristic.class, ErrorInfo.class}, pExtras)) {
                return false;
            }
            ErrorInfo d = (ErrorInfo) pExtras[1];

            tag = OhqBleDevice.this.tag;
            return null != d && d.isEmptyCode();
        }

    };
    public Guard isAllBlocksReadCondition = new Guard() {

        @Override
        public boolean check(Object event, Object... pExtras) {
            String tag = OhqBleDevice.this.tag;

            // Only the first getBlockCount blocks are required; read UUIDs beyond that count are
            // not checked.
            int readCount = getBlockCount(OhqBleDevice.this);
            // 必要なブロックを全て受け取ったか
            for (int index = 0; index < readCount; index++) {
                if (null == readBlocks.get(readCharacteristicUuids[index])) {
                    tag = OhqBleDevice.this.tag;
                    return false;
                }
            }

            tag = OhqBleDevice.this.tag;
            return true;
        }

    };
    public Guard isLastBlockReadCondition = new Guard() {

        @Override
        public boolean check(Object event, Object... pExtras) {
            // Checks only the block at index getBlockCount - 1; earlier blocks may still be
            // missing, which BRANCH_READ_COMPLETED checks next.
            String tag = OhqBleDevice.this.tag;

            // 最終ブロックを受け取ったか
            Boolean result = null != readBlocks.get(readCharacteristicUuids[getBlockCount(OhqBleDevice.this) - 1]);

            tag = OhqBleDevice.this.tag;
            return result;
        }

    };
    public Guard isResponseLengthValidCondition = new Guard() {

        @Override
        public boolean check(Object event, Object... pExtras) {
            String tag = OhqBleDevice.this.tag;

            boolean result = false;
            // No first block, or an empty one, returns true, so callbackWlResponseAction reports
            // the data error instead of the block length being reset.
            byte[] topBlock = readBlocks.get(readCharacteristicUuids[0]);
            if (null == topBlock || 0 == topBlock.length) {
                // 応答処理側でデータエラーとして通知する
                return true;
            }
            int topSize = BinaryUtils.readUnsignedByte(topBlock[0]);

            // A declared length beyond getMaxWriteLength() also returns true; assembly then fails
            // and reports code 4.
            if (topSize > getMaxWriteLength()) {
                DebugLog.logWarn("[OHQ]", tag, "checkResponseLength", DebugLog.LogKind.M, "wl request size is too long");
                result = true;
            } else {
                // Adds up the lengths of the expected blocks that have arrived. Example: a
                // declared 40 with blocks of 16, 16 and 8 is valid, while blocks of 16, 16 and 4
                // total 36 and lead to CHANGE_MTU_DEFAULT.
                int blockCount = getBlockCount(OhqBleDevice.this);
                int cnt = 0;
                for (int i = 0; i < blockCount; i++) {
                    byte[] block = readBlocks.get(readCharacteristicUuids[i]);
                    if (null != block) {
                        cnt += block.length;
                    }
                }

                if (topSize <= cnt) {
                    result = true;
                }
            }

            tag = OhqBleDevice.this.tag;
            return result;
        }

    };

    public Guard isWlResponseInvalidCondition = new Guard() {

        @Override
        public boolean check(Object event, Object... pExtras) {
            String tag = OhqBleDevice.this.tag;

            BleCharacteristic characteristic = (BleCharacteristic) pExtras[0];
            byte[] value = (byte[]) pExtras[1];

            // Only frames on the first block characteristic are judged; any other frame returns
            // false.
            if (0 == characteristic.getUuidString().compareToIgnoreCase(
                    GattUuids.CUSTOM_DB5B55E0.toString())) {
                if (true == CommandFrame.isStatusFrame(value)) {
                    //ステータスフレームが返ってきたらエラー
                    tag = OhqBleDevice.this.tag;
                    return true;
                }

                // With no command in flight, any non-status frame on that characteristic counts as
                // invalid.
                CommandFrame request = currentWlCommand;
                if (request == null) {
                    return true;
                }

                // CommandFrame.matchFrame decides whether the reply belongs to the request; a
                // mismatch leads to checkOtherAppResponseAction cancelling with code 25.
                if (true != CommandFrame.matchFrame(request.getRequest(), value)) {
                    //要求と対応しないフレームが返ってきたらエラー
                    tag = OhqBleDevice.this.tag;
                    return true;
                }
            }

            tag = OhqBleDevice.this.tag;
            return false;
        }

    };

    public Guard isEncryptionResponseCondition = new Guard() {

        @Override
        public boolean check(Object event, Object... pExtras) {
            String tag = OhqBleDevice.this.tag;

            BleCharacteristic characteristic = (BleCharacteristic) pExtras[0];
            byte[] value = (byte[]) pExtras[1];
            // Uses an exact, case-sensitive compare of the UUID string and needs more than 6
            // bytes.
            if (0 == characteristic.getUuidString().compareTo(
                    GattUuids.CUSTOM_DB5B55E0.toString())
                    && null != value && value.length > 6) {
                byte head = value[0];
                String frameTag = CommandFrame.TAG;
                byte deactivateHead;
                synchronized (CommandFrame.class) {
                    deactivateHead = CommandFrame.FRAME_DEACTIVATE[0];
                }
                // The first byte is compared as a signed byte with the first byte of
                // FRAME_DEACTIVATE.
                if (head >= deactivateHead) {
                    // With no pending check data the frame is rejected. Otherwise the reply's
                    // check bytes must equal the sent ones, byte 2 by its low four bits only; a
                    // match consumes the check data, and the result then depends on byte 6 being
                    // -25, i.e. 0xE7.
                    byte[] checkData = pendingCheckData;
                    if (null == checkData) {
                        return false;
                    }

                    // 送信したチェックデータと照合
                    if ((value[2] & 0x0F) == checkData[0]
                            && value[3] == checkData[1]
                            && value[4] == checkData[2]) {
                        pendingCheckData = null;
                        // 最後はコマンドコードが0xE7か
                        return -25 == value[6];
                    }
                    return false;
                }
            }

            tag = OhqBleDevice.this.tag;
            return false;
        }

    };

    public Guard isWlCommandUuidCondition = new Guard() {

        @Override
        public boolean check(Object event, Object... pExtras) {
            String tag = OhqBleDevice.this.tag;

            BleCharacteristic characteristic = (BleCharacteristic) pExtras[0];
            // The same four block characteristics as isWlLikeUuidCondition.
            boolean result = 0 == characteristic.getUuidString().compareToIgnoreCase(
                    GattUuids.CUSTOM_DB5B55E0.toString())
                    || 0 == characteristic.getUuidString().compareToIgnoreCase(
                    GattUuids.CUSTOM_E0B8A060.toString())
                    || 0 == characteristic.getUuidString().compareToIgnoreCase(
                    GattUuids.CUSTOM_0AE12B00.toString())
                    || 0 == characteristic.getUuidString().compareToIgnoreCase(
                    GattUuids.CUSTOM_10E1BA60.toString());

            tag = OhqBleDevice.this.tag;
            return result;
        }

    };

    public Guard isWlInfoEmptyCondition = new Guard() {

        @Override
        public boolean check(Object event, Object... pExtras) {
            String tag = OhqBleDevice.this.tag;

            ArrayList<String> keys = detailKeys;
            // A null list counts as empty, which ends detail reading.
            return keys == null || keys.size() == 0;
        }

    };

    public Guard isDeviceInfoErrorCondition = new Guard() {

        @Override
        public boolean check(Object event, Object... pExtras) {
            String tag = OhqBleDevice.this.tag;

            // Needs detailsResult to be set, which setDeviceDetailsAction does.
            return !detailsResult.isEmptyCode();
        }

    };

    public Guard isDeviceIdCondition = new Guard() {

        @Override
        public boolean check(Object event, Object... pExtras) {
            String tag = OhqBleDevice.this.tag;

            if (true != StateMachine2.argsMatch(
                    new Class[]{BleCharacteristic.class, byte[].class, ErrorInfo.class}, pExtras)) {
                return false;
            }
            BleCharacteristic characteristic = (BleCharacteristic) pExtras[0];

            tag = OhqBleDevice.this.tag;
            // Any characteristic of the Device Information service qualifies, leading back into
            // READING_DEVICE_INFORMATION with storeDeviceInfoAction.
            return null != characteristic
                    && characteristic.service.getUuidString().equalsIgnoreCase(
                    ServiceUuids.DEVICE_INFORMATION_SERVICE.toString());
        }

    };
    public IntProvider systemCommTimeoutProvider = new IntProvider() {
        @Override
        public int get() {
            // Seconds become milliseconds: the default 10 gives 10000, and zero or a negative
            // value gives -1. The next two providers follow the same scheme.
            int mSec = parameters.getInt("bleSystemCommunicationTimeOut") * 1000;
            if (mSec <= 0) {
                return -1;
            } else {
                return mSec;
            }

        }
    };
    public IntProvider preparationTimeoutProvider = new IntProvider() {
        @Override
        public int get() {
            // Default 60 seconds, i.e. 60000 ms, for the whole SETTING_WL phase.
            int mSec = parameters.getInt("bleCommunicationPreparationTimeOut") * 1000;
            if (mSec <= 0) {
                return -1;
            } else {
                return mSec;
            }

        }
    };
    public IntProvider wlReceiveTimeoutProvider = new IntProvider() {
        @Override
        public int get() {

            // Default 5 seconds; on expiry RECEIVING_COM_IN moves to READING_MISS_COM_IN.
            int mSec = parameters.getInt("ohqWlCommandReceivingTimeout") * 1000;
            if (mSec <= 0) {
                return -1;
            } else {
                return mSec;
            }

        }
    };
    public IntProvider wlSendTimeoutProvider = new IntProvider() {

        @Override
        public int get() {
            // Taken from the current command's maxLength field, multiplied by 1000; needs
            // currentWlCommand to be set.
            return currentWlCommand.maxLength * 1000;
        }
    };
    public IntProvider sysSendTimeoutProvider = new IntProvider() {

        @Override
        public int get() {
            // Taken from the current SYS command's headerSize field, multiplied by 1000.
            return currentSysCommand.headerSize * 1000;
        }
    };
    /**
     * Timeout for USE_CHECKING, whose timed transition targets itself.
     */
    public IntProvider useCheckTimeoutProvider = new FixedTimeoutProvider();

    // Result処理
    public Callback stateResultCallback = new Callback() {
        @Override
        public void onResult(Object arg, EventResult state) {
            EventResult success = EventResult.SUCCESS;
            EmptyPlaceholder placeholder = emptyPlaceholder;
            LruWeakCache<String, OhqBleDevice> cache = deviceCache;
        }

    };

    public EmptyPlaceholder emptyPlaceholder = new EmptyPlaceholder();
    /**
     * Log tag of the form OHQBleDevice(<address>), set in the constructor.
     */
    public String tag;

    static {
        // Defaults for the parameter keys this class reads. The delay and wait times are passed to
        // awaitDone as milliseconds, and the timeouts are in seconds.
        Bundle bundle = new Bundle();
        // ブロック間通信待ち時間
        bundle.putInt("ohqBlockComWriteTimeInterval", 150);
        // 通信準備タイムアウト
        bundle.putInt("bleCommunicationPreparationTimeOut", 60);// 単位sec
        // システム通信タイムアウト
        bundle.putInt("bleSystemCommunicationTimeOut", 10);// 単位sec
        // システム通信リトライ回数
        bundle.putInt("bleSystemCommunicationRetryCount", 3);// 単位回
        // WLコマンド受信タイムアウト
        bundle.putInt("ohqWlCommandReceivingTimeout", 5);// 単位sec
        // mtuサイズ
        bundle.putInt("ohqMtuSize", 20);
        // Stream通信を許可するかを示す
        bundle.putBoolean("ohqStreamingSupport", false);
        // ユーザ認証待ち時間
        bundle.putInt("ohqUserAuthenticationDelayTime", 50);
        // ユーザ登録待ち時間
        bundle.putInt("ohqUserRegistrationDelayTime", 50);
        // ユーザ使用チェック
        bundle.putBoolean("ohqUseCheckFlag", false);
        // ウェイクアップ待ち時間
        bundle.putInt("ohqWaitWakeupDeviceTime", 500);
        defaultParams = bundle;
    }

    public OhqBleDevice(BleDevice bleDevice, Context context) {

        tag = "OHQBleDevice(" + bleDevice.deviceAddress + ")";

        this.bleDevice = bleDevice;
        this.context = context;
        CharacteristicListener listener = characteristicListener;
        // Replaces any listeners the BleDevice had, under its locks, so a second OhqBleDevice for
        // the same BleDevice would take them over.
        synchronized (bleDevice.characteristicListenerLock) {
            bleDevice.characteristicListener = listener;
        }
        BleDevice device = this.bleDevice;
        BleEventListener stateListener = connectionStateListener;
        synchronized (device.eventListenerLock) {
            device.eventListener = stateListener;
        }

        bluetoothHelper = BleManager.getInstance(context);
        // The filters are only configured here; finishSessionAction unregisters the matching
        // receivers.
        phoneFilter.addAction("android.intent.action.PHONE_STATE");
        phoneFilter.addAction("android.provider.Telephony.SMS_RECEIVED");
        notificationFilter.addAction("ACTION_NOTIFICATION_POSTED");
    }

    public static synchronized OhqBleDevice getInstance(BleDevice bleDevice, Context context) {
        if (null == bleDevice) {
            return null;
        }

        LruWeakCache<String, OhqBleDevice> cache = deviceCache;
        // Keyed by device address. The context is used only when a new instance is created, so a
        // later call with another context gets the first instance.
        OhqBleDevice device = cache.get(bleDevice.deviceAddress);
        if (null == device) {
            DebugLog.logVerboseCaller("[OHQ]", "OHQBleDevice", DebugLog.LogKind.M, "new OHEBleDevice(", bleDevice.deviceAddress, ")");
            device = new OhqBleDevice(bleDevice, context);
            cache.put(bleDevice.deviceAddress, device);
        }
        return device;
    }

    /**
     * Sets errorCode of the current WL command, and does nothing when no command is set.
     */
    public static void setWlCommandState(OhqBleDevice device, int state) {
        CommandFrame request = device.currentWlCommand;
        if (null != request) {
            request.errorCode = state;
        }
    }

    // シグナル処理
    public static void notifyEventWithCallback(OhqBleDevice device, Object event, Object[] eventArgs) {
        String.valueOf(event);
        // Posted with stateResultCallback; unlike runCommand, the caller gets no result.
        device.getStateMachine().postEvent(event, device.stateResultCallback, eventArgs);
    }

    /**
     * Returns the value before the increment; the callers ignore it.
     */
    public static int incrementRetryCount(OhqBleDevice device) {
        return device.retryCount++;
    }

    public static void notifyEventWithoutCallback(OhqBleDevice device, Object event, Object[] eventArgs) {
        String.valueOf(event);
        // Same as notifyEventWithCallback, but with no result callback.
        device.getStateMachine().postEvent(event, null, eventArgs);
    }

    // 受信に使うブロック数
    public static int getBlockCount(OhqBleDevice device) {
        // Blocks the response needs: the declared length minus 1, divided by the first block's
        // length, plus 1, capped at the number of read UUIDs. Example: length 40 with a 16-byte
        // first block gives 39 / 16 + 1 = 3. With no first block the count is 1.
        byte[] data = device.readBlocks.get(device.readCharacteristicUuids[0]);
        if (null != data && 0 != data.length) {
            return Math.min((BinaryUtils.readUnsignedByte(data[0]) - 1) / data.length + 1, device.readCharacteristicUuids.length);
        }

        return 1;
    }

    /**
     * Issues the event synchronously and returns true only for EventResult.SUCCESS.
     */
    public final Boolean runCommand(Object event, Object... pExtras) {
        return getStateMachine().issueEventSync(event, pExtras) == EventResult.SUCCESS;
    }

    public final synchronized StateMachine2 getStateMachine() {
        // Built once under the instance lock; every later call returns the same machine.
        if (null == callbackQueue) {
            HandlerThread handlerThread = new HandlerThread("OHQ_DEVICE_CALLBACK");
            handlerThread.start();
            // The callback thread is started here, and all user callbacks are posted to its
            // handler.
            callbackHandler = new Handler(handlerThread.getLooper());

            StateMachine2 stateMachine = callbackQueue = new StateMachine2("OHQ:" + bleDevice.getAddress(), -4);

            // Each top-level state has updateStateAction, so communicationState and the
            // device-state callback follow every top-level change.
            disconnectedState = new StateMachine(stateMachine, updateStateAction, null, null, "DISCONNECTED");
            connectingState = new StateMachine(callbackQueue, updateStateAction, null, null, "CONNECTING");
            connectedState = new StateMachine(callbackQueue, updateStateAction, null, null, "CONNECTED");
            disconnectingState = new StateMachine(callbackQueue, updateStateAction, null, null, "DISCONNECTING");

            // Failed connects and completed disconnects both pass through this junction, whose
            // only transition runs finishSessionAction on the way to DISCONNECTED.
            ActiveState disconnectJunction = new ActiveState(callbackQueue, "DISCONNECT_JUNCTION");

            //接続中階層
            Region connectingRegion = connectingState.createRegion();
            // WAIT_BLE_CONNECTED starts the BLE connect, and EVT_BLE_CONNECTED moves on to the WL
            // setting branch.
            StateMachine connectedWaitWakeup = new StateMachine(connectingRegion, startConnectAction, null, null, "WAIT_BLE_CONNECTED");
            // SETTING_WL has waitWakeupAction as its do action and the WL setting chain as its
            // region.
            StateMachine settingWlState = new StateMachine(connectingRegion, null, waitWakeupAction, null, "SETTING_WL");
            ConditionalState branchWlSetting = new ConditionalState(connectingRegion, "BRANCH_WL_SETTING");
            // The do action reads the device name, and readAliasAction sets the alias from that
            // value.
            StateMachine readingDeviceName = new StateMachine(connectingRegion, null, readDeviceNameAction, readAliasAction, "READING_DEVICE_NAME");
            JunctionState endConnecting = new JunctionState(connectingRegion, "END_CONNECTING");

            // WL設定階層
            Region settingWlStateRegion = settingWlState.createRegion();
            // The chain runs an optional MTU change with connection priority, then block 1, then
            // either system com with user confirmation and blocks 2 to 4, or in pairing mode
            // straight on, and then optional streaming and the use check.
            ConditionalState branchChangeMtu = new ConditionalState(settingWlStateRegion, "BRANCH_CHANGE_MTU");
            StateMachine changingMtu = new StateMachine(settingWlStateRegion, changeMtuAction, null, null, "CHANGE_MTU");
            StateMachine changingConnectionPriority = new StateMachine(settingWlStateRegion,
                    changeConnPriorityAction, null, null, "CHANGE_CONNECTION_PRIORITY");
            StateMachine enablingBlockComOne = new StateMachine(settingWlStateRegion,
                    enableBlockCom1Action, null, null, "ENABLING_BLOCK_COM_1");
            ConditionalState branchStreamEnable = new ConditionalState(settingWlStateRegion, "BRANCH_STREAM_COM_ENABLE");
            StateMachine enablingSystemCom = new StateMachine(settingWlStateRegion,
                    enableSystemComAction, null, null, "ENABLING_SYSTEM_COM");
            StateMachine disablingSystemCom = new StateMachine(settingWlStateRegion,
                    disableSystemComAction, null, null, "DISABLING_SYSTEM_COM");
            StateMachine enablingBlockComTwo = new StateMachine(settingWlStateRegion,
                    enableBlockCom2Action, null, null, "ENABLING_BLOCK_COM_2");
            StateMachine enablingBlockComThree = new StateMachine(settingWlStateRegion,
                    enableBlockCom3Action, null, null, "ENABLING_BLOCK_COM_3");
            StateMachine enablingBlockComFour = new StateMachine(settingWlStateRegion,
                    enableBlockCom4Action, null, null, "ENABLING_BLOCK_COM_4");
            StateMachine enablingStreamCom = new StateMachine(settingWlStateRegion,
                    enableStreamComAction, null, null, "ENABLING_STREAM_COM");
            ConditionalState branchStreamComMode = new ConditionalState(settingWlStateRegion, "BRANCH_STREAM_COM_ENABLE");
            StateMachine checkingWl = new StateMachine(settingWlStateRegion, sendRandomKeyAction, null, null, "USE_CHECKING");
            // Its entry resets retryCount; its region runs encryption and then registration or
            // authentication.
            StateMachine confirmingWlUserState = new StateMachine(settingWlStateRegion, resetRetryAction, null, null, "CONFIRM_WL_USER");
            JunctionState endSettingWlState = new JunctionState(settingWlStateRegion, "END_SETTING_WL");
            ConditionalState branchUseCheckingMode = new ConditionalState(settingWlStateRegion, "BRANCH_USE_CHECKING_MODE");

            // ユーザ登録・認証階層
            Region confirmingWlUserRegion = confirmingWlUserState.createRegion();
            StateMachine confirmingEncryption = new StateMachine(confirmingWlUserRegion,
                    null, confirmEncryptionAction, null, "CONFIRMING_ENCRYPTION");
            ConditionalState branchEncrypted = new ConditionalState(confirmingWlUserRegion, "BRANCH_ENCRYPTED");
            StateMachine registeringUser = new StateMachine(confirmingWlUserRegion, null, registerUserAction, null, "REGISTERING_USER");
            ConditionalState branchRegistered = new ConditionalState(confirmingWlUserRegion, "BRANCH_REGISTERED");
            StateMachine authenticatingUser = new StateMachine(confirmingWlUserRegion,
                    null, authenticateUserAction, null, "AUTHENTICATING_USER");
            ConditionalState branchAuthenticated = new ConditionalState(confirmingWlUserRegion, "BRANCH_AUTHENTICATED");
            ConditionalState branchPairingMode = new ConditionalState(confirmingWlUserRegion, "BRANCH_PAIRING_MODE");
            StateMachine checkingWlFailed = new StateMachine(confirmingWlUserRegion, null, null, null, "CONFIRM_FAILED");
            JunctionState endConfirmingState = new JunctionState(confirmingWlUserRegion, "END_CONFIRM_WL_USER");

            //接続状態階層
            Region connectedRegion = connectedState.createRegion();
            ConditionalState branchConnectMode = new ConditionalState(connectedRegion, "BRANCH_CONNECT_MODE");
            // Entering WLP mode empties both command queues.
            wlpModeState = new StateMachine(connectedRegion, clearCommandListAction, null, null, "WLP_MODE");
            StateMachine stpModeState = new StateMachine(connectedRegion, null, null, null, "STP_MODE");
            StateMachine getDetailsState = new StateMachine(connectedRegion, setDeviceDetailsAction, null, null, "GET_DEVICE_DETAILS");

            // WLPモード階層
            Region wlpModeRegion = wlpModeState.createRegion();
            // コマンド待ち受け状態
            StateMachine waitWlCommand = new StateMachine(wlpModeRegion, resetWlStateAction, null, null, "WAIT_WL_COMMAND");
            // Added after resetWlStateAction, so the finished command's errorCode is reset before
            // the field is cleared.
            waitWlCommand.addEntryAction(clearWlCommandAction);
            waitWlCommand.addEntryAction(clearSysCommandAction);

            StateMachine wlCommandSendingState = new StateMachine(wlpModeRegion,
                    incrementWlRetryAction, null, null, "WL_COMMAND_SENDING");
            ConditionalState branchRetryWlCommand = new ConditionalState(wlpModeRegion, "BRANCH_RETRY_WL_COMMAND");
            // Entering WL_COMMAND_RECEIVING reads the first block unless it has already arrived.
            StateMachine wlCommandReceivingState = new StateMachine(wlpModeRegion, readFirstComInAction, null, null, "WL_COMMAND_RECEIVING");
            ConditionalState branchCheckResponseLength = new ConditionalState(wlpModeRegion, "BRANCH_CHECK_RESPONSE_LENGTH");
            StateMachine changingMtuToDefault = new StateMachine(wlpModeRegion, changeMtuDefaultAction, null, null, "CHANGE_MTU_DEFAULT");
            // Makes sure system-com notifications are on before any SYS command is written.
            StateMachine checkingSysCom = new StateMachine(wlpModeRegion, null, checkSysComAction, null, "CHECKING_SYS_COM");
            StateMachine sendingSysCommand = new StateMachine(wlpModeRegion, incrementSysRetryAction, null, null, "SYS_COMMAND_SENDING");
            ConditionalState branchRetrySysCommand = new ConditionalState(wlpModeRegion, "BRANCH_RETRY_SYS_COMMAND");

            // WLコマンド送信階層
            Region wlCommandSendingRegion = wlCommandSendingState.createRegion();
            // Each entry writes the next block of the current WL command.
            StateMachine writingComOut = new StateMachine(wlCommandSendingRegion, writeComOutAction, null, null, "WRITING_COM_OUT");

            // WLコマンド受信階層
            Region wlCommandReceivingRegion = wlCommandReceivingState.createRegion();
            // Has no actions of its own; it waits for block notifications and the last-block
            // guard.
            StateMachine receivingComIn = new StateMachine(wlCommandReceivingRegion, null, null, null, "RECEIVING_COM_IN");
            ConditionalState branchReadCompleted = new ConditionalState(wlCommandReceivingRegion, "BRANCH_READ_COMPLETED");
            // 取りこぼし分の読み込み
            StateMachine readingMissComIn = new StateMachine(wlCommandReceivingRegion,
                    readMissComInAction, null, null, "READING_MISS_COM_IN");
            JunctionState endWlCommandReceiving = new JunctionState(wlCommandReceivingRegion, "END_WL_COMMAND_RECEIVING");

            // SYSコマンド送信階層
            Region sendingSysCommandRegion = sendingSysCommand.createRegion();
            // Each entry writes the popped SYS command.
            StateMachine writingSysCommand = new StateMachine(sendingSysCommandRegion, writeSysComAction, null, null, "WRITING_SYSTEM_COM");

            // デバイス情報取得階層
            Region getDetailsRegion = getDetailsState.createRegion();
            // Entered again after each stored reply, so each entry reads the next requested key.
            StateMachine readingDeviceInfo = new StateMachine(getDetailsRegion, readDeviceInfoAction, null, null, "READING_DEVICE_INFORMATION");
            JunctionState endGetDeviceDetails = new JunctionState(getDetailsRegion, "END_GET_DEVICE_DETAILS");

            //切断状態からの接続
            disconnectedState.setKeyedTransaction("CMD_CONNECT", null, connectingState, startSessionAction, null);
            // Parameters can be changed while disconnected or connected, but not while connecting
            // or disconnecting.
            disconnectedState.setKeyedTransaction("CMD_SET_DEVICE_PARAMETER", null, null, setParamsAction, null);

            // A disconnect during connection leaves CONNECTING for DISCONNECTING.
            connectingState.setKeyedTransaction("EVT_BLE_DISCONNECTING", null, disconnectingState, null, null);
            // Unkeyed and unguarded transition to CONNECTED; the connecting region ends at
            // END_CONNECTING.
            connectingState.setTransaction(null, connectedState, null, null);
            // A failed connect start stores its error and goes straight to the junction, without
            // passing DISCONNECTING.
            connectingState.setKeyedTransaction("EVT_CONNECT_FAILED", null, disconnectJunction, setConnectionResultAction, null);
            connectingState.setKeyedTransaction("CMD_CONNECT_CANCEL", null, null, cancelConnectAction, null);

            connectedState.setKeyedTransaction("EVT_BLE_DISCONNECTING", null, disconnectingState, null, null);
            connectedState.setKeyedTransaction("CMD_CONNECT_CANCEL", null, null, cancelConnectAction, null);
            connectedState.setKeyedTransaction("CMD_SET_DEVICE_PARAMETER", null, null, setParamsAction, null);

            // DISCONNECTED is reached only through DISCONNECTING or a failed start, and both store
            // the carried error first.
            disconnectingState.setKeyedTransaction("EVT_BLE_DISCONNECTED", null, disconnectJunction, setConnectionResultAction, null);
            // finishSessionAction runs on this transition, so the session counters are attached
            // before DISCONNECTED is entered.
            disconnectJunction.setTransaction(null, disconnectedState, finishSessionAction, null);

            // EVT_BLE_CONNECTED leads to the branch that chooses between WL setup and reading the
            // device name.
            connectedWaitWakeup.setKeyedTransaction("EVT_BLE_CONNECTED", null, branchWlSetting, null, null);
            // Block modes go through SETTING_WL first; other modes go straight to reading the
            // device name.
            branchWlSetting.setTransactions(isBlockComCondition, settingWlState, null, null, readingDeviceName, null, null);
            settingWlState.setTransaction(null, readingDeviceName, null, null);
            // During WL setup with the use check on, a block-characteristic frame offered as
            // EVT_CHECK_OTHER_APP_CONNECTING cancels the connection with code 25.
            settingWlState.setKeyedTransaction("EVT_CHECK_OTHER_APP_CONNECTING", isWlCommandUuidCondition, null, checkOtherAppAction, null);
            // The Device Name reply ends CONNECTING; other notifications do not match this guard.
            readingDeviceName.setKeyedTransaction("EVT_ON_CHARACTERISTIC_CHANGED", isDeviceNameCondition, endConnecting, null, null);
            readingDeviceName.setTransaction(null, endConnecting, null, null);

            // With the default ohqMtuSize of 20, the MTU and priority steps are skipped and block
            // 1 is enabled first.
            branchChangeMtu.setTransactions(isMtuNotDefaultCondition, changingMtu, null, null, enablingBlockComOne, null, null);
            // Whatever the MTU result, the chain moves on to the priority step; onMtuChangedAction
            // updates blockLength only on success.
            changingMtu.setKeyedTransaction("EVT_ON_MTU_CHANGED", null, changingConnectionPriority, onMtuChangedAction, null);
            changingConnectionPriority.setTransaction(null, enablingBlockComOne, null, null);
            // Each enabling step advances only on a reply accepted by responseSuccessCondition.
            enablingBlockComOne.setKeyedTransaction("EVT_ON_SET_NOTIFICATION", responseSuccessCondition, branchStreamEnable, null, null);
            // Pairing mode skips system com, user confirmation and blocks 2 to 4.
            branchStreamEnable.setTransactions(isPairingModeCondition, branchStreamComMode, null, null, enablingSystemCom, null, null);
            // With system com enabled, user confirmation starts.
            enablingSystemCom.setKeyedTransaction("EVT_ON_SET_NOTIFICATION", responseSuccessCondition, confirmingWlUserState, null, null);
            // When user confirmation finishes, system-com notifications are turned off before the
            // remaining blocks are enabled.
            confirmingWlUserState.setTransaction(null, disablingSystemCom, null, null);
            disablingSystemCom.setKeyedTransaction("EVT_ON_SET_NOTIFICATION", responseSuccessCondition, enablingBlockComTwo, null, null);
            enablingBlockComTwo.setKeyedTransaction("EVT_ON_SET_NOTIFICATION", responseSuccessCondition, enablingBlockComThree, null, null);
            enablingBlockComThree.setKeyedTransaction("EVT_ON_SET_NOTIFICATION", responseSuccessCondition, enablingBlockComFour, null, null);
            enablingBlockComFour.setKeyedTransaction("EVT_ON_SET_NOTIFICATION", responseSuccessCondition, branchStreamComMode, null, null);
            // Streaming is enabled only when allowed and currently off; otherwise the chain goes
            // straight to the use-check branch.
            branchStreamComMode.setTransactions(isStreamingDisabledCondition, enablingStreamCom, null, null, branchUseCheckingMode, null, null);
            enablingStreamCom.setKeyedTransaction("EVT_ON_SET_NOTIFICATION", responseSuccessCondition, branchUseCheckingMode, null, null);
            // Without the use-check flag, WL setup ends here.
            branchUseCheckingMode.setTransactions(isCheckFlagCondition, checkingWl, null, null, endSettingWlState, null, null);
            // The use check completes only when isEncryptionResponseCondition matches the reply to
            // the check data sent on entry.
            checkingWl.setKeyedTransaction("EVT_CHECK_OTHER_APP_CONNECTING", isEncryptionResponseCondition, endSettingWlState, null, null);

            // An ACK (first byte 0x82) resets retryCount before the encryption result is judged.
            confirmingEncryption.setKeyedTransaction("EVT_ON_CHARACTERISTIC_CHANGED", isWlAckCondition, branchEncrypted, resetRetryAction, null);
            // Not encrypted: back to CONFIRMING_ENCRYPTION, which writes again until the retry
            // limit cancels with code 20.
            branchEncrypted.setTransactions(isEncryptedCondition, branchPairingMode, null, null, confirmingEncryption, null, null);
            // Connect type 0 registers a user; any other type authenticates.
            branchPairingMode.setTransactions(isDirectConnectCondition, registeringUser, null, null, authenticatingUser, null, null);
            registeringUser.setKeyedTransaction("EVT_ON_CHARACTERISTIC_CHANGED", isWlNackCondition, branchRegistered, null, null);
            // Failure goes to CONFIRM_FAILED, which has no exits; cancelRegisterFailedAction
            // cancels the connection, and the BLE events that follow move the top level.
            branchRegistered.setTransactions(isRegisteredCondition, endConfirmingState, null, null, checkingWlFailed, cancelRegisterFailedAction, null);
            authenticatingUser.setKeyedTransaction("EVT_ON_CHARACTERISTIC_CHANGED", isWlErrorCondition, branchAuthenticated, null, null);
            // Same shape as registration, with cancelAuthenticateFailedAction on failure.
            branchAuthenticated.setTransactions(isAuthenticatedCondition, endConfirmingState, null, null, checkingWlFailed, cancelAuthenticateFailedAction, null);

            // The same guard picks WLP mode for block modes and STP mode otherwise.
            // GET_DEVICE_DETAILS returns here, so in block modes WLP mode is re-entered and its
            // queues emptied.
            branchConnectMode.setTransactions(isBlockComCondition, wlpModeState, null, null, stpModeState, null, null);
            // Detail reading can start from STP mode here and from WAIT_WL_COMMAND below.
            stpModeState.setKeyedTransaction("CMD_GET_DEVICE_DETAILS", null, getDetailsState, null, null);
            // Leaving GET_DEVICE_DETAILS always reports what was collected, including a partial
            // result after a read error.
            getDetailsState.setTransaction(null, branchConnectMode, callbackDeviceDetailsAction, null);
            // Outside block modes, notifications during detail reading are also passed to the STP
            // callback by onCharacteristicChangedAction.
            getDetailsState.setKeyedTransaction("EVT_ON_CHARACTERISTIC_CHANGED", isNotBlockComCondition, null, onCharacteristicChangedAction, null);

            // STPモードのコマンド
            stpModeState.setKeyedTransaction("EVT_READ_DESCRIPTOR", null, null, readDescriptorAction, null);
            stpModeState.setKeyedTransaction("EVT_WRITE_DESCRIPTOR", null, null, writeDescriptorAction, null);
            stpModeState.setKeyedTransaction("EVT_READ_CHARACTERISTIC", null, null, readCharacteristicAction, null);
            stpModeState.setKeyedTransaction("EVT_WRITE_CHARACTERISTIC", null, null, writeCharacteristicAction, null);
            stpModeState.setKeyedTransaction("EVT_SET_NOTIFICATION", null, null, setNotificationAction, null);
            stpModeState.setKeyedTransaction("EVT_ON_DESCRIPTOR_CHANGED", null, null, onDescriptorChangedAction, null);
            stpModeState.setKeyedTransaction("EVT_ON_WRITE_DESCRIPTOR", null, null, onWriteDescriptorAction, null);
            // In STP mode each request goes to BleDevice and each result to the StpDevice
            // callback, without leaving the state.
            stpModeState.setKeyedTransaction("EVT_ON_CHARACTERISTIC_CHANGED", null, null, onCharacteristicChangedAction, null);
            stpModeState.setKeyedTransaction("EVT_ON_WRITE_CHARACTERISTIC", null, null, onWriteCharacteristicAction, null);
            stpModeState.setKeyedTransaction("EVT_ON_SET_NOTIFICATION", null, null, onSetNotificationAction, null);

            // WLPモードのコマンド
            wlpModeState.setKeyedTransaction("EVT_CHECK_OTHER_APP_CONNECTING", isWlResponseInvalidCondition, null, checkOtherAppResponseAction, null);
            // In WLP mode, stream notifications are handled at this level, and commands can be
            // queued from any WLP sub-state.
            wlpModeState.setKeyedTransaction("EVT_ON_CHARACTERISTIC_CHANGED", isStreamUuidCondition, null, onWlCharacteristicChangedAction, null);
            wlpModeState.setKeyedTransaction("CMD_SEND_WL_COMMAND", null, null, addWlCommandAction, null);
            wlpModeState.setKeyedTransaction("CMD_SEND_SYS_COMMAND", null, null, addSysCommandAction, null);
            wlpModeState.setKeyedTransaction("CMD_CLEAR_COMMAND_LIST", null, null, clearCommandListAction, null);

            // Pending WL commands are prepared and sent; pending SYS commands are popped and go
            // through the system-com check.
            waitWlCommand.setTransaction(hasPendingWlCommandCondition, wlCommandSendingState, prepareWlCommandAction, null);
            waitWlCommand.setTransaction(hasPendingSysCommandCondition, checkingSysCom, popSysCommandAction, null);
            // Details can be requested only while no WL or SYS command is in progress.
            waitWlCommand.setKeyedTransaction("CMD_GET_DEVICE_DETAILS", null, getDetailsState, null, null);

            // The first block notification ends sending and starts receiving, storing that block.
            wlCommandSendingState.setKeyedTransaction("EVT_ON_CHARACTERISTIC_CHANGED", isWlLikeUuidCondition, wlCommandReceivingState, storeBlockAction, null);
            // A write result at this level ends the command with callbackWlFailAction, which
            // reports the event's error.
            wlCommandSendingState.setKeyedTransaction("EVT_ON_WRITE_CHARACTERISTIC", null, waitWlCommand, callbackWlFailAction, null);
            // Once the receiving region ends, the response length is checked.
            wlCommandReceivingState.setTransaction(null, branchCheckResponseLength, null, null);
            // A valid length reports the response and returns to waiting; otherwise the block
            // length is reset and code 27 is reported.
            branchCheckResponseLength.setTransactions(isResponseLengthValidCondition, waitWlCommand, callbackWlResponseAction, null, changingMtuToDefault, null, null);
            // Keyed on null; it returns to waiting and reports code 27 with
            // callbackWlBlockSizeAction.
            changingMtuToDefault.setKeyedTransaction(null, null, waitWlCommand, callbackWlBlockSizeAction, null);
            // A retry resends all blocks; with no retries left, the command times out with code 9.
            branchRetryWlCommand.setTransactions(isRetryAllowedCondition, wlCommandSendingState, null, null, waitWlCommand, callbackWlTimeoutAction, null);

            // A successful notification setting proceeds to sending.
            checkingSysCom.setKeyedTransaction("EVT_ON_SET_NOTIFICATION", responseSuccessCondition, sendingSysCommand, null, null);
            // Unkeyed as well, so sending also proceeds when notifications were already on.
            checkingSysCom.setTransaction(null, sendingSysCommand, null, null);
            // A notification on the system characteristic is the SYS reply.
            sendingSysCommand.setKeyedTransaction("EVT_ON_CHARACTERISTIC_CHANGED", isWlWriteUuidCondition, waitWlCommand, callbackSysResponseAction, null);
            // A failed write ends the SYS command with the write error.
            sendingSysCommand.setKeyedTransaction("EVT_ON_WRITE_CHARACTERISTIC", isFailedResultCondition, waitWlCommand, callbackSysFailAction, null);
            // A retry resends the command; with no retries left, it times out with code 9.
            branchRetrySysCommand.setTransactions(isBlockRetryAllowedCondition, sendingSysCommand, null, null, waitWlCommand, callbackSysTimeoutAction, null);

            // Each successful block write re-enters WRITING_COM_OUT, which writes the next block.
            writingComOut.setKeyedTransaction("EVT_ON_WRITE_CHARACTERISTIC", isSuccessResultCondition, writingComOut, null, null);

            // Once the last expected block is present, the completeness of all blocks is checked.
            receivingComIn.setKeyedTransaction(null, isLastBlockReadCondition, branchReadCompleted, null, null);
            // Notifications for other blocks are stored without leaving the state.
            receivingComIn.setKeyedTransaction("EVT_ON_CHARACTERISTIC_CHANGED", isWlLikeUuidCondition, null, storeBlockAction, null);
            // Complete responses end receiving; otherwise the missing blocks are re-read.
            branchReadCompleted.setTransactions(isAllBlocksReadCondition, endWlCommandReceiving, null, null, readingMissComIn, null, null);
            // Each re-read reply is stored and the completeness check runs again.
            readingMissComIn.setKeyedTransaction("EVT_ON_CHARACTERISTIC_CHANGED", isWlLikeUuidCondition, branchReadCompleted, storeBlockAction, null);

            // Detail reading ends when no keys remain or a read request failed.
            readingDeviceInfo.setTransaction(isWlInfoEmptyCondition, endGetDeviceDetails, null, null);
            readingDeviceInfo.setTransaction(isDeviceInfoErrorCondition, endGetDeviceDetails, null, null);
            // Each Device Information reply is stored and the state is re-entered for the next
            // key.
            readingDeviceInfo.setKeyedTransaction("EVT_ON_CHARACTERISTIC_CHANGED", isDeviceIdCondition, readingDeviceInfo, storeDeviceInfoAction, null);

            // タイムアウト
            IntProvider systemCommTimeOut = systemCommTimeoutProvider;
            // Each system-com timeout targets the same state, and the retry limit checked in the
            // do action bounds the attempts.
            confirmingEncryption.setTimedTransactionWithCallback(
                    null, confirmingEncryption, null,
                    systemCommTimeOut, systemCommTimeOut,
                    stateResultCallback, "TIMEOUT_SYSTEM_COM");
            systemCommTimeOut = systemCommTimeoutProvider;
            registeringUser.setTimedTransactionWithCallback(
                    null, registeringUser, null,
                    systemCommTimeOut, systemCommTimeOut,
                    stateResultCallback, "TIMEOUT_SYSTEM_COM");
            systemCommTimeOut = systemCommTimeoutProvider;
            authenticatingUser.setTimedTransactionWithCallback(
                    null, authenticatingUser, null,
                    systemCommTimeOut, systemCommTimeOut,
                    stateResultCallback, "TIMEOUT_SYSTEM_COM");
            // No target: the preparation timeout only cancels the connection with code 19.
            settingWlState.setTimedTransactionWithCallback(
                    null, null, settingTimeoutAction,
                    preparationTimeoutProvider, null,
                    stateResultCallback, "TIMEOUT_SETTING_WL");
            // Send timeouts are counted and go through the WL retry branch.
            writingComOut.setTimedTransactionWithCallback(
                    null, branchRetryWlCommand, wlSendTimeoutAction,
                    wlSendTimeoutProvider, null,
                    stateResultCallback, "TIMEOUT_WL_COMMAND_SENDING");
            // A receive timeout leads to re-reading the missing blocks.
            receivingComIn.setTimedTransactionWithCallback(
                    null, readingMissComIn, null,
                    wlReceiveTimeoutProvider, null,
                    stateResultCallback, "TIMEOUT_WL_COMMAND_RECEIVING");
            // SYS send timeouts go through the SYS retry branch.
            writingSysCommand.setTimedTransactionWithCallback(
                    null, branchRetrySysCommand, null,
                    sysSendTimeoutProvider, null,
                    stateResultCallback, "TIMEOUT_SYS_COMMAND_SENDING");
            // The use-check timeout targets USE_CHECKING itself.
            checkingWl.setTimedTransactionWithCallback(
                    null, checkingWl, null,
                    useCheckTimeoutProvider, null,
                    stateResultCallback, "TIMEOUT_USE_CHECK_COMMAND_SENDING");
            // The machine is started only after the whole tree and every transition exist.
            callbackQueue.startThread();
        }

        return callbackQueue;
    }

    public final Boolean sendCommand(Object event, Object... pExtras) {
        // Like runCommand, but also passes the result to stateResultCallback.
        EventResult eventResult = getStateMachine().issueEventSync(event, pExtras);
        boolean returnValue = eventResult == EventResult.SUCCESS;

        stateResultCallback.onResult(event, eventResult);

        return returnValue;
    }

    public ErrorInfo connect(int connectType, byte[] pkeys, int communicationMode, int connectTimeOutSec) {
        String tag = this.tag;
        final DebugLog.LogKind LOG_KIND = DebugLog.LogKind.M;
        DebugLog.logVerboseCaller("[OHQ]", tag, LOG_KIND, "(", connectType, ", ",
                pkeys == null ? "null" : "<" + pkeys.length + " bytes>", ", ", communicationMode, ", ", connectTimeOutSec, ")");
        DebugLog.logVerboseCaller("[OHQ]", this.tag, LOG_KIND, "Param : ", parameters);

        ErrorInfo result;
        // Any nonzero connect type becomes 1. A rejection, e.g. when the machine is not in
        // DISCONNECTED, gives code 12.
        if (sendCommand("CMD_CONNECT", connectType == 0 ? 0 : 1, pkeys, communicationMode, connectTimeOutSec)) {
            result = BinaryUtils.createUint32Format(0);
        } else {
            DebugLog.logWarnCaller("[OHQ]", this.tag, LOG_KIND, "can not call");
            result = BinaryUtils.createUint32Format(12);
        }
        return result;
    }

    public ErrorInfo cancelConnect(ErrorInfo err) {
        DebugLog.logVerboseCaller("[OHQ]", tag, DebugLog.LogKind.S, err);

        ErrorInfo result;
        // A null reason becomes code 0.
        if (err == null) {
            err = BinaryUtils.createUint32Format(0);
        }

        // Accepted only in CONNECTING and CONNECTED; anywhere else the method returns code 12.
        if (sendCommand("CMD_CONNECT_CANCEL", err)) {
            result = BinaryUtils.createUint32Format(0);
        } else {
            DebugLog.logWarnCaller("[OHQ]", tag, DebugLog.LogKind.M, "can not call");
            result = BinaryUtils.createUint32Format(12);
        }

        DebugLog.logVerboseCaller("[OHQ]", tag, DebugLog.LogKind.E, result);

        return result;
    }

    public ErrorInfo getDeviceDetails(BundleCallback callback, ArrayList<String> keyData) {
        ErrorInfo result;

        // Accepted in STP mode and in WAIT_WL_COMMAND; the details arrive later through the
        // callback.
        if (runCommand("CMD_GET_DEVICE_DETAILS", callback, keyData)) {
            result = BinaryUtils.createUint32Format(0);
        } else {
            DebugLog.logWarnCaller("[OHQ]", tag, DebugLog.LogKind.M, "illegal call");
            result = BinaryUtils.createUint32Format(12);
        }

        return result;
    }

    public int getMaxWriteLength() {
        // Example: 20-byte blocks with four write UUIDs give 80, and 23-byte blocks with three
        // give 69, rounded down to 68. Needs writeCharacteristicUuids to be set.
        int result = blockLength * writeCharacteristicUuids.length;

        // 偶数に切り下げる
        int mod = result % 2;
        if (0 != mod) {
            result -= mod;
        }

        return result;
    }

    public ErrorInfo readCharacteristic(BleCharacteristic characteristic) {
        ErrorInfo result;

        // Only STP mode accepts it; the value arrives through the StpDevice callback.
        if (runCommand("EVT_READ_CHARACTERISTIC", characteristic)) {
            result = BinaryUtils.createUint32Format(0);
        } else {
            DebugLog.logErrorCaller("[OHQ]", tag, DebugLog.LogKind.M, "illegal call");
            result = BinaryUtils.createUint32Format(12);
        }

        return result;
    }


    public ErrorInfo sendWlCommand(CommandFrame request) {
        ErrorInfo result;

        final DebugLog.LogKind LOG_KIND = DebugLog.LogKind.M;
        // A missing request gives code 8, and a request longer than getMaxWriteLength() gives code
        // 1; the length check is skipped until a block-mode connect has set the write UUIDs.
        if (request.getRequest() == null) {
            DebugLog.logWarnCaller("[OHQ]", tag, LOG_KIND, "ohqWlCommad request is null");
            return BinaryUtils.createUint32Format(8);
        }

        if (null != writeCharacteristicUuids && request.getRequest().length > getMaxWriteLength()) {
            DebugLog.logErrorCaller("[OHQ]", tag, LOG_KIND, "ohqWlCommad request is long " + request.getRequest().length);
            return BinaryUtils.createUint32Format(1);
        }

        BinaryUtils.bytesToHex(request.getRequest());
        // Accepted only in WLP mode, where the command is queued. A rejection while WLP mode
        // reports isRootMachine gives code 6; any other rejection gives 12.
        if (runCommand("CMD_SEND_WL_COMMAND", request)) {
            result = BinaryUtils.createUint32Format(0);
        } else {
            //処理中の可能性がある
            if (wlpModeState.isRootMachine()) {
                DebugLog.logWarnCaller("[OHQ]", tag, LOG_KIND, "communication busy");
                result = BinaryUtils.createUint32Format(6);
            } else {
                DebugLog.logWarnCaller("[OHQ]", tag, LOG_KIND, "illegal mode");
                result = BinaryUtils.createUint32Format(12);
            }
        }

        return result;
    }


    public ErrorInfo setDeviceParameter(Bundle params) {
        ErrorInfo result;

        // The Boolean is unboxed: true gives code 0 and false gives 12.
        Object responseCode = sendCommand("CMD_SET_DEVICE_PARAMETER", params);
        if ((boolean) responseCode) {
            result = BinaryUtils.createUint32Format(0);
        } else {
            result = BinaryUtils.createUint32Format(12);
        }

        return result;
    }

    public ErrorInfo setNotification(BleCharacteristic characteristic, boolean enabled) {
        ErrorInfo result;

        // STP mode only; the result arrives as a ConnectStateTask.
        if (runCommand("EVT_SET_NOTIFICATION", characteristic, Boolean.valueOf(enabled))) {
            result = BinaryUtils.createUint32Format(0);
        } else {
            DebugLog.logErrorCaller("[OHQ]", tag, DebugLog.LogKind.M, "illegal call");
            result = BinaryUtils.createUint32Format(12);
        }

        return result;
    }

    public ErrorInfo writeCharacteristic(BleCharacteristic characteristic,
                                         byte[] data, int writeType) {
        ErrorInfo result;

        // STP mode only; the result arrives as a WriteCompleteTask.
        if (runCommand("EVT_WRITE_CHARACTERISTIC", characteristic, data, Integer.valueOf(writeType))) {
            result = BinaryUtils.createUint32Format(0);
        } else {
            DebugLog.logErrorCaller("[OHQ]", tag, DebugLog.LogKind.M, "illegal call");
            result = BinaryUtils.createUint32Format(12);
        }

        return result;
    }
}
