package app.device.session;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;

import app.ble.callbacks.BundleCallback;
import app.ble.callbacks.BundleHandler;
import app.ble.callbacks.ByteCallback;
import app.ble.callbacks.CompletionListener;
import app.ble.callbacks.FilterCallback;
import app.ble.callbacks.ResponseCallback;
import app.ble.callbacks.ResultCallback;
import app.ble.callbacks.StringCallback;
import app.ble.manager.CommandFrame;
import app.ble.manager.FrameBuffer;
import app.ble.manager.FrameObserver;
import app.ble.manager.OhqBleDevice;
import app.ble.manager.ScanListenerMarker;
import app.ble.patterns.AdvertisingPattern;
import app.ble.patterns.ConnectionPattern;
import app.ble.patterns.ScanConstants;
import app.bundle.types.DefinitionParser;
import app.bundle.types.ParserPatterns;
import app.callbacks.ChangeListener;
import app.callbacks.Reservable;
import app.core.BundleUtils;
import app.core.ByteOrder2;
import app.core.DebugLog.LogKind;
import app.core.DebugLog;
import app.core.EmptyPlaceholder;
import app.core.ErrorInfo;
import app.device.DeviceEntry;
import app.device.session.SessionCallbacks.SysResponseCallback;
import app.device.session.SessionCallbacks.WlResponseCallback;
import app.ipc.BinaryUtils;
import app.protocol.FeatureFlags;
import app.statemachine.ActiveState;
import app.statemachine.ConditionalState;
import app.statemachine.JunctionState;
import app.statemachine.MultiTransactionState;
import app.statemachine.Region;
import app.statemachine.StateMachine2;
import app.statemachine.StateMachine;
import app.statemachine.Transaction;
import app.statemachine.state.EventResult;

import ble.gatt.uuids.Features;

import ogsc.stp.CalendarHolder;
import ogsc.stp.StpCallback;
import ogsc.stp.TimestampedPacket;

import statemachine.callback.Action;
import statemachine.callback.Callback;
import statemachine.callback.DoAction;
import statemachine.callback.Guard;
import statemachine.callback.IntProvider;

import text.StringUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.Objects;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class DeviceSession implements StpCallback {

    public Handler handler;
    public String logTag = "m";
    public EmptyPlaceholder buffer = new EmptyPlaceholder();
    public FrameObserver connection = null;
    public MemoryMapAnalyzer memoryMapAnalyzer = null;
    public SharedPreferences preferences = null;
    public StateMachine2 connectionCallbackR = null;
    public StateMachine disconnectedFlag = null;
    public StateMachine connectingFlag = null;
    public StateMachine connectedFlag = null;
    public StateMachine disconnectingFlag = null;
    public long lastTime = 0L;
    public int connectState = 1;
    public Bundle deviceSettings = createDefaultSettings();
    public Bundle settings = createDefaultCapabilities();
    public Bundle extras = new Bundle();
    public ArrayList<CommandFrame> pendingCommands = new ArrayList<>();
    public ArrayList<FrameBuffer> pendingResponses = new ArrayList<>();
    public byte[] commandBytes = null;
    public String lastError = null;
    public boolean enabled = true;
    public boolean busy = false;
    public byte[] responseBytes = null;
    public Bundle pendingBundle = null;
    public byte[] checksumData = null;
    public Bundle lastRequestBundle = null;
    public boolean ready = true;
    public CalendarHolder listener = null;
    public Calendar startTime2 = null;
    public long startTime3 = 0;
    public CommandFrame currentCommand = null;
    public Bundle deviceDetails = new Bundle();
    public ArrayList<Integer> blockIds = new ArrayList<>();
    public Bundle cachedBundle = null;
    public boolean active = true;
    public ArrayList<Integer> pendingIdsA = new ArrayList<>();
    public ArrayList<Integer> failedIds = new ArrayList<>();
    public ArrayList<CommandFrame> sentCommands = new ArrayList<>();
    public int currentIndex = 0;
    public Bundle resultBundle = null;
    public Bundle backupSettings = null;
    public Calendar startTime = null;
    public int retryCount = 0;
    public boolean accessEndPending = false;
    public ArrayList<DeviceEntry> callbacks = null;
    public ArrayList<FrameBuffer> resultList = new ArrayList<>();
    public int attempts = 0;
    public byte[] outgoingBytes = null;
    public ResultCallback resultListener = null;
    public CompletionListener cmdB = null;
    public StringCallback stringCallback = null;
    public BundleCallback settingCallback = null;
    public BundleHandler callback = null;
    public FilterCallback vitalDataCallback = null;
    public ResponseCallback mNotifySettingCallback = null;
    public ByteCallback pendingState = null;
    public AdvertisingPattern connectionMode = AdvertisingPattern.PATTERN_0;
    public ConnectionPattern transferMode = ConnectionPattern.PATTERN_0;
    public String pendingTag = null;
    public ErrorInfo lastResult = BinaryUtils.createZeroFormat(0);
    public boolean isTracking = false;
    public int connectState2 = 0;
    public int errorCount = 0;
    public ArrayList<String> logLines = new ArrayList<>();


    public static final byte[] mEmptyFlag = new byte[16];

    // デバイスとの接続イベントを検知するためのリスナ
    public app.callbacks.ResultCallback mOnConnectListener = new app.callbacks.ResultCallback() {
        // Event codes 1 to 4 become connection events. Any other code is ignored.
        public void onResult(int location, int event, int size, ErrorInfo ex) {
            String tag = logTag;
            switch (event) {
                case 1:
                    // 接続切れを通知
                    logInfo(DeviceSession.this, "EVT_DISCONNECTED", new Object[]{ex});
                    break;
                case 2:
                    logInfo(DeviceSession.this, "EVT_CONNECTING", new Object[]{ex});
                    break;
                case 3:
                    logInfo(DeviceSession.this, "EVT_CONNECTED", new Object[]{ex});
                    break;
                case 4:
                    logInfo(DeviceSession.this, "EVT_DISCONNECTING", new Object[]{ex});
                    break;
                default:
                    break;
            }
            String endTag = logTag;
        }
    };

    /**
     * デバイスから取得した機器詳細情報を処理するリスナ<br>
     */
    public app.callbacks.BundleCallback mGetDeviceDetailListener = new app.callbacks.BundleCallback() {
        public void onBundleReceived(Bundle bundle, ErrorInfo ex) {
            String tag = logTag;
            // Details are merged only on success. putAll overwrites matching keys and keeps
            // earlier keys that the new bundle lacks.
            if (ex.isEmptyCode()) {
                synchronized (deviceDetails) {
                    deviceDetails.putAll(bundle);
                }
                logInfo(DeviceSession.this, "EVT_DEVICE_DETAILS_SUCCESS", new Object[0]);
            } else {
                logInfo(DeviceSession.this, "EVT_DEVICE_DETAILS_ERROR", new Object[]{ex});
            }
            String endTag = logTag;
        }
    };

    public Reservable mWLResultListener = new WlResponseCallback() {
        public void onWlResponse(CommandFrame frame, ErrorInfo ex) {
            String tag = logTag;
            Object[] args = {ex, frame};
            // The args are ordered error first, then frame. Handlers of EVT_WL_COM_RES rely on
            // that order.
            getStateMachine().postEvent("EVT_WL_COM_RES", null, args);
            String endTag = logTag;
        }
    };

    public ChangeListener mSysResultListener = new SysResponseCallback() {
        public void onSysResponse(FrameBuffer buff, ErrorInfo ex) {
            String tag = logTag;
            Object[] args = {ex, buff};
            // Same order as the WL result: error first, then the buffer.
            getStateMachine().postEvent("EVT_SYS_COM_RES", null, args);
            String endTag = logTag;
        }
    };

    public Action mDisconnectStateCallback = new Action() {
        public void perform(Object value, Object... args) {
            String tag = logTag;

            // Returns without logging, reporting or clearing state when argsMatch rejects the
            // arguments as a single ErrorInfo.
            if (!StateMachine2.argsMatch(new Class[]{ErrorInfo.class}, args)) return;
            ErrorInfo ex = (ErrorInfo) args[0];
            // After any connection retry, the logged error code becomes GATT_SUCCESS, whatever the
            // disconnect reason was.
            if (errorCount > 0) ex.setCode(Features.FEATURE_ZERO);

            // ログ及びレポートを送信する
            OgscLogData data = new OgscLogData();
            data.version = "007_004_00001";
            data.extras = deviceSettings;
            data.param1 = connectionMode;
            data.param2 = transferMode;
            data.deviceName = pendingTag;
            data.cancel = isTracking;
            data.errorCode = ex.errorCode;
            ArrayList<String> dimensions = deviceSettings.getStringArrayList("ogscGACustomDimensionInfo");
            // The transfer mode is set only from the first custom dimension. With a missing or
            // empty list it stays unset.
            if (dimensions != null && dimensions.size() > 0) {
                data.transferMode = dimensions.get(0);
            }
            // 集計値はログに移した後リセットする
            data.monitor.parityError = memoryMapAnalyzer.errorCount;
            memoryMapAnalyzer.errorCount = 0;
            data.monitor.parityErrorBinary = memoryMapAnalyzer.tag;
            memoryMapAnalyzer.tag = "";
            data.monitor.checkSumError = lastTime;
            lastTime = 0L;

            // ログ作成
            ex.handle(data.toLogParams(), "ogsc");

            // レポート作成
            ex.matches("your-project-id", "ds_OMRON_CONNECT_BLE", "tbl_OMRON_CONNECT_BLE", 20);
            ex.report("your-project-id", "ds_OMRON_CONNECT_BLE", "tbl_OMRON_CONNECT_BLE", "Kj<@Z&-)b&", "esNSD;pEb5");

            // データリスナを解除する
            synchronized (((OhqBleDevice) connection).wlLock) {
                ((OhqBleDevice) connection).wlCallback = null;
            }
            // Each listener is cleared under its own lock on the connection, the same object the
            // other side must lock to read it.
            synchronized (((OhqBleDevice) connection).sysLock) {
                ((OhqBleDevice) connection).sysCallback = null;
            }
            // State is cleared first and defaults are restored after, so the next connection
            // starts from the default settings.
            clearAll();
            initDefaults();
            String endTag = logTag;
        }
    };
    /**
     * Maps whichever state machine is currently root to a state code: 1 disconnected, 2
     * connecting, 3 connected, 4 disconnecting. These are the same codes mOnConnectListener turns
     * into events.
     */
    public Action mConnectionStateChangeCallback = new Action() {
        public void perform(Object value, Object... args) {
            String tag = logTag;
            int oldState = connectState;
            int newState = connectState;
            ErrorInfo ex = BinaryUtils.createZeroFormat(0);

            // The checks run in this order, and the first machine that reports itself as root
            // decides the new state.
            if (disconnectedFlag.isRootMachine()) {
                newState = 1;
                // The error from args is read only when entering the disconnected state from
                // another state. Otherwise the listener gets the default result built from code 0.
                if (connectState != 1) {
                    ex = (ErrorInfo) args[0];
                    // Read and write GATT errors are replaced only while a current command exists
                    // whose errorCode is not 1. The replacement is the last stored result, or
                    // GATT_SUCCESS when that result has an empty code.
                    if (currentCommand != null && currentCommand.errorCode != 1) {
                        // 読み書きのGATTエラーは直前の結果に置き換える
                        if (ex.errorCode == Features.FEATURE_SIX || ex.errorCode == Features.FEATURE_THIRTY_SEVEN) {
                            ex.setCode(lastResult.isEmptyCode() ? Features.FEATURE_ZERO : lastResult.errorCode);
                        }
                    }
                }
            } else if (connectingFlag.isRootMachine()) {
                newState = 2;
            } else if (connectedFlag.isRootMachine()) {
                newState = 3;
            } else if (disconnectingFlag.isRootMachine()) {
                newState = 4;
            }

            if (oldState != newState) {
                // The values are copied into finals because the runnable runs later on the
                // handler. By then connectState may have changed again.
                final int previousState = oldState;
                final int nextState = newState;
                final ErrorInfo infoStatus = ex;

                // コールバックを呼び出し
                final ResultCallback callback = resultListener;
                Runnable runnable = new Runnable() {
                    public void run() {
                        if (callback != null) {
                            DebugLog.logVerbose("[OGSC]", logTag, "callback.onConnectStateChange", DebugLog.LogKind.M, previousState, ",", nextState, ",", 1, ",", infoStatus);
                            callback.onResult(previousState, nextState, 1, infoStatus);
                            DebugLog.logVerbose("[OGSC]", logTag, "callback.onConnectStateChange", DebugLog.LogKind.E);
                        } else {
                            DebugLog.logWarn("[OGSC]", logTag, "notifyState", DebugLog.LogKind.M, "callback is null.");
                        }
                    }
                };
                // Without a handler the notification is dropped, but connectState is still updated. The
                // change is lost, not delayed.
                if (handler != null) handler.post(runnable);
            }
            // 接続状態を変更する
            connectState = newState;
        }
    };


    // 接続パラメータを受け取り、機器定義からモデル情報とメモリマップを構築する
    public Action action = (stateMachine, args) -> {
        var logKind = app.core.DebugLog.LogKind.M;
        // 引数の数・型判定
        if (!StateMachine2.argsMatch(new Class[]{Bundle.class}, args)) return;
        // OHQパラメータ受け取り
        Bundle param = (Bundle)args[0];
        Bundle destination = deviceSettings;
        // The filter is taken against deviceSettings' own key set, so what is copied depends on
        // the keys the defaults already hold.
        destination.putAll(app.core.BundleUtils.filterKeys(param, destination.keySet()));
        // Deviceにパラメータ追加
        ((OhqBleDevice)connection).setDeviceParameter(param);
        // 定義フォルダパスの末尾をタグとして保持する
        String wlFolderPath = param.getString("wlpDefinitionFolderPath");
        if (wlFolderPath != null) {
            // Splitting with limit 0 drops trailing empty strings: "/a/b/c" and "/a/b/c/" both
            // give "c". "/" gives no elements, so pendingTag keeps its previous value.
            String[] split = wlFolderPath.split("/", 0);
            if (split.length != 0) {
                pendingTag = split[split.length - 1];
            }
        }

        // 定義フォルダまたは機器名から定義を読み込む
        if (wlFolderPath != null) {
            // A folder path takes precedence over ogscEquipmentName. Sections 0 to 3 are loaded
            // from the same source, and formatVersion falls back to 1 when section 3 has no such
            // entry.
            MemoryMapAnalyzer analyzer = memoryMapAnalyzer;
            DefinitionParser loader = new DefinitionParser();
            analyzer.userMaps = loader.loadFromFolder(wlFolderPath, 0);
            analyzer.userData = loader.loadFromFolder(wlFolderPath, 1);
            analyzer.vitalData = loader.loadFromFolder(wlFolderPath, 2);
            Bundle formatInfo = loader.loadFromFolder(wlFolderPath, 3);
            analyzer.config = formatInfo;
            analyzer.formatVersion = formatInfo.getInt("formatVersion", 1);
        } else if (param.containsKey("ogscEquipmentName")) {
            MemoryMapAnalyzer analyzer = memoryMapAnalyzer;
            String equipmentName = param.getString("ogscEquipmentName");
            app.core.DebugLog.logVerboseCaller("[OGSC]", "OGSCMemoryMapAnalyzer", logKind, equipmentName);
            DefinitionParser loader = new DefinitionParser();
            analyzer.userMaps = loader.loadFromEquipment(equipmentName, 0);
            analyzer.userData = loader.loadFromEquipment(equipmentName, 1);
            analyzer.vitalData = loader.loadFromEquipment(equipmentName, 2);
            Bundle formatInfo = loader.loadFromEquipment(equipmentName, 3);
            analyzer.config = formatInfo;
            analyzer.formatVersion = formatInfo.getInt("formatVersion", 1);
        }

        // 機器定義情報
        var parsedBundle = param.getBundle("ogscEquipmentDefinitionInfo");

        // A definition passed in the parameters wins over reading the .sys file. If neither it nor
        // a folder path is given, parsedBundle stays null and nothing below runs.
        if (parsedBundle != null && !parsedBundle.isEmpty()) {
            MemoryMapAnalyzer analyzer = memoryMapAnalyzer;
            if (!parsedBundle.isEmpty()) {
                analyzer.memoryMapRoot = parsedBundle;
            }
        } else if (wlFolderPath != null) {
            // 定義フォルダ内の .sys ファイルをセクションごとに読み込む
            parsedBundle = new Bundle();
            // An empty path is only logged. parsedBundle stays an empty Bundle rather than null,
            // so the model and memory map steps below still run against missing sections.
            if (wlFolderPath.isEmpty()) {
                app.core.DebugLog.logErrorCaller("[OGSC]", ParserPatterns.TAG, logKind, "folderPath is none.");
            } else {
                // listFiles returns null when the path is not a directory or cannot be read.
                File[] files = new File(wlFolderPath).listFiles();
                String sysFileName = null;
                if (files != null) {
                    for (File file : files) {
                        // The name only has to contain ".sys", not end with it. The first match in
                        // listing order is used, and File.listFiles does not guarantee any order.
                        if (file.isFile() && file.getName().contains(".sys")) {
                            sysFileName = file.getName();
                            break;
                        }
                    }
                }
                String sysFilePath = null;
                if (sysFileName != null) {
                    sysFilePath = new StringBuilder().append(wlFolderPath).append("/").append(sysFileName).toString();
                }
                if (sysFilePath != null && !sysFilePath.isEmpty()) {
                    BufferedReader reader = null;
                    try {
                        Bundle section = new Bundle();
                        // The .sys file is decoded as Shift_JIS.
                        reader = new BufferedReader(new InputStreamReader(new FileInputStream(sysFilePath), "SJIS"));
                        String line;
                        while ((line = reader.readLine()) != null) {
                            // コメント行
                            if (line.startsWith(";")) {
                                continue;
                            }
                            Matcher sectionMatcher = ParserPatterns.BRACKET_PATTERN.matcher(line);
                            if (sectionMatcher.find()) {
                                // Entries that come before the first section header land in a
                                // bundle that is never stored. A repeated section name replaces
                                // the earlier section.
                                section = new Bundle();
                                parsedBundle.putBundle(sectionMatcher.group(1), section);
                                continue;
                            }
                            Matcher entryMatcher = ParserPatterns.KEY_VALUE_PATTERN.matcher(line);
                            if (entryMatcher.find()) {
                                // A repeated key inside a section keeps the last value.
                                section.putString(entryMatcher.group(1), entryMatcher.group(2));
                            }
                        }
                    } catch (FileNotFoundException e) {
                        // On a read error, the sections parsed before the failure stay in
                        // parsedBundle and are still used below.
                        app.core.DebugLog.logErrorCaller("[OGSC]", ParserPatterns.TAG, logKind, "FileNotFoundException:", e.getMessage());
                    } catch (IOException e) {
                        app.core.DebugLog.logErrorCaller("[OGSC]", ParserPatterns.TAG, logKind, "IOException:", e.getMessage());
                    } finally {
                        if (reader != null) {
                            try {
                                reader.close();
                            } catch (IOException e) {
                                app.core.DebugLog.logErrorCaller("[OGSC]", ParserPatterns.TAG, logKind, "close:", e.getMessage());
                            }
                        }
                    }
                } else {
                    app.core.DebugLog.logErrorCaller("[OGSC]", ParserPatterns.TAG, logKind, "filePath is none.");
                }
            }
            MemoryMapAnalyzer analyzer = memoryMapAnalyzer;
            // An empty parse leaves any earlier memoryMapRoot in place.
            if (!parsedBundle.isEmpty()) {
                analyzer.memoryMapRoot = parsedBundle;
            }
        }

        if (parsedBundle != null) {
            var scope = DeviceSession.this.logTag;
            // deviceParam
            var paramCopy = parsedBundle.getBundle("ohq_parameter");
            Bundle deviceParam = null;
            if (paramCopy != null) {
                deviceParam = new Bundle();

                final int MTU_SIZE_UNSET = -1;
                int mtuSize = getIntSetting(paramCopy, "ohqMtuSize", MTU_SIZE_UNSET);
                // Only a positive MTU is passed on. A missing, unparsable or non-positive value
                // leaves ohqMtuSize out.
                if (mtuSize > 0) {
                    deviceParam.putInt("ohqMtuSize", mtuSize);
                }

                var usStreamingSupport = paramCopy.getString("ohqStreamingSupport");
                if (usStreamingSupport != null) {
                    // Only the exact lowercase string "true" gives true. "TRUE" or "1" give false,
                    // and an absent key adds no entry.
                    boolean value = (usStreamingSupport.equals("true"));
                    deviceParam.putBoolean("ohqStreamingSupport", value);
                }
                var usUseCheckFlag = paramCopy.getString("ohqUseCheckFlag");
                if (usUseCheckFlag != null) {
                    boolean value = (usUseCheckFlag.equals("true"));
                    deviceParam.putBoolean("ohqUseCheckFlag", value);
                }
            }
            // This second setDeviceParameter call happens whenever an ohq_parameter section
            // exists, even if none of its keys were usable and deviceParam is empty.
            if (deviceParam != null) {
                // Deviceにパラメータ追加
                ((OhqBleDevice)connection).setDeviceParameter(deviceParam);
            }

            // 定義情報のコピーを設定値に保持する
            var cpBundle = app.core.BundleUtils.deepCopy(parsedBundle);
            deviceSettings.putBundle("ogscEquipmentDefinitionInfo", cpBundle);
            // The deep copy's model and memory_map sections are replaced by the live settings and
            // extras bundles, so the copy kept in deviceSettings shows the converted values
            // written below, not the raw strings.
            cpBundle.putBundle("model", settings);
            cpBundle.putBundle("memory_map", extras);

            //region ---- model
            var modelCopy = parsedBundle.getBundle("model");
            Bundle modelInfo = new Bundle();
            // If the model section is missing, modelInfo stays empty and the merge below leaves
            // settings unchanged.
            success: {
                if (modelCopy == null) {
                    app.core.DebugLog.logErrorCaller("[OGSC]", scope, logKind, "model section is null.");
                    break success;
                }

                var wlIdSupport = modelCopy.getString("wl_id_support");
                if (wlIdSupport != null) {
                    boolean value = (wlIdSupport.equals("true"));
                    modelInfo.putBoolean("wl_id_support", value);
                }
                var firmwareUpdateSupport = modelCopy.getString("firmware_update_support");
                if (firmwareUpdateSupport != null) {
                    boolean value = (firmwareUpdateSupport.equals("true"));
                    modelInfo.putBoolean("firmware_update_support", value);
                }
                var splitVitalBlock = modelCopy.getString("split_vital_block_support");
                if (splitVitalBlock != null) {
                    boolean value = (splitVitalBlock.equals("true"));
                    modelInfo.putBoolean("split_vital_block_support", value);
                }
                var keepConnectionSupport = modelCopy.getString("keep_connection_support");
                if (keepConnectionSupport != null) {
                    boolean value = (keepConnectionSupport.equals("true"));
                    modelInfo.putBoolean("keep_connection_support", value);
                }
                var adjustUpdateTimeSupport = modelCopy.getString("adjust_updateTime_support");
                if (adjustUpdateTimeSupport != null) {
                    boolean value = (adjustUpdateTimeSupport.equals("true"));
                    modelInfo.putBoolean("adjust_updateTime_support", value);
                }

                // The numeric entries are converted only when present. Any result below zero,
                // including the -1 fallback, discards the whole model, including booleans already
                // collected, and clears settings.
                final int FRAME_LENGTH_UNSET = -1;
                // readframeLength
                if (modelCopy.getString("single_access_read_frame_length") != null) {
                    var value = getIntSetting(modelCopy, "single_access_read_frame_length", FRAME_LENGTH_UNSET);
                    if (value < 0) {
                        app.core.DebugLog.logErrorCaller("[OGSC]", scope, logKind, "value convert error.");
                        modelInfo = null;
                        break success;
                    }
                    modelInfo.putInt("single_access_read_frame_length", value);
                }
                // writeframeLength
                if (modelCopy.getString("single_access_write_frame_length") != null) {
                    var value = getIntSetting(modelCopy, "single_access_write_frame_length", FRAME_LENGTH_UNSET);
                    if (value < 0) {
                        app.core.DebugLog.logErrorCaller("[OGSC]", scope, logKind, "value convert error.");
                        modelInfo = null;
                        break success;
                    }
                    modelInfo.putInt("single_access_write_frame_length", value);
                }
                // wlcCommandSendRetryCount
                if (modelCopy.getString("ogscWlCommandSendRetryCount") != null) {
                    var value = getIntSetting(modelCopy, "ogscWlCommandSendRetryCount", FRAME_LENGTH_UNSET);
                    if (value < 0) {
                        app.core.DebugLog.logErrorCaller("[OGSC]", scope, logKind, "value convert error.");
                        modelInfo = null;
                        break success;
                    }
                    modelInfo.putInt("ogscWlCommandSendRetryCount", value);
                }
                if (modelCopy.getString("ogscConnectionCancelDelayTime") != null) {
                    var value = getIntSetting(modelCopy, "ogscConnectionCancelDelayTime", FRAME_LENGTH_UNSET);
                    if (value < 0) {
                        app.core.DebugLog.logErrorCaller("[OGSC]", scope, logKind, "value convert error.");
                        modelInfo = null;
                        break success;
                    }
                    modelInfo.putInt("ogscConnectionCancelDelayTime", value);
                }
                // WLD形式の接続タイプ
                var connectType = modelCopy.getString("connect_type");
                if (connectType != null) {
                    // The pattern is anchored to one digit on each side of the dot: "WLD1.0" maps
                    // to 3, while "WLD10" or "WLD1.10" add no connect_type at all.
                    Pattern numberPattern = Pattern.compile("^WLD[0-9]\\.[0-9]$");
                    Matcher matcher = numberPattern.matcher(connectType);
                    if (matcher.matches()) {
                        modelInfo.putInt("connect_type", 3);
                    }
                }
            }
            synchronized (settings) {
                if (modelInfo == null) {
                    settings.clear();
                } else {
                    // putAll merges, so keys absent from this definition keep the values from an
                    // earlier run.
                    settings.putAll(modelInfo);
                }
            }
            //endregion

            //region ---- memoryMap
            var memoryMapCopy = parsedBundle.getBundle("memory_map");
            Bundle extrasInfo = null;
            success: {
                // Unlike the model step, a missing memory_map section clears extras.
                if (memoryMapCopy == null) {
                    app.core.DebugLog.logErrorCaller("[OGSC]", scope, logKind, "memoryMap section is null.");
                    break success;
                }

                // Starts as a copy of the whole section, so any key not converted below stays in
                // extras as its original string.
                extrasInfo = new Bundle(memoryMapCopy);

                {   // wordSizeInBytes
                    // An absent word size falls back to 2, while zero or a negative result is
                    // rejected.
                    final int WORD_SIZE_INBYTES_UNSET = 2;
                    var wordSizeInBytes = getIntSetting(memoryMapCopy, "word_size_in_bytes", WORD_SIZE_INBYTES_UNSET);
                    if (wordSizeInBytes <= 0) {
                        app.core.DebugLog.logErrorCaller("[OGSC]", scope, logKind, "wordSizeInBytes error.");
                        extrasInfo = null;
                        break success;
                    }
                    extrasInfo.putInt("word_size_in_bytes", wordSizeInBytes);
                }
                {   // dataTypeNum
                    final int DATATYPENUM_UNSET = -1;
                    var dataTypeNum = getIntSetting(memoryMapCopy, "index_num_of_datatypes", DATATYPENUM_UNSET);
                    if (dataTypeNum < 0) {
                        app.core.DebugLog.logErrorCaller("[OGSC]", scope, logKind, "data type num error.");
                        extrasInfo = null;
                        break success;
                    }
                    extrasInfo.putInt("index_num_of_datatypes", dataTypeNum);
                }
                // blockNum
                final int BLOCKNUM_UNSET = -1;
                // With blockNum 0 the per-block size and offset loops do not run.
                var blockNum = getIntSetting(memoryMapCopy, "index_setting_info_num_of_blocks", BLOCKNUM_UNSET);
                if (blockNum < 0) {
                    app.core.DebugLog.logErrorCaller("[OGSC]", scope, logKind, "block num error.");
                    extrasInfo = null;
                    break success;
                }
                extrasInfo.putInt("index_setting_info_num_of_blocks", blockNum);
                {   // pointBlockUnsendSize
                    final int UNSENDSIZE_UNSET = -1;
                    var pointBlockUnsendSize = getIntSetting(memoryMapCopy, "index_setting_pointer_unsend_size", UNSENDSIZE_UNSET);
                    if (pointBlockUnsendSize < 0) {
                        app.core.DebugLog.logErrorCaller("[OGSC]", scope, logKind, "pointer block size error.");
                        extrasInfo = null;
                        break success;
                    }
                    extrasInfo.putInt("index_setting_pointer_unsend_size", pointBlockUnsendSize);

                    // Block 0 has no size entry of its own. Its size is taken from the pointer
                    // unsend size.
                    extrasInfo.putInt(String.format(Locale.US, "index_setting_info_block_%d_size", 0), pointBlockUnsendSize);
                }
                {   // block info
                    final int BLOCKSIZE_UNSET = -1;
                    // Every block from 1 to blockNum must have a size. For example, blockNum 3
                    // requires block_1 to block_3 sizes and, in the next loop, block_1 to block_3
                    // address offsets.
                    for (int i = 1; i <= blockNum; i++) {
                        var blockSize = getIntSetting(memoryMapCopy, String.format(Locale.US, "index_setting_info_block_%d_size", i), BLOCKSIZE_UNSET);
                        if (blockSize < 0) {
                            app.core.DebugLog.logErrorCaller("[OGSC]", scope, logKind, "block size error.");
                            extrasInfo = null;
                            break success;
                        }
                        extrasInfo.putInt(String.format(Locale.US, "index_setting_info_block_%d_size", i), blockSize);
                    }
                }
                {   // block info
                    final int OFFSET_UNSET = -1;
                    for (int i = 1; i <= blockNum; i++) {
                        var offsetValue = getIntSetting(memoryMapCopy, String.format(Locale.US, "index_setting_info_block_%d_address_offset", i), OFFSET_UNSET);
                        if (offsetValue < 0) {
                            app.core.DebugLog.logErrorCaller("[OGSC]", scope, logKind, "address offset error.");
                            extrasInfo = null;
                            break success;
                        }
                        extrasInfo.putInt(String.format(Locale.US, "index_setting_info_block_%d_address_offset", i), offsetValue);
                    }
                }

                {   // pointDataHeaderSize
                    final int HEADERSIZE_UNSET = -1;
                    var pointDataHeaderSize = getIntSetting(memoryMapCopy, "data_response_header_size", HEADERSIZE_UNSET);
                    if (pointDataHeaderSize < 0) {
                        app.core.DebugLog.logErrorCaller("[OGSC]", scope, logKind, "header size error.");
                        extrasInfo = null;
                        break success;
                    }
                    extrasInfo.putInt("data_response_header_size", pointDataHeaderSize);
                }
                {   // pointDataCheckSize
                    final int CHECKSIZE_UNSET = -1;
                    var pointDataCheckSize = getIntSetting(memoryMapCopy, "data_response_check_size", CHECKSIZE_UNSET);
                    if (pointDataCheckSize < 0) {
                        app.core.DebugLog.logErrorCaller("[OGSC]", scope, logKind, "check size error.");
                        extrasInfo = null;
                        break success;
                    }
                    extrasInfo.putInt("data_response_check_size", pointDataCheckSize);
                }
                {   // ReadIndexAddress
                    // The address is parsed as hex and read back under the raw string as the key.
                    // Values above 0x000FFFFF (1048575) are rejected.
                    var rawAddress = memoryMapCopy.get("index_setting_read_address");
                    Bundle intBundle = new Bundle();
                    var isHex = putParsedHexInt(rawAddress, intBundle);
                    var addressVal = intBundle.getInt((String) rawAddress);
                    if (addressVal > 0x000FFFFF || !isHex) {
                        app.core.DebugLog.logErrorCaller("[OGSC]", scope, logKind, "address of readIndex error.");
                        extrasInfo = null;
                        break success;
                    }
                    // Intに変換して保持
                    extrasInfo.putInt("index_setting_read_address", addressVal);
                }
                {   // WriteIndexAddress
                    var rawAddress = memoryMapCopy.get("index_setting_write_address");
                    Bundle intBundle = new Bundle();
                    var isHex = putParsedHexInt(rawAddress, intBundle);
                    var addressVal = intBundle.getInt((String) rawAddress);
                    if (addressVal > 0x000FFFFF || !isHex) {
                        app.core.DebugLog.logErrorCaller("[OGSC]", scope, logKind, "address of writeIndex error.");
                        extrasInfo = null;
                        break success;
                    }
                    // Intに変換して保持
                    extrasInfo.putInt("index_setting_write_address", addressVal);
                }
                {   // vital block info
                    // These nested loops walk five numbered lists in a fixed order:
                    // data_N_address, data_N_size, data_N_address_step, index_N_data_pointer_max
                    // and index_N_data_pointer_min.
                    buildCheck: {
                        // Each list runs from 1 up to its first missing index, and each count is
                        // independent. For example, with data_1_address, data_2_address and
                        // data_4_address, only 1 and 2 are converted, and data_4_address stays a
                        // string.
                        int index = 1;
                        while (true) {
                            // address
                            var key = String.format(Locale.US, "data_%d_address", index);
                            // アドレスが尽きたらsize以降を調べる
                            if (!memoryMapCopy.containsKey(key)) {
                                int blockIndex = 1;
                                // size
                                while (true) {
                                    key = String.format(Locale.US, "data_%d_size", blockIndex);
                                    // sizeが尽きたらstep以降を調べる
                                    if (!memoryMapCopy.containsKey(key)) {
                                        int stepIndex = 1;
                                        // step
                                        while (true) {
                                            var stepKey = String.format(Locale.US, "data_%d_address_step", stepIndex);
                                            // 以降を調べたい
                                            if (!memoryMapCopy.containsKey(stepKey)) {
                                                int maxIndex = 1;
                                                // max
                                                while (true) {
                                                    var maxKey = String.format(Locale.US, "index_%d_data_pointer_max", maxIndex);
                                                    // 以降を調べたい
                                                    if (!memoryMapCopy.containsKey(maxKey)) {
                                                        int minIndex = 1;
                                                        // min
                                                        while (true) {
                                                            var minKey = String.format(Locale.US, "index_%d_data_pointer_min", minIndex);
                                                            // 以降を調べたい
                                                            if (!memoryMapCopy.containsKey(minKey)) {
                                                                // The only normal exit from the nested loops. Any
                                                                // conversion failure leaves through break success
                                                                // instead.
                                                                break buildCheck;
                                                            }
                                                            var minVal = getIntSetting(memoryMapCopy, minKey, -1);
                                                            if (minVal < 0) {
                                                                app.core.DebugLog.logErrorCaller("[OGSC]", scope, logKind, "block[", minIndex, "]", "data pointer min of vitalBlock error.");
                                                                extrasInfo = null;
                                                                break success;
                                                            }
                                                            extrasInfo.putInt(minKey, minVal);
                                                            minIndex++;
                                                        }
                                                    }
                                                    var maxVal = getIntSetting(memoryMapCopy, maxKey, -1);
                                                    if (maxVal < 0) {
                                                        app.core.DebugLog.logErrorCaller("[OGSC]", scope, logKind, "block[", maxIndex, "]", "data pointer max of vitalBlock error.");
                                                        extrasInfo = null;
                                                        break success;
                                                    }
                                                    extrasInfo.putInt(maxKey, maxVal);
                                                    maxIndex++;
                                                }
                                            }
                                            var stepVal = getIntSetting(memoryMapCopy, stepKey, -1);
                                            if (stepVal < 0) {
                                                app.core.DebugLog.logErrorCaller("[OGSC]", scope, logKind, "block[", stepIndex, "]", "addressStep of vitalBlock error.");
                                                extrasInfo = null;
                                                break success;
                                            }
                                            extrasInfo.putInt(stepKey, stepVal);
                                            stepIndex++;
                                        }
                                    }
                                    var sizeVal = getIntSetting(memoryMapCopy, key, -1);
                                    if (sizeVal < 0) {
                                        app.core.DebugLog.logErrorCaller("[OGSC]", scope, logKind, "block[", blockIndex, "]", "size of vitalBlock error.");
                                        extrasInfo = null;
                                        break success;
                                    }
                                    extrasInfo.putInt(key, sizeVal);
                                    blockIndex++;
                                }
                            }
                            // Reached only while data_N_address exists, so key here is always the
                            // address key.
                            var rawAddress = memoryMapCopy.get(key);
                            Bundle intBundle = new Bundle();
                            var isHex = putParsedHexInt(rawAddress, intBundle);
                            var addressVal = intBundle.getInt((String) rawAddress);
                            if (addressVal > 0x000FFFFF || !isHex) {
                                app.core.DebugLog.logErrorCaller("[OGSC]", scope, logKind, "block[", index, "]", "address of vitalBlock error.");
                                extrasInfo = null;
                                break success;
                            }
                            // Intに変換して保持
                            extrasInfo.putInt(key, addressVal);
                            index++;
                        }
                    }
                }
            }

            // 本来の保持をするところに反映
            if (extrasInfo == null) {
                // Any failed check above clears the memory map entirely. On success, putAll
                // merges, so keys from an earlier definition that this one lacks remain.
                DeviceSession.this.extras.clear();
            } else {
                DeviceSession.this.extras.putAll(extrasInfo);
            }
            //endregion
        }
    };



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
            resultListener = (ResultCallback) params[3];
            cmdB = (CompletionListener) params[4];

            // set the callback of the OHQ command.
            OhqBleDevice wlTarget = (OhqBleDevice) connection;
            // Each listener is assigned under the lock that guards it on the connection, one lock
            // per listener.
            synchronized (wlTarget.wlLock) {
                wlTarget.wlCallback = DeviceSession.this.mWLResultListener;
            }

            // set the callback of the device command.
            OhqBleDevice sysTarget = (OhqBleDevice) connection;
            synchronized (sysTarget.sysLock) {
                sysTarget.sysCallback = DeviceSession.this.mSysResultListener;
            }

            // set the callback of the device state change.
            OhqBleDevice stateTarget = (OhqBleDevice) connection;
            synchronized (stateTarget.deviceStateLock) {
                stateTarget.deviceStateCallback = DeviceSession.this.mOnConnectListener;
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
            ((OhqBleDevice) connection).setDeviceParameter(bundle);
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

            ErrorInfo error = ((OhqBleDevice) connection).connect(isBackground ? 1 : 0, address, connectType, dataLength);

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

            ((OhqBleDevice) connection).cancelConnect(lastResult);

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
                ErrorInfo unexpectedError = BinaryUtils.createZeroFormat(1);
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

            BinaryUtils.bytesToHex(response);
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
                if (receiveError.errorCode == FeatureFlags.CODE_1_27) {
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
                resultError = BinaryUtils.createZeroFormat(0);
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
                    resultError = BinaryUtils.createZeroFormat(errorNumber);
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
            } else if (resultError.errorCode == FeatureFlags.CODE_3_230
                    || resultError.errorCode == FeatureFlags.CODE_3_183) {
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
                ErrorInfo unexpectedError = BinaryUtils.createZeroFormat(1);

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
                response = sysCommand.spare;
            }

            // logging the request and response for debug.
            notifyDataReceived(DeviceSession.this, sysCommand.getPayload());
            notifyDataReceived(DeviceSession.this, response);

            String m2 = logTag;

            BinaryUtils.bytesToHex(response);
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
            ErrorInfo resultError = BinaryUtils.createUint32Format(17);

            synchronized (sysCommand) {
                byte[] extra = sysCommand.spare;
                if (extra != null) {
                    // switch by result code.
                    switch (extra[1]) {
                        case 0:
                            // normal completion.
                            resultError = BinaryUtils.createUint32Format(0);
                            break;
                        case 3:
                            resultError = BinaryUtils.createUint32Format(18);
                            break;
                        case 4:
                            resultError = BinaryUtils.createUint32Format(19);
                            break;
                        case 5:
                            resultError = BinaryUtils.createUint32Format(20);
                            break;
                        case 13:
                            resultError = BinaryUtils.createUint32Format(21);
                            break;
                        case 24:
                            resultError = BinaryUtils.createUint32Format(22);
                            break;
                        case 25:
                            resultError = BinaryUtils.createUint32Format(23);
                            break;
                        default:
                            resultError = BinaryUtils.createUint32Format(17);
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
            ErrorInfo crcError = BinaryUtils.createUint32Format(0);

            synchronized (sysCommand) {
                byte[] commandData = sysCommand.payload;
                // if the command is not set, an error is assumed.
                if (commandData == null || sysCommand.spare == null) {
                    DebugLog.logErrorCaller("[OHQ]",
                            "OHQSysCommand", DebugLog.LogKind.M,
                            "commandData is null");
                    crcError = BinaryUtils.createUint32Format(11);
                } else {
                    // check the command.
                    byte[] category = new byte[]{0};
                    System.arraycopy(commandData, 0, category, 0, 1);
                    byte[] param = new byte[]{0};
                    System.arraycopy(sysCommand.payload, 1, param, 0, 1);

                    // Only category 49 with param 1 is checked. Every other command passes with a
                    // success result.
                    if (category[0] == 49 && param[0] == 1) {
                        // compare the total.
                        byte[] econ = new byte[]{0, 0};

                        // read the sum.
                        System.arraycopy(sysCommand.spare, 2, econ, 0, 2);

                        // The two bytes at extra[2..3] are read as little-endian, so 0x34, 0x12
                        // give 0x1234 (4660).
                        int readSum = BinaryUtils.readUnsignedShort(econ, ByteOrder2.LITTLE_ENDIAN);
                        // A mismatch is reported as error 24 through the response-error event.
                        if (sumParam != readSum) {
                            DebugLog.logErrorCaller("[OHQ]",
                                    "OHQSysCommand", DebugLog.LogKind.M,
                                    "CRC Error");
                            // if they do not match, an error is assumed.
                            crcError = BinaryUtils.createUint32Format(24);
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

    // Ends the session's handler thread.
    public void release() {
        if (handler != null) {
            handler.getLooper().quitSafely();
        }
    }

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
            // Only these four callbacks are cleared. resultListener, cmdB and vitalDataCallback keep
            // their values: the end of a transfer that sets the device reports to vitalDataCallback.
            stringCallback = null;
            settingCallback = null;
            callback = null;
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
            ((OhqBleDevice) connection).sendWlCommand(cmd);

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


    public Action setCallbackListener = new Action() {
        @Override
        public void perform(Object sender, Object... args) {
            // Arguments of the wrong shape are ignored, and the callback already stored is kept.
            if (!StateMachine2.argsMatch(new Class[] { StringCallback.class }, args)) {
                return;
            }

            stringCallback = (StringCallback) args[0];
        }
    };

    public DoAction checkMemoryMapListener = new DoAction() {
        @Override
        public void dispatch(DoAction.Completion completion, Object sender, Object... args) {
            DebugLog.LogKind kind = DebugLog.LogKind.M;
            String eventName = "INNER_EVT_COMMUNICATE_ERROR";
            boolean isIllegal = true;

            // memory_map確認
            if (!(memoryMapAnalyzer.userMaps.size() > 0 &&
                    memoryMapAnalyzer.userData.size() > 0 &&
                    memoryMapAnalyzer.vitalData.size() > 0 &&
                    memoryMapAnalyzer.config.size() > 0)) {
                DebugLog.logError("[OGSC]", logTag, "checkMemoryMap", kind, "memoryMap is null.");
                logWithListener(DeviceSession.this, eventName, new Object[] { BinaryUtils.createZeroFormat(12) });
            }
            // memory_map確認
            else if (extras == null || extras.isEmpty()) {
                DebugLog.logError("[OGSC]", logTag, "checkMemoryMap", kind, "deviceDefinition memory_map section is null.");
                logWithListener(DeviceSession.this, eventName, new Object[] { BinaryUtils.createZeroFormat(15) });
            }
            // model確認
            else if (settings == null || settings.isEmpty()) {
                DebugLog.logError("[OGSC]", logTag, "checkMemoryMap", kind, "deviceDefinition model section is null.");
                logWithListener(DeviceSession.this, eventName, new Object[] { BinaryUtils.createZeroFormat(12) });
            } else {
                isIllegal = false;
            }

            // awaitDone is reached only on failure. On success the completion is left untouched.
            if (isIllegal) {
                completion.awaitDone(5000L);
            }

        }
    };

    public DoAction sendAccessStartListener = new DoAction() {
        @Override
        public void dispatch(DoAction.Completion completion, Object sender, Object... args) {
            ErrorInfo result;
            CommandFrame command;

            // Both timestamps are taken before sending, so they are set even when the send fails.
            startTime = Calendar.getInstance();
            startTime3 = System.nanoTime();
            String eventName = "INNER_EVT_COMMUNICATE_ERROR";

            // ACCESS START
            command = createAccessStartCommand(DeviceSession.this);
            result = sendCommand(DeviceSession.this, command);

            if (!result.isEmptyCode()) {
                DebugLog.logError("[OGSC]", logTag, "sendAccessStart", DebugLog.LogKind.M, "fail send command.");
                logWithListener(DeviceSession.this, eventName, new Object[] { result });
                return;
            }
        }
    };

    public Action handleMemoryMapData = new Action() {
        @Override
        public void perform(Object sender, Object... args) {
            // Expects the result and the answered command. Anything else leaves commandBytes
            // unchanged.
            if (!StateMachine2.argsMatch(new Class[] { ErrorInfo.class, CommandFrame.class }, args)) {
                return;
            }

            byte[] rcvData;
            rcvData = ((CommandFrame) args[1]).getResponseBody();
            // Stored even when null. checkProductIndexListener later reads commandBytes.
            commandBytes = rcvData;
            MemoryMapAnalyzer analyzer = memoryMapAnalyzer;
            if (rcvData == null) {
                DebugLog.logErrorCaller("[OGSC]", "OGSCMemoryMapAnalyzer", DebugLog.LogKind.M, "data is null.");
            } else if (rcvData.length != 0) {
                byte[] indexData = analyzer.buffer;
                // rcvData must be at least indexData.length bytes long, or arraycopy throws. An
                // empty array is kept in commandBytes but copies nothing.
                System.arraycopy(rcvData, 0, indexData, 0, indexData.length);
            }

        }
    };

    public Action checkProductIndexListener = new Action() {
        @Override
        public void perform(Object sender, Object... args) {
            DebugLog.LogKind kind = DebugLog.LogKind.M;
            String eventName = "INNER_EVT_COMMUNICATE_ERROR";

            enabled = true;
            // CheckSumのチェック
            if (!memoryMapAnalyzer.verifyChecksum(commandBytes, 1)) {
                DebugLog.logError("[OGSC]", logTag, "checkProductIndex", kind, "checkSum error.");
                appendLogLine(commandBytes, "P");
                logWithListener(DeviceSession.this, eventName, new Object[] { BinaryUtils.createZeroFormat(10) });
                return;
            }

            if (!memoryMapAnalyzer.verifyFrameChecksums(commandBytes, 1)) {
                DebugLog.logError("[OGSC]", logTag, "checkProductIndex", kind, "SBCC error.");
                busy = true;
            }

            // lastError receives the id decoded from the response. notifyProductIndexListener
            // delivers this field as the product index.
            lastError = bytesToDeviceId(DeviceSession.this, commandBytes);

        }
    };

    public Action connectListener = new Action() {
        @Override
        public void perform(Object sender, Object... args) {
            boolean isSeqNo;

            // Marks the session as connecting. checkProductIndexListener sets enabled back to
            // true.
            enabled = false;
            // connect_type defaults to 1, so only the value 3 selects SERIAL_NO.
            isSeqNo = (settings.getInt("connect_type", 1) == 3);
            String detailKey = isSeqNo ? "SERIAL_NO" : "SYSTEM_ID";
            ParamList paramList = new ParamList(detailKey);
            ((OhqBleDevice) connection).getDeviceDetails(mGetDeviceDetailListener, paramList);
        }
    };

    public Action setDeviceIdListener = new Action() {
        @Override
        public void perform(Object sender, Object... args) {
            String getData;
            String type;

            // The key must match the one requested in connectListener, or the lookup finds nothing
            // and error 1 is raised.
            type = (settings.getInt("connect_type", 1) == 3) ? "SERIAL_NO" : "SYSTEM_ID";
            synchronized (deviceDetails) {
                getData = deviceDetails.getString(type, null);
            }

            if (getData != null) { lastError = getData; }
            else {
                DebugLog.logError("[OGSC]", logTag, "setDeviceID", DebugLog.LogKind.M, "deviceID is null.");
                logWithListener(DeviceSession.this, "INNER_EVT_COMMUNICATE_ERROR", new Object[] { BinaryUtils.createZeroFormat(1) });
            }
        }
    };

    public Action notifyProductIndexListener = new Action() {
        @Override
        public void perform(Object sender, Object... args) {
            // Values are captured when the post is made, so later changes to these fields do not
            // alter what the callback receives.
            final StringCallback callback = stringCallback;
            final String productIndex = lastError;
            final ErrorInfo error = lastResult;

            Runnable onGetModelInfo = new Runnable() {
                @Override
                public void run() {
                    if (callback != null) {
                        DebugLog.logVerbose("[OGSC]", logTag, "callback.onGetProductIndex", DebugLog.LogKind.S, new Object[] { productIndex, ",", error });
                        callback.deliver(productIndex, error);
                        DebugLog.logVerbose("[OGSC]", logTag, "callback.onGetProductIndex", DebugLog.LogKind.E, new Object[0]);
                    } else {
                        DebugLog.logWarn("[OGSC]", logTag, "onGetSerialID", DebugLog.LogKind.M, "callback is null.");
                    }
                }
            };

            // With no handler, nothing is delivered.
            if (handler != null) {
                handler.post(onGetModelInfo);
            }
        }
    };

    public Action notifyIgnoreErrorListener = new Action() {
        @Override
        public void perform(Object sender, Object... args) {
            Object getData = args[0];
            ErrorInfo result;
            final ErrorInfo error;

            if (getData == null || !(getData instanceof ErrorInfo)) { return; }
            else { result = (ErrorInfo) args[0]; }

            error = result;

            Runnable onGetModelInfo;
            // Only one callback is told, in fixed priority: product index, then setting, then
            // vital data. When none is set, nothing is posted.
            if (stringCallback != null) {
                final StringCallback callback = stringCallback;
                onGetModelInfo = new Runnable() {
                    @Override
                    public void run() {
                        DebugLog.logVerbose("[OGSC]", logTag, "notifyIgnoreError:callback.onGetProductIndex", DebugLog.LogKind.S,
                                             new Object[] { "null,", error });

                        callback.deliver(null, error);

                        DebugLog.logVerbose("[OGSC]", logTag, "notifyIgnoreError:callback.onGetProductIndex", DebugLog.LogKind.E);
                    }
                };

            } else if (settingCallback != null) {
                final BundleCallback callback = settingCallback;

                onGetModelInfo = new Runnable() {
                    @Override
                    public void run() {
                        DebugLog.logVerbose("[OGSC]", logTag, "notifyIgnoreError:callback.onGetDeviceSetting", DebugLog.LogKind.S,
                                             new Object[] { "null,", error });

                        callback.deliver(null, error);

                        DebugLog.logVerbose("[OGSC]", logTag, "notifyIgnoreError:callback.onGetDeviceSetting", DebugLog.LogKind.E);
                    }
                };

            } else if (vitalDataCallback != null) {
                final FilterCallback callback = vitalDataCallback;

                onGetModelInfo = new Runnable() {
                    @Override
                    public void run() {
                        DebugLog.logVerbose("[OGSC]", logTag, "notifyIgnoreError:callback.onGetVitalDataCompleted", DebugLog.LogKind.S,
                                             new Object[] { "null,false,", error });

                        // The vital data callback gets null data, false and the error.
                        callback.filter(null, null, false, error);

                        DebugLog.logVerbose("[OGSC]", logTag, "notifyIgnoreError:callback.onGetVitalDataCompleted", DebugLog.LogKind.E);
                    }
                };
            } else {
                return;
            }

            if (handler != null) {
                handler.post(onGetModelInfo);
            }
        }
    };

    public Action setSettingCallbackListener = new Action() {
        @Override
        public void perform(Object sender, Object... args) {
            // Arguments of the wrong shape are ignored, and the callback already stored is kept.
            if (!StateMachine2.argsMatch(new Class[] { BundleCallback.class }, args)) {
                return;
            }
            settingCallback = (BundleCallback) args[0];
        }
    };

    public Action resetReadStateListener = new Action() {
        @Override
        public void perform(Object sender, Object... args) {
            // Clears the read accumulators so that storeReadIndexListener starts from an empty
            // byte array.
            responseBytes = new byte[0];
            pendingBundle = new Bundle();
        }
    };

    /**
     * Reads the index area block by block, packing as many whole blocks into one frame as
     * dataLimit allows. For example, with dataLimit 100, blocks of 40, 40 and 40 bytes and no
     * initial unsent size, the first pass requests 80 bytes and the second requests 40.
     */
    public DoAction readIndexListener = new DoAction() {
        @Override
        public void dispatch(DoAction.Completion completion, Object sender, Object... args) {
            DebugLog.LogKind kind = DebugLog.LogKind.M;
            String eventName = "INNER_EVT_COMMUNICATE_ERROR";
            int dataLimit = getFrameDataLength(DeviceSession.this, true, extras);
            int wordSizeInBytes = extras.getInt("word_size_in_bytes");
            // This guard keeps the word-offset division below from dividing by zero.
            if (wordSizeInBytes <= 0) {
                DebugLog.logError("[OGSC]", logTag, "readReadIndex", kind, "wordSizeInBytes is illegal.");
                logWithListener(DeviceSession.this, eventName, new Object[] { BinaryUtils.createZeroFormat(13) });
                return;
            }

            int totalRequested;
            int blockCount = extras.getInt("index_setting_info_num_of_blocks");
            int idx = 1;
            int read_address = extras.getInt("index_setting_read_address");
            // The pending size from extras is sent together with the first group of blocks, then
            // cleared at the end of each pass.
            int unsend_size = extras.getInt("index_setting_pointer_unsend_size");
            int read_offset = 0;

            // Completion is only checked between groups, so every frame of a group already started
            // is still sent.
            while (!completion.isDone() && idx <= blockCount) {
                // Gather as many whole blocks as fit into one frame
                if ( (unsend_size + getBlockSize(DeviceSession.this, idx)) <= dataLimit){
                    while( (unsend_size + getBlockSize(DeviceSession.this, idx)) <= dataLimit) {
                        unsend_size += getBlockSize(DeviceSession.this, idx);
                        // Stop before getBlockSize is asked for an index past blockCount.
                        if(blockCount < ++idx){
                            break;
                        }
                    }
                } else if(unsend_size == 0){
                    unsend_size += getBlockSize(DeviceSession.this, idx);
                    idx++;
                }

                String read_address_str = Integer.toHexString(read_address + read_offset);

                int totalRead = unsend_size;
                int maxFrameSize = dataLimit;

                while (totalRead > 0) {
                    if (totalRead <= maxFrameSize) {
                        totalRequested = totalRead;

                    } else {
                        totalRequested = maxFrameSize;
                    }
                    CommandFrame cmd = createReadCommand(DeviceSession.this, read_address + read_offset, totalRequested);
                    ErrorInfo error = sendCommand(DeviceSession.this, cmd);

                    if (!error.isEmptyCode()) {
                        DebugLog.logError("[OGSC]", logTag, "readReadIndex", kind, "fail send command.");
                        logWithListener(DeviceSession.this, eventName, new Object[] { error });
                        return;
                    }

                    // The read address advances in words, not bytes
                    read_offset = (totalRequested / wordSizeInBytes) + read_offset;
                    totalRead = totalRead - totalRequested;
                }

                unsend_size = 0;
            }

        }
    };

    public Action storeReadIndexListener = new Action() {
        @Override
        public void perform(Object sender, Object... args) {
            DebugLog.LogKind kind = DebugLog.LogKind.M;
            String eventName = "INNER_EVT_COMMUNICATE_ERROR";
            CommandFrame command;
            byte[] body;
            // Expects the result and the answered command. Anything else leaves responseBytes
            // unchanged.
            if (!StateMachine2.argsMatch(new Class[] { ErrorInfo.class, CommandFrame.class }, args)) { return; }
            else {
                command = (CommandFrame) args[1];
                body = command.getResponseBody();
            }

            byte[] bodyIndex = body;
            if (bodyIndex == null) {
                DebugLog.logError("[OGSC]", logTag, "storeReadIndex", kind, "response data is null.");
                logWithListener(DeviceSession.this, eventName, new Object[] { BinaryUtils.createZeroFormat(13) });
                return;
            }
            byte[] com;
            String errorMessage;
            errorMessage = "fail join command.";
            // responseBytes must already be an array, as set by resetReadStateListener. A null
            // value throws here before the try block is reached.
            com = new byte[responseBytes.length + bodyIndex.length];

            try {
                System.arraycopy(responseBytes, 0, com, 0, responseBytes.length);
                // Each response body is appended after the bytes collected so far, so replies must
                // arrive in the order the reads were sent.
                System.arraycopy(bodyIndex, 0, com, responseBytes.length, bodyIndex.length);
            }
            catch (ArrayIndexOutOfBoundsException e) {
                DebugLog.logError("[OGSC]", logTag, "storeReadIndex", kind, errorMessage);
                logWithListener(DeviceSession.this, eventName, new Object[] { BinaryUtils.createZeroFormat(13) });
                return;
            }

            responseBytes = com;
        }
    };



    public Action readIndexCallback                     = new Action() {

        @Override
        public void perform(Object sender, Object... args) {
            String methodName       = logTag;

            // Byte order is swapped in place on the shared field, so later steps here and
            // parseUserMaps all see the swapped bytes. A null result aborts with error 13 before
            // any memory-map check.
            responseBytes = swapDataBytes(DeviceSession.this, responseBytes);
            byte[] data = responseBytes;
            if (data == null) {
                DebugLog.logError("[OGSC]", logTag, "parseReadIndex", DebugLog.LogKind.M, "reverse data error.");
                logWithListener(DeviceSession.this, "INNER_EVT_COMMUNICATE_ERROR", new Object[]{BinaryUtils.createZeroFormat(13)});
                return;
            }

            // Validates the read index against the memory map
            MemoryMapAnalyzer analyzer = memoryMapAnalyzer;
            ErrorInfo result = BinaryUtils.createZeroFormat(0);
            Bundle memoryMap = analyzer.getMemoryMap();
            // The label "check" ends validation with the result already set: it stays code 0 on
            // success or is set to 12 just before a break. The inner label "fail" exits with
            // errorCode set, and that code becomes the result at the end.
            check:
            {
                if (memoryMap == null) {
                    DebugLog.logErrorCaller("[OGSC]", "OGSCMemoryMapAnalyzer", DebugLog.LogKind.M, "memory map is null.");
                    result = BinaryUtils.createZeroFormat(15);
                } else {
                    // Every count, size and offset is read with -1 as the default, so a missing
                    // key and a negative value fail the same way.
                    int blockCount = analyzer.readIntSetting(memoryMap, "index_setting_info_num_of_blocks", -1);
                    if (blockCount < 0) {
                        DebugLog.logErrorCaller("[OGSC]", "OGSCMemoryMapAnalyzer", DebugLog.LogKind.M, "block num error.");
                        result = BinaryUtils.createZeroFormat(12);
                    } else {
                        int unsendSize = analyzer.readIntSetting(memoryMap, "index_setting_pointer_unsend_size", -1);
                        if (unsendSize >= 0) {
                            // When the map has no word size, 2 bytes per word is used.
                            int wordSize = analyzer.readIntSetting(memoryMap, "word_size_in_bytes", 2);
                            // The block whose number equals the block count is the last one. Its
                            // offset and size set the expected total length.
                            int lastBlockSize = analyzer.readIntSetting(memoryMap,
                                    String.format(Locale.US, "index_setting_info_block_%d_size", (long) blockCount), -1);
                            if (lastBlockSize < 0) {
                                DebugLog.logErrorCaller("[OGSC]", "OGSCMemoryMapAnalyzer", DebugLog.LogKind.M, "block size error.");
                                result = BinaryUtils.createZeroFormat(12);
                            } else {
                                int lastBlockOffset = analyzer.readIntSetting(memoryMap,
                                        String.format(Locale.US, "index_setting_info_block_%d_address_offset", (long) blockCount), -1);
                                int errorCode;
                                fail:
                                {
                                    if (lastBlockOffset < 0) {
                                        DebugLog.logErrorCaller("[OGSC]", "OGSCMemoryMapAnalyzer", DebugLog.LogKind.M,
                                                "address offset error.");
                                        errorCode = 12;
                                    } else if (lastBlockOffset * wordSize + lastBlockSize + unsendSize != data.length) {
                                        DebugLog.logErrorCaller("[OGSC]", "OGSCMemoryMapAnalyzer", DebugLog.LogKind.M,
                                                "read index size error: indexSize", " != ", data.length);
                                        errorCode = 9;
                                    } else {
                                        int pointerUnsendSize = analyzer.readIntSetting(memoryMap, "index_setting_pointer_unsend_size", -1);
                                        if (pointerUnsendSize >= 0) {
                                            // readIndex keeps the unmasked bytes for the block
                                            // checksums. maskedIndex is a separate clone, so the
                                            // bit layouts below never change the bytes that are
                                            // verified.
                                            byte[] readIndex = new byte[data.length];
                                            System.arraycopy(data, 0, readIndex, 0, data.length);
                                            ArrayList<Integer> ignoreCheckSumBlocks = analyzer.config.getIntegerArrayList("ignoreCheckSumBlocks");
                                            byte[] maskedIndex = (byte[]) data.clone();

                                            // A missing map or a bad layout or offset in these
                                            // masking passes is only logged. Validation continues
                                            // with whatever masking was applied.
                                            Bundle pointerMap = analyzer.getMemoryMap();
                                            if (pointerMap == null) {
                                                DebugLog.logErrorCaller("[OGSC]", "OGSCMemoryMapAnalyzer", DebugLog.LogKind.M,
                                                        "memorymap error.");
                                            } else {
                                                int count = analyzer.countIndexes("index_%d_data_pointer_byte_offset_in_read");
                                                // Index numbers start at 1, and the loop runs up to
                                                // the number of index keys found in the map.
                                                for (int index = 1; index <= count; index++) {
                                                    String layoutKey = String.format(Locale.US,
                                                            "index_%d_data_pointer_bit_layout", (long) index);
                                                    String layout = pointerMap.getString(layoutKey);
                                                    if (layout == null) {
                                                        DebugLog.logErrorCaller("[OGSC]", "OGSCMemoryMapAnalyzer", DebugLog.LogKind.M,
                                                                "data pointer bit layout error: ", layoutKey);
                                                    } else {
                                                        String offsetKey = String.format(Locale.US,
                                                                "index_%d_data_pointer_byte_offset_in_read", (long) index);
                                                        int offset = analyzer.readIntSetting(pointerMap, offsetKey, -1);
                                                        if (offset < 0) {
                                                            DebugLog.logErrorCaller("[OGSC]", "OGSCMemoryMapAnalyzer", DebugLog.LogKind.M,
                                                                    "address error: ", offsetKey);
                                                        } else {
                                                            analyzer.checkParity(layout, offset, maskedIndex);
                                                        }
                                                    }
                                                }
                                            }

                                            Bundle unsendMap = analyzer.getMemoryMap();
                                            if (unsendMap == null) {
                                                DebugLog.logErrorCaller("[OGSC]", "OGSCMemoryMapAnalyzer", DebugLog.LogKind.M,
                                                        "memorymap error.");
                                            } else {
                                                int count = analyzer.countIndexes("index_%d_num_of_unsend_byte_offset_in_read");
                                                for (int index = 1; index <= count; index++) {
                                                    String layoutKey = String.format(Locale.US,
                                                            "index_%d_num_of_unsend_bit_layout", (long) index);
                                                    String layout = unsendMap.getString(layoutKey);
                                                    if (layout == null) {
                                                        DebugLog.logErrorCaller("[OGSC]", "OGSCMemoryMapAnalyzer", DebugLog.LogKind.M,
                                                                "data pointer bit layout error: ", layoutKey);
                                                    } else {
                                                        String offsetKey = String.format(Locale.US,
                                                                "index_%d_num_of_unsend_byte_offset_in_read", (long) index);
                                                        int offset = analyzer.readIntSetting(unsendMap, offsetKey, -1);
                                                        if (offset < 0) {
                                                            DebugLog.logErrorCaller("[OGSC]", "OGSCMemoryMapAnalyzer", DebugLog.LogKind.M,
                                                                    "address error: ", offsetKey);
                                                        } else {
                                                            analyzer.checkParity(layout, offset, maskedIndex);
                                                        }
                                                    }
                                                }
                                            }

                                            // Only in masked pointer mode is the hex of the first
                                            // unsend-size bytes of the masked copy stored. A size
                                            // of -1 is logged and leaves maskedPointers unchanged.
                                            if (analyzer.errorCount > 0) {
                                                Bundle blockMap = analyzer.getMemoryMap();
                                                if (blockMap == null) {
                                                    DebugLog.logErrorCaller("[OGSC]", "OGSCMemoryMapAnalyzer", DebugLog.LogKind.M,
                                                            "memorymap error.");
                                                } else {
                                                    int blockSize = analyzer.readIntSetting(blockMap, "index_setting_pointer_unsend_size", -1);
                                                    if (blockSize == -1) {
                                                        DebugLog.logErrorCaller("[OGSC]", "OGSCMemoryMapAnalyzer", DebugLog.LogKind.M,
                                                                "read index block size error.");
                                                    } else {
                                                        byte[] pointerBytes = new byte[blockSize];
                                                        System.arraycopy(maskedIndex, 0, pointerBytes, 0, blockSize);
                                                        analyzer.tag = BinaryUtils.bytesToHex(pointerBytes);
                                                    }
                                                }
                                            }

                                            boolean coefficientError = false;
                                            // Blocks run from 1 up to one before the block count.
                                            // The last block is covered only by the total length
                                            // check above, not by a checksum.
                                            for (int block = 1; block < blockCount; block++) {
                                                int offset = analyzer.readIntSetting(memoryMap,
                                                        String.format(Locale.US,
                                                        "index_setting_info_block_%d_address_offset", (long) block), -1);
                                                if (offset < 0) {
                                                    DebugLog.logErrorCaller("[OGSC]", "OGSCMemoryMapAnalyzer", DebugLog.LogKind.M,
                                                            "addressOffset error.");
                                                    result = BinaryUtils.createZeroFormat(12);
                                                    break check;
                                                }
                                                // Each block starts after the pointer and unsend
                                                // area: offset in words times word size, plus the
                                                // unsend size.
                                                int start = offset * wordSize + pointerUnsendSize;
                                                int size = analyzer.readIntSetting(memoryMap,
                                                        String.format(Locale.US, "index_setting_info_block_%d_size", (long) block), -1);
                                                if (size < 0) {
                                                    DebugLog.logErrorCaller("[OGSC]", "OGSCMemoryMapAnalyzer", DebugLog.LogKind.M,
                                                            "size error.");
                                                    result = BinaryUtils.createZeroFormat(12);
                                                    break check;
                                                }
                                                byte[] blockBytes = new byte[size];
                                                System.arraycopy(readIndex, start, blockBytes, 0, size);
                                                // A block is skipped only when it is in
                                                // ignoreCheckSumBlocks and its first two bytes are
                                                // both 0xFF. Any other content in an ignored block
                                                // is still checked.
                                                boolean ignored = ignoreCheckSumBlocks != null && ignoreCheckSumBlocks.contains(block);
                                                // Ignored blocks filled with 0xFF skip the checks
                                                if (!ignored || (blockBytes[0] & 0xff) != 255 || (blockBytes[1] & 0xff) != 255) {
                                                    // The first checksum failure stops the scan with
                                                    // error 10. A coefficient failure is only recorded,
                                                    // so later blocks are still checksummed.
                                                    if (!analyzer.verifyChecksum(blockBytes, 1)) {
                                                        DebugLog.logErrorCaller("[OGSC]", "OGSCMemoryMapAnalyzer", DebugLog.LogKind.M,
                                                                "check sum error.");
                                                        errorCode = 10;
                                                        break fail;
                                                    }
                                                    if (!analyzer.verifyFrameChecksums(blockBytes, 1)) {
                                                        coefficientError = true;
                                                    }
                                                }
                                            }
                                            // Coefficient failures turn into error 17 only after
                                            // every block has passed its checksum.
                                            if (!coefficientError) {
                                                break check;
                                            }
                                            errorCode = 17;
                                        } else {
                                            DebugLog.logErrorCaller("[OGSC]", "OGSCMemoryMapAnalyzer", DebugLog.LogKind.M,
                                                    "unsendSize error.");
                                            errorCode = 12;
                                        }
                                    }
                                }
                                result = BinaryUtils.createZeroFormat(errorCode);
                            }
                        } else {
                            DebugLog.logErrorCaller("[OGSC]", "OGSCMemoryMapAnalyzer", DebugLog.LogKind.M, "pointer unsend size error.");
                            result = BinaryUtils.createZeroFormat(12);
                        }
                    }
                }
            }

            // For a checksum failure the raw response is written to the log before the error is
            // reported.
            if (result.errorCode == 10L) {

                appendLogLine(responseBytes, "R");

            }

            // Error 17 does not abort. It sets busy, and the user maps are still parsed below.
            // Every other nonzero code raises a communicate error, and pendingBundle is left as it
            // was.
            if (result.errorCode == 17L) {
                busy = true;
            } else if (!result.isEmptyCode()) {

                DebugLog.logError("[OGSC]", logTag, "parseReadIndex", DebugLog.LogKind.M, "check readIndex error.");
                logWithListener(DeviceSession.this, "INNER_EVT_COMMUNICATE_ERROR", new Object[]{result});
                return ;
            }

            // The analyzer field is used again here rather than the local copy. Both refer to the
            // same analyzer.
            Bundle userMaps = memoryMapAnalyzer.parseUserMaps(responseBytes);
            pendingBundle = buildResponseBundle(userMaps);

        }
    };

    public Action getDeviceSettingCallback              = new Action() {
        @Override
        public void perform(Object sender, Object... args) {
            String methodName = logTag;

            final BundleCallback callback   = settingCallback;
            // Callback, data and result are captured when perform runs. The deep copy keeps later
            // changes to pendingBundle out of the bundle that is delivered.
            final Bundle data               = pendingBundle != null ? BundleUtils.deepCopy(pendingBundle) : null;
            final ErrorInfo result = lastResult;

            Runnable runnable = new Runnable() {
                @Override
                public void run() {
                    if (callback != null) {
                        DebugLog.logVerbose("[OGSC]", logTag, "callback.onGetDeviceSetting", DebugLog.LogKind.S, result);
                        callback.deliver(data, result);
                        DebugLog.logVerbose("[OGSC]", logTag, "callback.onGetDeviceSetting", DebugLog.LogKind.E);
                    } else {
                        DebugLog.logWarn("[OGSC]", logTag, "onGetDeviceSetting", DebugLog.LogKind.M, "callback is null.");
                    }
                }
            };

            // The callback runs on the handler's thread, not the caller's. With no handler,
            // nothing is posted and the callback is never invoked.
            if (handler != null) {
                handler.post(runnable);
            }

        }
    };

    public Action setupCallback                         = new Action() {

        @Override
        public void perform(Object sender, Object... args) {

            String methodName                   = logTag;
            Class<?>[] paramTypes               = { ArrayList.class, Bundle.class, BundleHandler.class, FilterCallback.class, Boolean.class };

            // Arguments must be, in order: ArrayList, Bundle, BundleHandler, FilterCallback and
            // Boolean. On a mismatch the method returns and the earlier settings stay in place.
            if (!StateMachine2.argsMatch(paramTypes, args)) {
                return ;
            }

            blockIds                    = (ArrayList<Integer>) args[0];
            cachedBundle                = (Bundle) args[1];
            callback                    = (BundleHandler) args[2];
            vitalDataCallback           = (FilterCallback) args[3];
            active                      = (Boolean) args[4];
            // Every new setup starts the retry count again from zero.
            retryCount                  = 0;

        }
    };

    public Action nextUnsentUserCallback                = new Action() {
        @Override
        public void perform(Object sender, Object... args) {
            String methodName       = logTag;

            // Takes the oldest pending user. The list must not be empty, because remove(0) throws
            // on an empty list.
            int vitalUserId             = pendingIdsA.remove(0);

            // A new list replaces the old one, so only this user's indexes are collected.
            failedIds               = new ArrayList<>();

            ArrayList<Integer> vitalDataIDs             = memoryMapAnalyzer.getVitalIndexesForUser(vitalUserId);
            // Indexes that need no transfer are skipped.
            for (int vitalDataID : vitalDataIDs) {

                boolean vitalDataFlag = isIndexTransferNeeded(DeviceSession.this, vitalDataID);
                if (!vitalDataFlag) {
                    continue;
                }

                ArrayList<Integer> parentIDs                    = memoryMapAnalyzer.getDependentIndexes(vitalDataID);

                if (!parentIDs.isEmpty()) {
                    // Dependent indexes are added before the index itself, so they come first in
                    // the list. An index shared by several data IDs can appear more than once.
                    failedIds.addAll(parentIDs);
                }

                failedIds.add(vitalDataID);

            }

        }
    };

    public Action createUnsentUserIdsCallback           = new Action() {

        @Override
        public void perform(Object sender, Object... args) {
            String methodName                   = logTag;

            StringBuffer buffer = new StringBuffer();
            buffer.append("{");
            for (Integer userId : blockIds) {
                buffer.append(userId.toString());
                buffer.append(",");
            }
            buffer.append("}");

            DebugLog.logAlways("[OGSC]", logTag, "createUnsentUserIDs", DebugLog.LogKind.M, "get vital user : ", buffer);

            //---------------------------------------------------------------------------------
            // Start log
            for (int index = 1; index <= 5; index++) {

                // Logs the unsent counts for indexes 1 to 5 and stops at the first negative count.
                // This is logging only and changes no state.
                int numberOfUnsend = getRemainingCount(index, responseBytes);
                if (numberOfUnsend < 0) {
                    break;
                }

                DebugLog.logAlways("[OGSC]", logTag, "createUnsentUserIDs", DebugLog.LogKind.M, "unSend data : vitalDataIndexID[", index, "] = ", numberOfUnsend);
            }
            // End startLog
            // ---------------------------------------------------------------------------------

            for (int userIndex : blockIds) {
                ArrayList<Integer> vitalDataIDs         = memoryMapAnalyzer.getVitalIndexesForUser(userIndex);

                for (int vitalDataIndex : vitalDataIDs) {
                    boolean isVitalData     = isIndexTransferNeeded(DeviceSession.this, vitalDataIndex);
                    if (isVitalData) {
                        pendingIdsA.add(userIndex);
                        break;
                    }
                }

            }

        }
    };



    public DoAction makeCommandsTask = new DoAction() {

        @Override
        public void dispatch(DoAction.Completion completion, Object source, Object... args) {
            // get read size from memory map
            String MethodName = "makeMeasurementCommands";
            Bundle bundle = null;
            DebugLog.LogKind kind = DebugLog.LogKind.M;
            String tag = logTag;
            sentCommands.clear();
            // Takes the next index from the queue; an empty failedIds throws here. storeTask keys
            // its results by this value, so stores must finish before the next call.
            currentIndex = failedIds.remove(0);

            // get values
            bundle = DeviceSession.this.extras;

            int unSendPointer = 0, dataPointer = 0, nextReadStartAddress = 0;
            int startAddress = 0, endAddress = 0, readStartAddress = 0, readEndAddress = 0, endBlockAddress = 0;

            // ワードサイズ取得
            int wordSizeInByte = bundle.getInt("word_size_in_bytes");
            // Must precede the division by wordSizeInByte below, which would otherwise divide by
            // zero.
            if (wordSizeInByte <= 0) {
                // pattern 1. error log and return.
                DebugLog.logError("[OGSC]", logTag, MethodName, kind, "wordSizeInBytes is illegal.");
                DeviceSession.logWithListener(DeviceSession.this, "INNER_EVT_COMMUNICATE_ERROR",
                        new Object[]{BinaryUtils.createZeroFormat(12)});
                return;
            }

            int startAddressFixedString = bundle.getInt(String.format(Locale.US,
                    "data_%d_address", currentIndex));
            int addressStep = bundle.getInt(String.format(Locale.US,
                    "data_%d_address_step", currentIndex));
            int blocksize = bundle.getInt(String.format(Locale.US,
                    "data_%d_size", currentIndex)) / wordSizeInByte;
            int blocknum = bundle.getInt(String.format(Locale.US,
                    "index_%d_data_pointer_max", currentIndex));
            int blocknumregist = bundle.getInt(String.format(Locale.US,
                    "index_%d_data_pointer_min", currentIndex));

            //データポインタ取得
            dataPointer = memoryMapAnalyzer.getLatestPointer(currentIndex, responseBytes);
            unSendPointer = computeNextPointer(currentIndex);

            DeviceSession self = DeviceSession.this;
            int dataResponseHeaderSize = self.extras.getInt("data_response_header_size");

            // gen data shift size
            int dataShiftSizeInByte = (addressStep - blocksize);

            int dataResponseCheckSize = self.extras.getInt("data_response_check_size");

            // 取得サイズ：送信可能長とフレーム長の小さい方からヘッダ・チェックサイズを除く
            int maxReadingSize = Math.min(((OhqBleDevice) self.connection).getMaxWriteLength(),
                    self.settings.getInt("single_access_read_frame_length"));
            maxReadingSize -= (dataResponseHeaderSize + dataResponseCheckSize);
            // A missing key reads as false, so rounding applies by default.
            if (true != self.settings.getBoolean("split_vital_block_support")) {
                int vitalBlock = self.extras.getInt(String.format(Locale.US, "data_%d_size",
                        currentIndex));
                if (vitalBlock <= 0) {
                    maxReadingSize = -1;
                } else {
                    // Rounds down to whole blocks, e.g. 190 - 190 % 16 = 176.
                    maxReadingSize -= (maxReadingSize % vitalBlock);
                }
            }

            // Bytes to words, e.g. 176 / 2 = 88. Loop addresses and sizes are in words; only the
            // command gets a byte length.
            int blockAreaReqSize = maxReadingSize / wordSizeInByte;
            int readRequestSize = blockAreaReqSize;

            tag = logTag;
            if (0 > dataPointer || 0 > unSendPointer || 0 >= readRequestSize) {
                // pattern 2 : error log and return
                DebugLog.logError("[OGSC]", tag, MethodName, kind, "data pointer error.", " dataPointer:",
                        dataPointer, " ,unSendPointer:", unSendPointer, " ,maxReadSize:", readRequestSize);
                DeviceSession.logWithListener(DeviceSession.this, "INNER_EVT_COMMUNICATE_ERROR",
                        new Object[]{BinaryUtils.createZeroFormat(12)});
                return;
            }

            // アドレスデータ設定
            startAddress = (blocknumregist * addressStep) + startAddressFixedString;
            endAddress = (blocknum + 1) * addressStep + startAddressFixedString;
            readStartAddress = (unSendPointer * addressStep) + startAddressFixedString;
            readEndAddress = (dataPointer + 1) * addressStep + startAddressFixedString;
            endBlockAddress = readStartAddress + blocksize;

            // create commandbuffer list
            if (startAddress > 0xFFFFF || endAddress > 0xFFFFF
                    || readEndAddress > 0xFFFFF || readStartAddress > 0xFFFFF
                    || endBlockAddress > 0xFFFFF) {
                DebugLog.logError("[OGSC]", tag, MethodName, kind, "address data error.", " startAddress:",
                        startAddress, " ,endAddress:", endAddress, " ,readStartAddress:", readStartAddress,
                        " ,readEndAddress:", readEndAddress, " ,endBlockAddress:", endBlockAddress);
                DeviceSession.logWithListener(DeviceSession.this, "INNER_EVT_COMMUNICATE_ERROR",
                        new Object[]{BinaryUtils.createZeroFormat(12)});
                return;
            }

            ArrayList<CommandFrame> buffer = new ArrayList<CommandFrame>();
            // Splits the range from readStartAddress up to readEndAddress into chunks of at most
            // readRequestSize words. When readStartAddress is not below readEndAddress, the range
            // wraps: it reads up to endAddress, then continues from startAddress. If the two start
            // out equal, the whole ring is read.
            while (false == completion.isDone()) {
                int readAreaSize = 0;
                nextReadStartAddress = (readStartAddress + readRequestSize);
                if (readStartAddress < readEndAddress) {
                    if (nextReadStartAddress < readEndAddress) {
                        readAreaSize = readRequestSize;
                    } else {
                        readAreaSize = readEndAddress - readStartAddress;
                        nextReadStartAddress = readEndAddress;
                    }
                } else {
                    if (nextReadStartAddress < endAddress) {
                        readAreaSize = readRequestSize;
                    } else {
                        readAreaSize = endAddress - readStartAddress;
                        nextReadStartAddress = startAddress;
                    }
                }

                // ブロック境界判定
                if ((0 < dataShiftSizeInByte) && (endBlockAddress <= readStartAddress + readAreaSize)) {
                    readAreaSize = endBlockAddress - readStartAddress;
                    if ((readStartAddress + readAreaSize + dataShiftSizeInByte) < endAddress) {
                        nextReadStartAddress = readStartAddress + readAreaSize + dataShiftSizeInByte;
                        endBlockAddress = endBlockAddress + addressStep;
                    } else {
                        nextReadStartAddress = startAddress;
                        endBlockAddress = startAddress + blocksize;
                    }
                    // 一周(or 僅か)してしまった場合
                    if (readStartAddress < readEndAddress && readEndAddress <= (readStartAddress + readAreaSize + dataShiftSizeInByte)) {
                        nextReadStartAddress = readEndAddress;
                    }
                }

                // create command
                {
                    CommandFrame readcommand = DeviceSession.createReadCommand(DeviceSession.this, readStartAddress,
                            readAreaSize * wordSizeInByte);
                    if (null == readcommand) {
                        DebugLog.logError("[OGSC]", logTag, MethodName, kind, "fail create command.");
                        DeviceSession.logWithListener(DeviceSession.this,
                                "INNER_EVT_COMMUNICATE_ERROR",
                                new Object[]{BinaryUtils.createZeroFormat(13)});
                        return;
                    }
                    buffer.add(readcommand);
                }

                // end check
                if (nextReadStartAddress == readEndAddress) {
                    break;
                }

                // Checked again after each advance, since nextReadStartAddress and endBlockAddress
                // move inside the loop.
                if (nextReadStartAddress > 0xFFFFF || endBlockAddress > 0xFFFFF) {
                    // pattern 4 error log and return
                    DebugLog.logError("[OGSC]", logTag, MethodName, kind, "address data error.",
                            " nextReadStartAddress:", nextReadStartAddress, " ,endBlockAddress:", endBlockAddress);
                    DeviceSession.logWithListener(DeviceSession.this,
                            "INNER_EVT_COMMUNICATE_ERROR",
                            new Object[]{BinaryUtils.createZeroFormat(12)});
                    return;
                }

                readStartAddress = nextReadStartAddress;
            }

            // Responses are prepended when not active. Sending in reverse order therefore gives
            // the same byte order as forward sending with append, provided responses are stored in
            // send order.
            if (!active) {
                Collections.reverse(buffer);
            }
            // Set only on success. Every early return leaves the list cleared, so readTask sends
            // nothing.
            sentCommands = buffer;
        }
    };
    public DoAction readTask = new DoAction() {

        @Override
        public void dispatch(DoAction.Completion completion, Object source, Object... args) {
            String tag = logTag;
            CommandFrame command = null;
            ErrorInfo ret = null;
            // Sends from the front and stops at the first failure, leaving the unsent commands in
            // the list.
            while (false == completion.isDone() && false == sentCommands.isEmpty()) {
                command = sentCommands.remove(0);
                ret = DeviceSession.sendCommand(DeviceSession.this, command);
                if (ret.isEmptyCode() == false) {
                    DebugLog.logError("[OGSC]", logTag, "readMeasurement", DebugLog.LogKind.M, "fail send command.");
                    DeviceSession.logWithListener(DeviceSession.this, "INNER_EVT_COMMUNICATE_ERROR",
                            new Object[]{ret});
                    break;
                }
            }
            tag = logTag;
        }
    };
    public Action storeTask = new Action() {

        @Override
        public void perform(Object source, Object... args) {
            String tag = logTag;
            // Needs args as (ErrorInfo, CommandFrame); args[1] holds the response.
            if (StateMachine2.argsMatch(new Class<?>[]{ErrorInfo.class, CommandFrame.class}, args) == false) {
                return;
            }

            CommandFrame command = (CommandFrame) args[1];
            byte[] binary = command.getResponseBody();
            binary = DeviceSession.swapDataBytes(DeviceSession.this, binary);
            if (binary == null) {
                DebugLog.logError("[OGSC]", logTag, "storeMeasurement", DebugLog.LogKind.M,
                        "fail revert measurement binary.");
                DeviceSession.logWithListener(DeviceSession.this, "INNER_EVT_COMMUNICATE_ERROR",
                        new Object[]{BinaryUtils.createZeroFormat(1)});
                return;
            }
            // resultBundle must be set before this runs. The lock covers the read, concatenate and
            // put on one key.
            synchronized (resultBundle) {
                String key = Integer.toString(currentIndex);
                byte[] origin = resultBundle.getByteArray(key);
                if (null == origin) {
                    origin = new byte[0];
                }
                // For example, 4 stored bytes plus a 3-byte response gives 7 bytes.
                byte[] stored = new byte[origin.length + binary.length];
                if (active) {
                    System.arraycopy(origin, 0, stored, 0, origin.length);
                    System.arraycopy(binary, 0, stored, origin.length, binary.length);
                } else {
                    System.arraycopy(binary, 0, stored, 0, binary.length);
                    System.arraycopy(origin, 0, stored, binary.length, origin.length);
                }
                resultBundle.putByteArray(key, stored);
            }

            tag = logTag;

        }
    };


    // Reads the vital data blocks of the current index and parses them on the handler thread.
    public Action parseTask = new Action() {
        @Override
        public void perform(Object sender, Object... args) {
            DeviceSession session = DeviceSession.this;
            MemoryMapAnalyzer analyzer = session.memoryMapAnalyzer;
            int index = session.currentIndex;
            boolean hasDependent = false;
            // Locale.US keeps the digits in the key ASCII. Under some default locales, %d would
            // print other digits and the lookup would miss.
            String indexKey = String.format(Locale.US, "vitalDataIndex%d", Integer.valueOf(index));
            if (analyzer.vitalData.containsKey(indexKey)) {
                Bundle format = analyzer.vitalData.getBundle(indexKey);
                if (format != null) {
                    hasDependent = format.containsKey("dependentID");
                }
            }
            // When the current index's format has a dependentID, perform returns without reading
            // anything.
            if (!hasDependent) {
                while (true) {
                    DeviceSession owner = DeviceSession.this;
                    int blockIndex = owner.currentIndex;
                    ArrayList<DataBuffer> blockDataArray = new ArrayList<>();
                    // backupSettings is the lock shared by this loop and by the placeholder
                    // registration below. It must be set before parseTask runs.
                    synchronized (owner.backupSettings) {
                        ArrayList<Bundle> received = owner.backupSettings.getParcelableArrayList(Integer.toString(blockIndex));
                        int size;
                        if (received != null) {
                            size = received.size();
                        } else {
                            size = 0;
                        }
                        // size is the number of entries already registered for this index, so each
                        // pass asks for the next block in order.
                        byte[] blockBytes = owner.getVitalDataBytes(blockIndex, size);
                        if (blockBytes != null) {
                            DataBuffer blockData = new DataBuffer();
                            blockData.data = blockBytes;
                            blockData.offset = blockIndex;
                            // totalNo is worked out from the saved write data, responseBytes,
                            // rather than from the block itself.
                            blockData.length = owner.getRemainingCount(blockIndex, owner.responseBytes);
                            // ordinalNo is 1-based: the first block of an index, read when size is
                            // 0, gets 1.
                            blockData.status = size + 1;
                            blockDataArray.add(blockData);
                            ArrayList<DataBuffer> subBlocks = owner.buildVitalDataList(blockIndex, size);
                            if (subBlocks != null) {
                                blockDataArray.addAll(subBlocks);
                            } else {
                                DebugLog.logErrorCaller("[OGSC]", owner.logTag, LogKind.M, "subVitalDataBlocks is null.");
                                blockDataArray = null;
                            }
                        } else {
                            blockDataArray = null;
                        }
                    }

                    // The loop ends at the first pass that yields no data, which is the only way
                    // out of the while loop.
                    if (blockDataArray == null || blockDataArray.size() <= 0) {
                        break;
                    }
                    Bundle vitalData = new Bundle();
                    // Registering an empty placeholder under the current index is what moves the
                    // loop forward. The next pass reads one more entry, so it asks
                    // getVitalDataBlock for the following block. Without this step every pass
                    // would ask with the same count again. The placeholder is filled only later,
                    // on the handler thread, by putAll at the end of the runnable.
                    synchronized (DeviceSession.this.backupSettings) {
                        DeviceSession current = DeviceSession.this;
                        ArrayList<Bundle> received = current.backupSettings.getParcelableArrayList(Integer.toString(current.currentIndex));
                        if (received == null) {
                            received = new ArrayList<>();
                            DeviceSession target = DeviceSession.this;
                            target.backupSettings.putParcelableArrayList(Integer.toString(target.currentIndex), received);
                        }
                        received.add(vitalData);
                    }
                    final ArrayList<DataBuffer> blocks = blockDataArray;

                    // Parsing runs later on the handler, and this loop goes straight on to fetch
                    // the next block without waiting. So placeholders can be registered for blocks
                    // whose parsing has not finished, or has failed. A placeholder whose parse
                    // fails stays an empty Bundle.
                    DeviceSession.postToHandler(DeviceSession.this, new Runnable() {
                        @Override
                        public void run() {
                            LogKind category = LogKind.M;
                            Boolean[] isChecksumSuccess = {Boolean.TRUE};
                            // The error code keeps this initial value unless a block fails its
                            // checksum.
                            ErrorInfo errorCode = BinaryUtils.createZeroFormat(0);
                            Bundle result = null;
                            // result builds up across the blocks of one batch. Each block starts
                            // userData from a copy of it and hands the grown bundle back.
                            for (DataBuffer blockData : blocks) {
                                DeviceSession current = DeviceSession.this;
                                String tag = current.logTag;
                                // The flag is reset for each block, so only the block that just
                                // failed its checksum triggers the error path below.
                                isChecksumSuccess[0] = Boolean.TRUE;
                                parse: {
                                    if (blockData == null) {
                                        DebugLog.logErrorCaller("[OGSC]", tag, category, "blockData null.");
                                        result = null;
                                    } else {
                                        MemoryMapAnalyzer blockAnalyzer = current.memoryMapAnalyzer;
                                        int blockIndex = blockData.offset;
                                        Locale locale = Locale.US;
                                        String blockKey = String.format(locale, "vitalDataIndex%d", Long.valueOf(blockIndex));
                                        Bundle blockFormat = blockAnalyzer.vitalData.getBundle(blockKey);
                                        int subBlockNum;
                                        // The sub-block count defaults to 1. A missing format or a
                                        // value of zero or less is treated as 1 for both the
                                        // checksum check and the status check.
                                        if (blockFormat == null || (subBlockNum = blockFormat.getInt("subBlockNum", 1)) <= 0) {
                                            subBlockNum = 1;
                                        }
                                        boolean checksumOk = current.memoryMapAnalyzer.verifyChecksum(blockData.data, subBlockNum);
                                        isChecksumSuccess[0] = checksumOk;
                                        if (checksumOk) {
                                            // A failed status check only sets busy. The block is
                                            // still parsed and delivered.
                                            if (!current.memoryMapAnalyzer.verifyFrameChecksums(blockData.data, subBlockNum)) {
                                                current.busy = true;
                                            }
                                            MemoryMapAnalyzer mapAnalyzer = current.memoryMapAnalyzer;
                                            int dataIndex = blockData.offset;
                                            byte[] binaryData = blockData.data;
                                            int totalNo = blockData.length;
                                            int ordinalNo = blockData.status;
                                            Bundle memoryMap = mapAnalyzer.getMemoryMap();
                                            // Both the memory map and the block bytes are needed,
                                            // since the expected length comes from the memory map.
                                            if (memoryMap != null && binaryData != null) {
                                                Bundle userData = result != null ? (Bundle) result.clone() : new Bundle();
                                                long indexValue = dataIndex;
                                                String formatKey = String.format(locale, "vitalDataIndex%d", Long.valueOf(indexValue));
                                                Bundle indexFormat = mapAnalyzer.vitalData.getBundle(formatKey);
                                                if (indexFormat == null) {
                                                    DebugLog.logErrorCaller("[OGSC]", "OGSCMemoryMapAnalyzer", category,
                                                            "vitalDataIndexConvertFormat is null.");
                                                    userData = null;
                                                    result = userData;
                                                } else {
                                                    int dependentId = indexFormat.getInt("dependentID", -1);
                                                    int userId;
                                                    if (dependentId < 0) {
                                                        userId = indexFormat.getInt("userID", -1);
                                                        // For a block with no dependentID, result is cleared
                                                        // here, so previousUserData stays null. The block
                                                        // then builds its user's measurement data from
                                                        // scratch and replaces any earlier entry for the
                                                        // same userId. userData was cloned from result
                                                        // before this point, so entries of other users
                                                        // already gathered in this batch are kept.
                                                        result = null;
                                                    } else {
                                                        // A block with a dependentID takes its userID from
                                                        // the format it depends on. It then merges into the
                                                        // bundle that an earlier block of this batch stored
                                                        // under that user, which is why blocks are parsed in
                                                        // list order on one thread.
                                                        String dependentKey = String.format(locale, "vitalDataIndex%d",
                                                                Long.valueOf(dependentId));
                                                        Bundle dependentFormat = mapAnalyzer.vitalData.getBundle(dependentKey);
                                                        if (dependentFormat == null) {
                                                            DebugLog.logErrorCaller("[OGSC]", "OGSCMemoryMapAnalyzer", category,
                                                                    "dependentVitalDataIndexConvertFormat is null.");
                                                            result = null;
                                                            break parse;
                                                        }
                                                        userId = dependentFormat.getInt("userID", -1);
                                                    }
                                                    // A userID of zero or less, or none at all, fails
                                                    // the block, because the result is keyed by this id.
                                                    if (userId <= 0) {
                                                        DebugLog.logErrorCaller("[OGSC]", "OGSCMemoryMapAnalyzer", category,
                                                                "userID is undefined");
                                                        result = null;
                                                    } else {
                                                        Bundle previousUserData;
                                                        if (result != null) {
                                                            previousUserData = result.getBundle(Integer.toString(userId));
                                                        } else {
                                                            previousUserData = null;
                                                        }
                                                        // The expected length comes from the memory map key
                                                        // "data_<index>_size", for example "data_3_size" for
                                                        // index 3. The block must be exactly that long.
                                                        // Shorter and longer blocks both fail.
                                                        int blockSize = mapAnalyzer.readIntSetting(memoryMap,
                                                                String.format(locale, "data_%d_size", Long.valueOf(indexValue)),
                                                                -1);
                                                        if (blockSize < 0) {
                                                            DebugLog.logErrorCaller("[OGSC]", "OGSCMemoryMapAnalyzer", category,
                                                                    "blockSize is undefined");
                                                            userData = null;
                                                            result = userData;
                                                        } else if (binaryData.length != blockSize) {
                                                            DebugLog.logErrorCaller("[OGSC]", "OGSCMemoryMapAnalyzer", category,
                                                                    "binaryData length error.");
                                                            result = null;
                                                        } else {
                                                            Bundle measurementResult = previousUserData != null
                                                                    ? (Bundle) previousUserData.clone() : new Bundle();
                                                            // The name reads backwards: this is true when
                                                            // getNoTimeData is 0 or missing. While it is true, a
                                                            // date that cannot be decoded fails the whole block.
                                                            // While it is false, the dates are left out and
                                                            // parsing goes on, though metaData is then skipped
                                                            // because it needs a start date string.
                                                            boolean recvNoTimeData = indexFormat.getInt("getNoTimeData", 0) == 0;
                                                            // Label flow: "break dates" means the date step
                                                            // succeeded and parsing moves on to measurementData.
                                                            // Falling out of dateFailure reaches the line that
                                                            // sets measurementResult to null and breaks out of
                                                            // measurement, which fails the block.
                                                            measurement: {
                                                                String startDateString;
                                                                dates: {
                                                                    dateFailure: {
                                                                        if (previousUserData == null) {
                                                                            Bundle startDateMap = indexFormat.getBundle("startDate");
                                                                            if (startDateMap != null) {
                                                                                Date startDate = mapAnalyzer.decodeDate(startDateMap, binaryData);
                                                                                Bundle endDateMap = indexFormat.getBundle("endDate");
                                                                                Date endDate;
                                                                                if (endDateMap != null) {
                                                                                    endDate = mapAnalyzer.decodeDate(endDateMap, binaryData);
                                                                                } else {
                                                                                    endDate = null;
                                                                                }
                                                                                // A missing end date falls back to the start date,
                                                                                // so one timestamp gives startDate equal to endDate.
                                                                                if (endDate == null) {
                                                                                    endDate = startDate;
                                                                                }
                                                                                String endDateString;
                                                                                if (startDate != null && endDate != null) {
                                                                                    startDateString = mapAnalyzer.formatDate(startDate);
                                                                                    endDateString = mapAnalyzer.formatDate(endDate);
                                                                                } else {
                                                                                    if (recvNoTimeData) {
                                                                                        DebugLog.logWarnCaller("[OGSC]",
                                                                                                "OGSCMemoryMapAnalyzer", category,
                                                                                                "get startDate/endDate error :", startDate,
                                                                                                "/", endDate);
                                                                                        break dateFailure;
                                                                                    }
                                                                                    startDateString = null;
                                                                                    endDateString = null;
                                                                                }
                                                                                if (startDateString != null && endDateString != null) {
                                                                                    measurementResult.putString("startDate", startDateString);
                                                                                    measurementResult.putString("endDate", endDateString);
                                                                                } else if (recvNoTimeData) {
                                                                                    DebugLog.logErrorCaller("[OGSC]",
                                                                                            "OGSCMemoryMapAnalyzer", category,
                                                                                            "get date error.");
                                                                                    break dateFailure;
                                                                                }
                                                                                Bundle sequenceNoMap = indexFormat.getBundle("sequenceNo");
                                                                                int sequenceNo;
                                                                                if (sequenceNoMap != null) {
                                                                                    try {
                                                                                        sequenceNo = (int) mapAnalyzer.decodeValue(sequenceNoMap, binaryData, 3);
                                                                                    } catch (Exception e) {
                                                                                        BinaryUtils.logOgscDebug("OGSCMemoryMapAnalyzer", category, e,
                                                                                                e.getMessage());
                                                                                        break dateFailure;
                                                                                    }
                                                                                } else {
                                                                                    sequenceNo = 0;
                                                                                }
                                                                                measurementResult.putInt("sequenceNo", sequenceNo);
                                                                                break dates;
                                                                            }
                                                                            // Reached only when the block has no earlier data
                                                                            // for this user and its format has no startDate map.
                                                                            // This fails the block even when dates are optional,
                                                                            // because a first block must define where its dates
                                                                            // are.
                                                                            DebugLog.logErrorCaller("[OGSC]",
                                                                                    "OGSCMemoryMapAnalyzer", category,
                                                                                    "startDateMap is null.");
                                                                        } else {
                                                                            // A block that follows earlier data for the same
                                                                            // user may leave out startDate and reuse the earlier
                                                                            // string. endDate and sequenceNo are not decoded
                                                                            // again in this path; they carry over through the
                                                                            // clone of previousUserData.
                                                                            Bundle startDateMap = indexFormat.getBundle("startDate");
                                                                            if (startDateMap != null) {
                                                                                Date startDate = mapAnalyzer.decodeDate(startDateMap, binaryData);
                                                                                if (startDate == null) {
                                                                                    if (recvNoTimeData) {
                                                                                        DebugLog.logErrorCaller("[OGSC]",
                                                                                                "OGSCMemoryMapAnalyzer", category,
                                                                                                "get startDate error.");
                                                                                        break dateFailure;
                                                                                    }
                                                                                    startDateString = null;
                                                                                } else {
                                                                                    startDateString = mapAnalyzer.formatDate(startDate);
                                                                                }
                                                                            } else {
                                                                                startDateString = previousUserData.getString("startDate");
                                                                            }
                                                                            // In this path the block succeeds when a start date
                                                                            // string exists, or when dates are optional
                                                                            // (recvNoTimeData false).
                                                                            if (startDateString != null || !recvNoTimeData) {
                                                                                break dates;
                                                                            }
                                                                            DebugLog.logErrorCaller("[OGSC]",
                                                                                    "OGSCMemoryMapAnalyzer", category,
                                                                                    "startDateString is null.");
                                                                        }
                                                                    }
                                                                    measurementResult = null;
                                                                    break measurement;
                                                                }
                                                                // measurementData is required for every block.
                                                                // Without it the block fails even if its dates were
                                                                // fine.
                                                                Bundle measurementDataMap = indexFormat.getBundle("measurementData");
                                                                if (measurementDataMap != null) {
                                                                    // indexesData starts as a copy of the user's earlier
                                                                    // data. The putAll into measurementResult below
                                                                    // therefore keeps every earlier key and replaces
                                                                    // only the indexes this block parses.
                                                                    Bundle indexesData = previousUserData != null
                                                                            ? (Bundle) previousUserData.clone() : new Bundle();
                                                                    for (String key : measurementDataMap.keySet()) {
                                                                        Bundle indexesMap = measurementDataMap.getBundle(key);
                                                                        if (indexesMap == null) {
                                                                            DebugLog.logErrorCaller("[OGSC]",
                                                                                    "OGSCMemoryMapAnalyzer", category,
                                                                                    "indexesMap(",
                                                                                    StringUtils.concat(key, ") is null."));
                                                                            indexesData = null;
                                                                            break;
                                                                        }
                                                                        // Index keys are lowercased both for lookup and for
                                                                        // storage, so format keys that differ only in case
                                                                        // end up in the same entry.
                                                                        Bundle previousIndexData = previousUserData != null
                                                                                ? previousUserData.getBundle(key.toLowerCase())
                                                                                : null;
                                                                        Bundle indexData = previousIndexData != null
                                                                                ? (Bundle) previousIndexData.clone()
                                                                                : new Bundle();
                                                                        // Format version 1 treats indexesMap itself as the
                                                                        // value map and copies the decoded bundle in whole.
                                                                        // Every other version reads a nested "measurement"
                                                                        // and/or "measurements" entry and adds exponent and
                                                                        // unit.
                                                                        int formatVersion = mapAnalyzer.formatVersion;
                                                                        indexResult: {
                                                                            metaDataPart: {
                                                                                indexFailure: {
                                                                                    if (1 != formatVersion) {
                                                                                        Bundle measurementMap = indexesMap.getBundle("measurement");
                                                                                        if (measurementMap != null) {
                                                                                            Bundle measurementValue = mapAnalyzer.decodeMeasurement(measurementMap, binaryData);
                                                                                            if (measurementValue != null) {
                                                                                                indexData.putLong("measurement",
                                                                                                        measurementValue.getLong("measurement", 0L));
                                                                                            }
                                                                                        }
                                                                                        Bundle measurementsMap = indexesMap.getBundle("measurements");
                                                                                        if (measurementsMap != null) {
                                                                                            int addressStep = measurementsMap.getInt("addressStep", -1);
                                                                                            long[] measurements;
                                                                                            measurementsRead: {
                                                                                                measurementsFailure: {
                                                                                                    // A bad addressStep or repeatTimes, an empty value
                                                                                                    // list, or a decode exception drops only the
                                                                                                    // "measurements" array. The index itself still
                                                                                                    // succeeds, unlike failures in unit or in version-1
                                                                                                    // decoding.
                                                                                                    if (addressStep <= 0) {
                                                                                                        DebugLog.logErrorCaller("[OGSC]",
                                                                                                                "OGSCMemoryMapAnalyzer", category,
                                                                                                                "can not get addressStep.");
                                                                                                    } else {
                                                                                                        int repeatTimes = measurementsMap.getInt("repeatTimes", -1);
                                                                                                        if (repeatTimes <= 0) {
                                                                                                            DebugLog.logErrorCaller("[OGSC]",
                                                                                                                    "OGSCMemoryMapAnalyzer", category,
                                                                                                                    "can not get repeatTimes.");
                                                                                                        } else {
                                                                                                            ArrayList<Bundle> valueMaps = measurementsMap.getParcelableArrayList("value");
                                                                                                            if (valueMaps != null && valueMaps.size() != 0) {
                                                                                                                // Values are grouped by repeat. With 2 value maps,
                                                                                                                // repeatTimes 3 and addressStep 4, the array holds 6
                                                                                                                // longs, decoded at offsets 0, 0, 4, 4, 8 and 8, in
                                                                                                                // value-map order within each repeat.
                                                                                                                measurements = new long[valueMaps.size() * repeatTimes];
                                                                                                                int measurementIndex = 0;
                                                                                                                for (int repeat = 0; repeat < repeatTimes; repeat++) {
                                                                                                                    int offset = addressStep * repeat;
                                                                                                                    for (Bundle valueMap : valueMaps) {
                                                                                                                        if (valueMap == null) {
                                                                                                                            break;
                                                                                                                        }
                                                                                                                        try {
                                                                                                                            measurements[measurementIndex] = mapAnalyzer.decomposeValue(valueMap, binaryData, offset, 0);
                                                                                                                            measurementIndex++;
                                                                                                                        } catch (Exception e) {
                                                                                                                            BinaryUtils.logOgscDebug("OGSCMemoryMapAnalyzer", category, e,
                                                                                                                                    e.getMessage());
                                                                                                                            break measurementsFailure;
                                                                                                                        }
                                                                                                                    }
                                                                                                                }
                                                                                                                break measurementsRead;
                                                                                                            }
                                                                                                            DebugLog.logErrorCaller("[OGSC]",
                                                                                                                    "OGSCMemoryMapAnalyzer", category,
                                                                                                                    "valueMaps is null.");
                                                                                                        }
                                                                                                    }
                                                                                                }
                                                                                                measurements = null;
                                                                                            }
                                                                                            // The array is stored only when at least one slot
                                                                                            // exists.
                                                                                            if (measurements != null && measurements.length > 0) {
                                                                                                indexData.putLongArray("measurements", measurements);
                                                                                            }
                                                                                        }
                                                                                        // The first block that reaches an index fixes its
                                                                                        // exponent, and later blocks keep it. A format with
                                                                                        // no exponent gives 0.
                                                                                        if (previousIndexData == null
                                                                                                || !previousIndexData.containsKey("exponent")) {
                                                                                            indexData.putInt("exponent",
                                                                                                    indexesMap.getInt("exponent", 0));
                                                                                        }
                                                                                        // The unit works the same way: once an earlier block
                                                                                        // has stored one, decoding is skipped and parsing
                                                                                        // goes straight to metaData.
                                                                                        if (previousIndexData != null
                                                                                                && previousIndexData.containsKey("unit")) {
                                                                                            break metaDataPart;
                                                                                        }
                                                                                        String unitData;
                                                                                        if (indexesMap.containsKey("unit")) {
                                                                                            Object unitObject = indexesMap.get("unit");
                                                                                            if (unitObject instanceof String) {
                                                                                                unitData = (String) unitObject;
                                                                                            } else if (unitObject instanceof Bundle) {
                                                                                                try {
                                                                                                    unitData = mapAnalyzer.decodeConvertedString((Bundle) unitObject, binaryData);
                                                                                                } catch (Exception e) {
                                                                                                    BinaryUtils.logOgscDebug("OGSCMemoryMapAnalyzer", category, e,
                                                                                                            e.getMessage());
                                                                                                    break indexFailure;
                                                                                                }
                                                                                            } else {
                                                                                                unitData = "0000";
                                                                                            }
                                                                                        } else {
                                                                                            unitData = "0000";
                                                                                        }
                                                                                        int unitInt;
                                                                                        try {
                                                                                            // The unit is read as hexadecimal. The default
                                                                                            // "0000" gives 0, and "0011" would give 17. A null
                                                                                            // decoded string also gives 0. A string that is not
                                                                                            // hex fails the whole index, and with it the block.
                                                                                            unitInt = unitData != null ? Integer.parseInt(unitData, 16) : 0;
                                                                                        } catch (NumberFormatException e) {
                                                                                            BinaryUtils.logOgscDebug("OGSCMemoryMapAnalyzer", category, e,
                                                                                                    e.getMessage());
                                                                                            break indexFailure;
                                                                                        }
                                                                                        indexData.putInt("unit", unitInt);
                                                                                        break metaDataPart;
                                                                                    }
                                                                                    // In version 1, a null decode result fails the
                                                                                    // index, and so the whole block.
                                                                                    Bundle measurementValue = mapAnalyzer.decodeMeasurement(indexesMap, binaryData);
                                                                                    if (measurementValue != null) {
                                                                                        indexData.putAll(measurementValue);
                                                                                        break metaDataPart;
                                                                                    }
                                                                                    DebugLog.logErrorCaller("[OGSC]",
                                                                                            "OGSCMemoryMapAnalyzer", category,
                                                                                            "measurementValue is null.");
                                                                                }
                                                                                // Shared failure exit for unit parsing and version-1
                                                                                // decoding. A null indexData makes the loop below
                                                                                // clear indexesData and fail the block.
                                                                                indexData = null;
                                                                                break indexResult;
                                                                            }
                                                                            // metaData is parsed only when a start date string
                                                                            // exists. Offsets inside it are taken relative to
                                                                            // that time of day.
                                                                            if (startDateString != null) {
                                                                                ArrayList<Bundle> metaMapsArray = indexesMap.getParcelableArrayList("metaData");
                                                                                if (metaMapsArray != null) {
                                                                                    ArrayList<Bundle> previousMetaData;
                                                                                    if (previousIndexData != null) {
                                                                                        previousMetaData = previousIndexData.getParcelableArrayList("metaData");
                                                                                    } else {
                                                                                        previousMetaData = null;
                                                                                    }
                                                                                    ArrayList<Bundle> metaDataArray;
                                                                                    if (previousMetaData != null) {
                                                                                        // New metaData entries are appended to the list
                                                                                        // inherited from the earlier block, so divided
                                                                                        // blocks for the same user and index add up their
                                                                                        // entries.
                                                                                        metaDataArray = (ArrayList<Bundle>) previousMetaData.clone();
                                                                                    } else {
                                                                                        metaDataArray = new ArrayList<>();
                                                                                    }
                                                                                    for (Bundle metaMap : metaMapsArray) {
                                                                                        Bundle metaData;
                                                                                        metaParse: {
                                                                                            if (metaMap == null) {
                                                                                                DebugLog.logErrorCaller("[OGSC]",
                                                                                                        "OGSCMemoryMapAnalyzer", category,
                                                                                                        "metaDataMap is null.");
                                                                                                metaData = null;
                                                                                            } else {
                                                                                                Bundle offsetStartDateMap = metaMap.getBundle("offsetStartDate");
                                                                                                String metaStartDate;
                                                                                                if (offsetStartDateMap != null) {
                                                                                                    Date offsetStartDate = mapAnalyzer.decodeDate(offsetStartDateMap, binaryData);
                                                                                                    if (offsetStartDate == null) {
                                                                                                        DebugLog.logErrorCaller("[OGSC]",
                                                                                                                "OGSCMemoryMapAnalyzer", category,
                                                                                                                "offsetStartDate is null.");
                                                                                                        metaData = null;
                                                                                                        break metaParse;
                                                                                                    }
                                                                                                    metaStartDate = mapAnalyzer.formatDate(offsetStartDate);
                                                                                                } else {
                                                                                                    // With no offsetStartDate of its own, a metaData
                                                                                                    // entry is measured from the block's start date.
                                                                                                    metaStartDate = startDateString;
                                                                                                }
                                                                                                if (metaStartDate == null) {
                                                                                                    DebugLog.logErrorCaller("[OGSC]",
                                                                                                            "OGSCMemoryMapAnalyzer", category,
                                                                                                            "offsetStartDateString is null.");
                                                                                                    metaData = null;
                                                                                                } else {
                                                                                                    Date startTimeSlotDate = mapAnalyzer.parseDate(metaStartDate);
                                                                                                    if (startTimeSlotDate == null) {
                                                                                                        DebugLog.logErrorCaller("[OGSC]",
                                                                                                                "OGSCMemoryMapAnalyzer", category,
                                                                                                                "startTimeSlotDate is null.");
                                                                                                        metaData = null;
                                                                                                    } else {
                                                                                                        // Minutes since midnight of the slot start, read in
                                                                                                        // the default time zone by the Date getters. For
                                                                                                        // example, 07:30 gives 450.
                                                                                                        int startTimeSlot = startTimeSlotDate.getHours() * 60
                                                                                                                + startTimeSlotDate.getMinutes();
                                                                                                        Bundle dividedIntervalMap = metaMap.getBundle("dividedInterval");
                                                                                                        if (dividedIntervalMap == null) {
                                                                                                            DebugLog.logErrorCaller("[OGSC]",
                                                                                                                    "OGSCMemoryMapAnalyzer", category,
                                                                                                                    "dividedIntervalMap is null.");
                                                                                                            metaData = null;
                                                                                                        } else {
                                                                                                            long dividedIntervalValue;
                                                                                                            try {
                                                                                                                // The interval is always decoded at offset 0,
                                                                                                                // whatever the repeat steps below. The value is
                                                                                                                // narrowed to int before it is stored.
                                                                                                                dividedIntervalValue = mapAnalyzer.decomposeValue(dividedIntervalMap, binaryData, 0, -1);
                                                                                                            } catch (Exception e) {
                                                                                                                BinaryUtils.logOgscDebug("OGSCMemoryMapAnalyzer", category, e,
                                                                                                                        e.getMessage());
                                                                                                                metaData = null;
                                                                                                                break metaParse;
                                                                                                            }
                                                                                                            int divisionTime = (int) dividedIntervalValue;
                                                                                                            ArrayList<Bundle> dividedDataMapsArray = metaMap.getParcelableArrayList("dividedData");
                                                                                                            if (dividedDataMapsArray != null) {
                                                                                                                Bundle dividedDataRepeat = metaMap.getBundle("dividedDataRepeat");
                                                                                                                int dataAddressStep;
                                                                                                                int dividedDataMapCount;
                                                                                                                String dataCountKey;
                                                                                                                if (dividedDataRepeat != null) {
                                                                                                                    // Without dividedDataRepeat, the entries are decoded
                                                                                                                    // once at offset 0. count defaults to 1 and
                                                                                                                    // addressStep to 0.
                                                                                                                    dividedDataMapCount = dividedDataRepeat.getInt("count", 1);
                                                                                                                    dataAddressStep = dividedDataRepeat.getInt("addressStep", 0);
                                                                                                                    dataCountKey = dividedDataRepeat.getString("countKey");
                                                                                                                } else {
                                                                                                                    dataAddressStep = 0;
                                                                                                                    dividedDataMapCount = 1;
                                                                                                                    dataCountKey = null;
                                                                                                                }
                                                                                                                ArrayList<Bundle> dividedDataArray = new ArrayList<>();
                                                                                                                dataLoop:
                                                                                                                for (int dataRepeat = 0; dataRepeat < dividedDataMapCount; dataRepeat++) {
                                                                                                                    // While each repeat is decoded, the current repeat
                                                                                                                    // index sits in mapAnalyzer.variables under
                                                                                                                    // countKey. The key is removed after the loop only
                                                                                                                    // when every repeat succeeded.
                                                                                                                    if (dataCountKey != null) {
                                                                                                                        mapAnalyzer.variables.putInt(dataCountKey, dataRepeat);
                                                                                                                    }
                                                                                                                    int dataOffset = dataAddressStep * dataRepeat;
                                                                                                                    for (Bundle dividedDataMap : dividedDataMapsArray) {
                                                                                                                        Bundle dividedData;
                                                                                                                        dividedDataParse: {
                                                                                                                            if (dividedDataMap == null) {
                                                                                                                                DebugLog.logErrorCaller("[OGSC]",
                                                                                                                                        "OGSCMemoryMapAnalyzer", category,
                                                                                                                                        "dividedDataMap is null.");
                                                                                                                                dividedData = null;
                                                                                                                            } else {
                                                                                                                                dividedData = new Bundle();
                                                                                                                                ArrayList<Bundle> dividedDetailMapsArray = dividedDataMap.getParcelableArrayList("dividedDetails");
                                                                                                                                if (dividedDetailMapsArray != null) {
                                                                                                                                    Bundle dividedDetailsRepeat = dividedDataMap.getBundle("dividedDetailsRepeat");
                                                                                                                                    int detailAddressStep;
                                                                                                                                    int dividedDetailMapCount;
                                                                                                                                    String detailCountKey;
                                                                                                                                    if (dividedDetailsRepeat != null) {
                                                                                                                                        dividedDetailMapCount = dividedDetailsRepeat.getInt("count", 1);
                                                                                                                                        detailAddressStep = dividedDetailsRepeat.getInt("addressStep", 0);
                                                                                                                                        detailCountKey = dividedDetailsRepeat.getString("countKey");
                                                                                                                                    } else {
                                                                                                                                        detailAddressStep = 0;
                                                                                                                                        dividedDetailMapCount = 1;
                                                                                                                                        detailCountKey = null;
                                                                                                                                    }
                                                                                                                                    ArrayList<Bundle> dividedDetailArray = new ArrayList<>();
                                                                                                                                    detailLoop:
                                                                                                                                    for (int detailRepeat = 0; detailRepeat < dividedDetailMapCount; detailRepeat++) {
                                                                                                                                        if (detailCountKey != null) {
                                                                                                                                            mapAnalyzer.variables.putInt(detailCountKey, detailRepeat);
                                                                                                                                        }
                                                                                                                                        // Detail offsets add the outer step to the inner
                                                                                                                                        // one. With dataAddressStep 40, detailAddressStep 4,
                                                                                                                                        // dataRepeat 2 and detailRepeat 3, the details are
                                                                                                                                        // read at offset 92.
                                                                                                                                        int detailOffset = detailAddressStep * detailRepeat + dataOffset;
                                                                                                                                        for (Bundle dividedDetailMap : dividedDetailMapsArray) {
                                                                                                                                            Bundle dividedDetail;
                                                                                                                                            detailParse: {
                                                                                                                                                if (dividedDetailMap == null) {
                                                                                                                                                    DebugLog.logErrorCaller("[OGSC]",
                                                                                                                                                            "OGSCMemoryMapAnalyzer", category,
                                                                                                                                                            "dividedDetailMap is null.");
                                                                                                                                                    dividedDetail = null;
                                                                                                                                                } else {
                                                                                                                                                    Bundle timeOffsetMap = dividedDetailMap.getBundle("timeOffset");
                                                                                                                                                    Bundle timeSlotMap = dividedDetailMap.getBundle("timeSlot");
                                                                                                                                                    Bundle timeLengthMap = dividedDetailMap.getBundle("timeLength");
                                                                                                                                                    detailFailure: {
                                                                                                                                                        int timeOffset;
                                                                                                                                                        int timeLength;
                                                                                                                                                        try {
                                                                                                                                                            // An explicit timeOffset wins. Otherwise the offset
                                                                                                                                                            // is built from the timeSlot value and the start
                                                                                                                                                            // slot. With a start of 23:00 (1380) and a slot
                                                                                                                                                            // value of 30, the offset is (30 + 1440 − 1380) %
                                                                                                                                                            // 1440 = 90.
                                                                                                                                                            if (timeOffsetMap != null) {
                                                                                                                                                                timeOffset = (int) mapAnalyzer.decomposeValue(timeOffsetMap, binaryData, detailOffset, -1);
                                                                                                                                                            } else {
                                                                                                                                                                if (timeSlotMap == null) {
                                                                                                                                                                    DebugLog.logErrorCaller("[OGSC]",
                                                                                                                                                                            "OGSCMemoryMapAnalyzer", category,
                                                                                                                                                                            "timeOffsetMap/timeSlotMap is null.");
                                                                                                                                                                    break detailFailure;
                                                                                                                                                                }
                                                                                                                                                                // minutes since the start slot, wrapped to one day
                                                                                                                                                                timeOffset = ((int) mapAnalyzer.decomposeValue(timeSlotMap, binaryData, detailOffset, -1)
                                                                                                                                                                        + 1440 - startTimeSlot) % 1440;
                                                                                                                                                            }
                                                                                                                                                            timeLength = (int) mapAnalyzer.decomposeValue(timeLengthMap, binaryData, detailOffset, -1);
                                                                                                                                                            // A negative offset or length fails this detail. The
                                                                                                                                                            // modulo can give a negative result when the decoded
                                                                                                                                                            // slot value itself is negative.
                                                                                                                                                            if (timeOffset < 0 || timeLength < 0) {
                                                                                                                                                                DebugLog.logErrorCaller("[OGSC]",
                                                                                                                                                                        "OGSCMemoryMapAnalyzer", category,
                                                                                                                                                                        "timeOffset = " + timeOffset
                                                                                                                                                                                + ", timeLength = " + timeLength);
                                                                                                                                                                break detailFailure;
                                                                                                                                                            }
                                                                                                                                                        } catch (Exception e) {
                                                                                                                                                            BinaryUtils.logOgscDebug("OGSCMemoryMapAnalyzer", category, e,
                                                                                                                                                                    e.getMessage());
                                                                                                                                                            break detailFailure;
                                                                                                                                                        }
                                                                                                                                                        Bundle detailMeasurementMap = dividedDetailMap.getBundle("detailMeasurement");
                                                                                                                                                        if (detailMeasurementMap == null) {
                                                                                                                                                            DebugLog.logErrorCaller("[OGSC]",
                                                                                                                                                                    "OGSCMemoryMapAnalyzer", category,
                                                                                                                                                                    "detailMeasurementMap is null.");
                                                                                                                                                            break detailFailure;
                                                                                                                                                        }
                                                                                                                                                        long detailMeasurementValue;
                                                                                                                                                        try {
                                                                                                                                                            detailMeasurementValue = mapAnalyzer.decomposeValue(detailMeasurementMap, binaryData, detailOffset, -1);
                                                                                                                                                        } catch (Exception e) {
                                                                                                                                                            BinaryUtils.logOgscDebug("OGSCMemoryMapAnalyzer", category, e,
                                                                                                                                                                    e.getMessage());
                                                                                                                                                            break detailFailure;
                                                                                                                                                        }
                                                                                                                                                        dividedDetail = new Bundle();
                                                                                                                                                        dividedDetail.putInt("timeOffset", timeOffset);
                                                                                                                                                        dividedDetail.putInt("timeLength", timeLength);
                                                                                                                                                        // The measurement is narrowed to int before it is
                                                                                                                                                        // stored as a long. Only its low 32 bits survive,
                                                                                                                                                        // sign-extended.
                                                                                                                                                        dividedDetail.putLong("detailMeasurement", (int) detailMeasurementValue);
                                                                                                                                                        break detailParse;
                                                                                                                                                    }
                                                                                                                                                    dividedDetail = null;
                                                                                                                                                }
                                                                                                                                            }
                                                                                                                                            if (dividedDetail == null) {
                                                                                                                                                DebugLog.logErrorCaller("[OGSC]",
                                                                                                                                                        "OGSCMemoryMapAnalyzer", category,
                                                                                                                                                        "dividedDetail is null.");
                                                                                                                                                // The first detail that fails aborts every detail of
                                                                                                                                                // this divided entry, and that failure rises through
                                                                                                                                                // dividedData, metaData and the index to fail the
                                                                                                                                                // block.
                                                                                                                                                dividedDetailArray = null;
                                                                                                                                                break detailLoop;
                                                                                                                                            }
                                                                                                                                            dividedDetailArray.add(dividedDetail);
                                                                                                                                        }
                                                                                                                                    }
                                                                                                                                    // countKey is removed only after a fully successful
                                                                                                                                    // pass. After a failure, the last repeat index is
                                                                                                                                    // left in __variables.
                                                                                                                                    if (dividedDetailArray != null && detailCountKey != null) {
                                                                                                                                        mapAnalyzer.variables.remove(detailCountKey);
                                                                                                                                    }
                                                                                                                                    if (dividedDetailArray == null) {
                                                                                                                                        DebugLog.logErrorCaller("[OGSC]",
                                                                                                                                                "OGSCMemoryMapAnalyzer", category,
                                                                                                                                                "dividedDetailsArray is null.");
                                                                                                                                        dividedData = null;
                                                                                                                                    } else {
                                                                                                                                        dividedData.putParcelableArrayList("dividedDetails",
                                                                                                                                                dividedDetailArray);
                                                                                                                                        Bundle representMeasurement = dividedDataMap.getBundle("representMeasurement");
                                                                                                                                        representFailure: {
                                                                                                                                            if (representMeasurement != null) {
                                                                                                                                                long tempVal = 0L;
                                                                                                                                                // With sumFlag 1, the representative value is the
                                                                                                                                                // sum of every detail across all detail repeats.
                                                                                                                                                // Details 3, 5 and 7 give 15. Otherwise it is
                                                                                                                                                // decoded at the entry's dataOffset, not at a detail
                                                                                                                                                // offset. A representMeasurement of any other form
                                                                                                                                                // that fails to decode fails the entry.
                                                                                                                                                if (representMeasurement.getInt("sumFlag", 0) == 1) {
                                                                                                                                                    for (Bundle mesurementMap : dividedDetailArray) {
                                                                                                                                                        tempVal += mesurementMap.getLong("detailMeasurement");
                                                                                                                                                    }
                                                                                                                                                } else {
                                                                                                                                                    try {
                                                                                                                                                        tempVal = mapAnalyzer.decomposeValue(representMeasurement, binaryData, dataOffset, -1);
                                                                                                                                                    } catch (Exception e) {
                                                                                                                                                        BinaryUtils.logOgscDebug("OGSCMemoryMapAnalyzer", category, e,
                                                                                                                                                                e.getMessage());
                                                                                                                                                        break representFailure;
                                                                                                                                                    }
                                                                                                                                                }
                                                                                                                                                dividedData.putLong("representMeasurement", tempVal);
                                                                                                                                            }
                                                                                                                                            break dividedDataParse;
                                                                                                                                        }
                                                                                                                                        dividedData = null;
                                                                                                                                    }
                                                                                                                                } else {
                                                                                                                                    DebugLog.logErrorCaller("[OGSC]",
                                                                                                                                            "OGSCMemoryMapAnalyzer", category,
                                                                                                                                            "dividedDetailsMaps is null.");
                                                                                                                                    dividedData = null;
                                                                                                                                }
                                                                                                                            }
                                                                                                                        }
                                                                                                                        if (dividedData == null) {
                                                                                                                            DebugLog.logErrorCaller("[OGSC]",
                                                                                                                                    "OGSCMemoryMapAnalyzer", category,
                                                                                                                                    "dividedData is null.");
                                                                                                                            dividedDataArray = null;
                                                                                                                            break dataLoop;
                                                                                                                        }
                                                                                                                        dividedDataArray.add(dividedData);
                                                                                                                    }
                                                                                                                }
                                                                                                                if (dividedDataArray != null && dataCountKey != null) {
                                                                                                                    mapAnalyzer.variables.remove(dataCountKey);
                                                                                                                }
                                                                                                                if (dividedDataArray == null) {
                                                                                                                    DebugLog.logErrorCaller("[OGSC]",
                                                                                                                            "OGSCMemoryMapAnalyzer", category,
                                                                                                                            "dividedData is null.");
                                                                                                                    metaData = null;
                                                                                                                } else {
                                                                                                                    metaData = new Bundle();
                                                                                                                    metaData.putString("offsetStartDate", metaStartDate);
                                                                                                                    metaData.putInt("dividedInterval", divisionTime);
                                                                                                                    metaData.putParcelableArrayList("dividedData",
                                                                                                                            dividedDataArray);
                                                                                                                }
                                                                                                            } else {
                                                                                                                DebugLog.logErrorCaller("[OGSC]",
                                                                                                                        "OGSCMemoryMapAnalyzer", category,
                                                                                                                        "dividedDataMaps is null.");
                                                                                                                metaData = null;
                                                                                                            }
                                                                                                        }
                                                                                                    }
                                                                                                }
                                                                                            }
                                                                                        }
                                                                                        if (metaData == null) {
                                                                                            DebugLog.logErrorCaller("[OGSC]",
                                                                                                    "OGSCMemoryMapAnalyzer", category,
                                                                                                    "metaData is null.");
                                                                                            metaDataArray = null;
                                                                                            break;
                                                                                        }
                                                                                        metaDataArray.add(metaData);
                                                                                    }
                                                                                    if (metaDataArray == null) {
                                                                                        DebugLog.logErrorCaller("[OGSC]",
                                                                                                "OGSCMemoryMapAnalyzer", category,
                                                                                                "metaDataArray is null.");
                                                                                        indexData = null;
                                                                                    } else {
                                                                                        indexData.putParcelableArrayList("metaData",
                                                                                                metaDataArray);
                                                                                    }
                                                                                }
                                                                            }
                                                                        }
                                                                        // One failing index fails the whole block.
                                                                        if (indexData == null) {
                                                                            DebugLog.logErrorCaller("[OGSC]",
                                                                                    "OGSCMemoryMapAnalyzer", category,
                                                                                    "indexData is null.");
                                                                            indexesData = null;
                                                                            break;
                                                                        }
                                                                        indexesData.putBundle(key.toLowerCase(), indexData);
                                                                    }
                                                                    if (indexesData == null) {
                                                                        DebugLog.logErrorCaller("[OGSC]",
                                                                                "OGSCMemoryMapAnalyzer", category,
                                                                                "indexesData is null.");
                                                                        measurementResult = null;
                                                                    } else {
                                                                        measurementResult.putAll(indexesData);
                                                                    }
                                                                } else {
                                                                    DebugLog.logErrorCaller("[OGSC]", "OGSCMemoryMapAnalyzer",
                                                                            category, "measurementData is null.");
                                                                    measurementResult = null;
                                                                }
                                                            }
                                                            if (measurementResult != null) {
                                                                // Only divided blocks carry totalNo and ordinalNo,
                                                                // so the receiver can tell which part of a series
                                                                // this is.
                                                                if (mapAnalyzer.isDividedBlock(dataIndex)) {
                                                                    measurementResult.putInt("totalNo", totalNo);
                                                                    measurementResult.putInt("ordinalNo", ordinalNo);
                                                                }
                                                                // result carries the user bundles forward, so the
                                                                // next block in this batch sees them as its earlier
                                                                // data.
                                                                userData.putBundle(Integer.toString(userId), measurementResult);
                                                            } else {
                                                                userData = null;
                                                            }
                                                            result = userData;
                                                        }
                                                    }
                                                }
                                            } else {
                                                DebugLog.logErrorCaller("[OGSC]", "OGSCMemoryMapAnalyzer", category,
                                                        "binaryData or memoryMap is null.");
                                                result = null;
                                            }
                                        } else {
                                            current.appendLogLine(blockData.data, "V");
                                            DebugLog.logErrorCaller("[OGSC]", current.logTag, category, "checkSum error.");
                                            result = null;
                                        }
                                    }
                                }
                                // A checksum failure is reported rather than dropped. It stops at
                                // this block, throws away whatever earlier blocks of the batch
                                // produced, and sends an empty bundle with error code 10 to the
                                // callback. That bundle still gets serialId and
                                // communicationStartTime below.
                                if (!isChecksumSuccess[0]) {
                                    errorCode = BinaryUtils.createZeroFormat(10);
                                    result = new Bundle();
                                    break;
                                }
                                // Any parse failure, whether from a missing format, a wrong
                                // length, a date, an index or a nested divided entry, drops the
                                // whole batch, including blocks already parsed. It returns without
                                // calling the callback and without incrementing count.
                                if (result == null) {
                                    DebugLog.logError("[OGSC]", DeviceSession.this.logTag, "parseMeasurement", category,
                                            "vitalData parse error.");
                                    return;
                                }
                            }
                            if (result == null) {
                                return;
                            }
                            // serialId is taken from the field named error.
                            result.putString("serialId", DeviceSession.this.lastError);
                            Calendar calendar = DeviceSession.this.startTime;
                            // Without a recorded start time, the time of delivery is used.
                            result.putSerializable("communicationStartTime",
                                    calendar == null ? Calendar.getInstance() : calendar);
                            // Fills the placeholder that perform registered in backupSettings for this
                            // batch.
                            vitalData.putAll(result);
                            DeviceSession current = DeviceSession.this;
                            String tag = current.logTag;
                            BundleHandler tempCallback = current.callback;
                            // count includes checksum-error deliveries. It is incremented before
                            // the callback, so the log shows the 1-based number of this delivery.
                            current.retryCount++;
                            if (tempCallback != null) {
                                // Results are logged only when they carry an error code. Normal
                                // deliveries are not logged here.
                                if (!errorCode.isEmptyCode()) {
                                    DebugLog.logVerbose("[OGSC]", current.logTag, "callback.onGetVitalData", category, "vitalData[",
                                            current.retryCount, "] is error:", result, ",", errorCode);
                                }
                                tempCallback.handle(result, errorCode);
                            } else {
                                DebugLog.logWarnCaller("[OGSC]", tag, category, "callback is null.");
                            }
                        }
                    });
                }
            }
        }
    };


    //
    // バイタルデータ取得完了をコールバックへ通知
    //
    public Action vitalDataCallback2 = new Action() {
        @Override
        public void perform(Object sender, Object... args) {
            DebugLog.LogKind       L = DebugLog.LogKind.M;

            Bundle setting = null;

            // Settings are built only when lastResult carries no error code and a bundle is
            // pending; otherwise the callback receives a null bundle.
            if (lastResult.isEmptyCode()) {
                if (pendingBundle != null) {
                    // applySettings gets the copy, so pendingBundle itself is never passed on.
                    final Bundle deepCopy = BundleUtils.deepCopy(pendingBundle);
                    setting = applySettings(DeviceSession.this, deepCopy);
                }
            }

            // These are copied into finals so the posted task reports the values seen now, even if
            // the session fields change before the handler runs.
            final FilterCallback    filterCallback  = vitalDataCallback;
            final Bundle            filterBundle    = setting;
            final CalendarHolder    calendarHolder  = listener;
            final ErrorInfo         errorInfo       = lastResult;

            final Runnable task = new Runnable() {
                @Override
                public void run() {
                    if (filterCallback != null) {
                        DebugLog.logVerbose("[OGSC]", DeviceSession.this.logTag, "callback.onGetVitalDataCompleted", DebugLog.LogKind.S, calendarHolder, ",", Boolean.TRUE, ",", errorInfo);
                        DebugLog.logAlways("[OGSC]", DeviceSession.this.logTag, "callback.onGetVitalDataCompleted", L, "onGetVitalDataCount=", retryCount);
                        filterCallback.filter(filterBundle, calendarHolder, true, errorInfo);
                        DebugLog.logVerbose("[OGSC]", DeviceSession.this.logTag, "callback.onGetVitalDataCompleted", DebugLog.LogKind.E);

                    } else {
						DebugLog.logWarn("[OGSC]", DeviceSession.this.logTag, "onFinishReadMeasurement", L, "callback is null.");
                    }
                }
            };
            // With no handler the task never runs, so neither the callback nor the warning
            // happens.
            if (handler != null) {
                handler.post(task);
            }
        }
    };

    //
    // 引数 (Bundle, CalendarHolder, Boolean) を保持
    //
    public Action settingsCallback = new Action() {
        @Override
        public void perform(Object sender, Object... args) {
            final String logTag = DeviceSession.this.logTag;
            final Class[] expect = new Class[] { Bundle.class, CalendarHolder.class, Boolean.class };

            // The three fields change only when args match Bundle, CalendarHolder and Boolean in
            // that order; otherwise the earlier values stay.
            if (StateMachine2.argsMatch(expect, args)) {

                DeviceSession.this.lastRequestBundle = (Bundle)         args[0];
                DeviceSession.this.listener          = (CalendarHolder) args[1];
                DeviceSession.this.ready             = (Boolean)        args[2];

            }
        }
    };

    //
    // 測定終了イベントをステートマシンへ送る
    //
    public Action finishMeasurementCallback = new Action() {
        @Override
        public void perform(Object sender, Object... args) {
            final String logTag = DeviceSession.this.logTag;
            final Runnable task = new Runnable() {
                @Override
                public void run() {
                    // reply
                    Object[] reply = new Object[] {
                            BinaryUtils.createZeroFormat(0)
                    };
                    // The event is posted from the handler's thread, not from the thread that
                    // called perform.
                    DeviceSession.this.getStateMachine().postEvent("INNER_EVT_FINISH_MEASUREMENT", resultCallback, reply);
                }
            };
            // Without a handler the finish event is never posted.
            if (handler != null) {
                handler.post(task);
            }
        }
    };


    /**
     * Merges the requested settings with the values read from the device and decides whether to
     * write the current time. It then encodes the result into a copy of the read bytes, clears the
     * unsent counts and sets the block checksums. Each failure sends INNER_EVT_COMMUNICATE_ERROR
     * and returns early.
     */
    public Action writeCallback = new Action() {
        @Override
        public void perform(Object event, Object... params) {
            // Needs both the values read from the device and the raw bytes. Without them, nothing
            // is changed.
            if (pendingBundle == null || pendingBundle.isEmpty() ||
                    responseBytes == null || responseBytes.length == 0) {
                DebugLog.logError("[OGSC]",logTag,"updateDeviceSetting",DebugLog.LogKind.M,"readIndex is null.");
                return;
            }
            // With no request bundle, only a log line is written. Nothing is encoded and
            // checksumData is unchanged.
            if(lastRequestBundle == null){
                DebugLog.logError("[OGSC]",logTag,"updateDeviceSetting",DebugLog.LogKind.M,"writeIndex is null.");
            }else{
                // Iterates over a copy of the key set because entries of lastRequestBundle are
                // removed or replaced inside the loop. Key "0" is skipped here; the time entry
                // under it is handled after the loop.
                for (String key :(new HashSet<>(lastRequestBundle.keySet()))){
                    if (key == null){
                        continue;
                    }
                    if(key.equals("0")){
                        continue;
                    }
                    // The setting keys are the lowercase hex forms of these numbers. For example,
                    // 4097 gives "1001".
                    String StrAddres = String.format(Locale.US, "%x", 4115);
                    String Strflag = String.format(Locale.US, "%x", 27);
                    Bundle settings = lastRequestBundle.getBundle(key);
                    if(settings == null){
                        continue;
                    }
                    Bundle requestAddres = settings.getBundle(StrAddres);
                    String requestString = null;
                    if(requestAddres != null){
                        requestString =  requestAddres.getString("data");
                    }
                    String Flag;
                    Bundle requestEndian = settings.getBundle(Strflag);
                    if(requestEndian != null){
                        Flag = requestEndian.getString("data", "0");
                    }else{
                        Flag = "0";
                    }
                    Bundle deviceResult = pendingBundle.getBundle(key);
                    if(deviceResult == null){
                        continue;
                    }
                    Bundle deviceAddres = deviceResult.getBundle(StrAddres);
                    if(deviceAddres == null){
                        continue;
                    }
                    String deviceString = deviceAddres.getString("data");
                    if(deviceString != null) {
                        // The device value and the requested value are parsed as decimal longs,
                        // and a non-numeric string throws NumberFormatException. If the device
                        // value is greater, the request for this key is dropped. If they are
                        // equal, it is dropped when the flag is "0" and otherwise replaced by
                        // device value plus one. If the device value is smaller, the request stays
                        // as it was.
                        long checkNomber = Long.parseLong(deviceString);
                        if (requestString != null) {
                            long requestNumber = Long.parseLong(requestString);
                            if (checkNomber > requestNumber) {
                                lastRequestBundle.remove(key);
                            } else {
                                if (checkNomber == requestNumber) {
                                    if (Flag.equals("0")) {
                                        lastRequestBundle.remove(key);
                                    } else {
                                        Bundle add = BundleUtils.deepCopy(settings);
                                        requestAddres.putString("data", String.format(Locale.US, "%d", requestNumber + 1));
                                        add.putBundle(StrAddres, requestAddres);
                                        lastRequestBundle.putBundle(key, add);
                                    }
                                }
                            }
                        } else {
                            // With no requested value, the request is built from the device entry
                            // with its value plus one. For example, a device value of 41 makes the
                            // request 42.
                            Bundle add = BundleUtils.deepCopy(settings);
                            requestAddres = BundleUtils.deepCopy(deviceAddres);
                            requestAddres.putString("data",String.format(Locale.US, "%d", checkNomber + 1));
                            add.putBundle(StrAddres, requestAddres);
                            lastRequestBundle.putBundle(key, add);
                        }
                    }
                }
                if(listener != null){
                    // This reads the session field settings, not the per-key bundle from the loop.
                    // A missing key means false.
                    boolean isAdjustTime = settings.getBoolean("adjust_updateTime_support");
                    String timeStr = null;
                    int adjustTime = 0;

                    if (isAdjustTime) {
                        Calendar currentCalendar = listener.calendar;

                        adjustTime = 1000;

                        // average of the stored time setting differences, at most 5000 ms
                        if (preferences != null){
                            int timeOut = 0;
                            int count = 0;
                            for( ; count < 5; count++){
                                String prefKey = String.format(Locale.US, "time_setting_diff_%d", count);
                                long lapTime = preferences.getLong(prefKey, -1);
                                if(lapTime < 0){
                                    break;
                                }
                                timeOut += lapTime;
                            }
                            if((timeOut > 0) && (count > 0)){
                                adjustTime = timeOut / count;
                                if(adjustTime > 5000){
                                    adjustTime = 5000;
                                }
                            }
                        }

                        // With no calendar, timeStr stays null. Unless the write is forced, the
                        // judgment below then stops with result 1.
                        if (currentCalendar != null) {
                            Calendar adjCalendar = (Calendar) currentCalendar.clone();
                            adjCalendar.add(Calendar.MILLISECOND, adjustTime); // 送信時の通信遅延を加味する
                            adjCalendar.add(Calendar.SECOND, 1); // 送信する時刻を現在時刻の1秒後にする
                            // Gives a 14-digit yyyyMMddHHmmss string. One is added to the month
                            // because Calendar.MONTH starts at 0.
                            timeStr = String.format(Locale.US, "%1$04d%2$02d%3$02d%4$02d%5$02d%6$02d",
                                    adjCalendar.get(Calendar.YEAR), adjCalendar.get(Calendar.MONTH) + 1,
                                    adjCalendar.get(Calendar.DAY_OF_MONTH), adjCalendar.get(Calendar.HOUR_OF_DAY),
                                    adjCalendar.get(Calendar.MINUTE), adjCalendar.get(Calendar.SECOND));
                            // startTime2 is set only on the adjusted path. The plain path leaves
                            // it as it was.
                            startTime2 = adjCalendar;
                        } else {
                            DebugLog.logErrorCaller("[OGSC]", logTag, DebugLog.LogKind.M, "date error");
                        }
                    } else {
                        Calendar currentCalendar = listener.calendar;
                        if (currentCalendar != null) {
                            Calendar modCalendar = (Calendar) currentCalendar.clone();

                            modCalendar.add(Calendar.SECOND, 1); // 送信する時刻を現在時刻の1秒後にする
                            timeStr = String.format(Locale.US, "%1$04d%2$02d%3$02d%4$02d%5$02d%6$02d",
                                    modCalendar.get(Calendar.YEAR), modCalendar.get(Calendar.MONTH) + 1,
                                    modCalendar.get(Calendar.DAY_OF_MONTH), modCalendar.get(Calendar.HOUR_OF_DAY),
                                    modCalendar.get(Calendar.MINUTE), modCalendar.get(Calendar.SECOND));
                        } else {
                            DebugLog.logErrorCaller("[OGSC]", logTag, DebugLog.LogKind.M, "date error");
                        }
                    }

                    Bundle dataValue = new Bundle();
                    dataValue.putString("data", timeStr);
                    dataValue.putInt("exponent", 0); //デフォルト
                    dataValue.putInt("unit", 0); //デフォルト

                    // 送信時刻の設定
                    Bundle cmdStep = null;
                    if (pendingBundle.containsKey("0")) {
                        cmdStep = pendingBundle.getBundle("0");
                    }
                    Bundle mainSetting = null;
                    if (cmdStep == null) {
                        DebugLog.logErrorCaller("[OGSC]", logTag, DebugLog.LogKind.M, "settingInfo error");
                    } else {
                        String finalSetting = Integer.toHexString(4097);
                        if (cmdStep.containsKey(finalSetting)) {
                            mainSetting = cmdStep.getBundle(finalSetting);
                        }
                    }
                    int forceSetting = 0;
                    Bundle transactionFlags = null;
                    Bundle flagSettings = pendingBundle.getBundle("0");
                    if(flagSettings!=null){
                        transactionFlags = flagSettings.getBundle("f");
                        if(transactionFlags!=null) {
                            // Reads the force flag from entry "f" of the "0" bundle. If it is
                            // missing, the default of 0 is used.
                            forceSetting = getIntSetting(transactionFlags, "data", 0);
                        }
                    }

                    // judgeResult 0: the current time is written; 1 and 2: it is not
                    int judgeResult = 0;
                    // A force flag of 1 skips the whole judgment, so judgeResult stays 0 and the
                    // time is always written.
                    if (1 != forceSetting) {
                        long timeData = System.nanoTime();
                        // startTime3 is used as a System.nanoTime() stamp. The elapsed time is
                        // truncated to whole seconds, so 1.9 s counts as 1, and a negative
                        // difference counts as 0.
                        timeData = timeData - startTime3;
                        if(timeData > 0) {
                            timeData = timeData / 1000000000;
                        } else {
                            timeData = 0;
                        }
                        long timeFlag = timeData;
                        judgeResult = 1;
                        judge:
                        if (timeFlag < 0) {
                            DebugLog.logErrorCaller("[OGSC]", "OGSCMemoryMapAnalyzer", DebugLog.LogKind.M, "illegal argument");
                        } else {
                            // Rule 0, which is also the default when the key is missing, always
                            // writes the time. Rules 1 and 2 allow 600 s, rule 3 allows 60 s and
                            // rule 4 allows 30 s. Any other value keeps the result at 1, so the
                            // time is not written.
                            int timeUpdateRule = memoryMapAnalyzer.config.getInt("timeUpdateRule", 0);
                            if (timeUpdateRule == 0) {
                                judgeResult = 0;
                                break judge;
                            }
                            long allowedSeconds;
                            if (timeUpdateRule == 1 || timeUpdateRule == 2) {
                                allowedSeconds = 600;
                            } else if (timeUpdateRule == 3) {
                                allowedSeconds = 60;
                            } else if (timeUpdateRule == 4) {
                                allowedSeconds = 30;
                            } else {
                                DebugLog.logErrorCaller("[OGSC]", "OGSCMemoryMapAnalyzer", DebugLog.LogKind.M, "timeUpdateRule error ", timeUpdateRule);
                                break judge;
                            }
                            String newTime = dataValue.getString("data");
                            if (newTime == null) {
                                DebugLog.logErrorCaller("[OGSC]", "OGSCMemoryMapAnalyzer", DebugLog.LogKind.M, "tmpNewtime is null.");
                                break judge;
                            }
                            // If the device entry has no "data" value, oldTime equals newTime, so
                            // the difference is just the elapsed seconds.
                            String oldTime = mainSetting != null ? mainSetting.getString("data", newTime) : "";
                            Date newDate = memoryMapAnalyzer.parseDate(newTime);
                            Date oldDate = memoryMapAnalyzer.parseDate(oldTime);
                            if (newDate == null) {
                                DebugLog.logErrorCaller("[OGSC]", "OGSCMemoryMapAnalyzer", DebugLog.LogKind.M, "fromFormatNewDate is null.");
                                break judge;
                            }
                            long diffMillis = 0;
                            if (oldDate != null) {
                                // device time plus the seconds elapsed since it was read
                                oldDate = new Date(timeFlag * 1000L + oldDate.getTime());
                                diffMillis = Math.abs(newDate.getTime() - oldDate.getTime());
                            }
                            long diffSeconds = diffMillis / 1000L;
                            if (oldDate != null) {
                                // Rule 4 ignores the day boundary. It writes only when the
                                // difference is more than 30 s and gives 2 otherwise.
                                if (timeUpdateRule == 4) {
                                    if (diffSeconds > allowedSeconds) {
                                        judgeResult = 0;
                                    } else {
                                        judgeResult = 2;
                                    }
                                } else {
                                    SimpleDateFormat format = new SimpleDateFormat("yyyy/MM/dd", Locale.US);
                                    boolean sameDay = format.format(newDate).equals(format.format(oldDate));
                                    if (diffSeconds > allowedSeconds) {
                                        // Outside the window, the time is written only if both
                                        // times fall on the same calendar day or are at least a
                                        // full day apart. A difference beyond the window that
                                        // still crosses midnight gives 1, so nothing is written.
                                        if (sameDay || diffSeconds >= 86400L) {
                                            judgeResult = 0;
                                        } else {
                                            judgeResult = 1;
                                        }
                                    } else {
                                        judgeResult = 2;
                                    }
                                }
                            } else if (timeUpdateRule == 1) {
                                judgeResult = 0;
                            }
                        }
                    }

                    if (judgeResult == 0) {
                        final String KEY_CURRENT_TIME = Integer.toHexString(4110);
                        // With no request bundle the time entry is dropped, although encoding
                        // still runs.
                        if (lastRequestBundle != null) {
                            Bundle originalSetting = lastRequestBundle.getBundle("0");
                            if (originalSetting != null) {
                                // The entry goes on a shallow copy that is then stored back, so
                                // the earlier bundle under "0" is not modified.
                                originalSetting = (Bundle) originalSetting.clone();
                            } else {
                                originalSetting = new Bundle();
                            }

                            originalSetting.putBundle(KEY_CURRENT_TIME, dataValue);
                            lastRequestBundle.putBundle("0", originalSetting);
                        }
                    }

                    Objects.requireNonNull(listener);
                }

                // The settings are encoded into a copy, so responseBytes keeps the bytes as
                // received. On every failure below, the error event is sent and checksumData keeps
                // its previous value.
                byte[]Buffer = (byte[])responseBytes.clone();
                ErrorInfo errorInfo = memoryMapAnalyzer.encodeSettings(Buffer, lastRequestBundle);
                if(!errorInfo.isEmptyCode()){
                    DebugLog.logError("[OGSC]", logTag,"updateDeviceSetting", DebugLog.LogKind.M, "fail set writeIndex.", " errorCode:", errorInfo);
                    DeviceSession.logWithListener(DeviceSession.this, "INNER_EVT_COMMUNICATE_ERROR", new Object[]{errorInfo});
                    return;
                }
                // The unsent counts are cleared only when ready is set, but the checksums are
                // always written.
                if(ready) {
                    // clear the unsent counts of the listed blocks
                    errorInfo = BinaryUtils.createZeroFormat(0);
                    Bundle memoryMap = memoryMapAnalyzer.getMemoryMap();
                    clearUnsend:
                    if (memoryMap == null) {
                        errorInfo = BinaryUtils.createZeroFormat(15);
                        DebugLog.logErrorCaller("[OGSC]", "OGSCMemoryMapAnalyzer", DebugLog.LogKind.M, "memorymap error.");
                    } else if (Buffer == null) {
                        errorInfo = BinaryUtils.createZeroFormat(2);
                        DebugLog.logErrorCaller("[OGSC]", "OGSCMemoryMapAnalyzer", DebugLog.LogKind.M, "byteData is null.");
                    } else {
                        // Counts are cleared in a copy and copied back only after every listed
                        // block has cleared. One failing clear discards all changes made so far.
                        byte[] work = new byte[Buffer.length];
                        System.arraycopy(Buffer, 0, work, 0, Buffer.length);
                        int blockCount = memoryMapAnalyzer.readIntSetting(memoryMap, "index_setting_info_num_of_blocks", -1);
                        if (blockCount < 0) {
                            errorInfo = BinaryUtils.createZeroFormat(15);
                            DebugLog.logErrorCaller("[OGSC]", "OGSCMemoryMapAnalyzer", DebugLog.LogKind.M, "address error.");
                            break clearUnsend;
                        }
                        int unsendSize = memoryMapAnalyzer.readIntSetting(memoryMap, "index_setting_pointer_unsend_size", -1);
                        if (unsendSize < 0) {
                            errorInfo = BinaryUtils.createZeroFormat(15);
                            DebugLog.logErrorCaller("[OGSC]", "OGSCMemoryMapAnalyzer", DebugLog.LogKind.M, "address error.");
                            break clearUnsend;
                        }
                        int wordSize = memoryMapAnalyzer.readIntSetting(memoryMap, "word_size_in_bytes", 2);
                        int blockSize = memoryMapAnalyzer.readIntSetting(memoryMap,
                                String.format(Locale.US, "index_setting_info_block_%d_size", (long) blockCount), -1);
                        if (blockSize < 0) {
                            errorInfo = BinaryUtils.createZeroFormat(12);
                            DebugLog.logErrorCaller("[OGSC]", "OGSCMemoryMapAnalyzer", DebugLog.LogKind.M, "block size error.");
                            break clearUnsend;
                        }
                        int blockOffset = memoryMapAnalyzer.readIntSetting(memoryMap,
                                String.format(Locale.US, "index_setting_info_block_%d_address_offset", (long) blockCount), -1);
                        if (blockOffset < 0) {
                            errorInfo = BinaryUtils.createZeroFormat(12);
                            DebugLog.logErrorCaller("[OGSC]", "OGSCMemoryMapAnalyzer", DebugLog.LogKind.M, "address offset error.");
                        } else if (blockOffset * wordSize + blockSize + unsendSize != Buffer.length) {
                            errorInfo = BinaryUtils.createZeroFormat(9);
                            DebugLog.logErrorCaller("[OGSC]", "OGSCMemoryMapAnalyzer", DebugLog.LogKind.M, "read index size error.");
                        } else if (memoryMapAnalyzer.readIntSetting(memoryMap, "index_setting_pointer_unsend_size", -1) >= 0) {
                            for (Integer blockId : blockIds) {
                                ArrayList<Integer> indexes = memoryMapAnalyzer.getVitalIndexesForUser(blockId);
                                for (Integer index : indexes) {
                                    int indexValue = index;
                                    // Related indexes are cleared before the index itself, and the
                                    // first error stops the whole step.
                                    for (Integer subIndex : memoryMapAnalyzer.getDependentIndexes(indexValue)) {
                                        errorInfo = memoryMapAnalyzer.clearUnsendData(subIndex.intValue(), work);
                                        if (!errorInfo.isEmptyCode()) {
                                            break clearUnsend;
                                        }
                                    }
                                    errorInfo = memoryMapAnalyzer.clearUnsendData(indexValue, work);
                                    if (!errorInfo.isEmptyCode()) {
                                        break clearUnsend;
                                    }
                                }
                            }
                            System.arraycopy(work, 0, Buffer, 0, Buffer.length);
                        } else {
                            errorInfo = BinaryUtils.createZeroFormat(12);
                            DebugLog.logErrorCaller("[OGSC]", "OGSCMemoryMapAnalyzer", DebugLog.LogKind.M, "unsend size error.");
                        }
                    }
                    if (!errorInfo.isEmptyCode()) {
                        DebugLog.logError("[OGSC]", logTag, "updateDeviceSetting", DebugLog.LogKind.M, "fail clear unsentNum.", " errorCode:", errorInfo);
                        DeviceSession.logWithListener(DeviceSession.this, "INNER_EVT_COMMUNICATE_ERROR", new Object[]{errorInfo});
                        return;
                    }
                }
                // write the checksum byte after each index block
                errorInfo = BinaryUtils.createZeroFormat(0);
                // The checksums are computed on the buffer after the settings are encoded and the
                // unsent counts are cleared. Any later change to Buffer has to come before this
                // step.
                Bundle memoryMap = memoryMapAnalyzer.getMemoryMap();
                checkSum:
                if (memoryMap == null) {
                    errorInfo = BinaryUtils.createZeroFormat(15);
                    DebugLog.logErrorCaller("[OGSC]", "OGSCMemoryMapAnalyzer", DebugLog.LogKind.M, "memorymap error.");
                } else if (Buffer == null) {
                    errorInfo = BinaryUtils.createZeroFormat(2);
                    DebugLog.logErrorCaller("[OGSC]", "OGSCMemoryMapAnalyzer", DebugLog.LogKind.M, "byteData is null.");
                } else {
                    int blockCount = memoryMapAnalyzer.readIntSetting(memoryMap, "index_setting_info_num_of_blocks", -1);
                    if (blockCount < 0) {
                        errorInfo = BinaryUtils.createZeroFormat(15);
                        DebugLog.logErrorCaller("[OGSC]", "OGSCMemoryMapAnalyzer", DebugLog.LogKind.M, "address error.");
                        break checkSum;
                    }
                    int unsendSize = memoryMapAnalyzer.readIntSetting(memoryMap, "index_setting_pointer_unsend_size", -1);
                    if (unsendSize < 0) {
                        errorInfo = BinaryUtils.createZeroFormat(15);
                        DebugLog.logErrorCaller("[OGSC]", "OGSCMemoryMapAnalyzer", DebugLog.LogKind.M, "address error.");
                        break checkSum;
                    }
                    int wordSize = memoryMapAnalyzer.readIntSetting(memoryMap, "word_size_in_bytes", 2);
                    int blockSize = memoryMapAnalyzer.readIntSetting(memoryMap,
                            String.format(Locale.US, "index_setting_info_block_%d_size", (long) blockCount), -1);
                    if (blockSize < 0) {
                        errorInfo = BinaryUtils.createZeroFormat(12);
                        DebugLog.logErrorCaller("[OGSC]", "OGSCMemoryMapAnalyzer", DebugLog.LogKind.M, "block size error.");
                        break checkSum;
                    }
                    int blockOffset = memoryMapAnalyzer.readIntSetting(memoryMap,
                            String.format(Locale.US, "index_setting_info_block_%d_address_offset", (long) blockCount), -1);
                    if (blockOffset < 0) {
                        DebugLog.logErrorCaller("[OGSC]", "OGSCMemoryMapAnalyzer", DebugLog.LogKind.M, "address offset error.");
                        errorInfo = BinaryUtils.createZeroFormat(12);
                    } else if (blockOffset * wordSize + blockSize + unsendSize != Buffer.length) {
                        errorInfo = BinaryUtils.createZeroFormat(9);
                        DebugLog.logErrorCaller("[OGSC]", "OGSCMemoryMapAnalyzer", DebugLog.LogKind.M, "read index size error.");
                    } else {
                        int unsendPointerSize = memoryMapAnalyzer.readIntSetting(memoryMap, "index_setting_pointer_unsend_size", -1);
                        if (unsendPointerSize >= 0) {
                            // Sums are written into a copy, and Buffer receives the copy only when
                            // every block succeeds. A failing block leaves Buffer unchanged.
                            byte[] work = new byte[Buffer.length];
                            System.arraycopy(Buffer, 0, work, 0, Buffer.length);
                            // Blocks are numbered from 1 to blockCount. The size check above used
                            // block blockCount as the last block.
                            for (int block = 1; block <= blockCount; block++) {
                                int offset = memoryMapAnalyzer.readIntSetting(memoryMap,
                                        String.format(Locale.US, "index_setting_info_block_%d_address_offset", (long) block), -1);
                                if (offset < 0) {
                                    errorInfo = BinaryUtils.createZeroFormat(12);
                                    DebugLog.logErrorCaller("[OGSC]", "OGSCMemoryMapAnalyzer", DebugLog.LogKind.M, "address offset error.");
                                    break checkSum;
                                }
                                int size = memoryMapAnalyzer.readIntSetting(memoryMap,
                                        String.format(Locale.US, "index_setting_info_block_%d_size", (long) block), -1) - 2;
                                if (size < 0) {
                                    errorInfo = BinaryUtils.createZeroFormat(12);
                                    DebugLog.logErrorCaller("[OGSC]", "OGSCMemoryMapAnalyzer", DebugLog.LogKind.M, "size error.");
                                    break checkSum;
                                }
                                // The block start is its word offset in bytes plus the
                                // unsent-pointer area. For example, offset 3, word size 2 and
                                // unsent size 4 give byte 10.
                                int start = offset * wordSize + unsendPointerSize;
                                byte sum = 0;
                                for (int i = 0; i < size; i++) {
                                    int pos = start + i;
                                    if (pos >= work.length) {
                                        errorInfo = BinaryUtils.createZeroFormat(12);
                                        DebugLog.logErrorCaller("[OGSC]", "OGSCMemoryMapAnalyzer", DebugLog.LogKind.M, "address offset error.");
                                        break checkSum;
                                    }
                                    // The sum wraps modulo 256. For example, 0x80 + 0x90 is stored
                                    // as 0x10.
                                    sum = (byte) (sum + work[pos]);
                                }
                                work[start + size] = sum;
                            }
                            System.arraycopy(work, 0, Buffer, 0, Buffer.length);
                        } else {
                            errorInfo = BinaryUtils.createZeroFormat(12);
                            DebugLog.logErrorCaller("[OGSC]", "OGSCMemoryMapAnalyzer", DebugLog.LogKind.M, "unsend size error.");
                        }
                    }
                }
                if(!errorInfo.isEmptyCode()){
                    DebugLog.logError("[OGSC]", logTag,"updateDeviceSetting", DebugLog.LogKind.M, "fail set checkSum.", " errorCode:", errorInfo);
                    DeviceSession.logWithListener(DeviceSession.this, "INNER_EVT_COMMUNICATE_ERROR", new Object[]{errorInfo});
                    return;
                }
                //最後に書き込むデータを退避しておく
                checksumData = Buffer;

            }
        }
    };



    /**************************************************************
     * 状態マシンタスク
     **************************************************************/
    public DoAction writeIndexTask = new DoAction() {
        @Override
        public void dispatch(DoAction.Completion completion, Object event, Object... args) {
            DebugLog.LogKind logKind = DebugLog.LogKind.M;
            String func_name = logTag;
            // バイナリデータが取得できていなければ処理を行わない。
            byte[] bin = checksumData;
            // With no write binary there is nothing to send, so error code 11 is raised instead of
            // writing.
            if (bin == null || bin.length == 0) {
                DebugLog.logError(
                        "[OGSC]", func_name, "writeWriteIndex", logKind,
                        "checksumData is null."
                );
                logWithListener(DeviceSession.this, "INNER_EVT_COMMUNICATE_ERROR", new Object[]{BinaryUtils.createZeroFormat(11)});
                return;
            }

            // Works on a byte-swapped copy of the binary; a null result is treated as a
            // communication error.
            byte[] data = swapDataBytes(DeviceSession.this, bin);
            // Binを使ってWriteIndex部を書き込む
            if (data == null) {
                DebugLog.logError(
                        "[OGSC]", logTag, "writeWriteIndex", logKind,
                        "reverse data error."
                );
                logWithListener(DeviceSession.this, "INNER_EVT_COMMUNICATE_ERROR", new Object[]{BinaryUtils.createZeroFormat(11)});
                return;
            }

            // 1回に転送可能なサイズを取得
            int setData = getFrameDataLength(DeviceSession.this, false, extras);

            int indexNumOfBlock = extras.getInt("index_setting_info_num_of_blocks");

            // 1ワードのバイト数の取得
            int wordSize = extras.getInt("word_size_in_bytes");
            // wordSize is used as a divisor when advancing startAddress, so zero or negative
            // values are rejected here.
            if (wordSize <= 0) {
                DebugLog.logError(
                        "[OGSC]", logTag, "writeWriteIndex", logKind,
                        "wordSizeInBytes is illegal."
                );
                logWithListener(DeviceSession.this, "INNER_EVT_COMMUNICATE_ERROR", new Object[]{BinaryUtils.createZeroFormat(11)});
                return;
            }

            // A missing list is treated as empty, so only block 0 and any differing optional
            // blocks get written.
            ArrayList<Integer> requiredBlockNumbers = memoryMapAnalyzer.userData.getIntegerArrayList("updateRequiredBlocks");
            if (requiredBlockNumbers == null) {
                requiredBlockNumbers = new ArrayList<Integer>();
            }

            ArrayList<Integer> optionalBlockNumbers = memoryMapAnalyzer.userData.getIntegerArrayList("updateOptionalBlocks");
            if (optionalBlockNumbers == null) {
                optionalBlockNumbers = new ArrayList<Integer>();
            }

            ArrayList<Integer> updateBlock = new ArrayList<Integer>();
            // Block 0 is always written, whatever the update lists say.
            updateBlock.add(0);
            updateBlock.addAll(requiredBlockNumbers);

            for(int i = 1 ; i <= indexNumOfBlock ; i++) {
                if( optionalBlockNumbers.contains(i) ) {
                    // 任意のブロック：書込データと読込データが一致しない場合のみ更新対象とする
                    boolean same = false;

                    int size = extras.getInt(String.format(Locale.US, "index_setting_info_block_%d_size", i));
                    // Byte offset of the block inside the binaries. For example, word offset 4,
                    // word size 2 and unsent size 8 give 4*2+8=16.
                    int address = extras.getInt(String.format(Locale.US, "index_setting_info_block_%d_address_offset", i)) * extras.getInt("word_size_in_bytes") + extras.getInt("index_setting_pointer_unsend_size");

                    // 目的のデータを取得
                    int len = size - 2;
                    byte[] arrayA = checksumData;
                    byte[] arrayB = responseBytes;

                    if ((arrayA != null) && (arrayB != null) &&
                            (address >= 0) && (len > 0)) {
                        long end = address + len;
                        // The block must lie inside both binaries. Otherwise same stays false and
                        // the block is written anyway.
                        if ((end <= arrayA.length) && (end <= arrayB.length)) {
                            byte[] partA = new byte[arrayA.length];
                            byte[] partB = new byte[arrayB.length];

                            System.arraycopy(arrayA, address, partA, 0, len);
                            System.arraycopy(arrayB, address, partB, 0, len);
                            // 比較
                            same = true;
                            for (int i1 = 0; i1 < len; i1++) {
                                if (partA[i1] != partB[i1]) {
                                    same = false;
                                    break;
                                }
                            }
                        } else {
                            DebugLog.logErrorCaller("[OGSC]", logTag, logKind, "address and size error");
                        }
                    } else {
                        DebugLog.logErrorCaller("[OGSC]", logTag, logKind, "data error");
                    }

                    if( !same ) {
                        updateBlock.add(i);
                    }
                }
            }
            // Removes duplicates while keeping first-seen order, so block 0 stays first.
            updateBlock = new ArrayList<Integer> (new LinkedHashSet<Integer>(updateBlock));

            String func_name1 = logTag;

            // Writeアドレスの取得
            int writeAddress = extras.getInt("index_setting_write_address");

            int bi = 1;
            int remainSize = extras.getInt("index_setting_pointer_unsend_size");
            int startAddress = 0;
            int dataOffset = 0;
            while (!completion.isDone() && bi <= indexNumOfBlock) {
                // Start of a new transfer: remainSize already holds bytes carried into it (the
                // unsent pointer size on the first pass). Consecutive update blocks are merged
                // while the total stays within setData. For example, with setData 100, unsent 8
                // and three 40-byte blocks, the first transfer is 8+40+40=88 bytes.
                if (getBlockSize(DeviceSession.this, bi) + remainSize <= setData) {
                    // 転送可能サイズに収まる間、更新対象の連続したブロックをまとめる
                    do {
                        if (getBlockSize(DeviceSession.this, bi) + remainSize > setData || !updateBlock.contains(bi)) {
                            break;
                        }
                        remainSize = remainSize + getBlockSize(DeviceSession.this, bi);
                    } while (indexNumOfBlock >= ++bi);
                } else if (remainSize == 0) {
                    remainSize = remainSize + getBlockSize(DeviceSession.this, bi);
                    bi++;
                }

                // 書込バッファを生成
                byte[] buf = new byte[remainSize];
                System.arraycopy(data, dataOffset, buf, 0, remainSize);

                // remainSize分をデバイスに書き込み
                String func_name3 = logTag;
                Integer.toHexString(writeAddress + startAddress);
                int subStart = 0;
                // Splits one transfer into frames of at most setData bytes. For example, 250 bytes
                // with setData 100 go out as 100, 100 and 50.
                while (remainSize > 0) {
                    int subVal = remainSize;
                    if (remainSize > setData) {
                        subVal = setData;
                    }
                    CommandFrame command;

                    int address = writeAddress + startAddress;
                    int size = subVal;
                    int subEnd = subStart + subVal;
                    byte[] chunk = Arrays.copyOfRange(buf, subStart, subEnd);

                    String TAG = logTag;
                    // The address must fit the 3-byte field (at most 0xfffff) and the size must
                    // fit one byte (at most 0xff).
                    if (address >= 0 && size >= 0 && chunk != null && 0xfffff >= address && 0xff >= size) {
                        // アドレスを上位バイトから3byteに格納
                        byte[] addressBytes = new byte[3];
                        for (int i = 0; i < 3; i++) {
                            addressBytes[i] = (byte) ((address >> (2 - i) * 8) & 0xff);
                        }

                        // Waits 5 seconds unless a different value is configured for this command.
                        int command_num = getConnectionWaitSeconds("func_WRITEMEMORYAREA_command", 5);
                        command = new CommandFrame(command_num, settings.getInt("ogscWlCommandSendRetryCount"));
                        command.setRequest(CommandFrame.buildFrame(addressBytes, chunk, (byte) (size & 0xff), false));
                    } else {
                        DebugLog.logErrorCaller(
                                "[OGSC]", TAG, logKind, "illegal argument.", " address:", address,
                                " ,size:", size, " ,data:", chunk
                        );
                        command = null;
                    }

                    ErrorInfo result = sendCommand(DeviceSession.this, command);
                    if (!result.isEmptyCode()) {
                        // 通信エラー
                        DebugLog.logError(
                                "[OGSC]", logTag, "writeWriteIndex", logKind,
                                "fail send command."
                        );
                        logWithListener(DeviceSession.this, "INNER_EVT_COMMUNICATE_ERROR", new Object[]{result});
                        return;
                    }

                    String func_name4 = logTag;

                    // 書込アドレスを進め、残りの転送サイズを減らす
                    startAddress = startAddress + subVal / wordSize;
                    dataOffset = dataOffset + subVal;
                    remainSize = remainSize - subVal;
                    subStart = subEnd;
                }

                // 更新対象外のブロックを読み飛ばし、転送ファイル上のアドレスを進める
                for (; bi <= indexNumOfBlock && !updateBlock.contains(bi); bi++) {
                    startAddress += getBlockSize(DeviceSession.this, bi) / wordSize;
                    dataOffset += getBlockSize(DeviceSession.this, bi);
                }

                // Carried bytes only apply to the first transfer, so every later transfer starts
                // empty.
                remainSize = 0;
            }

            String func_name5 = logTag;
        }
    };

    public Action loadSettingsAction = new Action() {
        @Override
        public void perform(Object event, Object... args) {
            String func_name = logTag;
            // 書込用WriteIndexの設定を解析する。
            lastRequestBundle = memoryMapAnalyzer.parseUserMaps(checksumData);
            String func_name2 = logTag;
        }
    };

    public Action serviceInfoTask = new Action() {
        @Override
        public void perform(Object event, Object... args) {
            String func_name = logTag;

            ArrayList<String> services = new ArrayList<String>();
            // Revision strings are requested only when firmware update is supported; otherwise the
            // list is empty.
            if( settings.getBoolean("firmware_update_support") ) {
                services.add("FIRMWARE_REVISION");
                services.add("SOFTWARE_REVISION");
            }
            ((OhqBleDevice) connection).getDeviceDetails(mGetDeviceDetailListener, services);

            String func_name2 = logTag;
        }
    };

    public Action storeNotifySettingAction = new Action() {
        @Override
        public void perform(Object event, Object... args) {
            String func_name = logTag;
            // 引数の型が一致しない場合は何もしない
            if (!StateMachine2.argsMatch(new Class[]{ArrayList.class, ResponseCallback.class}, args)) {
                return;
            }
            callbacks = (ArrayList<DeviceEntry>) args[0];
            mNotifySettingCallback = (ResponseCallback) args[1];
        }
    };

    public DoAction accessStartTask = new DoAction() {
        @Override
        public void dispatch(DoAction.Completion completion, Object event, Object... args) {
            String func_name = logTag;
            // Waits 10 seconds unless a different value is configured for this command.
            int n = getConnectionWaitSeconds("func_ACCESS_START_BLE_VALUE_command", 10);
            FrameBuffer command = new FrameBuffer(n, settings.getInt("ogscWlCommandSendRetryCount"));
            byte[] data;
            // A 20-byte frame where only the first byte is set; the other 19 bytes stay zero.
            synchronized (FrameBuffer.class) {
                data = new byte[20];
                data[0] = 48;
            }
            synchronized (command) {
                command.payload = data;
            }

            //ACCESS_START
            ErrorInfo result = handleResult(DeviceSession.this, command);
            if (!result.isEmptyCode()) {
                // 通信エラー
                DebugLog.logError(
                        "[OGSC]", logTag, "sendAccessStartBleValue", DebugLog.LogKind.M,
                        "fail send command."
                );
                logWithListener(DeviceSession.this, "INNER_EVT_COMMUNICATE_ERROR", new Object[]{result});
                return;
            }
            // Set only after ACCESS_START succeeds.
            accessEndPending = true;
        }
    };

    public Action notifyBuildTask = new Action() {
        @Override
        public void perform(Object event, Object... args) {
            DebugLog.LogKind logKind = DebugLog.LogKind.M;
            String func_name =
                    logTag
                    ;

            // Notify設定コマンド作成
            resultList = new ArrayList<FrameBuffer>();

            ArrayList<FrameBuffer> notifySettingCommands = new ArrayList<FrameBuffer>();
            ArrayList<FrameBuffer> tempCommands = new ArrayList<FrameBuffer>();

            int i = 0;
            while (true) {
                // Requires callbacks to have been set, normally by
                // storeNotifySettingAction. A null list throws here.
                if (i >= callbacks.size()) {
                    // 全接続先分のコマンド生成後、テーブル情報とNotify有効化設定を追加
                    FrameBuffer tableInfoCmd = writeBleValue(129, new byte[]{0, 0});
                    if (tableInfoCmd == null) {
                        DebugLog.logErrorCaller(
                                "[OGSC]", logTag, logKind, "fail create command of tableInfo."
                        );
                    } else {
                        tempCommands.add(tableInfoCmd);
                        int flags = 0;
                        for (int k = 0; k < callbacks.size(); k++) {
                            // Throws NullPointerException if any connector entry is null.
                            Objects.requireNonNull(callbacks.get(k));
                            flags += 0 << k;
                        }
                        FrameBuffer notifyEnableCmd = writeBleValue(130, BinaryUtils.writeUnsignedShort(flags, ByteOrder2.LITTLE_ENDIAN));
                        if (notifyEnableCmd == null) {
                            DebugLog.logErrorCaller(
                                    "[OGSC]", logTag, logKind, "fail create command of notifyEnable."
                            );
                        } else {
                            tempCommands.add(notifyEnableCmd);
                            // The result is published only when both the table-info and
                            // notify-enable commands were built. Any earlier break leaves the list
                            // empty.
                            notifySettingCommands = tempCommands;
                        }
                    }
                    break;
                }

                // Notification Setting Keyの取得
                int notifySettingId = i * 5 + 131;

                DeviceEntry listener = callbacks.get(i);
                ArrayList<FrameBuffer> commandList = new ArrayList<FrameBuffer>();

                if (listener != null && notifySettingId >= 0) {
                    byte[] tempUuid = new byte[]{0};
                    // Both identifier values are 16 bytes, zero-padded.
                    byte[] tempFormat = new byte[16];
                    byte[] tempFormat2 = new byte[16];

                    System.arraycopy(tempUuid, 0, tempFormat, 0, tempUuid.length);
                    FrameBuffer templateUuidCmd = writeBleValue(notifySettingId + 1, tempFormat);
                    FrameBuffer templateUuidCmd2 = writeBleValue(notifySettingId + 2, tempFormat2);

                    if (templateUuidCmd != null && templateUuidCmd2 != null) {
                        commandList.add(templateUuidCmd);
                        commandList.add(templateUuidCmd2);
                    } else {
                        DebugLog.logErrorCaller(
                                "[OGSC]", logTag, logKind, "fail create commend."
                        );
                    }
                } else {
                    DebugLog.logErrorCaller(
                            "[OGSC]", logTag, logKind, "argument is illegal"
                    );
                }

                if (commandList.isEmpty()) {
                    DebugLog.logErrorCaller(
                            "[OGSC]", logTag, logKind, "fail create command of identifier."
                    );
                    // Stops without publishing anything. resultList stays empty, and
                    // notifySendTask then reports error 1.
                    break;
                }
                tempCommands.addAll(commandList);

                // Category値を設定する。
                int categoryId = notifySettingId + 3;
                String func_name2 =
                        logTag
                        ;

                FrameBuffer priorityCmd = null;
                FrameBuffer byteCmd;
                if (listener != null && categoryId >= 0) {
                    byteCmd = writeBleValue(categoryId, new byte[]{0});
                } else {
                    DebugLog.logErrorCaller(
                            "[OGSC]", func_name2, logKind, "argument is illegal"
                    );
                    byteCmd = null;
                }

                if (byteCmd == null) {
                    DebugLog.logErrorCaller(
                            "[OGSC]", logTag, logKind, "fail create command of category."
                    );
                    break;
                }
                tempCommands.add(byteCmd);

                // priorityTextを書込
                int priorityId = notifySettingId + 4;
                String func_name3 =
                        logTag
                        ;
                priorityText:
                {
                    if (listener != null && priorityId >= 0) {
                        synchronized (listener) {
                        }
                        byte[] bytes;
                        try {
                            bytes = "".getBytes("US-ASCII");
                        } catch (Exception e) {
                            BinaryUtils.logOgscDebug(logTag, logKind, e, e.getMessage());
                            break priorityText;
                        }
                        // The priority text is zero-padded to 16 bytes.
                        byte[] buf = new byte[16];
                        if (bytes.length != 0) {
                            System.arraycopy(bytes, 0, buf, 0, bytes.length);
                        }
                        priorityCmd = writeBleValue(priorityId, buf);
                    } else {
                        DebugLog.logErrorCaller(
                                "[OGSC]", func_name3, logKind, "argument is illegal"
                        );
                    }
                }

                if (priorityCmd == null) {
                    DebugLog.logErrorCaller(
                            "[OGSC]", logTag, logKind, "fail create command of priorityText."
                    );
                    break;
                }
                tempCommands.add(priorityCmd);
                i++;
            }

            // 手順コマンドが1つでも生成されていなければ処理終了。
            if (notifySettingCommands.isEmpty()) {
                DebugLog.logError(
                        "[OGSC]", logTag, "makeNotifyCommands", logKind,
                        "fail make notification command list."
                );
                return;
            }

            resultList = notifySettingCommands;
            // Reset before recomputing, so the value always matches the current list.
            attempts = 0;

            // コマンド列の合計バイト数を求める
            int byteCount = 0;
            // The total length is needed before copying; both loops walk the same list in the same
            // order.
            for (FrameBuffer command : notifySettingCommands) {
                byteCount += command.getBody().length;
            }

            // コマンド内容のbyte列をアッセンブル
            byte[] allCmdBody = new byte[byteCount];
            int startIndex = 0;
            for (FrameBuffer command : resultList) {
                byte[] body = command.getBody();

                // マージ（配列コピー）
                System.arraycopy(body, 0, allCmdBody, startIndex, body.length);

                // 次の書き込みポインタを設定
                startIndex += body.length;
            }

            // CRC16計算
            int crc16;
            // Bytewise CRC-16 with the CCITT polynomial 0x1021, seeded with 0xffff, over all
            // command bodies joined in queue order. If there were zero bytes the result would stay
            // 0xffff. Any change to the command order or contents changes the value.
            synchronized (DeviceSession.class) {
                crc16 = 0xffff;
                for (int k = 0; k < byteCount; k++) {
                    int value = (crc16 << 8 & 0xff00 | crc16 >> 8 & 0xff) ^ allCmdBody[k] & 0xff;
                    value = value ^ (value & 0xff) >> 4;
                    value = value ^ value << 12 & 0xf000;
                    crc16 = value ^ (value & 0xff) << 5 & 0xffe0;
                }
            }
            attempts = crc16;

            String funcName2 =
                    logTag
                    ;
        }
    };

    public DoAction notifySendTask = new DoAction() {
        @Override
        public void dispatch(DoAction.Completion completion, Object event, Object... args) {
            DebugLog.LogKind logKind = DebugLog.LogKind.M;
            String func_name =
                    logTag;

            // キューなし時処理
            if (resultList.isEmpty()) {
                DebugLog.logError(
                        "[OGSC]", logTag, "writeNotifySetting", logKind,
                        "no resultList."
                );
                logWithListener(DeviceSession.this, "INNER_EVT_COMMUNICATE_ERROR", new Object[]{
                        BinaryUtils.createZeroFormat(1)
                });
                return;
            }

            // キュー毎に送信、レスポンス処理実行
            while (!completion.isDone() && !resultList.isEmpty()) {
                // Each command is removed as it is sent. After a failure or a finished completion,
                // the unsent commands stay in the list.
                FrameBuffer command = resultList.remove(0);
                ErrorInfo result = handleResult(DeviceSession.this, command);
                if (!result.isEmptyCode()) {
                    // 通信エラー
                    DebugLog.logError(
                            "[OGSC]", logTag, "writeNotifySetting", logKind,
                            "fail send command."
                    );
                    logWithListener(DeviceSession.this, "INNER_EVT_COMMUNICATE_ERROR", new Object[]{result});
                    break;
                }
            }
            String func_name2 =
                    logTag;

        }

    };

    public Action notifyCallbackTask = new Action() {
        @Override
        public void perform(Object event, Object... args) {
            String func_name = logTag;
            // callback返却処理
            ResponseCallback callback = mNotifySettingCallback;
            ErrorInfo result = lastResult;
            Runnable runnable = new Runnable() {
                @Override
                public void run() {
                    if (callback != null) {
                        DebugLog.logVerbose(
                                "[OGSC]", logTag, "callback.onSetNotificationSetting",
                                DebugLog.LogKind.S, result
                        );
                        callback.onResponse(result);
                        DebugLog.logVerbose(
                                "[OGSC]", logTag, "callback.onSetNotificationSetting",
                                DebugLog.LogKind.E
                        );
                    } else {
                        DebugLog.logWarn(
                                "[OGSC]", logTag, "onSetNotifySetting", DebugLog.LogKind.M,
                                "callback is null."
                        );
                    }
                }
            };
            Handler handler = DeviceSession.this.handler;
            // Without a handler the callback is never delivered.
            if (handler != null) {
                handler.post(runnable);
            }
            String func_name2 = logTag;
        }
    };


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
                DebugLog.logErrorCaller("[OGSC]", tag, logKind, "taskCommand binary is null.");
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
                DebugLog.logError("[OGSC]", DeviceSession.this.logTag, "sendSingleTaskCommand", logKind, "fail send command.");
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
            final byte[] response = binary;
            DeviceSession.postToHandler(DeviceSession.this, new Runnable() {
                @Override
                public void run() {
                    if (cb != null) {
                        DebugLog.logVerbose("[OGSC]", DeviceSession.this.logTag, "callback.onReceiveTaskCommand", LogKind.S, response, ",", info);
                        cb.onBytes(response, info);
                        DebugLog.logVerbose("[OGSC]", DeviceSession.this.logTag, "callback.onReceiveTaskCommand", LogKind.E);
                    } else {
                        DebugLog.logWarn("[OGSC]", DeviceSession.this.logTag, "onSendTaskCommand", LogKind.M, "callback is null.");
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
            if (!device.runCommand("CMD_CLEAR_COMMAND_LIST")) {
                DebugLog.logErrorCaller("[OHQ]", device.tag, LogKind.M, "illegal call");
                code = 12;
            }
            BinaryUtils.createUint32Format(code);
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
                frame.payload = data;
            }
            ErrorInfo sendResult = DeviceSession.handleResult(DeviceSession.this, frame);
            if (!sendResult.isEmptyCode()) {
                DebugLog.logError("[OGSC]", DeviceSession.this.logTag, "sendAccessEndBleValue", LogKind.M,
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
                    Calendar target = DeviceSession.this.startTime2;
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
                    completion.awaitDone(wait);
                    // While the posted delay is still pending, the action returns without building
                    // or sending the end frame.
                    if (completion.isDone()) {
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
                    data[7] = CommandFrame.xorChecksum(data, 7);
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
                    data[7] = CommandFrame.xorChecksum(data, 7);
                }
            }
            CommandFrame frame = new CommandFrame(delay, DeviceSession.this.settings.getInt("ogscWlCommandSendRetryCount"));
            synchronized (frame) {
                frame.request = data;
            }
            ErrorInfo sendResult = DeviceSession.sendCommand(DeviceSession.this, frame);
            if (!sendResult.isEmptyCode()) {
                DebugLog.logError("[OGSC]", DeviceSession.this.logTag, "sendAccessEnd", LogKind.M, "fail send command.");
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
            if (current == null || current.errorCode == 1) {
                return;
            }
            Bundle bundle = null;
            // A settings bundle is passed only when lastResult is empty. Otherwise the callback
            // receives a null bundle together with the error info.
            if (DeviceSession.this.lastResult.isEmptyCode()) {
                Bundle request = DeviceSession.this.lastRequestBundle;
                if (request != null) {
                    bundle = DeviceSession.applySettings(DeviceSession.this, BundleUtils.deepCopy(request));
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
                        DebugLog.logVerbose("[OGSC]", DeviceSession.this.logTag, "onSetDeviceSetting:callback.onGetVitalDataCompleted",
                                LogKind.S, holder, ",", Boolean.FALSE, ",", info);
                        String useTag = DeviceSession.this.logTag;
                        cb.filter(data, holder, false, info);
                        DebugLog.logVerbose("[OGSC]", DeviceSession.this.logTag, "onSetDeviceSetting:callback.onGetVitalDataCompleted",
                                LogKind.E);
                    } else {
                        DebugLog.logWarn("[OGSC]", DeviceSession.this.logTag, "onSetDeviceSetting", LogKind.M,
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
                    DeviceSession.this.lastResult = BinaryUtils.createZeroFormat(0);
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
            String hex = BinaryUtils.bytesToHex(DeviceSession.this.commandBytes);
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
            ArrayList<Integer> list = DeviceSession.this.pendingIdsA;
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

    public Callback resultCallback = new Callback() {
        @Override
        public void onResult(Object platform, EventResult state) {
            EventResult success = EventResult.SUCCESS;
            EmptyPlaceholder buffer = DeviceSession.this.buffer;
        }
    };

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
        this.cmdB = null;
        clearAll();
        initDefaults();
    }


    /**
     * Eight-byte frame whose first byte equals its length; bytes 2 to 4 stay zero. The retry
     * count, as in the other builders, comes from settings and is 0 when the key is missing.
     */
    public static CommandFrame createAccessStartCommand(DeviceSession deviceSession) {
        int waitSeconds = deviceSession.getConnectionWaitSeconds("func_GETPRODUCTINDEX_command", 5);
        CommandFrame frame = new CommandFrame(waitSeconds, deviceSession.settings.getInt("ogscWlCommandSendRetryCount"));
        byte[] command;
        synchronized (CommandFrame.class) {
            command = new byte[8];
            command[0] = 8;
            command[1] = 0;
            Integer.toHexString(16);
            command[5] = 16;
            command[6] = 0;
            // last byte carries the checksum of the first seven
            command[7] = CommandFrame.xorChecksum(command, 7);
        }
        synchronized (frame) {
            frame.request = command;
        }
        return frame;
    }

    /**
     * Result order: a null frame gives ogsc code 2, a null payload ohq 8, and a payload over 20
     * bytes ohq 1. A refused command gives ohq 6 when the link is busy, else 12.
     */
    public static ErrorInfo handleResult(DeviceSession deviceSession, FrameBuffer frameBuffer) {
        ErrorInfo result;
        DebugLog.LogKind logKind = DebugLog.LogKind.M;
        if (frameBuffer == null) {
            DebugLog.logErrorCaller("[OGSC]", deviceSession.logTag, logKind, "sysCommand is null.");
            return BinaryUtils.createZeroFormat(2);
        }
        OhqBleDevice ohqBleDevice = (OhqBleDevice) deviceSession.connection;
        Objects.requireNonNull(ohqBleDevice);
        if (frameBuffer.getPayload() == null) {
            DebugLog.logWarnCaller("[OHQ]", ohqBleDevice.tag, logKind, "argument is null");
            result = BinaryUtils.createUint32Format(8);
        } else if (frameBuffer.getPayload().length > 20) {
            DebugLog.logErrorCaller("[OHQ]", ohqBleDevice.tag, logKind, "ohqSysCommand request size is too long");
            result = BinaryUtils.createUint32Format(1);
        } else {
            BinaryUtils.bytesToString(frameBuffer.getPayload());
            if (ohqBleDevice.runCommand("CMD_SEND_SYS_COMMAND", frameBuffer)) {
                result = BinaryUtils.createUint32Format(0);
            } else {
                int errorCode;
                if (ohqBleDevice.wlpModeState.isRootMachine()) {
                    DebugLog.logWarnCaller("[OHQ]", ohqBleDevice.tag, logKind, "communication busy");
                    errorCode = 6;
                } else {
                    DebugLog.logWarnCaller("[OHQ]", ohqBleDevice.tag, logKind, "illegal mode");
                    errorCode = 12;
                }
                result = BinaryUtils.createUint32Format(errorCode);
            }
        }
        // Only frames the device accepted are queued, under the list's own lock.
        if (result.isEmptyCode()) {
            synchronized (deviceSession.pendingResponses) {
                deviceSession.pendingResponses.add(frameBuffer);
            }
        }
        return result;
    }

    /**
     * Data and length go to callCommand unchecked; only connection and callback are validated.
     * Codes are 1 for no connection, 2 for no callback, 16 when refused and 0 on success.
     */
    @Override
    public ErrorInfo writeData(int dataType, byte[] data, int length, ResultCallback callback) {
        DebugLog.LogKind logKind = DebugLog.LogKind.M;
        ErrorInfo ab;
        DebugLog.logVerboseCaller("[OGSC]", this.logTag, DebugLog.LogKind.S, dataType, ",", length);
        if (this.connection == null) {
            DebugLog.logErrorCaller("[OGSC]", this.logTag, logKind, "OHQDevice is null.");
            ab = BinaryUtils.createZeroFormat(1);
        } else if (callback == null) {
            DebugLog.logErrorCaller("[OGSC]", this.logTag, logKind, "argument is null.");
            ab = BinaryUtils.createZeroFormat(2);
        } else if (!callCommand("CMD_CONNECT", dataType, data, length, callback, null)) {
            DebugLog.logWarnCaller("[OGSC]", this.logTag, logKind, "can not call.");
            ab = BinaryUtils.createZeroFormat(16);
        } else {
            ab = BinaryUtils.createZeroFormat(0);
            DebugLog.logVerboseCaller("[OGSC]", this.logTag, DebugLog.LogKind.E, ab);
        }
        return ab;
    }

    @Override
    public ErrorInfo writeDeviceSetting(Bundle bundle) {
        CalendarHolder calendarHolder = new CalendarHolder();
        DebugLog.LogKind logKind = DebugLog.LogKind.M;
        ErrorInfo ab;
        DebugLog.logVerboseCaller("[OGSC]", this.logTag,
                DebugLog.LogKind.S, calendarHolder, ",", true);
        if (this.connection == null) {
            DebugLog.logErrorCaller("[OGSC]", this.logTag, logKind, "OHQDevice is null.");
            ab = BinaryUtils.createZeroFormat(1);
        } else if (!callCommand("CMD_SET_DEVICE_SETTING", bundle, calendarHolder, true)) {
            DebugLog.logWarnCaller("[OGSC]", this.logTag, logKind, "can not call");
            ab = BinaryUtils.createZeroFormat(16);
        } else {
            ab = BinaryUtils.createZeroFormat(0);
            DebugLog.logVerboseCaller("[OGSC]", this.logTag, DebugLog.LogKind.E, ab);
        }
        return ab;
    }

    /**
     * An absent key returns the default i. A present key that is not a non-empty numeric string
     * returns -1, not the default.
     */
    public final int getIntSetting(Bundle bundle, String key, int value) {
        if (bundle.containsKey(key)) {
            Object setting = bundle.get(key);
            boolean matches = false;
            if (setting instanceof String) {
                String text = (String) setting;
                if (text.length() != 0) {
                    matches = Pattern.compile("^\\-?[0-9]*\\.?[0-9]+$").matcher(text).find();
                }
            }
            try {
                value = matches ? Integer.parseInt(bundle.getString(key)) : -1;
            } catch (NumberFormatException e) {
                value = -1;
            }
        }
        return value;
    }

    /**
     * Builds a write frame whose payload is [52, addr, length, data...]; 4 data bytes give a
     * 7-byte payload. Addresses outside 0..255 return null. Data longer than 16 bytes is logged
     * and the frame is still returned with a null payload, which handleResult answers with ohq
     * code 8.
     */
    public final FrameBuffer writeBleValue(int addr, byte[] data) {
        DebugLog.LogKind logKind = DebugLog.LogKind.M;
        byte[] payload = null;
        if (addr < 0 || 255 < addr) {
            DebugLog.logErrorCaller("[OGSC]", this.logTag,
                    logKind, "illegal argument.", " address:", addr, " ,writeData:", data);
            return null;
        }
        int connectionWaitSeconds = getConnectionWaitSeconds("func_SET_BLE_VALUE_command", 10);
        FrameBuffer frame = new FrameBuffer(connectionWaitSeconds, this.settings.getInt("ogscWlCommandSendRetryCount"));
        byte addrByte = (byte) (addr & 255);
        synchronized (FrameBuffer.class) {
            if (data.length > 16) {
                DebugLog.logErrorCaller("[OHQ]", "OHQSysCommand", logKind, "illegal argument");
            } else {
                byte length = (byte) (data.length & 255);
                // At most 16 + 3 = 19 bytes, within the 20-byte limit handleResult enforces.
                byte[] result = new byte[length + 3];
                result[0] = 52;
                result[1] = addrByte;
                result[2] = length;
                System.arraycopy(data, 0, result, 3, data.length);
                payload = result;
            }
        }
        frame.setPayload(payload);
        return frame;
    }

    /**
     * Without a sequence number, any unsent record means a transfer is needed. Otherwise a
     * transfer is needed only when the sequence differs from the stored record count and the
     * latest pointer is not -1. The debug flag forces the sequence to -1, so the unsent count is
     * not consulted.
     */
    public static Boolean isIndexTransferNeeded(DeviceSession deviceSession, int vitalIndex) {
        int sequenceNumber = deviceSession.memoryMapAnalyzer.getSequenceNumber(vitalIndex, deviceSession.responseBytes);
        if (deviceSession.deviceSettings.getBoolean("ogscForcedAllTransferForDebug", false)) {
            sequenceNumber = -1;
        } else if (sequenceNumber < 0) {
            return Boolean.valueOf(deviceSession.memoryMapAnalyzer.getUnsendCount(vitalIndex, deviceSession.responseBytes) > 0);
        }
        if (!(sequenceNumber - deviceSession.getVitalDataRecordCount(vitalIndex) != 0)) {
            return Boolean.FALSE;
        }
        return Boolean.valueOf(deviceSession.memoryMapAnalyzer.getLatestPointer(vitalIndex, deviceSession.responseBytes) != -1);
    }

    /**
     * Accepts exactly 16 bytes and converts the first 14. Any other input is logged and yields an
     * empty string.
     */
    public static String bytesToDeviceId(DeviceSession deviceSession, byte[] deviceIdBytes) {
        byte[] idBytes;
        String onesDeviceId = "";
        if (deviceIdBytes == null || deviceIdBytes.length != 16) {
            DebugLog.logErrorCaller("[OGSC]", deviceSession.logTag, DebugLog.LogKind.M, "data error");
        } else {
            idBytes = new byte[14];
            System.arraycopy(deviceIdBytes, 0, idBytes, 0, 14);
            return BinaryUtils.bytesToString(idBytes);
        }

        return onesDeviceId;
    }

    public static void logInfo(DeviceSession deviceSession, Object source, Object[] args) {
        deviceSession.getStateMachine().postEvent(source, null, args);
        String.valueOf(source);
    }

    /**
     * Always returns a copy, or null for null, empty or odd-length input. Pairs are swapped only
     * when reverseSendData is 1: {1,2,3,4} becomes {2,1,4,3}.
     */
    public static byte[] swapDataBytes(DeviceSession deviceSession, byte[] data) {
        DebugLog.LogKind logKind = DebugLog.LogKind.M;
        if (data == null) {
            DebugLog.logErrorCaller("[OGSC]", deviceSession.logTag, logKind, "data is null.");
            return null;
        }
        int length = data.length;
        if (length % 2 == 0 && length != 0) {
            byte[] copy = new byte[length];
            System.arraycopy(data, 0, copy, 0, length);
            if (deviceSession.memoryMapAnalyzer.config.getInt("reverseSendData", 0) != 1) {
                return copy;
            }
            for (int i = 0; i < length; i += 2) {
                int next = i + 1;
                copy[i] = data[next];
                copy[next] = data[i];
            }
            return copy;
        } else {
            DebugLog.logErrorCaller("[OGSC]", deviceSession.logTag, logKind, "data length error");
            return null;
        }
    }

    public static int getBlockSize(DeviceSession deviceSession, int blockIndex) {
        // Locale.US keeps the number in ASCII digits whatever the default locale is. An unknown
        // block reads as 0.
        return deviceSession.extras.getInt(String.format(Locale.US, "index_setting_info_block_%d_size", blockIndex));
    }

    /**
     * Payload room per frame is the smaller of the link's maximum write length and the configured
     * read or write frame length, minus header and check sizes. Example: 20 and 64, header 4 and
     * check 1 give 15. Missing keys read as 0.
     */
    public static int getFrameDataLength(DeviceSession deviceSession, boolean isRead, Bundle bundle) {
        int min = Math.min(((OhqBleDevice) deviceSession.connection).getMaxWriteLength(),
                deviceSession.settings.getInt(isRead ? "single_access_read_frame_length" :
                        "single_access_write_frame_length"));
        int headerSize = bundle.getInt("data_response_header_size");
        return min - (headerSize + bundle.getInt("data_response_check_size"));
    }

    /**
     * Keeps only sub-bundles keyed by a known block id, plus key "0", which is kept even when 0 is
     * not a block id.
     */
    public static Bundle applySettings(DeviceSession deviceSession, Bundle bundle) {
        Bundle filtered = new Bundle();
        if (deviceSession.blockIds != null) {
            for (Integer blockId : deviceSession.blockIds) {
                String blockKey = blockId.toString();
                Bundle block = bundle.getBundle(blockKey);
                if (block != null) {
                    filtered.putBundle(blockKey, block);
                }
            }
        }
        Bundle entryZero = bundle.getBundle(String.valueOf(0));
        if (entryZero != null) {
            filtered.putBundle(String.valueOf(0), entryZero);
        }
        return deviceSession.buildResponseBundle(filtered);
    }

    /**
     * The address range 0..1048575 fits 20 bits, so the top four bits of the first address byte
     * are always zero; size must fit one byte. Example: address 0x012345 gives {0x01, 0x23, 0x45}.
     */
    public static CommandFrame createReadCommand(DeviceSession deviceSession, int address, int size) {
        if (address < 0 || size < 0 || 1048575 < address || 255 < size) {
            DebugLog.logErrorCaller("[OGSC]", deviceSession.logTag,
                    DebugLog.LogKind.M, "illegal argument.", " address:", address, " ,size:", size);
            return null;
        }
        // 24-bit address, most significant byte first
        byte[] addressBytes = new byte[3];
        for (int i = 0; i < 3; i++) {
            addressBytes[i] = (byte) ((address >> ((2 - i) * 8)) & 255);
        }
        int connectionWaitSeconds = deviceSession.getConnectionWaitSeconds("func_READMEMORYAREA_command", 5);
        CommandFrame frame = new CommandFrame(connectionWaitSeconds, deviceSession.settings.getInt(
                "ogscWlCommandSendRetryCount"));
        frame.setRequest(CommandFrame.buildFrame(addressBytes, null, (byte) (size & 255), true));
        return frame;
    }

    /**
     * Same queueing rule as handleResult: pendingCommands gets the frame only when sending
     * succeeds.
     */
    public static ErrorInfo sendCommand(DeviceSession deviceSession, CommandFrame commandFrame) {
        ErrorInfo result;
        if (commandFrame == null) {
            DebugLog.logErrorCaller("[OGSC]", deviceSession.logTag, DebugLog.LogKind.M, "wlCommand is null.");
            return BinaryUtils.createZeroFormat(2);
        }
        result = ((OhqBleDevice) deviceSession.connection).sendWlCommand(commandFrame);
        if (result.isEmptyCode()) {
            synchronized (deviceSession.pendingCommands) {
                deviceSession.pendingCommands.add(commandFrame);
            }
        }
        return result;
    }

    public static void logWithListener(DeviceSession deviceSession, Object source, Object[] args) {
        deviceSession.getStateMachine().postEvent(source, deviceSession.resultCallback, args);
        String.valueOf(source);
    }

    /**
     * With no handler the runnable is dropped silently.
     */
    public static void postToHandler(DeviceSession deviceSession, Runnable runnable) {
        if (deviceSession.handler != null) {
            deviceSession.handler.post(runnable);
        }
    }

    /**
     * Null data is ignored. The packet carries the session start time and the receive time and
     * goes to cmdB on the handler thread; with no handler it is dropped.
     */
    public static void notifyDataReceived(DeviceSession deviceSession, byte[] data) {
        if (data == null) {
            return;
        }
        TimestampedPacket stpRawDataInstance = new TimestampedPacket(0, data, deviceSession.startTime, Calendar.getInstance());
        CallbackTask callbackTask = new CallbackTask(deviceSession, deviceSession.cmdB, stpRawDataInstance);
        if (deviceSession.handler != null) {
            deviceSession.handler.post(callbackTask);
        }
    }

    /**
     * Returns the pointer of the first record still to be read for vitalIndex, inside
     * index_%d_data_pointer_min..max, or -1 when the device reports a negative latest pointer or
     * unsent count. With ogscForcedAllTransferForDebug set, the sequence number is forced to -1,
     * which skips the unsent-count branch and takes the difference path below.
     */
    public final int computeNextPointer(int vitalIndex) {
        DebugLog.LogKind localizedResult = DebugLog.LogKind.M;
        int pointer = memoryMapAnalyzer.getSequenceNumber(vitalIndex, responseBytes);
        if (deviceSettings.getBoolean("ogscForcedAllTransferForDebug", false)) {
            pointer = -1;
        } else if (pointer < 0) {
            int maxPointer =
                    extras.getInt(String.format(Locale.US, "index_%d_data_pointer_max", vitalIndex));
            int minPointer =
                    extras.getInt(String.format(Locale.US, "index_%d_data_pointer_min", vitalIndex));
            int totalRecords = maxPointer - minPointer + 1;
            int latestPointer = memoryMapAnalyzer.getLatestPointer(vitalIndex, responseBytes);
            if (latestPointer < 0) {
                DebugLog.logErrorCaller("[OGSC]", logTag, localizedResult, "data pointer error.");
                return -1;
            }
            int unsentCount = memoryMapAnalyzer.getUnsendCount(vitalIndex, responseBytes);
            if (unsentCount < 0) {
                DebugLog.logErrorCaller("[OGSC]", logTag, localizedResult, "unsent data Num error.");
                return -1;
            }
            DebugLog.logAlwaysCaller("[OGSC]", logTag, localizedResult, "vitalIndex[", vitalIndex, "]:unsentNum:", unsentCount);
            // wrap the position back into the ring buffer's pointer range
            int pos = latestPointer - unsentCount + 1;
            // For example, min 0 and max 99 (100 records), latest 5 and 10 unsent give 5 - 10 + 1
            // = -4, which wraps to 96.
            while (pos < minPointer) {
                pos += totalRecords;
            }
            while (pos > maxPointer) {
                pos -= totalRecords;
            }
            return pos;
        }
        int latestPointer = memoryMapAnalyzer.getLatestPointer(vitalIndex, responseBytes);
        if (latestPointer < 0) {
            DebugLog.logErrorCaller("[OGSC]", logTag, localizedResult, "data pointer error.");
            return -1;
        }
        int vitalDataRecordCount = getVitalDataRecordCount(vitalIndex);
        int maxPointer =
                extras.getInt(String.format(Locale.US, "index_%d_data_pointer_max", vitalIndex));
        int minPointer =
                extras.getInt(String.format(Locale.US, "index_%d_data_pointer_min", vitalIndex));
        int totalRecords = maxPointer - minPointer + 1;
        Boolean isFlagSet = memoryMapAnalyzer.isDataPointerFlagSet(vitalIndex, responseBytes);
        // This is the number of records written since the stored count. A difference that is not
        // positive, or not smaller than the ring size, selects the whole ring. With the debug flag
        // and a non-negative stored count the difference is always below one.
        int nextPos = pointer - vitalDataRecordCount;
        if (nextPos <= 0 || nextPos >= totalRecords) {
            nextPos = totalRecords;
        }
        int offset = latestPointer - nextPos;
        offset += 1;
        // A negative start means the unread span crosses the ring end. It wraps only when the
        // device's data-pointer flag is set; otherwise reading starts at 0. Example: latest 5,
        // nextPos 10 and 100 records give -4, so 96 with the flag and 0 without.
        if (offset < 0) {
            return isFlagSet ? offset + totalRecords : 0;
        }
        return offset;
    }

    /**
     * Number of records to fetch for vitalIndex. Unlike computeNextPointer, a difference of
     * exactly 0 is kept and returned as 0. Without the flag, the ring size is latestPointer + 1,
     * the records written so far. A missing min or max falls back to that same value after
     * logging.
     */
    public int getRemainingCount(int vitalIndex, byte[] bytes) {
        int pointer = memoryMapAnalyzer.getSequenceNumber(vitalIndex, bytes);
        if (deviceSettings.getBoolean("ogscForcedAllTransferForDebug", false)) {
            pointer = -1;
        } else if (pointer < 0) {
            return memoryMapAnalyzer.getUnsendCount(vitalIndex, bytes);
        }
        int vitalDataRecordCount = getVitalDataRecordCount(vitalIndex);
        Boolean isFlagSet = memoryMapAnalyzer.isDataPointerFlagSet(vitalIndex, bytes);
        int maxPointer = extras.getInt(String.format(Locale.US, "index_%d_data_pointer_max", vitalIndex), -1);
        int minPointer = extras.getInt(String.format(Locale.US, "index_%d_data_pointer_min", vitalIndex), -1);
        int latestPointer = memoryMapAnalyzer.getLatestPointer(vitalIndex, bytes);
        int totalRecords = 1;
        if (isFlagSet) {
            if (maxPointer < 0 || minPointer < 0) {
                DebugLog.logErrorCaller("[OGSC]", "m", DebugLog.LogKind.M,
                        "data pointer error",
                        " min:", minPointer,
                        " max:", maxPointer);
                totalRecords = latestPointer + 1;
            } else {
                totalRecords = maxPointer - minPointer + 1;
            }
        } else {
            totalRecords = latestPointer + 1;
        }
        int remaining = pointer - vitalDataRecordCount;
        return (remaining >= 0 && remaining < totalRecords) ? remaining : totalRecords;
    }

    public final Bundle createDefaultSettings() {
        Bundle bundle = new Bundle();
        bundle.putBundle("ogscEquipmentDefinitionInfo", new Bundle());
        bundle.putStringArrayList("ogscGACustomDimensionInfo", new ArrayList<>());
        bundle.putBoolean("ogscForcedAllTransferForDebug", false);
        return bundle;
    }

    /**
     * Collects up to grouping consecutive records per dependent index, starting at the group
     * boundary picked by interval. Returns null for the whole call when any dependent index has a
     * non-positive ratio or a negative next pointer.
     */
    public final ArrayList<DataBuffer> buildVitalDataList(int vitalIndex, int interval) {
        DebugLog.LogKind logKind = DebugLog.LogKind.M;
        ArrayList<DataBuffer> result = new ArrayList<>();
        for (int dependentIndex : memoryMapAnalyzer.getDependentIndexes(vitalIndex)) {
            int grouping = memoryMapAnalyzer.getRatio(dependentIndex);
            if (grouping <= 0) {
                DebugLog.logErrorCaller("[OGSC]", logTag, logKind, "getRatioOfVitalDataNum error");
                return null;
            }
            int unsentPointer = computeNextPointer(dependentIndex);
            if (unsentPointer < 0) {
                DebugLog.logErrorCaller("[OGSC]", logTag, logKind, "Index[", dependentIndex, "] unsent pointer error.");
                return null;
            }
            int modulo = (unsentPointer % grouping);
            // Aligns the start to the group the next pointer falls in. Example: grouping 4, next
            // pointer 6 (6 % 4 = 2) and interval 3 give 12 - 2 = 10, so positions 10 to 13 are
            // read.
            int position = (interval * grouping) + (-modulo);
            int counter = 0;
            while (counter < grouping) {
                // Negative positions are skipped but still use up a slot of the group, so fewer
                // than grouping records can come back.
                if (position < 0) {
                    counter++;
                    position++;
                    continue;
                }
                byte[] vitalBytes = getVitalDataBytes(dependentIndex, position);
                // A missing record ends this dependent index only; the loop moves on to the next
                // one.
                if (vitalBytes == null) {
                    break;
                }
                DataBuffer dataBuffer = new DataBuffer();
                dataBuffer.data = vitalBytes;
                dataBuffer.offset = dependentIndex;
                dataBuffer.length = getRemainingCount(dependentIndex, responseBytes);
                // Stored 1-based.
                dataBuffer.status = position + 1;
                result.add(dataBuffer);
                position++;
                counter++;
            }
        }
        return result;
    }


   public Action communicateAction = new Action() {
      @Override
      public void perform(Object source, Object... args) {
         DeviceSession session = DeviceSession.this;
         String tag = session.logTag;
         // Used by the COMMUNICATION state, so each pass through communication starts from the
         // defaults in clearAll.
         session.clearAll();
         String doneTag = DeviceSession.this.logTag;
      }
   };

   // Builds the device state machine once, on its own handler thread.
   public final synchronized StateMachine2 getStateMachine() {
      if (this.connectionCallbackR == null) {
         // The thread is started before its looper is read, so the handler is bound to this
         // thread.
         HandlerThread thread = new HandlerThread("OGSC_DEVICE_HANDLER");
         thread.start();
         this.handler = new Handler(thread.getLooper());
         // Once this field is set, later calls skip the whole build, so every state and transition
         // must be added within this one call.
         StateMachine2 machine = this.connectionCallbackR = new StateMachine2("OGSC:");
         StateMachine disconnected = new StateMachine(machine, this.mConnectionStateChangeCallback, null, null, "DISCONNECTED");
         disconnected.addEntryAction(this.mDisconnectStateCallback);
         this.disconnectedFlag = disconnected;
         this.connectingFlag = new StateMachine(this.connectionCallbackR, this.mConnectionStateChangeCallback, null, null, "CONNECTING");
         this.connectedFlag = new StateMachine(this.connectionCallbackR, this.mConnectionStateChangeCallback, null, null, "CONNECTED");
         this.disconnectingFlag = new StateMachine(this.connectionCallbackR, this.mConnectionStateChangeCallback, null, null, "DISCONNECTING");
         // Every EVT_DISCONNECTED route passes through this junction, which leads unconditionally
         // to DISCONNECTED.
         MultiTransactionState disconnectJunction = new ActiveState(this.connectionCallbackR, "DISCONNECT_JUNCTION");
         Region connectedRegion = this.connectedFlag.createRegion();
         StateMachine communication = new StateMachine(connectedRegion, this.communicateAction, null, null, "COMMUNICATION");
         StateMachine finishCommunication = new StateMachine(connectedRegion, this.clearCommandListAction, null, null, "FINISH_COMMUNICATION");
         Region communicationRegion = communication.createRegion();
         StateMachine waitingRequest = new StateMachine(communicationRegion, this.clearCommandListAction, null, null, "WAITING_REQUEST");
         // Clearing the result callbacks each time WAITING_REQUEST is entered stops a callback
         // from an earlier request from steering the branches of the next one.
         waitingRequest.addEntryAction(this.clearReferencesAction);
         MultiTransactionState checkingMemoryMap = new StateMachine(communicationRegion, null, this.checkMemoryMapListener, null, "CHECKING_MEMORY_MAP");
         StateMachine gettingSerialId = new StateMachine(communicationRegion, null, null, null, "GETTING_SERIAL_ID");
         StateMachine gettingDeviceSetting = new StateMachine(communicationRegion, null, null, null, "GETTING_DEVICE_SETTING");
         StateMachine readingMeasurement = new StateMachine(communicationRegion, null, null, null, "READING_MEASUREMENT");
         StateMachine settingDeviceSetting = new StateMachine(communicationRegion, this.writeCallback, null, null, "SETTING_DEVICE_SETTING");
         StateMachine settingNotifySetting = new StateMachine(communicationRegion, null, null, null, "SETTING_NOTIFY_SETTING");
         StateMachine sendingTaskCommand = new StateMachine(communicationRegion, null, null, null, "SENDING_TASK_COMMAND");
         JunctionState endCommunication = new JunctionState(communicationRegion, "END_COMMUNICATION");
         ConditionalState branchOnGetSerialId = new ConditionalState(communicationRegion, "BRANCH_ON_GET_SERIAL_ID");
         ConditionalState branchOnGetDeviceSetting = new ConditionalState(communicationRegion, "BRANCH_ON_GET_DEVICE_SETTING");
         ConditionalState branchOnFinishReadMeasurement = new ConditionalState(communicationRegion, "BRANCH_ON_FINISH_READ_MEASUREMENT");
         MultiTransactionState joinChangeBlockLength = new ActiveState(communicationRegion, "JOIN_CHANGE_WL_BLOCK_LENGTH");
         Region finishRegion = finishCommunication.createRegion();
         ConditionalState branchAccessEndBleValue = new ConditionalState(finishRegion, "BRANCH_ACCESS_END_BLE_VALUE");
         StateMachine sendingAccessEndBleValue = new StateMachine(finishRegion, null, this.sendAccessEndBleValueAction, null, "SENDING_ACCESS_END_BLE_VALUE");
         ConditionalState branchAccessEnd = new ConditionalState(finishRegion, "BRANCH_ACCESS_END");
         StateMachine sendingAccessEnd = new StateMachine(finishRegion, null, this.sendAccessEndAction, this.notifyVitalDataCompletedAction, "SENDING_ACCESS_END");
         ConditionalState branchKeepConnection = new ConditionalState(finishRegion, "BRANCH_KEEP_CONNECTION");
         StateMachine canceling = new StateMachine(finishRegion, null, null, null, "CANCELING");
         JunctionState endFinishCommunication = new JunctionState(finishRegion, "END_FINISH_COMMUNICATION");
         Region waitingRegion = waitingRequest.createRegion();
         new StateMachine(waitingRegion, null, null, null, "IDLE");
         StateMachine keepingAlive = new StateMachine(waitingRegion, null, null, null, "KEEPING_ALIVE");
         Region serialIdRegion = gettingSerialId.createRegion();
         ConditionalState branchGetSerialId = new ConditionalState(serialIdRegion, "BRANCH_GET_SERIAL_ID");
         StateMachine sendingAccessStart = new StateMachine(serialIdRegion, null, this.sendAccessStartListener, null, "SENDING_ACCESS_START");
         ConditionalState branchSupportWlid = new ConditionalState(serialIdRegion, "BRANCH_SUPPORT_WLID");
         MultiTransactionState checkingProductIndex = new StateMachine(serialIdRegion, this.checkProductIndexListener, null, null, "CHECKING_PRODUCT_INDEX");
         StateMachine gettingDeviceId = new StateMachine(serialIdRegion, this.connectListener, null, null, "GETTING_DEVICE_ID");
         JunctionState endGettingSerialId = new JunctionState(serialIdRegion, "END_GETTING_SERIAL_ID");
         Region deviceSettingRegion = gettingDeviceSetting.createRegion();
         ConditionalState branchDeviceSetting = new ConditionalState(deviceSettingRegion, "BRANCH_DEVICE_SETTING");
         StateMachine readingReadIndex = new StateMachine(deviceSettingRegion, this.resetReadStateListener, this.readIndexListener, null, "READING_READ_INDEX");
         MultiTransactionState parsingReadIndex = new StateMachine(deviceSettingRegion, this.readIndexCallback, null, null, "PARSING_READ_INDEX");
         JunctionState endGettingDeviceSetting = new JunctionState(deviceSettingRegion, "END_GETTING_DEVICE_SETTING");
         Region measurementRegion = readingMeasurement.createRegion();
         ConditionalState branchReadMeasurement = new ConditionalState(measurementRegion, "BRANCH_READ_MEASUREMENT");
         ConditionalState branchHasUnsentUserId = new ConditionalState(measurementRegion, "BRANCH_HAS_UNSENT_USER_ID");
         StateMachine readingUserMeasurement = new StateMachine(measurementRegion, this.nextUnsentUserCallback, null, null, "READING_USER_MEASUREMENT");
         StateMachine waitParseMeasurement = new StateMachine(measurementRegion, this.finishMeasurementCallback, null, null, "WAIT_PARSE_MEASUREMENT");
         JunctionState endReadingMeasurement = new JunctionState(measurementRegion, "END_READING_MEASUREMENT");
         Region settingRegion = settingDeviceSetting.createRegion();
         StateMachine writingWriteIndex = new StateMachine(settingRegion, null, this.writeIndexTask, null, "WRITING_WRITE_INDEX");
         ConditionalState branchGetDeviceDetails = new ConditionalState(settingRegion, "BRANCH_GET_DEVICE_DETAILS");
         StateMachine gettingDeviceDetails = new StateMachine(settingRegion, this.serviceInfoTask, null, null, "GETTING_DEVICE_DETAILS");
         MultiTransactionState parsingWriteIndex = new StateMachine(settingRegion, this.loadSettingsAction, null, null, "PARSING_WRITE_INDEX");
         JunctionState endSettingDeviceSetting = new JunctionState(settingRegion, "END_SETTING_DEVICE_SETTING");
         Region notifyRegion = settingNotifySetting.createRegion();
         StateMachine startNotifySetting = new StateMachine(notifyRegion, null, this.accessStartTask, null, "START_NOTIFY_SETTING");
         StateMachine writingNotifySetting = new StateMachine(notifyRegion, this.notifyBuildTask, this.notifySendTask, null, "WRITING_NOTIFY_SETTING");
         StateMachine endNotifySetting = new StateMachine(notifyRegion, null, this.sendAccessEndBleValueAction, null, "END_NOTIFY_SETTING");
         JunctionState endSettingNotifySetting = new JunctionState(notifyRegion, "END_SETTING_NOTIFY_SETTING");
         Region taskRegion = sendingTaskCommand.createRegion();
         StateMachine sendingSingleTaskCommand = new StateMachine(taskRegion, null, this.sendSingleTaskAction, null, "SENDING_SINGLE_TASK_COMMAND");
         JunctionState endSendingTaskCommand = new JunctionState(taskRegion, "END_SENDING_TASK_COMMAND");
         Region userMeasurementRegion = readingUserMeasurement.createRegion();
         MultiTransactionState makingMeasurementCommands = new StateMachine(userMeasurementRegion, null, this.makeCommandsTask, null, "MAKING_MEASUREMENT_COMMANDS");
         StateMachine readingMeasurementIndex = new StateMachine(userMeasurementRegion, null, this.readTask, null, "READING_MEASUREMENT_INDEX");
         ConditionalState branchHasUnsentIndex = new ConditionalState(userMeasurementRegion, "BRANCH_HAS_UNSENT_INDEX");
         JunctionState endReadingUserMeasurement = new JunctionState(userMeasurementRegion, "END_READING_USER_MEASUREMENT");
         // Handled with no target state, so device parameters can be set while disconnected
         // without leaving DISCONNECTED.
         this.disconnectedFlag.setKeyedTransaction("CMD_SET_DEVICE_PARAMETER", null, null, this.action, null);
         this.disconnectedFlag.setKeyedTransaction("CMD_CONNECT", null, this.connectingFlag, this.onConnectAction, null).withAction(this.onWriteAction);
         this.connectingFlag.setKeyedTransaction("EVT_CONNECTED", null, this.connectedFlag, null, null);
         this.connectingFlag.setKeyedTransaction("EVT_DISCONNECTING", null, this.disconnectingFlag, null, null);
         this.connectingFlag.setKeyedTransaction("EVT_DISCONNECTED", null, disconnectJunction, null, null);
         this.connectingFlag.setKeyedTransaction("INNER_EVT_COMMUNICATE_ERROR", null, disconnectJunction, this.onResultAction, null);
         // Runs its actions without a state change; CONNECTING is left only when EVT_DISCONNECTING
         // or EVT_DISCONNECTED arrives.
         this.connectingFlag.setKeyedTransaction("CMD_DISCONNECT", null, null, this.disconnectAction, null).withAction(this.onSendAction);
         this.connectedFlag.setKeyedTransaction("EVT_DISCONNECTING", null, this.disconnectingFlag, null, null);
         this.connectedFlag.setKeyedTransaction("EVT_DISCONNECTED", null, disconnectJunction, null, null);
         // These have no target state, so CONNECTED handles them in place whatever substate is
         // active.
         this.connectedFlag.setKeyedTransaction("EVT_ON_STREAM_SUCCESS", null, null, this.onStreamingAction, null);
         this.connectedFlag.setKeyedTransaction("EVT_WL_COM_RES", null, null, this.onWlReceiveAction, null);
         this.connectedFlag.setKeyedTransaction("EVT_SYS_COM_RES", null, null, this.onSysReceiveAction, null);
         this.disconnectingFlag.setKeyedTransaction("EVT_DISCONNECTED", null, disconnectJunction, null, null);
         disconnectJunction.setTransaction(null, this.disconnectedFlag, null, null);
         communication.setTransaction(null, finishCommunication, null, null);
         // Every error event and CMD_DISCONNECT takes the session to FINISH_COMMUNICATION, so
         // access-end and disconnect handling still run after a failure.
         communication.setKeyedTransaction("CMD_DISCONNECT", null, finishCommunication, this.disconnectAction, null);
         communication.setKeyedTransaction("INNER_EVT_COMMUNICATE_ERROR", null, finishCommunication, this.onResultAction, null);
         communication.setKeyedTransaction("INNER_EVT_WL_COM_RES_ERROR", null, finishCommunication, this.onResultAction, null);
         communication.setKeyedTransaction("INNER_EVT_SYS_COM_RES_ERROR", null, finishCommunication, this.onResultAction, null);
         communication.setKeyedTransaction("EVT_DEVICE_DETAILS_ERROR", null, finishCommunication, this.onResultAction, null);
         // Unlike clearAll, this loop back to COMMUNICATION increments errorCount, so the count
         // grows across repeated cycles until initDefaults resets it.
         finishCommunication.setTransaction(null, communication, this.incrementErrorCountAction, null);
         // CMD_DISCONNECT is acted on here only when commandsEmptyCheck passes.
         finishCommunication.setKeyedTransaction("CMD_DISCONNECT", this.commandsEmptyCheck, null, this.disconnectAction, null);
         waitingRequest.setKeyedTransaction("CMD_GET_SERIAL_ID", null, checkingMemoryMap, this.setCallbackListener, null);
         waitingRequest.setKeyedTransaction("CMD_GET_DEVICE_SETTING", null, checkingMemoryMap, this.setSettingCallbackListener, null);
         waitingRequest.setKeyedTransaction("CMD_READ_MEASUREMENT", null, checkingMemoryMap, this.setupCallback, null);
         waitingRequest.setKeyedTransaction("CMD_SET_DEVICE_SETTING", null, checkingMemoryMap, this.settingsCallback, null);
         waitingRequest.setKeyedTransaction("CMD_SET_NOTIFY_SETTING", null, settingNotifySetting, this.storeNotifySettingAction, null);
         waitingRequest.setKeyedTransaction("CMD_SEND_TASK_COMMAND", null, sendingTaskCommand, this.storeTaskCommandAction, null);
         waitingRequest.setKeyedTransaction("CMD_SET_DEVICE_PARAMETER", null, null, this.action, null);
         checkingMemoryMap.setTransaction(null, gettingSerialId, null, null);
         gettingSerialId.setTransaction(null, branchOnGetSerialId, null, null);
         gettingSerialId.setKeyedTransaction("INNER_EVT_IGNORE_ERROR", null, waitingRequest, this.notifyIgnoreErrorListener, null);
         // The registered callback decides how far the chain runs. A string callback stops after
         // the serial id, a bundle callback stops after the device setting, and a plain callback
         // stops after the measurement read in KEEPING_ALIVE. With none of them, the chain goes on
         // to writing the device setting.
         branchOnGetSerialId.setTransactions(this.stringCallbackPresent, waitingRequest, this.notifyProductIndexListener, null, gettingDeviceSetting, null, null);
         // A block length change from any of these three states sends the request back through
         // JOIN_CHANGE_WL_BLOCK_LENGTH to CHECKING_MEMORY_MAP. The chain then restarts from the
         // serial id.
         gettingDeviceSetting.setKeyedTransaction("INNER_EVT_WL_BLOCK_LENGTH_CHANGED", null, joinChangeBlockLength, null, null);
         gettingDeviceSetting.setTransaction(null, branchOnGetDeviceSetting, null, null);
         branchOnGetDeviceSetting.setTransactions(this.settingCallbackPresent, waitingRequest, this.getDeviceSettingCallback, null, readingMeasurement, null, null);
         readingMeasurement.setTransaction(null, branchOnFinishReadMeasurement, null, null);
         readingMeasurement.setKeyedTransaction("INNER_EVT_WL_BLOCK_LENGTH_CHANGED", null, joinChangeBlockLength, null, null);
         branchOnFinishReadMeasurement.setTransactions(this.bundleHandlerPresent, keepingAlive, this.vitalDataCallback2, null, settingDeviceSetting, null, null);
         settingDeviceSetting.setTransaction(null, endCommunication, null, null);
         settingDeviceSetting.setKeyedTransaction("INNER_EVT_WL_BLOCK_LENGTH_CHANGED", null, joinChangeBlockLength, null, null);
         settingNotifySetting.setTransaction(null, waitingRequest, this.notifyCallbackTask, null);
         sendingTaskCommand.setTransaction(null, waitingRequest, this.receiveTaskCommandAction, null);
         joinChangeBlockLength.setTransaction(null, checkingMemoryMap, this.clearCommandListAction, null);
         // Finishing runs in order: the BLE access-end value if accessEndPending is set, then the
         // access end if commandBytes is set, then the keep-connection decision.
         branchAccessEndBleValue.setTransactions(this.accessEndPendingCheck, sendingAccessEndBleValue, null, null, branchAccessEnd, null, null);
         sendingAccessEndBleValue.setKeyedTransaction("INNER_EVT_SYS_COM_RES_SUCCESS", null, null, this.onSysRemoveAction, null);
         // On an error the result callback runs first and the response is still removed. The state
         // then waits on taskListEmptyCheck like the success path.
         sendingAccessEndBleValue.setKeyedTransaction("INNER_EVT_SYS_COM_RES_ERROR", null, null, this.onResultAction, null).withAction(this.onSysRemoveAction);
         sendingAccessEndBleValue.setTransaction(this.taskListEmptyCheck, branchAccessEnd, this.notifyCallbackTask, null);
         branchAccessEnd.setTransactions(this.hasResponseData, sendingAccessEnd, null, null, branchKeepConnection, null, null);
         sendingAccessEnd.setKeyedTransaction("INNER_EVT_WL_COM_RES_SUCCESS", null, null, this.onWlRemoveAction, null);
         sendingAccessEnd.setKeyedTransaction("INNER_EVT_WL_COM_RES_ERROR", null, null, this.onResultAction, null).withAction(this.onWlRemoveAction);
         sendingAccessEnd.setTransaction(this.commandsEmptyCheck, branchKeepConnection, null, null);
         // When keepConnectionCheck passes, finishing ends here. Otherwise CANCELING disconnects
         // the device after connectionCancelDelay.
         branchKeepConnection.setTransactions(this.keepConnectionCheck, endFinishCommunication, null, null, canceling, null, null);
         // If lastError is already non-empty, the access start and id lookup are skipped.
         branchGetSerialId.setTransactions(this.deviceNamePresent, endGettingSerialId, null, null, sendingAccessStart, null, null);
         // Response events have no target state. The state moves on only through the guarded
         // completion transition once commandsEmptyCheck holds, and the other WL and SYS steps
         // below follow the same pattern.
         sendingAccessStart.setKeyedTransaction("INNER_EVT_WL_COM_RES_SUCCESS", null, null, this.handleMemoryMapData, null).withAction(this.onWlRemoveAction);
         sendingAccessStart.setTransaction(this.commandsEmptyCheck, branchSupportWlid, null, null);
         branchSupportWlid.setTransactions(this.wlIdCheck, checkingProductIndex, null, null, gettingDeviceId, null, null);
         // Both id paths stay in their state until lastError becomes non-empty. Since clearAll
         // sets it to null, each new communication cycle has to fill it again.
         checkingProductIndex.setTransaction(this.deviceNamePresent, endGettingSerialId, null, null);
         gettingDeviceId.setKeyedTransaction("EVT_DEVICE_DETAILS_SUCCESS", null, null, this.setDeviceIdListener, null);
         gettingDeviceId.setTransaction(this.deviceNamePresent, endGettingSerialId, null, null);
         // When pendingBundle already holds entries, the read index is not read again.
         branchDeviceSetting.setTransactions(this.hasSettings, endGettingDeviceSetting, null, null, readingReadIndex, null, null);
         readingReadIndex.setKeyedTransaction("INNER_EVT_WL_COM_RES_SUCCESS", null, null, this.storeReadIndexListener, null).withAction(this.onWlRemoveAction);
         readingReadIndex.setTransaction(this.commandsEmptyCheck, parsingReadIndex, null, null);
         // READING_READ_INDEX empties pendingBundle, so PARSING_READ_INDEX waits until parsing has
         // put at least one entry back.
         parsingReadIndex.setTransaction(this.hasSettings, endGettingDeviceSetting, null, null);
         branchReadMeasurement.setTransactions(this.bundleHandlerPresent, branchHasUnsentUserId, this.createUnsentUserIdsCallback, null, endReadingMeasurement, null, null);
         // READING_USER_MEASUREMENT returns here unconditionally, so this loop ends only when
         // pendingIdsA is empty.
         branchHasUnsentUserId.setTransactions(this.hasPendingIds, readingUserMeasurement, null, null, waitParseMeasurement, null, null);
         readingUserMeasurement.setTransaction(null, branchHasUnsentUserId, null, null);
         waitParseMeasurement.setKeyedTransaction("INNER_EVT_FINISH_MEASUREMENT", null, endReadingMeasurement, null, null);
         writingWriteIndex.setKeyedTransaction("INNER_EVT_WL_COM_RES_SUCCESS", null, null, this.onWlRemoveAction, null);
         writingWriteIndex.setTransaction(this.commandsEmptyCheck, branchGetDeviceDetails, null, null);
         // The device details are fetched only when the capabilities report firmware update
         // support. Otherwise the write index is parsed straight away.
         branchGetDeviceDetails.setTransactions(this.firmwareUpdateCheck, gettingDeviceDetails, null, null, parsingWriteIndex, null, null);
         gettingDeviceDetails.setKeyedTransaction("EVT_DEVICE_DETAILS_SUCCESS", null, parsingWriteIndex, null, null);
         parsingWriteIndex.setTransaction(null, endSettingDeviceSetting, null, null);
         startNotifySetting.setKeyedTransaction("INNER_EVT_SYS_COM_RES_SUCCESS", null, null, this.onSysRemoveAction, null);
         startNotifySetting.setTransaction(this.taskListEmptyCheck, writingNotifySetting, null, null);
         writingNotifySetting.setKeyedTransaction("INNER_EVT_SYS_COM_RES_SUCCESS", null, null, this.onSysRemoveAction, null);
         writingNotifySetting.setTransaction(this.taskListEmptyCheck, endNotifySetting, null, null);
         endNotifySetting.setKeyedTransaction("INNER_EVT_SYS_COM_RES_SUCCESS", null, null, this.onSysRemoveAction, null);
         endNotifySetting.setTransaction(this.taskListEmptyCheck, endSettingNotifySetting, null, null);
         // An ignored error also ends the task command and removes the response, like a success
         // does.
         sendingSingleTaskCommand.setKeyedTransaction("INNER_EVT_WL_COM_RES_SUCCESS", null, endSendingTaskCommand, this.onWlRemoveAction, null);
         sendingSingleTaskCommand.setKeyedTransaction("INNER_EVT_IGNORE_ERROR", null, endSendingTaskCommand, this.onWlRemoveAction, null);
         makingMeasurementCommands.setTransaction(null, readingMeasurementIndex, null, null);
         // The response is consumed by storeTask and parseTask before
         // onWlRemoveAction, which is attached last.
         Transaction indexReceived = readingMeasurementIndex.setKeyedTransaction("INNER_EVT_WL_COM_RES_SUCCESS", null, null, this.storeTask, null);
         indexReceived.withAction(this.parseTask);
         indexReceived.withAction(this.onWlRemoveAction);
         readingMeasurementIndex.setTransaction(this.commandsEmptyCheck, branchHasUnsentIndex, null, null);
         branchHasUnsentIndex.setTransactions(this.failedIdsPresent, makingMeasurementCommands, null, null, endReadingUserMeasurement, null, null);
         // The same provider feeds both timing arguments of the keep-alive timeout.
         keepingAlive.setTimedTransactionWithCallback(null, null, this.onSendAction, this.defaultCancelDelay, this.defaultCancelDelay, this.resultCallback, "TIMEOUT_KEEP_ALIVE");
         canceling.setTimedTransactionWithCallback(null, null, this.onSendAction, this.connectionCancelDelay, null, this.resultCallback, "TIMEOUT_DELAY_DISCONNECT");
         // This is called only after every state and transition has been added.
         this.connectionCallbackR.startThread();
      }

      return this.connectionCallbackR;
   }

   /**
    * Resets device-level configuration and errorCount. The per-request fields are reset separately
    * by clearAll.
    */
   public final void initDefaults() {
      this.deviceSettings = createDefaultSettings();
      this.settings = createDefaultCapabilities();
      this.extras = new Bundle();
      this.connectionMode = AdvertisingPattern.PATTERN_0;
      this.transferMode = ConnectionPattern.PATTERN_0;
      this.pendingTag = null;
      this.connectState2 = 0;
      this.errorCount = 0;
   }

   /**
    * Puts every per-request field back to its default at the start of COMMUNICATION. The guards
    * read these fields, so after this call all of them return false. Several fields get empty
    * arrays or bundles rather than null, so later code can read them without a null check.
    */
   public final void clearAll() {
      this.pendingCommands = new ArrayList();
      this.pendingResponses = new ArrayList();
      this.commandBytes = null;
      this.lastError = null;
      this.enabled = true;
      this.busy = false;
      this.responseBytes = new byte[0];
      this.pendingBundle = new Bundle();
      this.checksumData = new byte[0];
      this.lastRequestBundle = new Bundle();
      this.ready = true;
      this.listener = null;
      this.startTime2 = null;
      this.startTime3 = 0L;
      this.deviceDetails = new Bundle();
      this.currentCommand = null;
      this.blockIds = new ArrayList();
      this.cachedBundle = null;
      this.active = true;
      this.pendingIdsA = new ArrayList();
      this.failedIds = new ArrayList();
      this.sentCommands = new ArrayList();
      this.currentIndex = 0;
      this.resultBundle = new Bundle();
      this.backupSettings = new Bundle();
      this.startTime = null;
      // Keeps BRANCH_ACCESS_END_BLE_VALUE from sending the access-end value unless a later step
      // sets this flag again.
      this.accessEndPending = false;
      this.callbacks = null;
      this.resultList = new ArrayList();
      this.attempts = 0;
      this.outgoingBytes = null;
      this.stringCallback = null;
      this.settingCallback = null;
      this.callback = null;
      this.vitalDataCallback = null;
      this.mNotifySettingCallback = null;
      this.pendingState = null;
      this.lastResult = BinaryUtils.createZeroFormat(0);
      // Undoes the flag that disconnectAction sets.
      this.isTracking = false;
   }

    private static final String TAG = "[OGSC]";

    @Override
    public ErrorInfo readCharacteristic(BundleCallback callback) {
        ErrorInfo result;
        // The checks run in order, so a missing device reports 1 even when the callback is also
        // null. Code 2 is for a null argument, 16 for a dispatch that did not succeed, and 0 for
        // success.
        if (connection == null) {
            DebugLog.logErrorCaller(TAG, logTag, DebugLog.LogKind.M, "OHQDevice is null.");
            result = BinaryUtils.createZeroFormat(1);
        } else if (callback == null) {
            DebugLog.logErrorCaller(TAG, logTag, DebugLog.LogKind.M, "argument is null.");
            result = BinaryUtils.createZeroFormat(2);
        } else if (!callCommand("CMD_GET_DEVICE_SETTING", callback)) {
            DebugLog.logWarnCaller(TAG, logTag, DebugLog.LogKind.M, "can not call.");
            result = BinaryUtils.createZeroFormat(16);
        } else {
            result = BinaryUtils.createZeroFormat(0);
            DebugLog.logVerboseCaller(TAG, logTag, DebugLog.LogKind.E, result);
        }
        return result;
    }

    @Override
    public ErrorInfo writeCharacteristic(ArrayList<Integer> userIds, Bundle adjustClock, BundleHandler citizen, FilterCallback filterCallback) {
        DebugLog.logVerboseCaller(TAG, logTag, DebugLog.LogKind.S, userIds, ",", Boolean.TRUE);
        ErrorInfo result;
        if (connection == null) {
            DebugLog.logErrorCaller(TAG, logTag, DebugLog.LogKind.M, "OHQDevice is null.");
            result = BinaryUtils.createZeroFormat(1);
        } else if (citizen == null || filterCallback == null) {
            DebugLog.logErrorCaller(TAG, logTag, DebugLog.LogKind.M, "argument is null.");
            result = BinaryUtils.createZeroFormat(2);
        } else {
            // A negative user ID aborts with code 13 before any command is dispatched.
            for (Integer userId : userIds) {
                if (userId < 0) {
                    DebugLog.logErrorCaller(TAG, logTag, DebugLog.LogKind.M, "userID error.");
                    return BinaryUtils.createZeroFormat(13);
                }
            }
            if (!callCommand("CMD_READ_MEASUREMENT", userIds, adjustClock, citizen, filterCallback, Boolean.valueOf(true))) {
                DebugLog.logWarnCaller(TAG, logTag, DebugLog.LogKind.M, "can not call.");
                result = BinaryUtils.createZeroFormat(16);
            } else {
                result = BinaryUtils.createZeroFormat(0);
                DebugLog.logVerboseCaller(TAG, logTag, DebugLog.LogKind.E, result);
            }
        }
        return result;
    }

    public final int getVitalDataRecordCount(int blockId) {
        if (cachedBundle == null) {
            return 65536;
        }

        int memoryMapIndex = memoryMapAnalyzer.resolveBaseIndex(blockId);
        String indexKey = String.format(Locale.US, "vitalDataIndex%d", memoryMapIndex);
        Bundle indexBundle = memoryMapAnalyzer.vitalData.getBundle(indexKey);

        int userId = -1;
        if (indexBundle != null) {
            userId = indexBundle.getInt("userID", -1);
        }
        // A user ID of zero or less counts as unknown, the same as a missing index entry.
        if (userId <= 0) {
            return 65536;
        }

        Bundle userRecord = cachedBundle.getBundle(String.format(Locale.US, "%d", userId));
        if (userRecord == null) {
            return 65536;
        }

        // The record key is 4113 written in lowercase hex, not in decimal.
        Bundle dataRecord = userRecord.getBundle(String.format(Locale.US, "%x", 4113));
        if (dataRecord == null || !dataRecord.containsKey("data")) {
            return 65536;
        }

        String recordCountStr = dataRecord.getString("data", "65536");
        // A negative stored count falls back to 65536, the same value returned whenever any lookup
        // in the chain is missing.
        int recordCount = Integer.parseInt(recordCountStr) >= 0 ? Integer.parseInt(recordCountStr) : 65536;
        return recordCount;
    }

    @Override
    public ErrorInfo readDeviceSetting(Bundle paramBundle) {
        ErrorInfo errorInfo;
        if (connection == null) {
            DebugLog.logErrorCaller(TAG, logTag, DebugLog.LogKind.M, "OHQDevice is null.");
            errorInfo = BinaryUtils.createZeroFormat(1);
        } else if (!callCommand("CMD_SET_DEVICE_PARAMETER", paramBundle)) {
            DebugLog.logWarnCaller(TAG, logTag, DebugLog.LogKind.M, "can not call.");
            errorInfo = BinaryUtils.createZeroFormat(16);
        } else {
            ErrorInfo errBundle = BinaryUtils.createZeroFormat(0);
            DebugLog.logVerboseCaller(TAG, logTag, DebugLog.LogKind.E, errBundle);
            errorInfo = errBundle;
        }
        return errorInfo;
    }

    @Override
    public ErrorInfo setNotification(StringCallback callback) {
        ErrorInfo errorInfo = null;
        if (connection == null) {
            DebugLog.logErrorCaller(TAG, logTag, DebugLog.LogKind.M, "OHQDevice is null.");

            errorInfo = BinaryUtils.createZeroFormat(1);
        } else if (callback == null) {
            DebugLog.logErrorCaller(TAG, logTag, DebugLog.LogKind.M, "argument is null.");

            errorInfo = BinaryUtils.createZeroFormat(2);
        } else if (!callCommand("CMD_GET_SERIAL_ID", callback)) {
            DebugLog.logWarnCaller(TAG, logTag, DebugLog.LogKind.M, "can not call.");

            errorInfo = BinaryUtils.createZeroFormat(16);
        } else {
            ErrorInfo successInfo = BinaryUtils.createZeroFormat(0);
            DebugLog.logVerboseCaller(TAG, logTag, DebugLog.LogKind.E, successInfo);

            errorInfo = successInfo;
        }
        return errorInfo;
    }

    @Override
    public ErrorInfo getProductIndex(){
        ErrorInfo errorInfo = null;
        DebugLog.logVerboseCaller(TAG, logTag, DebugLog.LogKind.S);
        if (connection == null) {
            DebugLog.logErrorCaller(TAG, logTag, DebugLog.LogKind.M, "OHQDevice is null.");

            errorInfo = BinaryUtils.createZeroFormat(1);
        } else if (!callCommand("CMD_DISCONNECT")) {
            DebugLog.logWarnCaller(TAG, logTag, DebugLog.LogKind.M, "can not call.");

            errorInfo = BinaryUtils.createZeroFormat(16);
        } else {
            ErrorInfo successInfo = BinaryUtils.createZeroFormat(0);
            DebugLog.logVerboseCaller(TAG, logTag, DebugLog.LogKind.E, successInfo);

            errorInfo = successInfo;
        }
        return errorInfo;
    }

    /** Reads the first "wait:<ms>" attribute of the equipment definition for the key, in seconds. */
    public final int getConnectionWaitSeconds(String key, int defaultSeconds) {
        int seconds = defaultSeconds;
        Bundle definitionInfo = deviceSettings.getBundle("ogscEquipmentDefinitionInfo");
        if (definitionInfo == null) {
            return seconds;
        }
        Bundle equipmentInfo;
        if (definitionInfo.containsKey(key)) {
            equipmentInfo = definitionInfo.getBundle(key);
        } else {
            equipmentInfo = null;
        }
        if (equipmentInfo == null) {
            return seconds;
        }
        String attr = equipmentInfo.getString("attr");

        if (attr == null) {
            return seconds;
        }
        String[] attrs = attr.split(",");
        int count = attrs.length;
        int index = 0;
        // Only the first entry holding "wait:" followed by a digit is used, and later wait entries
        // are ignored.
        while ((index < count)
                && !Pattern.compile("wait:[0-9]").matcher(attrs[index]).find()) {
            index++;
        }
        if (index < count) {
            String waitValue = attrs[index].replace("wait:", "");
            if ((waitValue.length() != 0) && Pattern.compile("^\\-?[0-9]*\\.?[0-9]+$").matcher(waitValue).find()) {
                // The attribute holds milliseconds, and integer division truncates. For example,
                // "wait:2500" gives 2 seconds, and anything below 1000 gives 0.
                seconds = Integer.parseInt(waitValue) / 1000;
            }
        }
        return seconds;
    }

    public final Bundle createDefaultCapabilities() {
        Bundle bundle = new Bundle();
        bundle.putBoolean("wl_id_support", true);
        bundle.putBoolean("firmware_update_support", false);
        bundle.putBoolean("split_vital_block_support", true);
        bundle.putBoolean("keep_connection_support", false);
        bundle.putBoolean("adjust_updateTime_support", false);
        // Read and write frame lengths both default to 64, and command sends are retried 3 times.
        bundle.putInt("single_access_read_frame_length", 64);
        bundle.putInt("single_access_write_frame_length", 64);
        bundle.putInt("ogscWlCommandSendRetryCount", 3);
        bundle.putInt("ogscConnectionCancelDelayTime", 0);
        bundle.putInt("connect_type", 1);
        return bundle;
    }

    public final Bundle buildResponseBundle(Bundle result) {
        Bundle response = result.getBundle("0");

        if (response == null) {
            response = new Bundle();
        }

        // The zeroed entry under key "d" (13 in hex) is added only when both enabled and busy
        // are set.
        if (enabled == true && busy == true) {
            String measurementDataErrorKey = String.format(Locale.US, "%x", 13);
            Bundle measurementDataError = new Bundle();
            measurementDataError.putString("data", "0");
            measurementDataError.putInt("exponent", 0);
            measurementDataError.putInt("unit", 0);
            response.putBundle(measurementDataErrorKey, measurementDataError);
        }
        // Revision entries "1d" and "1e" are added only when firmware update support is enabled.
        // The default capabilities disable it. Both revision strings must also be present, so
        // neither entry is written alone.
        if (settings.getBoolean("firmware_update_support") && deviceDetails.getString("FIRMWARE_REVISION", null) != null && deviceDetails.getString("SOFTWARE_REVISION", null) != null) {
            String firmwareRevisionKey = String.format(Locale.US, "%x", 29);
            Bundle firmwareRevision = new Bundle();
            firmwareRevision.putString("data", deviceDetails.getString("FIRMWARE_REVISION"));
            firmwareRevision.putInt("exponent", 0);
            firmwareRevision.putInt("unit", 0);
            response.putBundle(firmwareRevisionKey, firmwareRevision);
            String swRevisionKey = String.format(Locale.US, "%x", 30);
            Bundle swRevision = new Bundle();
            swRevision.putString("data", deviceDetails.getString("SOFTWARE_REVISION"));
            swRevision.putInt("exponent", 0);
            swRevision.putInt("unit", 0);
            response.putBundle(swRevisionKey, swRevision);
        }
        Bundle overallResult = BundleUtils.deepCopy(result);
        // The possibly extended entry "0" is put back into the copy, replacing the entry copied
        // from result.
        overallResult.putBundle("0", response);
        return overallResult;
    }

    public final Boolean callCommand(Object commandOrState, Object... params) {
        EventResult state = getStateMachine().issueEventSync(commandOrState, params);
        // Only a final SUCCESS state counts as called. The result callback still hears about every
        // dispatch, including failed ones.
        boolean success = state == EventResult.SUCCESS;
        resultCallback.onResult(commandOrState, state);
        return success;
    }

    public final void appendLogLine(byte[] data, String prefix) {
        String hex = BinaryUtils.bytesToHex(data);
        if (hex != null) {
            this.logLines.add(prefix + hex);
        }
        // The counter advances on every call, even when no line is added because hex conversion
        // returned null.
        this.lastTime += 1L;
    }

    public final boolean putParsedHexInt(Object key, Bundle bundle) {
        boolean parseSuccess = false;
        if (key instanceof String) {
            String keyStr = (String) key;

            try {
                // The key is read as hex and stored under the same key. For example, "ff" stores
                // 255 and the method returns true.
                int parsed = Integer.parseInt(keyStr, 16);
                if (parsed >= 0) {
                    bundle.putInt(keyStr, parsed);
                    parseSuccess = true;
                } else {
                    // A negative parse, as for "-1", stores Integer.MAX_VALUE and returns false.
                    // So does an unparsable or overflowing key such as "80000000", in the catch
                    // branch. A key that is not a String stores nothing.
                    bundle.putInt(keyStr, Integer.MAX_VALUE);
                }
            } catch (NumberFormatException ex) {
                BinaryUtils.logOgscDebug(logTag, DebugLog.LogKind.M, ex, ex.getMessage());

                bundle.putInt(keyStr, Integer.MAX_VALUE);
            }
        }

        return parseSuccess;
    }

    /** Returns one record of a block, counted from the start or, when not active, from the end. */
    public final byte[] getVitalDataBytes(int blockId, int position) {
        String blockIdStr = Integer.toString(blockId);
        // This is the record size for the block. A missing size key gives 0, and the method then
        // returns an empty array instead of null.
        int blockIdx = extras.getInt(String.format(Locale.US, "data_%d_size", blockId));
        // This is the byte offset of the record. For example, position 3 with 16-byte records
        // gives offset 48.
        int vitalDataSize = position * blockIdx;
        byte[] vitalDataArray;
        synchronized (resultBundle) {
            vitalDataArray = resultBundle.getByteArray(blockIdStr);

            if (vitalDataArray == null) {
                DebugLog.logErrorCaller(TAG, logTag, DebugLog.LogKind.M, "vitalDataIndexBinary error");
                return null;
            }
        }

        // This bound check covers both copy branches, since each reads blockIdx bytes at a
        // distance of vitalDataSize from one end.
        if (vitalDataSize + blockIdx > vitalDataArray.length) {
            return null;
        }
        byte[] result = new byte[blockIdx];

        if (this.active == true) {
            System.arraycopy(vitalDataArray, vitalDataSize, result, 0, blockIdx);
        } else {
            // When not active, records are counted back from the end of the array, so position 0
            // is the last record. With size 16, position 2 and a 100-byte array, this copies bytes
            // 52 to 67, while the active branch copies bytes 32 to 47.
            System.arraycopy(vitalDataArray, vitalDataArray.length - vitalDataSize - blockIdx, result, 0, blockIdx);

        }

        return result;
    }


}
