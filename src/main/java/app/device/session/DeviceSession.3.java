package app.device.session;

import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;

import app.connection.BleConnection;
import app.ble.manager.CommandFrame;
import app.connection.Connection;
import app.ble.manager.FrameBuffer;
import app.protocol.FeatureFlags;
import app.device.DeviceContext;
import app.device.DeviceRecord;
import ogsc.stp.StpCallback;
import app.ble.callbacks.CompletionListener;
import app.device.callback.ErrorCallback;
import app.device.callback.ResultCallback;
import app.device.callback.SessionCallback;
import app.device.callback.SettingCallback;
import app.device.callback.StateCallback;
import app.ble.callbacks.StringCallback;
import app.ipc.BinaryUtils;

import app.statemachine.StateMachine2;
import statemachine.callback.Action;
import app.core.ByteOrder2;
import app.core.DebugLog;
import app.core.ErrorInfo;
import app.util.Tracker;
import java.util.ArrayList;

/**
 * Connection session for one device; the fields below hold the actions it runs on its events.
 */
public class DeviceSession implements StpCallback {
    public Handler handler;
    public String logTag = "m";
    public Tracker tracker = new Tracker();
    public Connection connection = null;
    public SharedPreferences preferences = null;
    public Bundle settings = defaultSettings();
    public Bundle options = new Bundle();
    public ArrayList<CommandFrame> pendingCommands = new ArrayList<>();
    public ArrayList<FrameBuffer> pendingResponses = new ArrayList<>();
    public byte[] dataBuffer = null;
    public String identifier = null;
    public boolean enabled = true;
    public boolean pending = false;
    public byte[] extraBuffer = null;
    public DeviceContext deviceContext = null;
    public long timestamp = 0L;
    public Bundle resultBundle = new Bundle();
    public Bundle requestBundle = null;
    public Bundle responseBundle = null;
    public ArrayList<DeviceRecord> records = null;
    public ArrayList<FrameBuffer> sysCommandQueue = new ArrayList<>();
    public int attempts = 0;
    public ResultCallback cmdA = null;
    public CompletionListener cmdB = null;
    public StringCallback stringCallback = null;
    public SettingCallback settingCallback = null;
    public SessionCallback callback = null;
    public ErrorCallback errorCallback = null;
    public StateCallback pendingState = null;
    /**
     * Initial result handed to cancelConnect when no result has been stored.
     */
    public ErrorInfo lastResult = BinaryUtils.errorInfoOf(0);
    public boolean isTracking = false;
    public int connectState2 = 0;
    public int errorCount = 0;

    /**
     * Stores the connect parameters and registers the listeners on the connection.
     */
    public Action onConnectAction = new Action() {
        @Override
        public void perform(Object state, Object... params) {
            String m = logTag;
            // This is the same five-parameter shape onWriteAction checks. A mismatch returns
            // silently and leaves the callbacks and listeners unchanged.
            if (!StateMachine2.argsMatch(new Class[]{
                    Integer.class,
                    byte[].class,
                    Integer.class,
                    ResultCallback.class,
                    CompletionListener.class}, params)) {
                return;
            }

            // Only the state and the two callbacks are kept here. The address and length in params
            // 1 and 2 are used by onWriteAction.
            connectState2 = (int) params[0];
            cmdA = (ResultCallback) params[3];
            cmdB = (CompletionListener) params[4];

            // set the callback of the OHQ command.
            BleConnection wlTarget = (BleConnection) connection;
            // Each listener is assigned under the lock that guards it on the connection, one lock
            // per listener.
            synchronized (wlTarget.wlResponseLock) {
                wlTarget.wlResponseListener = DeviceSession.this.wlResponseListener;
            }

            // set the callback of the device command.
            BleConnection sysTarget = (BleConnection) connection;
            synchronized (sysTarget.sysResponseLock) {
                sysTarget.sysResponseListener = DeviceSession.this.sysResponseListener;
            }

            // set the callback of the device state change.
            BleConnection stateTarget = (BleConnection) connection;
            synchronized (stateTarget.stateLock) {
                stateTarget.stateListener = DeviceSession.this.connectionEventListener;
            }

            // default BLE parameters; the listed models also get a wait before connecting GATT.
            Bundle bundle = new Bundle();
            bundle.putBoolean("bleDuplicateConnection", true);
            // Service discovery timeout in milliseconds, applied to every model.
            bundle.putInt("bleDiscoverServiceTimeout", 13000);
            String model = Build.MODEL;
            // The match is exact and case-sensitive against Build.MODEL, so any other spelling of
            // a model gets no wait.
            if (model.equals("ONE E1001") || model.equals("ONE E1003") || model.equals("ONE E1005")
                    || model.equals("ONE A2001") || model.equals("ONE A2003") || model.equals("ONE A2005")
                    || model.equals("ONEPLUS A3000") || model.equals("ONEPLUS A3003")
                    || model.equals("ONEPLUS A3005") || model.equals("A0001") || model.equals("One")) {
                // A wait in milliseconds before the GATT connect, set only for the listed models.
                bundle.putInt("bleWaitConnectGattInterval", 1000);
            }
            ((BleConnection) connection).setOptions(bundle);
            String m2 = logTag;
        }
    };

    /**
     * Starts the connection.
     */
    public Action onWriteAction = new Action() {
        @Override
        public void perform(Object state, Object... params) {
            String m = logTag;
            if (!StateMachine2.argsMatch(new Class[]{
                    Integer.class,
                    byte[].class,
                    Integer.class,
                    ResultCallback.class,
                    CompletionListener.class}, params)) {
                return;
            }

            // Only 1 means foreground. connect then receives 0 for 1 and 1 for any other value, so
            // 1 gives 0 and 2 gives 1.
            boolean isBackground = (1 != (int) params[0]);

            byte[] address = (byte[]) params[1];
            int dataLength = (int) params[2];

            // Bundle.getInt returns 0 when connect_type was never put into settings.
            int connectType = settings.getInt("connect_type");

            ErrorInfo error = ((BleConnection) connection).connect(isBackground ? 1 : 0, address, connectType, dataLength);

            // A failed connect start is reported as INNER_EVT_COMMUNICATE_ERROR and nothing
            // further runs here.
            if (error.isEmptyCode() == false) {
                DebugLog.logError("[OGSC]", logTag, "connect", DebugLog.LogKind.M, "connect error.");
                // waterfalls from here.
                logWithListener(
                        DeviceSession.this,
                        "INNER_EVT_COMMUNICATE_ERROR",
                        new Object[]{error});
                return;
            }

            String m2 = logTag;
        }
    };

    /**
     * Cancels the connection with the last result.
     */
    public Action onSendAction = new Action() {
        @Override
        public void perform(Object state, Object... params) {
            String m = logTag;

            ((BleConnection) connection).cancelConnect(lastResult);

            String m2 = logTag;
        }
    };

    /**
     * Sets the tracking flag.
     */
    public Action disconnectAction = new Action() {
        @Override
        public void perform(Object state, Object... params) {
            String m = logTag;
            // This only sets the flag and makes no call on the connection.
            isTracking = true;
        }
    };

    /**
     * Stores the last result.
     */
    public Action onResultAction = new Action() {
        @Override
        public void perform(Object state, Object... params) {
            String m = logTag;
            // A null or non-ErrorInfo first parameter leaves lastResult as it was.
            if (params[0] == null || !(params[0] instanceof ErrorInfo)) {
                return;
            }
            lastResult = (ErrorInfo) params[0];
        }
    };

    /**
     * Removes the queued OHQ requests.
     */
    public Action onWlRemoveAction = new Action() {
        @Override
        public void perform(Object state, Object... params) {
            String m = logTag;
            // ignore unexpected commands.
            if (!StateMachine2.argsMatch(new Class[]{ErrorInfo.class, CommandFrame.class}, params)) {
                return;
            }

            // get the CommandFrame instance that HAS BEEN SENT.
            CommandFrame wlCommand = (CommandFrame) params[1];
            // The list itself is the lock, so every change to it must synchronize on the same
            // object.
            ArrayList<CommandFrame> commands = pendingCommands;
            if (commands != null) {
                synchronized (commands) {
                    // Removes only the given command instance. The receive action then treats it
                    // as no longer outstanding.
                    pendingCommands.remove(wlCommand);
                }
            }

            String m2 = logTag;
        }
    };

    /**
     * Removes the queue of system information read results.
     */
    public Action onSysRemoveAction = new Action() {
        @Override
        public void perform(Object state, Object... params) {
            String m = logTag;
            if (!StateMachine2.argsMatch(new Class[]{ErrorInfo.class, FrameBuffer.class}, params)) {
                return;
            }

            FrameBuffer sysCommand = (FrameBuffer) params[1];
            ArrayList<FrameBuffer> responses = pendingResponses;
            if (responses != null) {
                synchronized (responses) {
                    // Once removed, the matching response is ignored by onSysReceiveAction.
                    pendingResponses.remove(sysCommand);
                }
            }

            String m2 = logTag;
        }
    };

    /**
     * Examines the acquired OHQ results.
     */
    public Action onWlReceiveAction = new Action() {
        @Override
        public void perform(Object state, Object... params) {
            String m = logTag;
            if (!StateMachine2.argsMatch(new Class[]{ErrorInfo.class, CommandFrame.class}, params)) {
                return;
            }

            // get the received command object.
            ErrorInfo receiveError = (ErrorInfo) params[0];
            CommandFrame wlCommand = (CommandFrame) params[1];

            // A null error or command still raises the response-error event, carrying
            // errorInfoOf(1) and the command, which may be null.
            if (receiveError == null || wlCommand == null) {
                DebugLog.logError("[OGSC]",
                        logTag, "onReceiveWlCommand",
                        DebugLog.LogKind.M,
                        "received wlCommand is null.");
                ErrorInfo unexpectedError = BinaryUtils.errorInfoOf(1);
                // waterfalls from here.
                logWithListener(
                        DeviceSession.this,
                        "INNER_EVT_WL_COM_RES_ERROR",
                        new Object[]{unexpectedError, wlCommand});
                return;
            }

            // get command contents.
            byte[] response;
            // Every read of the response takes the command's own lock, the same one each later
            // read here uses.
            synchronized (wlCommand) {
                response = wlCommand.response;
            }

            // logging the request and response for debug.
            notifyDataReceived(DeviceSession.this, wlCommand.getRequest());
            notifyDataReceived(DeviceSession.this, response);

            String m2 = logTag;

            BinaryUtils.clear(response);
            // Only commands still in pendingCommands are evaluated. Once onWlRemoveAction has
            // taken a command out, a late response to it is logged and then dropped without
            // raising any event.
            if (pendingCommands.contains(wlCommand) == false) {
                String m3 = logTag;
                return;
            }

            if (receiveError.isEmptyCode() == false) {
                DebugLog.logVerbose("[OGSC]",
                        logTag, "onReceiveWlCommand",
                        DebugLog.LogKind.M,
                        "receive wlCommand error:", receiveError);
                // waterfalls from here.
                if (receiveError.errorCode == FeatureFlags.primaryMask) {
                    // maximum block length is changed.
                    logWithListener(
                            DeviceSession.this,
                            "INNER_EVT_WL_BLOCK_LENGTH_CHANGED",
                            new Object[]{receiveError, wlCommand});
                    return;
                }
                logWithListener(
                        DeviceSession.this,
                        "INNER_EVT_WL_COM_RES_ERROR",
                        new Object[]{receiveError, wlCommand});
                return;
            }

            // the result code is the second to last byte of the response.
            byte resultCode;
            boolean result;
            synchronized (wlCommand) {
                byte[] diff = wlCommand.response;
                if (diff != null) {
                    // The result code sits second from the end of the response, so a 6-byte
                    // response is read at index 4. The response must hold at least two bytes here.
                    resultCode = diff[diff.length - 2];
                } else {
                    // A missing response gives the byte 0xFF (-1), which is nonzero, so the
                    // command fails. It then takes the non-0xE8 branch with an unsigned code of
                    // 255.
                    resultCode = (byte) 0xFFFFFFFFL;
                }
                result = resultCode == 0;
            }

            ErrorInfo resultError;
            if (result) {
                resultError = BinaryUtils.errorInfoOf(0);
            } else {
                // Masking with 0xff turns the signed byte into 0..255 for logging and for the
                // error value. For example, 0xE8 read as -24 becomes 232.
                int unsignedCode = resultCode & 0xff;
                DebugLog.logErrorCaller("[OGSC]",
                        logTag, DebugLog.LogKind.M,
                        "resultCode:", Integer.toHexString(unsignedCode));
                // pulls out the status byte if it's a 0xe8xx.
                if (resultCode == (byte) 0xE8) {
                    // This is kept when the status byte is not 1 or when none of the five flag
                    // bits is set.
                    int errorNumber = 26;
                    int statusInt;
                    synchronized (wlCommand) {
                        byte[] diff = wlCommand.response;
                        if (diff != null) {
                            // Java bytes are signed, so adding 0x100 maps -128..-1 to 128..255.
                            // For example, 0xFF read as -1 becomes 255.
                            statusInt = diff[2];
                            if (statusInt < 0) {
                                statusInt += 0x100;
                            }
                        } else {
                            statusInt = 0;
                        }
                    }
                    if (statusInt == 1) {
                        byte[] errorFlags = new byte[]{0x00, 0x00};
                        synchronized (wlCommand) {
                            byte[] diff = wlCommand.response;
                            if (diff != null) {
                                errorFlags = new byte[2];
                                // Copies response bytes 3 and 4. Only the second of them (response
                                // index 4) is tested below, and the response must be at least 5
                                // bytes long.
                                System.arraycopy(diff, 3, errorFlags, 0, 2);
                            }
                        }
                        boolean batteryError = (errorFlags[1] & 0x01) != 0;
                        boolean completeError = (errorFlags[1] & 0x02) != 0;
                        boolean destructError = (errorFlags[1] & 0x04) != 0;
                        boolean zeroError = (errorFlags[1] & 0x08) != 0;
                        boolean lockError = (errorFlags[1] & 0x10) != 0;
                        // The lowest set bit wins. Flags 0x06 set both 0x02 and 0x04 but give 22,
                        // and 0x10 alone gives 25.
                        if (batteryError) {
                            errorNumber = 21;
                        } else if (completeError) {
                            errorNumber = 22;
                        } else if (destructError) {
                            errorNumber = 23;
                        } else if (zeroError) {
                            errorNumber = 24;
                        } else if (lockError) {
                            errorNumber = 25;
                        }
                    }
                    resultError = BinaryUtils.errorInfoOf(errorNumber);
                } else {
                    // Codes other than 0xE8 carry the raw unsigned code as the second value, so
                    // 0x05 is stored as 5.
                    resultError = new ErrorInfo(0x300000000L, unsignedCode);
                }
            }

            // Success goes to logInfo. The two listed codes go to the ignore-error event, and
            // every other code goes to the response-error event.
            if (resultError.isEmptyCode()) {
                // waterfalls from here.
                logInfo(
                        DeviceSession.this,
                        "INNER_EVT_WL_COM_RES_SUCCESS",
                        new Object[]{resultError, wlCommand});
            } else if (resultError.errorCode == FeatureFlags.secondaryMask
                    || resultError.errorCode == FeatureFlags.tertiaryMask) {
                // waterfalls from here.
                logWithListener(
                        DeviceSession.this,
                        "INNER_EVT_IGNORE_ERROR",
                        new Object[]{resultError, wlCommand});
            } else {
                DebugLog.logError("[OGSC]",
                        logTag, "onReceiveWlCommand",
                        DebugLog.LogKind.M,
                        "command resultCode error.");
                // waterfalls from here.
                logWithListener(
                        DeviceSession.this,
                        "INNER_EVT_WL_COM_RES_ERROR",
                        new Object[]{resultError, wlCommand});
            }

            String m3 = logTag;
        }
    };

    /**
     * Examines the acquired system information read results.
     */
    public Action onSysReceiveAction = new Action() {
        @Override
        public void perform(Object state, Object... params) {
            String m = logTag;
            if (!StateMachine2.argsMatch(new Class[]{
                    ErrorInfo.class,
                    FrameBuffer.class}, params)) {
                return;
            }

            ErrorInfo receiveError = (ErrorInfo) params[0];
            FrameBuffer sysCommand = (FrameBuffer) params[1];

            if (receiveError == null || sysCommand == null) {
                // command is null
                DebugLog.logError("[OGSC]",
                        logTag, "onReceiveSysCommand",
                        DebugLog.LogKind.M,
                        "received sysCommand is null.");
                ErrorInfo unexpectedError = BinaryUtils.errorInfoOf(1);

                // waterfalls from here.
                logWithListener(
                        DeviceSession.this,
                        "INNER_EVT_SYS_COM_RES_ERROR",
                        new Object[]{unexpectedError, sysCommand});
                return;
            }

            // get command contents.
            byte[] response;
            synchronized (sysCommand) {
                response = sysCommand.extra;
            }

            // logging the request and response for debug.
            notifyDataReceived(DeviceSession.this, sysCommand.getPayload());
            notifyDataReceived(DeviceSession.this, response);

            String m2 = logTag;

            BinaryUtils.clear(response);
            // Responses whose command was already removed from pendingResponses are dropped
            // without an event.
            if (pendingResponses.contains(sysCommand) == false) {
                String m3 = logTag;
                return;
            }

            if (receiveError.isEmptyCode() == false) {
                DebugLog.logError("[OGSC]",
                        logTag, "onReceiveSysCommand",
                        DebugLog.LogKind.M,
                        "command response error.");
                // waterfalls from here.
                logWithListener(
                        DeviceSession.this,
                        "INNER_EVT_SYS_COM_RES_ERROR",
                        new Object[]{receiveError, sysCommand});
                return;
            }

            // evaluate the result code.
            ErrorInfo resultError = BinaryUtils.sysErrorInfoOf(17);

            synchronized (sysCommand) {
                byte[] extra = sysCommand.extra;
                if (extra != null) {
                    // switch by result code.
                    switch (extra[1]) {
                        case 0:
                            // normal completion.
                            resultError = BinaryUtils.sysErrorInfoOf(0);
                            break;
                        case 3:
                            resultError = BinaryUtils.sysErrorInfoOf(18);
                            break;
                        case 4:
                            resultError = BinaryUtils.sysErrorInfoOf(19);
                            break;
                        case 5:
                            resultError = BinaryUtils.sysErrorInfoOf(20);
                            break;
                        case 13:
                            resultError = BinaryUtils.sysErrorInfoOf(21);
                            break;
                        case 24:
                            resultError = BinaryUtils.sysErrorInfoOf(22);
                            break;
                        case 25:
                            resultError = BinaryUtils.sysErrorInfoOf(23);
                            break;
                        default:
                            resultError = BinaryUtils.sysErrorInfoOf(17);
                            break;
                    }
                }
            }

            if (resultError.isEmptyCode() == false) {
                DebugLog.logError("[OGSC]",
                        logTag, "onReceiveSysCommand",
                        DebugLog.LogKind.M,
                        "command resultCode error.");
                // waterfalls from here.
                logWithListener(
                        DeviceSession.this,
                        "INNER_EVT_SYS_COM_RES_ERROR",
                        new Object[]{resultError, sysCommand});
                return;
            }

            // value to compare with the sum in the response.
            int sumParam = attempts;

            // it is checked that it is a success result.
            ErrorInfo crcError = BinaryUtils.sysErrorInfoOf(0);

            synchronized (sysCommand) {
                byte[] commandData = sysCommand.commandData;
                // if the command is not set, an error is assumed.
                if (commandData == null || sysCommand.extra == null) {
                    DebugLog.logErrorCaller("[OHQ]",
                            "OHQSysCommand", DebugLog.LogKind.M,
                            "commandData is null");
                    crcError = BinaryUtils.sysErrorInfoOf(11);
                } else {
                    // check the command.
                    byte[] category = new byte[]{0};
                    System.arraycopy(commandData, 0, category, 0, 1);
                    byte[] param = new byte[]{0};
                    System.arraycopy(sysCommand.commandData, 1, param, 0, 1);

                    // Only category 49 with param 1 is checked. Every other command passes with a
                    // success result.
                    if (category[0] == 49 && param[0] == 1) {
                        // compare the total.
                        byte[] econ = new byte[]{0, 0};

                        // read the sum.
                        System.arraycopy(sysCommand.extra, 2, econ, 0, 2);

                        // The two bytes at extra[2..3] are read as little-endian, so 0x34, 0x12
                        // give 0x1234 (4660).
                        int readSum = BinaryUtils.readInt(econ, 2, ByteOrder2.LITTLE_ENDIAN);
                        // A mismatch is reported as error 24 through the response-error event.
                        if (sumParam != readSum) {
                            DebugLog.logErrorCaller("[OHQ]",
                                    "OHQSysCommand", DebugLog.LogKind.M,
                                    "CRC Error");
                            // if they do not match, an error is assumed.
                            crcError = BinaryUtils.sysErrorInfoOf(24);
                        }
                    }
                }
            }

            if (crcError.isEmptyCode()) {
                // waterfalls from here.
                logInfo(
                        DeviceSession.this,
                        "INNER_EVT_SYS_COM_RES_SUCCESS",
                        new Object[]{crcError, sysCommand});
            } else {
                DebugLog.logError("[OGSC]",
                        logTag, "onReceiveSysCommand",
                        DebugLog.LogKind.M,
                        "CRC check error");
                // waterfalls from here.
                logWithListener(
                        DeviceSession.this,
                        "INNER_EVT_SYS_COM_RES_ERROR",
                        new Object[]{crcError, sysCommand});
            }

            String m3 = logTag;
        }
    };

    /**
     * Runs the session release.
     */
    public Action releaseAction = new Action() {
        @Override
        public void perform(Object state, Object... params) {
            String m = logTag;
            release();
            String m2 = logTag;
        }
    };

    /**
     * Posts the streaming notice to the handler.
     */
    public Action onStreamingAction = new Action() {
        @Override
        public void perform(Object state, Object... params) {
            String m = logTag;
            if (!StateMachine2.argsMatch(new Class[]{
                    byte[].class,
                    ErrorInfo.class}, params)) {
                return;
            }
            final byte[] data = (byte[]) params[0];
            // The posted runnable only logs a warning.
            final Runnable callbackRunnable = new Runnable() {
                @Override
                public void run() {
                    DebugLog.logWarn("[OGSC]",
                            logTag, "onStreaming",
                            DebugLog.LogKind.M,
                            "callback is null.");
                }
            };
            // A local copy means the null check and the post use the same handler. With no
            // handler, nothing is posted.
            Handler postHandler = handler;
            if (postHandler != null) {
                postHandler.post(callbackRunnable);
            }

            String m2 = logTag;
        }
    };

    /**
     * Clears the callback references.
     */
    public Action clearReferencesAction = new Action() {
        @Override
        public void perform(Object state, Object... params) {
            String m = logTag;
            // Only these five callbacks are cleared. cmdA and cmdB keep their values.
            stringCallback = null;
            settingCallback = null;
            callback = null;
            errorCallback = null;
            pendingState = null;
        }
    };

    /**
     * Creates a command for this session and sends it.
     */
    public Action onCommandAction = new Action() {
        @Override
        public void perform(Object state, Object... params) {
            String m = logTag;

            // create the command object.
            CommandFrame cmd = createAccessStartCommand(DeviceSession.this);
            ((BleConnection) connection).sendWlCommand(cmd);

            String m2 = logTag;
        }
    };

    /**
     * Counts up the error count.
     */
    public Action incrementErrorCountAction = new Action() {
        @Override
        public void perform(Object state, Object... params) {
            String m = logTag;
            errorCount++;
        }
    };
}
