package app.device.session;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;

import app.ipc.BinaryUtils;

import app.ble.callbacks.BundleCallback;
import app.ble.callbacks.FilterCallback;
import app.ble.callbacks.StringCallback;
import app.ble.manager.BleDevice;
import app.ble.manager.CommandFrame;
import app.ble.manager.FrameBuffer;
import app.ble.manager.FrameObserver;
import app.core.DebugLog;
import app.core.EmptyPlaceholder;
import app.core.ErrorInfo;
import app.statemachine.StateMachine2;
import java.util.ArrayList;
import java.util.Calendar;
import ogsc.stp.CalendarHolder;
import ogsc.stp.StpCallback;
import statemachine.callback.Action;
import statemachine.callback.DoAction;

/**
 * Holds the state shared by the state-machine steps of one device session. Each field is written
 * by one step and read by later ones, so the order of the steps matters.
 */
public class DeviceSession implements StpCallback {
    public Handler handler;
    public String logTag = "m";
    public EmptyPlaceholder buffer = new EmptyPlaceholder();
    public FrameObserver connection = null;
    public MemoryMapAnalyzer memoryMapAnalyzer = null;
    public SharedPreferences preferences = null;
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
    public Bundle lastRequestBundle = null;
    public boolean ready = true;
    public CalendarHolder listener = null;
    public long startTime3 = 0L;
    public CommandFrame currentCommand = null;
    public Bundle deviceDetails = new Bundle();
    public Bundle resultBundle = null;
    public ArrayList<CommandFrame> sentCommands = new ArrayList<>();
    public Bundle cachedBundle = null;
    public Calendar startTime = null;
    public ArrayList<FrameBuffer> resultList = new ArrayList<>();
    // Callbacks
    public StringCallback productIndexCallback = null;
    public BundleCallback settingCallback = null;
    public FilterCallback vitalDataCallback = null;
    public ErrorInfo lastResult = BinaryUtils.toErrorInfo(0);

    public Action setCallbackListener = new Action() {
        @Override
        public void perform(Object sender, Object... args) {
            // Arguments of the wrong shape are ignored, and the callback already stored is kept.
            if (!StateMachine2.argsMatch(new Class[] { StringCallback.class }, args)) {
                return;
            }

            productIndexCallback = (StringCallback) args[0];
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
                logWithListener(DeviceSession.this, eventName, new Object[] { BinaryUtils.toErrorInfo(12) });
            }
            // memory_map確認
            else if (extras == null || extras.isEmpty()) {
                DebugLog.logError("[OGSC]", logTag, "checkMemoryMap", kind, "deviceDefinition memory_map section is null.");
                logWithListener(DeviceSession.this, eventName, new Object[] { BinaryUtils.toErrorInfo(15) });
            }
            // model確認
            else if (settings == null || settings.isEmpty()) {
                DebugLog.logError("[OGSC]", logTag, "checkMemoryMap", kind, "deviceDefinition model section is null.");
                logWithListener(DeviceSession.this, eventName, new Object[] { BinaryUtils.toErrorInfo(12) });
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
                DebugLog.logClassError("[OGSC]", "OGSCMemoryMapAnalyzer", DebugLog.LogKind.M, "data is null.");
            } else if (rcvData.length != 0) {
                byte[] indexData = analyzer.indexData;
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
                logWithListener(DeviceSession.this, eventName, new Object[] { BinaryUtils.toErrorInfo(10) });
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
            String str = isSeqNo ? "SERIAL_NO" : "SYSTEM_ID";
            DetailsRequest.ParamList paramList = new DetailsRequest.ParamList(str);
            ((BleDevice) connection).getDeviceDetails(deviceDetailsListener, paramList);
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
                logWithListener(DeviceSession.this, "INNER_EVT_COMMUNICATE_ERROR", new Object[] { BinaryUtils.toErrorInfo(1) });
            }
        }
    };


    public Action notifyProductIndexListener = new Action() {
        @Override
        public void perform(Object sender, Object... args) {
            // Values are captured when the post is made, so later changes to these fields do not
            // alter what the callback receives.
            final StringCallback callback = productIndexCallback;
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
            if (productIndexCallback != null) {
                final StringCallback callback = productIndexCallback;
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
                logWithListener(DeviceSession.this, eventName, new Object[] { BinaryUtils.toErrorInfo(13) });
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
                logWithListener(DeviceSession.this, eventName, new Object[] { BinaryUtils.toErrorInfo(13) });
                return;
            }
            byte[] com;
            String s;
            s = "fail join command.";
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
                DebugLog.logError("[OGSC]", logTag, "storeReadIndex", kind, s);
                logWithListener(DeviceSession.this, eventName, new Object[] { BinaryUtils.toErrorInfo(13) });
                return;
            }

            responseBytes = com;
        }
    };

}
