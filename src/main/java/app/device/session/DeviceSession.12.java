package app.device.session;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;

import app.ble.callbacks.CompletionListener;
import app.ble.callbacks.ResultCallback;
import app.ble.manager.CommandFrame;
import app.ble.manager.FrameBuffer;
import app.ble.manager.FrameObserver;
import app.ble.manager.OhqBleDevice;
import app.core.DebugLog;
import app.core.EmptyPlaceholder;
import app.core.ErrorInfo;
import app.ipc.BinaryUtils;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;
import java.util.Objects;
import java.util.regex.Pattern;
import ogsc.stp.CalendarHolder;
import ogsc.stp.StpCallback;
import ogsc.stp.TimestampedPacket;

public class DeviceSession implements StpCallback {
    public Handler handler;
    public String logTag = "m";
    public EmptyPlaceholder buffer = new EmptyPlaceholder();
    public FrameObserver connection = null;
    public MemoryMapAnalyzer memoryMapAnalyzer = null;
    public SharedPreferences preferences = null;
    public Bundle deviceSettings = createDefaultSettings();
    public Bundle settings = createDefaultCapabilities();
    public Bundle extras = new Bundle();
    /**
     * Both queues are appended under a lock on the list itself.
     */
    public ArrayList<CommandFrame> pendingCommands = new ArrayList<>();
    public ArrayList<FrameBuffer> pendingResponses = new ArrayList<>();
    public byte[] commandBytes = null;
    public String lastError = null;
    public boolean enabled = true;
    public byte[] responseBytes = null;
    public Bundle pendingBundle = null;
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
    public ArrayList<FrameBuffer> resultList = new ArrayList<>();
    public CompletionListener cmdB = null;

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
            command[7] = CommandFrame.calcChecksum(command, 7);
        }
        synchronized (frame) {
            frame.data = command;
        }
        return frame;
    }


    /**
     * Result order: a null frame gives ogsc code 2, a null payload ohq 8, and a payload over 20
     * bytes ohq 1. A refused command gives ohq 6 when the link is busy, else 12.
     */
    public static ErrorInfo handleResult(DeviceSession deviceSession, FrameBuffer frameBuffer) {
        ErrorInfo a0;
        DebugLog.LogKind logKind = DebugLog.LogKind.M;
        if (frameBuffer == null) {
            DebugLog.logErrorCaller("[OGSC]", deviceSession.logTag, logKind, "sysCommand is null.");
            return BinaryUtils.ogscResult(2);
        }
        OhqBleDevice ohqBleDevice = (OhqBleDevice) deviceSession.connection;
        Objects.requireNonNull(ohqBleDevice);
        if (frameBuffer.getPayload() == null) {
            DebugLog.logWarnCaller("[OHQ]", ohqBleDevice.tag, logKind, "argument is null");
            a0 = BinaryUtils.ohqResult(8);
        } else if (frameBuffer.getPayload().length > 20) {
            DebugLog.logErrorCaller("[OHQ]", ohqBleDevice.tag, logKind, "ohqSysCommand request size is too long");
            a0 = BinaryUtils.ohqResult(1);
        } else {
            BinaryUtils.bytesToString(frameBuffer.getPayload());
            if (ohqBleDevice.runCommand("CMD_SEND_SYS_COMMAND", frameBuffer)) {
                a0 = BinaryUtils.ohqResult(0);
            } else {
                int errorCode;
                if (ohqBleDevice.wlpModeState.isBusy()) {
                    DebugLog.logWarnCaller("[OHQ]", ohqBleDevice.tag, logKind, "communication busy");
                    errorCode = 6;
                } else {
                    DebugLog.logWarnCaller("[OHQ]", ohqBleDevice.tag, logKind, "illegal mode");
                    errorCode = 12;
                }
                a0 = BinaryUtils.ohqResult(errorCode);
            }
        }
        // Only frames the device accepted are queued, under the list's own lock.
        if (a0.isEmptyCode()) {
            synchronized (deviceSession.pendingResponses) {
                deviceSession.pendingResponses.add(frameBuffer);
            }
        }
        return a0;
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
            ab = BinaryUtils.ogscResult(1);
        } else if (callback == null) {
            DebugLog.logErrorCaller("[OGSC]", this.logTag, logKind, "argument is null.");
            ab = BinaryUtils.ogscResult(2);
        } else if (!callCommand("CMD_CONNECT", dataType, data, length, callback, null)) {
            DebugLog.logWarnCaller("[OGSC]", this.logTag, logKind, "can not call.");
            ab = BinaryUtils.ogscResult(16);
        } else {
            ab = BinaryUtils.ogscResult(0);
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
            ab = BinaryUtils.ogscResult(1);
        } else if (!callCommand("CMD_SET_DEVICE_SETTING", bundle, calendarHolder, true)) {
            DebugLog.logWarnCaller("[OGSC]", this.logTag, logKind, "can not call");
            ab = BinaryUtils.ogscResult(16);
        } else {
            ab = BinaryUtils.ogscResult(0);
            DebugLog.logVerboseCaller("[OGSC]", this.logTag, DebugLog.LogKind.E, ab);
        }
        return ab;
    }

    /**
     * An absent key returns the default i. A present key that is not a non-empty numeric string
     * returns -1, not the default.
     */
    public final int getIntSetting(Bundle bundle, String key, int i) {
        if (bundle.containsKey(key)) {
            Object obj = bundle.get(key);
            boolean equals = obj instanceof String;
            boolean z = false;
            if (equals) {
                String str = (String) obj;
                if (str.length() != 0) {
                    z = Pattern.compile("^\\-?[0-9]*\\.?[0-9]+$").matcher(str).find();
                }
            }
            i = z ? Integer.parseInt(bundle.getString(key)) : -1;
        }
        return i;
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
        int i2 = getConnectionWaitSeconds("func_SET_BLE_VALUE_command", 10);
        FrameBuffer frame = new FrameBuffer(i2, this.settings.getInt("ogscWlCommandSendRetryCount"));
        byte b = (byte) (addr & 255);
        synchronized (FrameBuffer.class) {
            if (data.length > 16) {
                DebugLog.logErrorCaller("[OHQ]", "OHQSysCommand", logKind, "illegal argument");
            } else {
                byte length = (byte) (data.length & 255);
                // At most 16 + 3 = 19 bytes, within the 20-byte limit handleResult enforces.
                byte[] result = new byte[length + 3];
                result[0] = 52;
                result[1] = b;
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
    public static Boolean isIndexTransferNeeded(DeviceSession deviceSession, int i) {
        int sequenceNumber = deviceSession.memoryMapAnalyzer.getSequenceNumber(i, deviceSession.responseBytes);
        if (deviceSession.deviceSettings.getBoolean("ogscForcedAllTransferForDebug", false)) {
            sequenceNumber = -1;
        } else if (sequenceNumber < 0) {
            return Boolean.valueOf(deviceSession.memoryMapAnalyzer.getUnsendCount(i, deviceSession.responseBytes) > 0);
        }
        if (!(sequenceNumber - deviceSession.getVitalDataRecordCount(i) != 0)) {
            return Boolean.FALSE;
        }
        return Boolean.valueOf(deviceSession.memoryMapAnalyzer.getLatestPointer(i, deviceSession.responseBytes) != -1);
    }

    /**
     * Accepts exactly 16 bytes and converts the first 14. Any other input is logged and yields an
     * empty string.
     */
    public static String bytesToDeviceId(DeviceSession deviceSession, byte[] deviceIdBytes) {
        byte[] bArr;
        String onesDeviceId = "";
        if (deviceIdBytes == null || deviceIdBytes.length != 16) {
            DebugLog.logErrorCaller("[OGSC]", deviceSession.logTag, DebugLog.LogKind.M, "data error");
        } else {
            bArr = new byte[14];
            System.arraycopy(deviceIdBytes, 0, bArr, 0, 14);
            return BinaryUtils.bytesToString(bArr);
        }

        return onesDeviceId;
    }

    public static void logInfo(DeviceSession deviceSession, Object source, Object[] args) {
        deviceSession.getStateMachine().sendMessage(source, null, args);
        String.valueOf(source);
    }

    /**
     * Always returns a copy, or null for null, empty or odd-length input. Pairs are swapped only
     * when reverseSendData is 1: {1,2,3,4} becomes {2,1,4,3}.
     */
    public static byte[] swapDataBytes(DeviceSession deviceSession, byte[] bArr) {
        DebugLog.LogKind logKind = DebugLog.LogKind.M;
        if (bArr == null) {
            DebugLog.logErrorCaller("[OGSC]", deviceSession.logTag, logKind, "data is null.");
            return null;
        }
        int length = bArr.length;
        if (length % 2 == 0 && length != 0) {
            byte[] bArr3 = new byte[length];
            System.arraycopy(bArr, 0, bArr3, 0, length);
            if (deviceSession.memoryMapAnalyzer.config.getInt("reverseSendData", 0) != 1) {
                return bArr3;
            }
            for (int i = 0; i < length; i += 2) {
                int i2 = i + 1;
                bArr3[i] = bArr[i2];
                bArr3[i2] = bArr[i];
            }
            return bArr3;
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
        int i2 = bundle.getInt("data_response_header_size");
        return min - (i2 + bundle.getInt("data_response_check_size"));
    }

    /**
     * Keeps only sub-bundles keyed by a known block id, plus key "0", which is kept even when 0 is
     * not a block id.
     */
    public static Bundle applySettings(DeviceSession deviceSession, Bundle bundle) {
        Bundle bundle2 = new Bundle();
        if (deviceSession.blockIds != null) {
            for (Integer num : deviceSession.blockIds) {
                String num2 = num.toString();
                Bundle bundle3 = bundle.getBundle(num2);
                if (bundle3 != null) {
                    bundle2.putBundle(num2, bundle3);
                }
            }
        }
        Bundle bundle5 = bundle.getBundle(String.valueOf(0));
        if (bundle5 != null) {
            bundle2.putBundle(String.valueOf(0), bundle5);
        }
        return deviceSession.buildResponseBundle(bundle2);
    }

    /**
     * The address range 0..1048575 fits 20 bits, so the top four bits of the first address byte
     * are always zero; size must fit one byte. Example: address 0x012345 gives {0x01, 0x23, 0x45}.
     */
    public static CommandFrame createReadCommand(DeviceSession deviceSession, int i, int i2) {
        if (i < 0 || i2 < 0 || 1048575 < i || 255 < i2) {
            DebugLog.logErrorCaller("[OGSC]", deviceSession.logTag,
                    DebugLog.LogKind.M, "illegal argument.", " address:", i, " ,size:", i2);
            return null;
        }
        // 24-bit address, most significant byte first
        byte[] bArr = new byte[3];
        for (int i3 = 0; i3 < 3; i3++) {
            bArr[i3] = (byte) ((i >> ((2 - i3) * 8)) & 255);
        }
        int connectionWaitSeconds = deviceSession.getConnectionWaitSeconds("func_READMEMORYAREA_command", 5);
        CommandFrame frame = new CommandFrame(connectionWaitSeconds, deviceSession.settings.getInt(
                "ogscWlCommandSendRetryCount"));
        frame.setData(CommandFrame.buildFrame(bArr, null, (byte) (i2 & 255), true));
        return frame;
    }

    /**
     * Same queueing rule as handleResult: pendingCommands gets the frame only when sending
     * succeeds.
     */
    public static ErrorInfo sendCommand(DeviceSession deviceSession, CommandFrame commandFrame) {
        ErrorInfo aC;
        if (commandFrame == null) {
            DebugLog.logErrorCaller("[OGSC]", deviceSession.logTag, DebugLog.LogKind.M, "wlCommand is null.");
            return BinaryUtils.ogscResult(2);
        }
        aC = ((OhqBleDevice) deviceSession.connection).sendWlCommand(commandFrame);
        if (aC.isEmptyCode()) {
            synchronized (deviceSession.pendingCommands) {
                deviceSession.pendingCommands.add(commandFrame);
            }
        }
        return aC;
    }

    public static void logWithListener(DeviceSession deviceSession, Object source, Object[] args) {
        deviceSession.getStateMachine().sendMessage(source, deviceSession.resultCallback, args);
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
    public static void notifyDataReceived(DeviceSession deviceSession, byte[] bArr) {
        if (bArr == null) {
            return;
        }
        TimestampedPacket stpRawDataInstance = new TimestampedPacket(0, bArr, deviceSession.startTime, Calendar.getInstance());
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

}
