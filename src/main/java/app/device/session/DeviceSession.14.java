package app.device.session;

import android.content.SharedPreferences;
import android.os.Bundle;

import app.ipc.BinaryUtils;

import app.ble.manager.CommandFrame;
import app.ble.manager.FrameObserver;
import app.core.BundleUtils;
import app.core.DebugLog;
import app.core.EmptyPlaceholder;
import app.core.ErrorInfo;
import ogsc.stp.StpCallback;
import app.ble.callbacks.BundleCallback;
import app.ble.callbacks.BundleHandler;
import app.ble.callbacks.FilterCallback;
import app.ble.callbacks.StringCallback;
import app.statemachine.state.State;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;
import java.util.regex.Pattern;

public class DeviceSession implements StpCallback {
    private static final String TAG = "[OGSC]";
    public String moduleTag = "m";
    public EmptyPlaceholder placeholder = new EmptyPlaceholder();
    public FrameObserver device = null;
    public MemoryMapAnalyzer memoryMapAnalyzer = null;
    public SharedPreferences sharedPreferences = null;
    public Bundle deviceSettings = createDefaultSettings();
    public Bundle settings = createDefaultCapabilities();
    public Bundle extras = new Bundle();
    public ArrayList<CommandFrame> pendingCommands = new ArrayList<>();
    public String lastError = null;
    public boolean closeable = true;
    public boolean failed = false;
    public byte[] responseBytes = null;
    public CommandFrame currentCommand = null;
    public Bundle deviceDetails = new Bundle();
    public ArrayList<Integer> blockIds = new ArrayList<>();
    public Bundle metadataBundle = null;
    public boolean active = true;
    public Bundle resultBundle = null;
    public Calendar calendar = null;
    public long lastTime = 0L;
    public ArrayList<String> logLines = new ArrayList<>();

    @Override
    public ErrorInfo readCharacteristic(BundleCallback callback) {
        ErrorInfo result;
        // The checks run in order, so a missing device reports 1 even when the callback is also
        // null. Code 2 is for a null argument, 16 for a dispatch that did not succeed, and 0 for
        // success.
        if (device == null) {
            DebugLog.logErrorCaller(TAG, moduleTag, DebugLog.LogKind.M, "OHQDevice is null.");
            result = BinaryUtils.createErrorInfo(1);
        } else if (callback == null) {
            DebugLog.logErrorCaller(TAG, moduleTag, DebugLog.LogKind.M, "argument is null.");
            result = BinaryUtils.createErrorInfo(2);
        } else if (!callCommand("CMD_GET_DEVICE_SETTING", callback)) {
            DebugLog.logWarnCaller(TAG, moduleTag, DebugLog.LogKind.M, "can not call.");
            result = BinaryUtils.createErrorInfo(16);
        } else {
            result = BinaryUtils.createErrorInfo(0);
            DebugLog.logVerboseCaller(TAG, moduleTag, DebugLog.LogKind.E, result);
        }
        return result;
    }

    @Override
    public ErrorInfo writeCharacteristic(ArrayList<Integer> userIds, Bundle adjustClock, BundleHandler citizen, FilterCallback filterCallback) {
        DebugLog.logVerboseCaller(TAG, moduleTag, DebugLog.LogKind.S, userIds, ",", Boolean.TRUE);
        ErrorInfo result;
        if (device == null) {
            DebugLog.logErrorCaller(TAG, moduleTag, DebugLog.LogKind.M, "OHQDevice is null.");
            result = BinaryUtils.createErrorInfo(1);
        } else if (citizen == null || filterCallback == null) {
            DebugLog.logErrorCaller(TAG, moduleTag, DebugLog.LogKind.M, "argument is null.");
            result = BinaryUtils.createErrorInfo(2);
        } else {
            // A negative user ID aborts with code 13 before any command is dispatched.
            for (Integer userId : userIds) {
                if (userId < 0) {
                    DebugLog.logErrorCaller(TAG, moduleTag, DebugLog.LogKind.M, "userID error.");
                    return BinaryUtils.createErrorInfo(13);
                }
            }
            if (!callCommand("CMD_READ_MEASUREMENT", userIds, adjustClock, citizen, filterCallback, Boolean.valueOf(true))) {
                DebugLog.logWarnCaller(TAG, moduleTag, DebugLog.LogKind.M, "can not call.");
                result = BinaryUtils.createErrorInfo(16);
            } else {
                result = BinaryUtils.createErrorInfo(0);
                DebugLog.logVerboseCaller(TAG, moduleTag, DebugLog.LogKind.E, result);
            }
        }
        return result;
    }

    public final int getVitalDataRecordCount(int blockId) {
        if (metadataBundle == null) {
            return 65536;
        }

        int memoryMapIndex = memoryMapAnalyzer.getVitalDataIndex(blockId);
        String indexKey = String.format(Locale.US, "vitalDataIndex%d", memoryMapIndex);
        Bundle indexBundle = memoryMapAnalyzer.memoryMapRoot.getBundle(indexKey);

        int userId = -1;
        if (indexBundle != null) {
            userId = indexBundle.getInt("userID", -1);
        }
        // A user ID of zero or less counts as unknown, the same as a missing index entry.
        if (userId <= 0) {
            return 65536;
        }

        Bundle userRecord = metadataBundle.getBundle(String.format(Locale.US, "%d", userId));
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
        if (device == null) {
            DebugLog.logErrorCaller(TAG, moduleTag, DebugLog.LogKind.M, "OHQDevice is null.");
            errorInfo = BinaryUtils.createErrorInfo(1);
        } else if (!callCommand("CMD_SET_DEVICE_PARAMETER", paramBundle)) {
            DebugLog.logWarnCaller(TAG, moduleTag, DebugLog.LogKind.M, "can not call.");
            errorInfo = BinaryUtils.createErrorInfo(16);
        } else {
            ErrorInfo errBundle = BinaryUtils.createErrorInfo(0);
            DebugLog.logVerboseCaller(TAG, moduleTag, DebugLog.LogKind.E, errBundle);
            errorInfo = errBundle;
        }
        return errorInfo;
    }

    @Override
    public ErrorInfo setNotification(StringCallback callback) {
        ErrorInfo errorInfo = null;
        if (device == null) {
            DebugLog.logErrorCaller(TAG, moduleTag, DebugLog.LogKind.M, "OHQDevice is null.");

            errorInfo = BinaryUtils.createErrorInfo(1);
        } else if (callback == null) {
            DebugLog.logErrorCaller(TAG, moduleTag, DebugLog.LogKind.M, "argument is null.");

            errorInfo = BinaryUtils.createErrorInfo(2);
        } else if (!callCommand("CMD_GET_SERIAL_ID", callback)) {
            DebugLog.logWarnCaller(TAG, moduleTag, DebugLog.LogKind.M, "can not call.");

            errorInfo = BinaryUtils.createErrorInfo(16);
        } else {
            ErrorInfo errorInfo1 = BinaryUtils.createErrorInfo(0);
            DebugLog.logVerboseCaller(TAG, moduleTag, DebugLog.LogKind.E, errorInfo1);

            errorInfo = errorInfo1;
        }
        return errorInfo;
    }

    @Override
    public ErrorInfo getProductIndex(){
        ErrorInfo errorInfo = null;
        DebugLog.logVerboseCaller(TAG, moduleTag, DebugLog.LogKind.S);
        if (device == null) {
            DebugLog.logErrorCaller(TAG, moduleTag, DebugLog.LogKind.M, "OHQDevice is null.");

            errorInfo = BinaryUtils.createErrorInfo(1);
        } else if (!callCommand("CMD_DISCONNECT")) {
            DebugLog.logWarnCaller(TAG, moduleTag, DebugLog.LogKind.M, "can not call.");

            errorInfo = BinaryUtils.createErrorInfo(16);
        } else {
            ErrorInfo errorInfo1 = BinaryUtils.createErrorInfo(0);
            DebugLog.logVerboseCaller(TAG, moduleTag, DebugLog.LogKind.E, errorInfo1);

            errorInfo = errorInfo1;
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


        // The zeroed entry under key "d" (13 in hex) is added only when both closeable and failed
        // are set.
        if (closeable == true && failed == true) {
            String measurementDataErrorKey = String.format(Locale.US, "%x", 13);
            Bundle responseInfo0 = new Bundle();
            responseInfo0.putString("data", "0");
            responseInfo0.putInt("exponent", 0);
            responseInfo0.putInt("unit", 0);
            response.putBundle(measurementDataErrorKey, responseInfo0);
        }
        // Revision entries "1d" and "1e" are added only when firmware update support is enabled.
        // The default capabilities disable it. Both revision strings must also be present, so
        // neither entry is written alone.
        if (settings.getBoolean("firmware_update_support") && deviceDetails.getString("FIRMWARE_REVISION", null) != null && deviceDetails.getString("SOFTWARE_REVISION", null) != null) {
            String firmwareRevisionKey = String.format(Locale.US, "%x", 29);
            Bundle responseInfo1 = new Bundle();
            responseInfo1.putString("data", deviceDetails.getString("FIRMWARE_REVISION"));
            responseInfo1.putInt("exponent", 0);
            responseInfo1.putInt("unit", 0);
            response.putBundle(firmwareRevisionKey, responseInfo1);
            String swRevisionKey = String.format(Locale.US, "%x", 30);
            Bundle responseInfo2 = new Bundle();
            responseInfo2.putString("data", deviceDetails.getString("SOFTWARE_REVISION"));
            responseInfo2.putInt("exponent", 0);
            responseInfo2.putInt("unit", 0);
            response.putBundle(swRevisionKey, responseInfo2);
        }
        Bundle overallResult = BundleUtils.copyBundle(result);
        // The possibly extended entry "0" is put back into the copy, replacing the entry copied
        // from result.
        overallResult.putBundle("0", response);
        return overallResult;
    }


    public final Boolean callCommand(Object commandOrState, Object... params) {
        State state = getStateMachine().dispatch(commandOrState, params);
        // Only a final SUCCESS state counts as called. The result callback still hears about every
        // dispatch, including failed ones.
        boolean success = state == State.SUCCESS;
        resultCallback.onResult(commandOrState, state);
        return success;
    }

    public final void appendLogLine(byte[] data, String prefix) {
        String str = BinaryUtils.toHexString(data);
        if (str != null) {
            this.logLines.add(prefix + str);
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
                BinaryUtils.logException(moduleTag, DebugLog.LogKind.M, ex, ex.getMessage());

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
                DebugLog.logErrorCaller(TAG, moduleTag, DebugLog.LogKind.M, "vitalDataIndexBinary error");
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
