package app.device.session;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;

import app.base.error.ObServiceErrCode;
import app.ble.BleConnection;
import app.ble.manager.CommandFrame;
import app.ble.manager.FrameBuffer;
import app.ble.manager.FrameObserver;
import app.ble.listener.BundleCallback;
import app.callbacks.ChangeListener;
import app.callbacks.Reservable;
import app.ble.listener.ResultCallback;
import app.core.DebugLog;
import app.core.EmptyPlaceholder;
import app.core.ErrorInfo;
import app.device.DeviceEntry;
import ogsc.stp.StpCallback;
import ogsc.stp.StpDevice;
import app.ble.callbacks.BundleHandler;
import app.device.callback.BundleResultCallback;
import app.ble.callbacks.ByteCallback;
import app.ble.callbacks.CompletionListener;
import app.device.callback.ConnectStateCallback;
import app.ble.callbacks.FilterCallback;
import app.ble.callbacks.ResponseCallback;
import app.ble.callbacks.StringCallback;
import app.ble.patterns.AdvertisingPattern;
import app.ble.patterns.ConnectionPattern;
import app.ipc.BinaryUtils;

import app.statemachine.StateDispatcher;
import app.statemachine.StateMachine;
import statemachine.callback.Action;
import java.util.ArrayList;
import java.util.Calendar;

public class DeviceSession implements StpCallback {

    public Handler mHandler;    //!< コールバックを通知するためのHandler

    public String mTag = "m";
    public EmptyPlaceholder mStpLock = new EmptyPlaceholder();

    public FrameObserver mIe = null;

    public MemoryMapAnalyzer mMemoryMapAnalyzer = null;

    public SharedPreferences mTempSetting = null;

    // 状態ごとのインスタンス
    public StateMachine mDisconnected = null;    //!< 切断状態
    public StateMachine mConnecting = null;  //!< 接続中状態
    public StateMachine mConnected = null;    //!< 接続完了状態
    public StateMachine mDisconnecting = null;  //!< 切断中状態

    public long mTimeCheckSum = 0L;

    public static final byte[] mEmptyFlag = new byte[16];

    /**
     * Starts at 1, the disconnected code used by the state change callback.
     */
    public int mState = 1;    //!< 接続状態

    public Bundle mDeviceSetting = createDefaultSettings();

    public Bundle mSettings = createDefaultCapabilities();
    public Bundle mVitalData = new Bundle();
    public ArrayList<CommandFrame> mInCommands = new ArrayList<CommandFrame>();
    public ArrayList<FrameBuffer> mOutCommands = new ArrayList<FrameBuffer>();
    public byte[] mInCommandsData = null;
    public String mError = null;
    public boolean mIsEnables = true;
    public boolean mbCGMMonitoring = false;

    public byte[] mData = null;
    public Bundle mBundle = null;

    public byte[] mData2 = null;
    public Bundle mBundle2 = null;

    public boolean mIsGlureReady = true;

    public StpDevice mStpDevice = null;

    public Calendar mCgmGivenDate = null;

    public long mTimeCoolTime = 0L;
    public CommandFrame mCurrentCommand = null;

    // 機器詳細情報
    public Bundle mDeviceDetails = new Bundle();

    public ArrayList<Integer> mGivenTime = new ArrayList<Integer>();

    public Bundle mHistVital = null;
    public boolean mIsCloned = true;

    public ArrayList<Integer> mSaveUnderCommandTimeout = new ArrayList<Integer>();

    public ArrayList<Integer> mTempReqList = new ArrayList<Integer>();

    public ArrayList<CommandFrame> mSendIdList = new ArrayList<CommandFrame>();

    public int mSelectProcKey = 0;

    public Bundle mSaveSetting = null;

    public Bundle mResultBundle2 = null;

    public Calendar mCgmTime = null;

    public int mRetryCount = 0;

    public boolean mEndCommandPendingFlg = false;

    public ArrayList<DeviceEntry> mStpList = null;

    public ArrayList<FrameBuffer> mResultList = new ArrayList<FrameBuffer>();

    public int mSelectKey = 0;

    public byte[] mGlucoseByte = null;

    public ConnectStateCallback mSetStateCallback = null;
    public CompletionListener mSendCommandCallback = null;
    public StringCallback mGetErrorCallback = null;
    public BundleResultCallback mGetBundleCallback = null;
    public BundleHandler mGetBytesCallback = null;
    public FilterCallback mGetBytesListCallback = null;

    public ResponseCallback mReceivedResponseCallback = null;
    public ByteCallback mTryingPullCallback = null;

    // デバイスとの接続イベントを検知するためのリスナ
    public ResultCallback mOnConnectListener = new ResultCallback() {
        // Event codes 1 to 4 become connection events. Any other code is ignored.
        public void onResult(int location, int event, int size, ErrorInfo ex) {
            String tag = mTag;
            switch (event) {
                case 1:
                    // 接続切れを通知
                    dispatchEvent(DeviceSession.this, "EVT_DISCONNECTED", new Object[]{ex});
                    break;
                case 2:
                    dispatchEvent(DeviceSession.this, "EVT_CONNECTING", new Object[]{ex});
                    break;
                case 3:
                    dispatchEvent(DeviceSession.this, "EVT_CONNECTED", new Object[]{ex});
                    break;
                case 4:
                    dispatchEvent(DeviceSession.this, "EVT_DISCONNECTING", new Object[]{ex});
                    break;
                default:
                    break;
            }
            String endTag = mTag;
        }
    };

    /**
     * デバイスから取得した機器詳細情報を処理するリスナ<br>
     */
    public BundleCallback mGetDeviceDetailListener = new BundleCallback() {
        public void onBundleReceived(Bundle bundle, ErrorInfo ex) {
            String tag = mTag;
            // Details are merged only on success. putAll overwrites matching keys and keeps
            // earlier keys that the new bundle lacks.
            if (ex.isEmptyCode()) {
                synchronized (mDeviceDetails) {
                    mDeviceDetails.putAll(bundle);
                }
                dispatchEvent(DeviceSession.this, "EVT_DEVICE_DETAILS_SUCCESS", new Object[0]);
            } else {
                dispatchEvent(DeviceSession.this, "EVT_DEVICE_DETAILS_ERROR", new Object[]{ex});
            }
            String endTag = mTag;
        }
    };

    public Reservable mWLResultListener = new Reservable() {
        public void onCommandResponse(CommandFrame frame, ErrorInfo ex) {
            String tag = mTag;
            Object[] args = {ex, frame};
            // The args are ordered error first, then frame. Handlers of EVT_WL_COM_RES rely on
            // that order.
            getStateMachine().postEvent("EVT_WL_COM_RES", null, args);
            String endTag = mTag;
        }
    };

    public ChangeListener mSysResultListener = new ChangeListener() {
        public void onFrameChanged(FrameBuffer buff, ErrorInfo ex) {
            String tag = mTag;
            Object[] args = {ex, buff};
            // Same order as the WL result: error first, then the buffer.
            getStateMachine().postEvent("EVT_SYS_COM_RES", null, args);
            String endTag = mTag;
        }
    };

    public AdvertisingPattern mInitConnectMode = AdvertisingPattern.PATTERN_0;
    public ConnectionPattern mInitTransferMode = ConnectionPattern.PATTERN_0;
    public String mInitConnectDevice = null;

    public ErrorInfo mLastResult = BinaryUtils.errorInfoOf(0);

    public boolean mISInner = false;

    public int mBlockConnectionMode = 0;
    public int mConnectionRetryCount = 0;

    public Action mDisconnectStateCallback = new Action() {
        public void perform(Object value, Object... args) {
            String tag = mTag;

            // Returns without logging, reporting or clearing state when argsMatch rejects the
            // arguments as a single ErrorInfo.
            if (!StateDispatcher.argsMatch(new Class[]{ErrorInfo.class}, args)) return;
            ErrorInfo ex = (ErrorInfo) args[0];
            // After any connection retry, the logged error code becomes GATT_SUCCESS, whatever the
            // disconnect reason was.
            if (mConnectionRetryCount > 0) ex.setCode(ObServiceErrCode.GATT_SUCCESS);

            // ログ及びレポートを送信する
            OgscLogData data = new OgscLogData();
            data.version = "007_004_00001";
            data.extras = mDeviceSetting;
            data.param1 = mInitConnectMode;
            data.param2 = mInitTransferMode;
            data.deviceName = mInitConnectDevice;
            data.cancel = mISInner;
            data.errorCode = ex.errorCode;
            ArrayList<String> dimensions = mDeviceSetting.getStringArrayList("ogscGACustomDimensionInfo");
            // The transfer mode is set only from the first custom dimension. With a missing or
            // empty list it stays unset.
            if (dimensions != null && dimensions.size() > 0) {
                data.transferMode = dimensions.get(0);
            }
            // 集計値はログに移した後リセットする
            data.monitor.parityError = mMemoryMapAnalyzer.mErrorCount;
            mMemoryMapAnalyzer.mErrorCount = 0;
            data.monitor.parityErrorBinary = mMemoryMapAnalyzer.mTag;
            mMemoryMapAnalyzer.mTag = "";
            data.monitor.checkSumError = mTimeCheckSum;
            mTimeCheckSum = 0L;

            // ログ作成
            ex.handle(data.toLogParams(), "ogsc");

            // レポート作成
            ex.matches("your-project-id", "ds_OMRON_CONNECT_BLE", "tbl_OMRON_CONNECT_BLE", 20);
            ex.report("your-project-id", "ds_OMRON_CONNECT_BLE", "tbl_OMRON_CONNECT_BLE", "Kj<@Z&-)b&", "esNSD;pEb5");

            // データリスナを解除する
            synchronized (((BleConnection) mIe).wlLock) {
                ((BleConnection) mIe).mWLResultListener = null;
            }
            // Each listener is cleared under its own lock on the connection, the same object the
            // other side must lock to read it.
            synchronized (((BleConnection) mIe).sysLock) {
                ((BleConnection) mIe).mSysResultListener = null;
            }
            // State is cleared first and defaults are restored after, so the next connection
            // starts from the default settings.
            clearAll();
            initDefaults();
            String endTag = mTag;
        }
    };
    /**
     * Maps whichever state machine is currently root to a state code: 1 disconnected, 2
     * connecting, 3 connected, 4 disconnecting. These are the same codes mOnConnectListener turns
     * into events.
     */
    public Action mConnectionStateChangeCallback = new Action() {
        public void perform(Object value, Object... args) {
            String tag = mTag;
            int oldState = mState;
            int newState = mState;
            ErrorInfo ex = BinaryUtils.errorInfoOf(0);

            // The checks run in this order, and the first machine that reports itself as root
            // decides the new state.
            if (mDisconnected.isRootMachine()) {
                newState = 1;
                // The error from args is read only when entering the disconnected state from
                // another state. Otherwise the listener gets the default result built from code 0.
                if (mState != 1) {
                    ex = (ErrorInfo) args[0];
                    // Read and write GATT errors are replaced only while a current command exists
                    // whose errorCode is not 1. The replacement is the last stored result, or
                    // GATT_SUCCESS when that result has an empty code.
                    if (mCurrentCommand != null && mCurrentCommand.errorCode != 1) {
                        // 読み書きのGATTエラーは直前の結果に置き換える
                        if (ex.errorCode == ObServiceErrCode.WRITE_GATT_ERR || ex.errorCode == ObServiceErrCode.READ_GATT_ERR) {
                            ex.setCode(mLastResult.isEmptyCode() ? ObServiceErrCode.GATT_SUCCESS : mLastResult.errorCode);
                        }
                    }
                }
            } else if (mConnecting.isRootMachine()) {
                newState = 2;
            } else if (mConnected.isRootMachine()) {
                newState = 3;
            } else if (mDisconnecting.isRootMachine()) {
                newState = 4;
            }

            if (oldState != newState) {
                // The values are copied into finals because the runnable runs later on the
                // handler. By then mState may have changed again.
                final int previousState = oldState;
                final int nextState = newState;
                final ErrorInfo infoStatus = ex;

                // コールバックを呼び出し
                final ConnectStateCallback callback = mSetStateCallback;
                Runnable runnable = new Runnable() {
                    public void run() {
                        if (callback != null) {
                            DebugLog.logVerbose("[OGSC]", mTag, "callback.onConnectStateChange", DebugLog.LogKind.STATE, previousState, ",", nextState, ",", 1, ",", infoStatus);
                            callback.onConnectStateChange(previousState, nextState, 1, infoStatus);
                            DebugLog.logVerbose("[OGSC]", mTag, "callback.onConnectStateChange", DebugLog.LogKind.END);
                        } else {
                            DebugLog.logWarn("[OGSC]", mTag, "notifyState", DebugLog.LogKind.MISSING, "callback is null.");
                        }
                    }
                };
                // Without a handler the notification is dropped, but mState is still updated. The
                // change is lost, not delayed.
                if (mHandler != null) mHandler.post(runnable);
            }
            // 接続状態を変更する
            mState = newState;
        }
    };
}
