package app.device.session;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;

import app.ble.manager.CommandFrame;
import app.ble.manager.FrameBuffer;
import app.ble.manager.FrameObserver;
import app.ble.manager.OhqBleDevice;
import app.ble.manager.ScanListenerMarker;
import app.core.BundleUtils;
import app.core.DebugLog;
import app.core.DebugLog.LogKind;
import app.core.EmptyPlaceholder;
import app.core.ErrorInfo;
import ogsc.stp.CalendarHolder;
import ogsc.stp.StpCallback;
import ogsc.stp.StpDevice;
import app.ble.callbacks.BundleCallback;
import app.ble.callbacks.BundleHandler;
import app.ble.callbacks.ByteCallback;
import app.ble.callbacks.CompletionListener;
import app.ble.callbacks.FilterCallback;
import app.ble.callbacks.ResultCallback;
import app.ble.callbacks.StringCallback;
import app.ble.patterns.ScanConstants;
import app.ipc.BinaryUtils;
import app.statemachine.StateMachine;
import app.statemachine.StateMachine2;
import statemachine.callback.Action;
import statemachine.callback.Callback;
import statemachine.callback.DoAction;
import statemachine.callback.Guard;
import statemachine.callback.IntProvider;
import app.statemachine.state.State;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;

/**
 * Holds the state of one device session shared by the actions, guards and delay providers below.
 * Every hook reads and writes these public fields directly, so the order in which the state
 * machines run the hooks decides what each one sees.
 */
public class DeviceSession
        implements StpCallback {
    public Handler handler;
    public String logTag = "m";
    public EmptyPlaceholder buffer = new EmptyPlaceholder();
    public FrameObserver connection = null;
    public MemoryMapAnalyzer memoryMapAnalyzer = null;
    public SharedPreferences preferences = null;
    public int connectState = 1;
    public Bundle deviceSettings = createDefaultSettings();
    public Bundle settings = createDefaultCapabilities();
    public Bundle extras = new Bundle();
    public ArrayList<CommandFrame> pendingCommands = new ArrayList<>();
    public ArrayList<FrameBuffer> pendingResponses = new ArrayList<>();
    public byte[] commandBytes = null;
    public String lastError = null;
    public boolean enabled = true;
    public Bundle pendingBundle = null;
    public Bundle lastRequestBundle = null;
    public boolean ready = true;
    public CalendarHolder listener = null;
    public Calendar targetTime = null;
    public CommandFrame currentCommand = null;
    public ArrayList<Integer> pendingIds = new ArrayList<>();
    public ArrayList<Integer> failedIds = new ArrayList<>();
    public ArrayList<CommandFrame> sentCommands = new ArrayList<>();
    public boolean accessEndPending = false;
    public ArrayList<StpDevice> callbacks = null;
    public ArrayList<FrameBuffer> resultList = new ArrayList<>();
    public byte[] outgoingBytes = null;
    public ResultCallback resultListener = null;
    public CompletionListener completionListener = null;
    public StringCallback stringCallback = null;
    public BundleCallback settingCallback = null;
    public BundleHandler callback = null;
    public FilterCallback vitalDataCallback = null;
    public ByteCallback pendingState = null;
    public ErrorInfo lastResult = BinaryUtils.resultOf(0);
    public boolean isTracking = false;
    public int connectState2 = 0;

    // Stores the task command binary and its callback passed with the event.
    public Action storeTaskCommandAction = new Action() {
        @Override
        public void perform(Object platform, Object... args) {
            String tag = DeviceSession.this.logTag;
            // If the arguments are not a byte[] and a ByteCallback, the previously stored binary
            // and callback are kept.
            if (!StateMachine2.argsMatch(new Class[]{byte[].class, ByteCallback.class}, args)) {
                return;
            }
            DeviceSession.this.outgoingBytes = (byte[]) args[0];
            DeviceSession.this.pendingState = (ByteCallback) args[1];
        }
    };

    public DoAction sendSingleTaskAction = new DoAction() {
        @Override
        public void dispatch(DoAction.Completion completion, Object platform, Object... args) {
            LogKind logKind = LogKind.M;
            String tag = DeviceSession.this.logTag;
            byte[] outgoing = DeviceSession.this.outgoingBytes;
            CommandFrame value;
            // A null frame is still handed to sendCommand. Any non-empty result is reported as
            // INNER_EVT_COMMUNICATE_ERROR.
            if (outgoing == null) {
                DebugLog.logError("[OGSC]", tag, logKind, "taskCommand binary is null.");
                value = null;
            } else {
                int delay = DeviceSession.this.getConnectionWaitSeconds("func_SINGLE_TASK_command", 5);
                Bundle settings = DeviceSession.this.settings;
                int retryCount = settings.getInt("ogscWlCommandSendRetryCount");
                value = new CommandFrame(delay, retryCount);
                // Frame fields are written and read under the frame's own monitor, as
                // receiveTaskCommandAction does for response.
                synchronized (value) {
                    value.request = outgoing;
                }
            }
            ErrorInfo sendResult = DeviceSession.sendCommand(DeviceSession.this, value);
            if (!sendResult.isEmptyCode()) {
                DebugLog.logMethodError("[OGSC]", DeviceSession.this.logTag, "sendSingleTaskCommand", logKind, "fail send command.");
                DeviceSession.logWithListener(DeviceSession.this, "INNER_EVT_COMMUNICATE_ERROR", new Object[]{sendResult});
                return;
            }
            String tag2 = DeviceSession.this.logTag;
        }
    };

    public Action receiveTaskCommandAction = new Action() {
        @Override
        public void perform(Object platform, Object... args) {
            String tag = DeviceSession.this.logTag;
            if (!StateMachine2.argsMatch(new Class[]{ErrorInfo.class, CommandFrame.class}, args)) {
                return;
            }
            // The callback is captured now and invoked later on the handler, so a callback
            // replaced in between is not the one called.
            final ByteCallback cb = DeviceSession.this.pendingState;
            final ErrorInfo info = (ErrorInfo) args[0];
            CommandFrame cmd = (CommandFrame) args[1];
            byte[] binary;
            // A null frame delivers null bytes to the callback along with the error info.
            if (cmd != null) {
                synchronized (cmd) {
                    binary = cmd.response;
                }
            } else {
                binary = null;
            }
            final byte[] b = binary;
            DeviceSession.postToHandler(DeviceSession.this, new Runnable() {
                @Override
                public void run() {
                    if (cb != null) {
                        DebugLog.logTrace("[OGSC]", DeviceSession.this.logTag, "callback.onReceiveTaskCommand", LogKind.S, b, ",", info);
                        cb.onBytes(b, info);
                        DebugLog.logTrace("[OGSC]", DeviceSession.this.logTag, "callback.onReceiveTaskCommand", LogKind.E);
                    } else {
                        DebugLog.logMethodWarning("[OGSC]", DeviceSession.this.logTag, "onSendTaskCommand", LogKind.M, "callback is null.");
                    }
                }
            });
            String useTag = DeviceSession.this.logTag;
        }
    };

    public Action clearCommandListAction = new Action() {
        @Override
        public void perform(Object platform, Object... args) {
            String tag = DeviceSession.this.logTag;
            // Both lists are emptied before the device check, so they are cleared even when the
            // call is rejected with code 12.
            DeviceSession.this.pendingCommands.clear();
            DeviceSession.this.pendingResponses.clear();
            OhqBleDevice device = (OhqBleDevice) DeviceSession.this.connection;
            int code = 0;
            if (!device.isCommandAllowed("CMD_CLEAR_COMMAND_LIST")) {
                DebugLog.logError("[OHQ]", device.logTag, LogKind.M, "illegal call");
                code = 12;
            }
            BinaryUtils.commandResultOf(code);
            String useTag = DeviceSession.this.logTag;
        }
    };

    public DoAction sendAccessEndBleValueAction = new DoAction() {
        @Override
        public void dispatch(DoAction.Completion completion, Object platform, Object... args) {
            String tag = DeviceSession.this.logTag;
            int delay = DeviceSession.this.getConnectionWaitSeconds("func_ACCESS_END_BLE_VALUE_command", 10);
            Bundle settings = DeviceSession.this.settings;
            FrameBuffer frame = new FrameBuffer(delay, settings.getInt("ogscWlCommandSendRetryCount"));
            byte[] data;
            synchronized (FrameBuffer.class) {
                // Only the first four bytes are set. The remaining sixteen stay zero.
                data = new byte[20];
                data[0] = 49;
                data[1] = 1;
                data[2] = -128;
                data[3] = -126;
            }
            synchronized (frame) {
                frame.data = data;
            }
            ErrorInfo sendResult = DeviceSession.sendFrameCommand(DeviceSession.this, frame);
            if (!sendResult.isEmptyCode()) {
                DebugLog.logMethodError("[OGSC]", DeviceSession.this.logTag, "sendAccessEndBleValue", LogKind.M,
                        "fail send command.");
                DeviceSession.logWithListener(DeviceSession.this, "INNER_EVT_COMMUNICATE_ERROR", new Object[]{sendResult});
                return;
            }
            // The flag is cleared only after a successful send. On failure accessEndPendingCheck
            // keeps returning true.
            DeviceSession.this.accessEndPending = false;
        }
    };

    public DoAction sendAccessEndAction = new DoAction() {
        @Override
        public void dispatch(DoAction.Completion completion, Object platform, Object... args) {
            String tag = DeviceSession.this.logTag;
            if (DeviceSession.this.settings.getBoolean("adjust_updateTime_support")) {
                CalendarHolder holder = DeviceSession.this.listener;
                SharedPreferences preferences = DeviceSession.this.preferences;
                if (holder != null && preferences != null) {
                    // Keep the last five time setting differences in a ring of preference keys.
                    long diff = Calendar.getInstance().getTimeInMillis() - holder.calendar.getTimeInMillis();
                    // The index cycles through 0 to 4, for example 4 becomes (4 + 1) % 5 = 0. Once
                    // five differences are stored, the sixth overwrites the oldest key.
                    int index = preferences.getInt("time_setting_diff_Index_No", 0);
                    String key = String.format(Locale.US, "time_setting_diff_%d", Integer.valueOf(index));
                    SharedPreferences.Editor editor = preferences.edit();
                    editor.putLong(key, diff);
                    editor.apply();
                    // The index is advanced only after the difference has been written under the
                    // current index.
                    editor.putInt("time_setting_diff_Index_No", (index + 1) % 5);
                    editor.apply();
                }
                // The wait is capped at 5000 ms. It becomes -1 when there is no holder or no
                // target time, which means the frame is sent without waiting.
                long wait = 5000L;
                if (DeviceSession.this.listener != null) {
                    Calendar target = DeviceSession.this.targetTime;
                    if (target != null) {
                        // Remaining time is measured to the target truncated to a whole second,
                        // minus 100 ms. For example, target 12:00:07.600 becomes 12:00:07.000;
                        // with now at 12:00:05.000 this gives 2000 - 100 = 1900 ms.
                        long remaining = target.getTimeInMillis() / 1000L * 1000L - Calendar.getInstance().getTimeInMillis() - 100L;
                        if (remaining < 5000L) {
                            wait = remaining;
                        }
                    } else {
                        wait = -1L;
                    }
                } else {
                    wait = -1L;
                }
                // Only a positive wait posts a delay. A target already passed gives zero or a
                // negative remaining time, so the frame is sent at once.
                if (0L < wait) {
                    completion.postDelay(wait);
                    // While the posted delay is still pending, the action returns without building
                    // or sending the end frame.
                    if (completion.isPending()) {
                        return;
                    }
                }
            }
            // The OK variant needs both an empty lastResult and tracking off. Either failure
            // selects the error variant with its own wait key.
            boolean success = DeviceSession.this.lastResult.isEmptyCode() && !DeviceSession.this.isTracking;
            int delay;
            byte[] data;
            if (success) {
                delay = DeviceSession.this.getConnectionWaitSeconds("func_ENDOK_command", 10);
                String frameTag = CommandFrame.TAG;
                synchronized (CommandFrame.class) {
                    data = new byte[8];
                    data[0] = 8;
                    data[1] = 15;
                    Integer.toHexString(0);
                    data[5] = 0;
                    data[6] = 0;
                    // The last byte is the checksum of the first seven, so it must stay the final
                    // write after every other byte is set.
                    data[7] = CommandFrame.checksum(data, 7);
                }
            } else {
                delay = DeviceSession.this.getConnectionWaitSeconds("func_ENDERR_command", 10);
                String frameTag = CommandFrame.TAG;
                synchronized (CommandFrame.class) {
                    data = new byte[8];
                    data[0] = 8;
                    data[1] = 15;
                    data[2] = -1;
                    data[3] = -1;
                    data[4] = -1;
                    Integer.toHexString(0);
                    data[5] = 0;
                    data[6] = 0;
                    data[7] = CommandFrame.checksum(data, 7);
                }
            }
            CommandFrame frame = new CommandFrame(delay, DeviceSession.this.settings.getInt("ogscWlCommandSendRetryCount"));
            synchronized (frame) {
                frame.request = data;
            }
            ErrorInfo sendResult = DeviceSession.sendCommand(DeviceSession.this, frame);
            if (!sendResult.isEmptyCode()) {
                DebugLog.logMethodError("[OGSC]", DeviceSession.this.logTag, "sendAccessEnd", LogKind.M, "fail send command.");
                DeviceSession.logWithListener(DeviceSession.this, "INNER_EVT_COMMUNICATE_ERROR", new Object[]{sendResult});
            } else {
                // currentCommand is set only after a successful send.
                // notifyVitalDataCompletedAction does nothing while it is null.
                DeviceSession.this.currentCommand = frame;
            }
            String useTag = DeviceSession.this.logTag;
        }
    };

    public Action notifyVitalDataCompletedAction = new Action() {
        @Override
        public void perform(Object platform, Object... args) {
            String tag = DeviceSession.this.logTag;
            CommandFrame current = DeviceSession.this.currentCommand;
            // No notification is sent without a current command, or when its status is 1.
            if (current == null || current.status == 1) {
                return;
            }
            Bundle bundle = null;
            // A settings bundle is passed only when lastResult is empty. Otherwise the callback
            // receives a null bundle together with the error info.
            if (DeviceSession.this.lastResult.isEmptyCode()) {
                Bundle request = DeviceSession.this.lastRequestBundle;
                if (request != null) {
                    bundle = DeviceSession.convertBundle(DeviceSession.this, BundleUtils.deepCopy(request));
                }
            }
            // Values are captured into finals before posting, so the runnable reports the state as
            // of this call even if the fields change before it runs.
            final FilterCallback cb = DeviceSession.this.vitalDataCallback;
            final CalendarHolder holder = DeviceSession.this.listener;
            final ErrorInfo info = DeviceSession.this.lastResult;
            final Bundle data = bundle;
            Runnable notify = new Runnable() {
                @Override
                public void run() {
                    if (cb != null) {
                        DebugLog.logTrace("[OGSC]", DeviceSession.this.logTag, "onSetDeviceSetting:callback.onGetVitalDataCompleted",
                                LogKind.S, holder, ",", Boolean.FALSE, ",", info);
                        String useTag = DeviceSession.this.logTag;
                        Bundle bundle1 = data;
                        cb.onGetVitalDataCompleted(bundle1, holder, false, info);
                        DebugLog.logTrace("[OGSC]", DeviceSession.this.logTag, "onSetDeviceSetting:callback.onGetVitalDataCompleted",
                                LogKind.E);
                    } else {
                        DebugLog.logMethodWarning("[OGSC]", DeviceSession.this.logTag, "onSetDeviceSetting", LogKind.M,
                                "callback is null.");
                    }
                }
            };
            Handler handler = DeviceSession.this.handler;
            // Without a handler the completion callback is never called.
            if (handler != null) {
                handler.post(notify);
            }
            String useTag = DeviceSession.this.logTag;
        }
    };

    public Guard commandsEmptyCheck = new Guard() {
        @Override
        public boolean check(Object platform, Object... args) {
            ArrayList<CommandFrame> commands = DeviceSession.this.pendingCommands;
            // A null list counts as not empty, so the guard fails.
            boolean isEmpty = commands != null && commands.isEmpty();
            String useTag = DeviceSession.this.logTag;
            return isEmpty;
        }
    };

    public Guard taskListEmptyCheck = new Guard() {
        @Override
        public boolean check(Object platform, Object... args) {
            ArrayList<FrameBuffer> responses = DeviceSession.this.pendingResponses;
            boolean isEmpty = responses != null && responses.isEmpty();
            String useTag = DeviceSession.this.logTag;
            return isEmpty;
        }
    };

    public Guard accessEndPendingCheck = new Guard() {
        @Override
        public boolean check(Object platform, Object... args) {
            return DeviceSession.this.accessEndPending;
        }
    };

    public Guard hasResponseData = new Guard() {
        @Override
        public boolean check(Object platform, Object... args) {
            return DeviceSession.this.commandBytes != null;
        }
    };

    public Guard deviceNamePresent = new Guard() {
        @Override
        public boolean check(Object platform, Object... args) {
            String value = DeviceSession.this.lastError;
            // A null or empty lastError fails the guard.
            boolean present = value != null && !value.isEmpty();
            String useTag = DeviceSession.this.logTag;
            return present;
        }
    };

    public Guard stringCallbackPresent = new Guard() {
        @Override
        public boolean check(Object platform, Object... args) {
            return DeviceSession.this.stringCallback != null;
        }
    };

    public Guard settingCallbackPresent = new Guard() {
        @Override
        public boolean check(Object platform, Object... args) {
            return DeviceSession.this.settingCallback != null;
        }
    };

    public Guard bundleHandlerPresent = new Guard() {
        @Override
        public boolean check(Object platform, Object... args) {
            return DeviceSession.this.callback != null;
        }
    };

    public Guard keepConnectionCheck = new Guard() {
        @Override
        public boolean check(Object platform, Object... args) {
            Bundle settings = DeviceSession.this.settings;
            if (settings.getBoolean("keep_connection_support")) {
                // When connectState2 is 1, or tracking is on, the connection is never kept,
                // whatever the result code.
                if (DeviceSession.this.connectState2 == 1)
                    return false;
                if (DeviceSession.this.isTracking)
                    return false;
                long errCode = DeviceSession.this.lastResult.errorCode;
                // These codes are reset to a success result, so they do not prevent keeping the
                // connection. The reset persists in lastResult.
                if (errCode == ScanConstants.FEATURE_ID_26 || errCode == ScanConstants.FEATURE_ID_21 || errCode == ScanConstants.FEATURE_ID_22
                        || errCode == ScanConstants.FEATURE_ID_23 || errCode == ScanConstants.FEATURE_ID_24 || errCode == ScanConstants.FEATURE_ID_25) {
                    DeviceSession.this.lastResult = BinaryUtils.resultOf(0);
                }
                if (DeviceSession.this.lastResult.isEmptyCode()) {
                    String useTag = DeviceSession.this.logTag;
                    return true;
                }
            }
            String useTag = DeviceSession.this.logTag;
            return false;
        }
    };

    public Guard wlIdCheck = new Guard() {
        @Override
        public boolean check(Object platform, Object... args) {
            if (!DeviceSession.this.settings.getBoolean("wl_id_support")) {
                String useTag = DeviceSession.this.logTag;
                return false;
            }
            String hex = DeviceSession.bytesToHexString(DeviceSession.this, DeviceSession.this.commandBytes);
            if (hex != null && !hex.isEmpty()) {
                // An id of all F digits counts as not set.
                boolean isSet = !hex.substring(12, 28).equalsIgnoreCase("FFFFFFFFFFFFFFFF");
                String useTag = DeviceSession.this.logTag;
                return isSet;
            }
            String useTag = DeviceSession.this.logTag;
            // A null or empty hex string counts as an id that is set.
            return true;
        }
    };

    public Guard firmwareUpdateCheck = new Guard() {
        @Override
        public boolean check(Object platform, Object... args) {
            Bundle settings = DeviceSession.this.settings;
            boolean supported = settings.getBoolean("firmware_update_support");
            String useTag = DeviceSession.this.logTag;
            return supported;
        }
    };

    public Guard hasSettings = new Guard() {
        @Override
        public boolean check(Object platform, Object... args) {
            Bundle bundle = DeviceSession.this.pendingBundle;
            // A null or empty bundle fails the guard.
            boolean present = bundle != null && !bundle.isEmpty();
            String useTag = DeviceSession.this.logTag;
            return present;
        }
    };

    public Guard hasPendingIds = new Guard() {
        @Override
        public boolean check(Object platform, Object... args) {
            ArrayList<Integer> list = DeviceSession.this.pendingIds;
            boolean present = list != null && !list.isEmpty();
            String useTag = DeviceSession.this.logTag;
            return present;
        }
    };

    public Guard failedIdsPresent = new Guard() {
        @Override
        public boolean check(Object platform, Object... args) {
            ArrayList<Integer> list = DeviceSession.this.failedIds;
            boolean present = list != null && !list.isEmpty();
            String useTag = DeviceSession.this.logTag;
            return present;
        }
    };

    public IntProvider defaultCancelDelay = new IntProvider() {
        @Override
        public int get() {
            String useTag = DeviceSession.this.logTag;
            // This delay is fixed and ignores the settings bundle.
            return 29000;
        }
    };

    public IntProvider connectionCancelDelay = new IntProvider() {
        @Override
        public int get() {
            String useTag = DeviceSession.this.logTag;
            Bundle settings = DeviceSession.this.settings;
            // Returns 0 when the key is absent from the settings.
            return settings.getInt("ogscConnectionCancelDelayTime", 0);
        }
    };

    public StateMachine2 mainMachine = null;
    public StateMachine firstMachine = null;
    public StateMachine secondMachine = null;
    public StateMachine thirdMachine = null;
    public StateMachine fourthMachine = null;

    public Callback resultCallback = new Callback() {
        @Override
        public void onResult(Object platform, State state) {
            State success = State.SUCCESS;
            EmptyPlaceholder buffer = DeviceSession.this.buffer;
        }
    };

    public long lastTime = 0L;
    public ArrayList<String> logLines = new ArrayList<>();

    public DeviceSession(ScanListenerMarker device) {
        OhqBleDevice bleDevice = (OhqBleDevice) device;
        this.connection = bleDevice;
        this.logTag = "m";
        Context context = bleDevice.context;
        this.preferences = null;
        // Without a context, preferences stay null and sendAccessEndAction skips recording the
        // time setting difference.
        if (context != null) {
            SharedPreferences sp = context.getSharedPreferences(
                    "OGSCWlpDevice", 0);
            this.preferences = sp;
        }
        this.memoryMapAnalyzer = new MemoryMapAnalyzer();
        this.connectState = 1;
        this.resultListener = null;
        this.completionListener = null;
        clearAll();
        initDefaults();
    }
}
