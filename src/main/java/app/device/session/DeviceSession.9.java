package app.device.session;

import android.content.SharedPreferences;
import android.os.Bundle;

import app.ipc.BinaryUtils;

import app.core.BundleUtils;
import app.core.DebugLog;
import app.core.EmptyPlaceholder;
import app.core.ErrorInfo;
import app.ble.manager.CommandFrame;
import app.ble.manager.FrameBuffer;
import ogsc.stp.CalendarHolder;
import ogsc.stp.StpCallback;
import statemachine.callback.Action;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashSet;
import java.util.Locale;
import java.util.Objects;

public class DeviceSession implements StpCallback {

    /** logging tag */
    public String logTag = "m";

    public EmptyPlaceholder buffer = new EmptyPlaceholder();
    public MemoryMapAnalyzer memoryMapAnalyzer = null;
    public SharedPreferences preferences = null;
    public Bundle settings = createDefaultCapabilities();

    public Bundle extras = new Bundle();

    public ArrayList<CommandFrame> pendingCommands = new ArrayList<>();
    public byte[] responseBytes = null;
    public Bundle pendingBundle = null;

    public byte[] checksumData = null;

    public Bundle lastRequestBundle = null;

    public boolean ready = true;

    public CalendarHolder listener = null;
    public Calendar startTime2 = null;
    public long startTime3 = 0;
    public CommandFrame currentCommand = null;

    public ArrayList<Integer> blockIds = new ArrayList<>();

    public ArrayList<CommandFrame> sentCommands = new ArrayList<>();

    public Bundle resultBundle = null;

    public Bundle backupSettings = null;

    public ArrayList<FrameBuffer> resultList = new ArrayList<>();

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
                DebugLog.logError("[OGSC]",logTag,"updateDeviceSetting",DebugLog.LogKind.DEBUG,"readIndex is null.");
                return;
            }
            // With no request bundle, only a log line is written. Nothing is encoded and
            // checksumData is unchanged.
            if(lastRequestBundle == null){
                DebugLog.logError("[OGSC]",logTag,"updateDeviceSetting",DebugLog.LogKind.DEBUG,"writeIndex is null.");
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
                    String requestAddres2 = null;
                    if(requestAddres != null){
                        requestAddres2 =  requestAddres.getString("data");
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
                        if (requestAddres2 != null) {
                            long checkNomber2 = Long.parseLong(requestAddres2);
                            if (checkNomber > checkNomber2) {
                                lastRequestBundle.remove(key);
                            } else {
                                if (checkNomber == checkNomber2) {
                                    if (Flag.equals("0")) {
                                        lastRequestBundle.remove(key);
                                    } else {
                                        Bundle add = BundleUtils.deepCopy(settings);
                                        requestAddres.putString("data", String.format(Locale.US, "%d", checkNomber2 + 1));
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
                        Calendar currentCalendar = listener.dateCalendar;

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
                            DebugLog.logErrorCaller("[OGSC]", logTag, DebugLog.LogKind.DEBUG, "date error");
                        }
                    } else {
                        Calendar currentCalendar = listener.dateCalendar;
                        if (currentCalendar != null) {
                            Calendar modCalendar = (Calendar) currentCalendar.clone();

                            modCalendar.add(Calendar.SECOND, 1); // 送信する時刻を現在時刻の1秒後にする
                            timeStr = String.format(Locale.US, "%1$04d%2$02d%3$02d%4$02d%5$02d%6$02d",
                                    modCalendar.get(Calendar.YEAR), modCalendar.get(Calendar.MONTH) + 1,
                                    modCalendar.get(Calendar.DAY_OF_MONTH), modCalendar.get(Calendar.HOUR_OF_DAY),
                                    modCalendar.get(Calendar.MINUTE), modCalendar.get(Calendar.SECOND));
                        } else {
                            DebugLog.logErrorCaller("[OGSC]", logTag, DebugLog.LogKind.DEBUG, "date error");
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
                        DebugLog.logErrorCaller("[OGSC]", logTag, DebugLog.LogKind.DEBUG, "settingInfo error");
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
                            DebugLog.logErrorCaller("[OGSC]", "OGSCMemoryMapAnalyzer", DebugLog.LogKind.DEBUG, "illegal argument");
                        } else {
                            // Rule 0, which is also the default when the key is missing, always
                            // writes the time. Rules 1 and 2 allow 600 s, rule 3 allows 60 s and
                            // rule 4 allows 30 s. Any other value keeps the result at 1, so the
                            // time is not written.
                            int timeUpdateRule = memoryMapAnalyzer.settings.getInt("timeUpdateRule", 0);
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
                                DebugLog.logErrorCaller("[OGSC]", "OGSCMemoryMapAnalyzer", DebugLog.LogKind.DEBUG, "timeUpdateRule error ", timeUpdateRule);
                                break judge;
                            }
                            String newTime = dataValue.getString("data");
                            if (newTime == null) {
                                DebugLog.logErrorCaller("[OGSC]", "OGSCMemoryMapAnalyzer", DebugLog.LogKind.DEBUG, "tmpNewtime is null.");
                                break judge;
                            }
                            // If the device entry has no "data" value, oldTime equals newTime, so
                            // the difference is just the elapsed seconds.
                            String oldTime = mainSetting != null ? mainSetting.getString("data", newTime) : "";
                            Date newDate = memoryMapAnalyzer.parseDateTime(newTime);
                            Date oldDate = memoryMapAnalyzer.parseDateTime(oldTime);
                            if (newDate == null) {
                                DebugLog.logErrorCaller("[OGSC]", "OGSCMemoryMapAnalyzer", DebugLog.LogKind.DEBUG, "fromFormatNewDate is null.");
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
                    DebugLog.logError("[OGSC]", logTag,"updateDeviceSetting", DebugLog.LogKind.DEBUG, "fail set writeIndex.", " errorCode:", errorInfo);
                    DeviceSession.logWithListener(DeviceSession.this, "INNER_EVT_COMMUNICATE_ERROR", new Object[]{errorInfo});
                    return;
                }
                // The unsent counts are cleared only when ready is set, but the checksums are
                // always written.
                if(ready) {
                    // clear the unsent counts of the listed blocks
                    errorInfo = BinaryUtils.toErrorInfo(0);
                    Bundle memoryMap = memoryMapAnalyzer.getMemoryMap();
                    clearUnsend:
                    if (memoryMap == null) {
                        errorInfo = BinaryUtils.toErrorInfo(15);
                        DebugLog.logErrorCaller("[OGSC]", "OGSCMemoryMapAnalyzer", DebugLog.LogKind.DEBUG, "memorymap error.");
                    } else if (Buffer == null) {
                        errorInfo = BinaryUtils.toErrorInfo(2);
                        DebugLog.logErrorCaller("[OGSC]", "OGSCMemoryMapAnalyzer", DebugLog.LogKind.DEBUG, "byteData is null.");
                    } else {
                        // Counts are cleared in a copy and copied back only after every listed
                        // block has cleared. One failing clear discards all changes made so far.
                        byte[] work = new byte[Buffer.length];
                        System.arraycopy(Buffer, 0, work, 0, Buffer.length);
                        int blockCount = memoryMapAnalyzer.readIntSetting(memoryMap, "index_setting_info_num_of_blocks", -1);
                        if (blockCount < 0) {
                            errorInfo = BinaryUtils.toErrorInfo(15);
                            DebugLog.logErrorCaller("[OGSC]", "OGSCMemoryMapAnalyzer", DebugLog.LogKind.DEBUG, "address error.");
                            break clearUnsend;
                        }
                        int unsendSize = memoryMapAnalyzer.readIntSetting(memoryMap, "index_setting_pointer_unsend_size", -1);
                        if (unsendSize < 0) {
                            errorInfo = BinaryUtils.toErrorInfo(15);
                            DebugLog.logErrorCaller("[OGSC]", "OGSCMemoryMapAnalyzer", DebugLog.LogKind.DEBUG, "address error.");
                            break clearUnsend;
                        }
                        int wordSize = memoryMapAnalyzer.readIntSetting(memoryMap, "word_size_in_bytes", 2);
                        int blockSize = memoryMapAnalyzer.readIntSetting(memoryMap,
                                String.format(Locale.US, "index_setting_info_block_%d_size", (long) blockCount), -1);
                        if (blockSize < 0) {
                            errorInfo = BinaryUtils.toErrorInfo(12);
                            DebugLog.logErrorCaller("[OGSC]", "OGSCMemoryMapAnalyzer", DebugLog.LogKind.DEBUG, "block size error.");
                            break clearUnsend;
                        }
                        int blockOffset = memoryMapAnalyzer.readIntSetting(memoryMap,
                                String.format(Locale.US, "index_setting_info_block_%d_address_offset", (long) blockCount), -1);
                        if (blockOffset < 0) {
                            errorInfo = BinaryUtils.toErrorInfo(12);
                            DebugLog.logErrorCaller("[OGSC]", "OGSCMemoryMapAnalyzer", DebugLog.LogKind.DEBUG, "address offset error.");
                        } else if (blockOffset * wordSize + blockSize + unsendSize != Buffer.length) {
                            errorInfo = BinaryUtils.toErrorInfo(9);
                            DebugLog.logErrorCaller("[OGSC]", "OGSCMemoryMapAnalyzer", DebugLog.LogKind.DEBUG, "read index size error.");
                        } else if (memoryMapAnalyzer.readIntSetting(memoryMap, "index_setting_pointer_unsend_size", -1) >= 0) {
                            for (Integer blockId : blockIds) {
                                ArrayList<Integer> indexes = memoryMapAnalyzer.getUnsendIndexes(blockId);
                                for (Integer index : indexes) {
                                    int indexValue = index;
                                    // Related indexes are cleared before the index itself, and the
                                    // first error stops the whole step.
                                    for (Integer subIndex : memoryMapAnalyzer.getRelatedIndexes(indexValue)) {
                                        errorInfo = memoryMapAnalyzer.clearUnsendNum(subIndex.intValue(), work);
                                        if (!errorInfo.isEmptyCode()) {
                                            break clearUnsend;
                                        }
                                    }
                                    errorInfo = memoryMapAnalyzer.clearUnsendNum(indexValue, work);
                                    if (!errorInfo.isEmptyCode()) {
                                        break clearUnsend;
                                    }
                                }
                            }
                            System.arraycopy(work, 0, Buffer, 0, Buffer.length);
                        } else {
                            errorInfo = BinaryUtils.toErrorInfo(12);
                            DebugLog.logErrorCaller("[OGSC]", "OGSCMemoryMapAnalyzer", DebugLog.LogKind.DEBUG, "unsend size error.");
                        }
                    }
                    if (!errorInfo.isEmptyCode()) {
                        DebugLog.logError("[OGSC]", logTag, "updateDeviceSetting", DebugLog.LogKind.DEBUG, "fail clear unsentNum.", " errorCode:", errorInfo);
                        DeviceSession.logWithListener(DeviceSession.this, "INNER_EVT_COMMUNICATE_ERROR", new Object[]{errorInfo});
                        return;
                    }
                }
                // write the checksum byte after each index block
                errorInfo = BinaryUtils.toErrorInfo(0);
                // The checksums are computed on the buffer after the settings are encoded and the
                // unsent counts are cleared. Any later change to Buffer has to come before this
                // step.
                Bundle memoryMap = memoryMapAnalyzer.getMemoryMap();
                checkSum:
                if (memoryMap == null) {
                    errorInfo = BinaryUtils.toErrorInfo(15);
                    DebugLog.logErrorCaller("[OGSC]", "OGSCMemoryMapAnalyzer", DebugLog.LogKind.DEBUG, "memorymap error.");
                } else if (Buffer == null) {
                    errorInfo = BinaryUtils.toErrorInfo(2);
                    DebugLog.logErrorCaller("[OGSC]", "OGSCMemoryMapAnalyzer", DebugLog.LogKind.DEBUG, "byteData is null.");
                } else {
                    int blockCount = memoryMapAnalyzer.readIntSetting(memoryMap, "index_setting_info_num_of_blocks", -1);
                    if (blockCount < 0) {
                        errorInfo = BinaryUtils.toErrorInfo(15);
                        DebugLog.logErrorCaller("[OGSC]", "OGSCMemoryMapAnalyzer", DebugLog.LogKind.DEBUG, "address error.");
                        break checkSum;
                    }
                    int unsendSize = memoryMapAnalyzer.readIntSetting(memoryMap, "index_setting_pointer_unsend_size", -1);
                    if (unsendSize < 0) {
                        errorInfo = BinaryUtils.toErrorInfo(15);
                        DebugLog.logErrorCaller("[OGSC]", "OGSCMemoryMapAnalyzer", DebugLog.LogKind.DEBUG, "address error.");
                        break checkSum;
                    }
                    int wordSize = memoryMapAnalyzer.readIntSetting(memoryMap, "word_size_in_bytes", 2);
                    int blockSize = memoryMapAnalyzer.readIntSetting(memoryMap,
                            String.format(Locale.US, "index_setting_info_block_%d_size", (long) blockCount), -1);
                    if (blockSize < 0) {
                        errorInfo = BinaryUtils.toErrorInfo(12);
                        DebugLog.logErrorCaller("[OGSC]", "OGSCMemoryMapAnalyzer", DebugLog.LogKind.DEBUG, "block size error.");
                        break checkSum;
                    }
                    int blockOffset = memoryMapAnalyzer.readIntSetting(memoryMap,
                            String.format(Locale.US, "index_setting_info_block_%d_address_offset", (long) blockCount), -1);
                    if (blockOffset < 0) {
                        DebugLog.logErrorCaller("[OGSC]", "OGSCMemoryMapAnalyzer", DebugLog.LogKind.DEBUG, "address offset error.");
                        errorInfo = BinaryUtils.toErrorInfo(12);
                    } else if (blockOffset * wordSize + blockSize + unsendSize != Buffer.length) {
                        errorInfo = BinaryUtils.toErrorInfo(9);
                        DebugLog.logErrorCaller("[OGSC]", "OGSCMemoryMapAnalyzer", DebugLog.LogKind.DEBUG, "read index size error.");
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
                                    errorInfo = BinaryUtils.toErrorInfo(12);
                                    DebugLog.logErrorCaller("[OGSC]", "OGSCMemoryMapAnalyzer", DebugLog.LogKind.DEBUG, "address offset error.");
                                    break checkSum;
                                }
                                int size = memoryMapAnalyzer.readIntSetting(memoryMap,
                                        String.format(Locale.US, "index_setting_info_block_%d_size", (long) block), -1) - 2;
                                if (size < 0) {
                                    errorInfo = BinaryUtils.toErrorInfo(12);
                                    DebugLog.logErrorCaller("[OGSC]", "OGSCMemoryMapAnalyzer", DebugLog.LogKind.DEBUG, "size error.");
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
                                        errorInfo = BinaryUtils.toErrorInfo(12);
                                        DebugLog.logErrorCaller("[OGSC]", "OGSCMemoryMapAnalyzer", DebugLog.LogKind.DEBUG, "address offset error.");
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
                            errorInfo = BinaryUtils.toErrorInfo(12);
                            DebugLog.logErrorCaller("[OGSC]", "OGSCMemoryMapAnalyzer", DebugLog.LogKind.DEBUG, "unsend size error.");
                        }
                    }
                }
                if(!errorInfo.isEmptyCode()){
                    DebugLog.logError("[OGSC]", logTag,"updateDeviceSetting", DebugLog.LogKind.DEBUG, "fail set checkSum.", " errorCode:", errorInfo);
                    DeviceSession.logWithListener(DeviceSession.this, "INNER_EVT_COMMUNICATE_ERROR", new Object[]{errorInfo});
                    return;
                }
                //最後に書き込むデータを退避しておく
                checksumData = Buffer;

            }
        }
    };

 }
