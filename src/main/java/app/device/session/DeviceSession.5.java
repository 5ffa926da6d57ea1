package app.device.session;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;

import app.ipc.BinaryUtils;

import app.core.BundleUtils;
import app.core.DebugLog;
import app.core.EmptyPlaceholder;
import app.core.ErrorInfo;
import app.ble.callbacks.BundleCallback;
import app.ble.callbacks.BundleHandler;
import app.ble.callbacks.FilterCallback;
import app.ble.manager.CommandFrame;
import app.ble.manager.FrameBuffer;
import app.ble.manager.FrameObserver;
import app.statemachine.StateMachine2;
import statemachine.callback.Action;
import ogsc.stp.CalendarHolder;
import ogsc.stp.StpCallback;
import java.util.ArrayList;
import java.util.Locale;

/**
 * デバイスとのセッション管理を担うクラス。
 */
public class DeviceSession implements StpCallback {

    public Handler handler;

    public String logTag                                = "m";

    public EmptyPlaceholder buffer                      = new EmptyPlaceholder();
    public FrameObserver connection                     = null;
    public MemoryMapAnalyzer memoryMapAnalyzer          = null;
    public SharedPreferences preferences                = null;

    public Bundle settings                              = createDefaultCapabilities();
    public Bundle extras                                = new Bundle();
    public ArrayList<CommandFrame> pendingCommands      = new ArrayList<>();
    public ArrayList<FrameBuffer> pendingResponses      = new ArrayList<>();
    public byte[] commandBytes                          = null;
    public String lastError                             = null;
    public boolean enabled                              = true;
    public boolean busy                                 = false;
    public byte[] responseBytes                         = null;
    public Bundle pendingBundle                         = null;
    public boolean ready                                = true;
    public CalendarHolder calendar                      = null;

    public long startTime3                              = 0L;
    public CommandFrame currentCommand                  = null;

    public Bundle deviceDetails                         = new Bundle();
    public ArrayList<Integer> blockIds                  = new ArrayList<>();
    public Bundle cachedBundle                          = null;
    public boolean active                               = true;

    public ArrayList<Integer> pendingIdsA               = new ArrayList<>();
    public ArrayList<Integer> failedIds                 = new ArrayList<>();
    public ArrayList<CommandFrame> sentCommands         = new ArrayList<>();

    public Bundle resultBundle                          = null;
    public int retryCount                               = 0;

    public ArrayList<FrameBuffer> resultList            = new ArrayList<>();
    public BundleCallback settingCallback               = null;
    public BundleHandler callback                       = null;
    public FilterCallback vitalDataCallback             = null;
    public ErrorInfo lastResult                         = BinaryUtils.errorInfo(0);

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
                DebugLog.logError("[OGSC]", logTag, "parseReadIndex", DebugLog.LogKind.MESSAGE, "reverse data error.");
                logWithListener(DeviceSession.this, "INNER_EVT_COMMUNICATE_ERROR", new Object[]{BinaryUtils.errorInfo(13)});
                return;
            }

            // Validates the read index against the memory map
            MemoryMapAnalyzer analyzer = memoryMapAnalyzer;
            ErrorInfo result = BinaryUtils.errorInfo(0);
            Bundle memoryMap = analyzer.getMemoryMap();
            // The label "check" ends validation with the result already set: it stays code 0 on
            // success or is set to 12 just before a break. The inner label "fail" exits with
            // errorCode set, and that code becomes the result at the end.
            check:
            {
                if (memoryMap == null) {
                    DebugLog.logClassError("[OGSC]", "OGSCMemoryMapAnalyzer", DebugLog.LogKind.MESSAGE, "memory map is null.");
                    result = BinaryUtils.errorInfo(15);
                } else {
                    // Every count, size and offset is read with -1 as the default, so a missing
                    // key and a negative value fail the same way.
                    int blockCount = analyzer.readInt(memoryMap, "index_setting_info_num_of_blocks", -1);
                    if (blockCount < 0) {
                        DebugLog.logClassError("[OGSC]", "OGSCMemoryMapAnalyzer", DebugLog.LogKind.MESSAGE, "block num error.");
                        result = BinaryUtils.errorInfo(12);
                    } else {
                        int unsendSize = analyzer.readInt(memoryMap, "index_setting_pointer_unsend_size", -1);
                        if (unsendSize >= 0) {
                            // When the map has no word size, 2 bytes per word is used.
                            int wordSize = analyzer.readInt(memoryMap, "word_size_in_bytes", 2);
                            // The block whose number equals the block count is the last one. Its
                            // offset and size set the expected total length.
                            int lastBlockSize = analyzer.readInt(memoryMap,
                                    String.format(Locale.US, "index_setting_info_block_%d_size", (long) blockCount), -1);
                            if (lastBlockSize < 0) {
                                DebugLog.logClassError("[OGSC]", "OGSCMemoryMapAnalyzer", DebugLog.LogKind.MESSAGE, "block size error.");
                                result = BinaryUtils.errorInfo(12);
                            } else {
                                int lastBlockOffset = analyzer.readInt(memoryMap,
                                        String.format(Locale.US, "index_setting_info_block_%d_address_offset", (long) blockCount), -1);
                                int errorCode;
                                fail:
                                {
                                    if (lastBlockOffset < 0) {
                                        DebugLog.logClassError("[OGSC]", "OGSCMemoryMapAnalyzer", DebugLog.LogKind.MESSAGE,
                                                "address offset error.");
                                        errorCode = 12;
                                    } else if (lastBlockOffset * wordSize + lastBlockSize + unsendSize != data.length) {
                                        DebugLog.logClassError("[OGSC]", "OGSCMemoryMapAnalyzer", DebugLog.LogKind.MESSAGE,
                                                "read index size error: indexSize", " != ", data.length);
                                        errorCode = 9;
                                    } else {
                                        int pointerUnsendSize = analyzer.readInt(memoryMap, "index_setting_pointer_unsend_size", -1);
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
                                                DebugLog.logClassError("[OGSC]", "OGSCMemoryMapAnalyzer", DebugLog.LogKind.MESSAGE,
                                                        "memorymap error.");
                                            } else {
                                                int count = analyzer.countIndexKeys("index_%d_data_pointer_byte_offset_in_read");
                                                // Index numbers start at 1, and the loop runs up to
                                                // the number of index keys found in the map.
                                                for (int index = 1; index <= count; index++) {
                                                    String layoutKey = String.format(Locale.US,
                                                            "index_%d_data_pointer_bit_layout", (long) index);
                                                    String layout = pointerMap.getString(layoutKey);
                                                    if (layout == null) {
                                                        DebugLog.logClassError("[OGSC]", "OGSCMemoryMapAnalyzer", DebugLog.LogKind.MESSAGE,
                                                                "data pointer bit layout error: ", layoutKey);
                                                    } else {
                                                        String offsetKey = String.format(Locale.US,
                                                                "index_%d_data_pointer_byte_offset_in_read", (long) index);
                                                        int offset = analyzer.readInt(pointerMap, offsetKey, -1);
                                                        if (offset < 0) {
                                                            DebugLog.logClassError("[OGSC]", "OGSCMemoryMapAnalyzer", DebugLog.LogKind.MESSAGE,
                                                                    "address error: ", offsetKey);
                                                        } else {
                                                            analyzer.applyBitLayout(layout, offset, maskedIndex);
                                                        }
                                                    }
                                                }
                                            }

                                            Bundle unsendMap = analyzer.getMemoryMap();
                                            if (unsendMap == null) {
                                                DebugLog.logClassError("[OGSC]", "OGSCMemoryMapAnalyzer", DebugLog.LogKind.MESSAGE,
                                                        "memorymap error.");
                                            } else {
                                                int count = analyzer.countIndexKeys("index_%d_num_of_unsend_byte_offset_in_read");
                                                for (int index = 1; index <= count; index++) {
                                                    String layoutKey = String.format(Locale.US,
                                                            "index_%d_num_of_unsend_bit_layout", (long) index);
                                                    String layout = unsendMap.getString(layoutKey);
                                                    if (layout == null) {
                                                        DebugLog.logClassError("[OGSC]", "OGSCMemoryMapAnalyzer", DebugLog.LogKind.MESSAGE,
                                                                "data pointer bit layout error: ", layoutKey);
                                                    } else {
                                                        String offsetKey = String.format(Locale.US,
                                                                "index_%d_num_of_unsend_byte_offset_in_read", (long) index);
                                                        int offset = analyzer.readInt(unsendMap, offsetKey, -1);
                                                        if (offset < 0) {
                                                            DebugLog.logClassError("[OGSC]", "OGSCMemoryMapAnalyzer", DebugLog.LogKind.MESSAGE,
                                                                    "address error: ", offsetKey);
                                                        } else {
                                                            analyzer.applyBitLayout(layout, offset, maskedIndex);
                                                        }
                                                    }
                                                }
                                            }

                                            // Only in masked pointer mode is the hex of the first
                                            // unsend-size bytes of the masked copy stored. A size
                                            // of -1 is logged and leaves maskedPointers unchanged.
                                            if (analyzer.maskedPointerMode > 0) {
                                                Bundle blockMap = analyzer.getMemoryMap();
                                                if (blockMap == null) {
                                                    DebugLog.logClassError("[OGSC]", "OGSCMemoryMapAnalyzer", DebugLog.LogKind.MESSAGE,
                                                            "memorymap error.");
                                                } else {
                                                    int blockSize = analyzer.readInt(blockMap, "index_setting_pointer_unsend_size", -1);
                                                    if (blockSize == -1) {
                                                        DebugLog.logClassError("[OGSC]", "OGSCMemoryMapAnalyzer", DebugLog.LogKind.MESSAGE,
                                                                "read index block size error.");
                                                    } else {
                                                        byte[] pointerBytes = new byte[blockSize];
                                                        System.arraycopy(maskedIndex, 0, pointerBytes, 0, blockSize);
                                                        analyzer.maskedPointers = BinaryUtils.toHexString(pointerBytes);
                                                    }
                                                }
                                            }

                                            boolean coefficientError = false;
                                            // Blocks run from 1 up to one before the block count.
                                            // The last block is covered only by the total length
                                            // check above, not by a checksum.
                                            for (int block = 1; block < blockCount; block++) {
                                                int offset = analyzer.readInt(memoryMap,
                                                        String.format(Locale.US,
                                                        "index_setting_info_block_%d_address_offset", (long) block), -1);
                                                if (offset < 0) {
                                                    DebugLog.logClassError("[OGSC]", "OGSCMemoryMapAnalyzer", DebugLog.LogKind.MESSAGE,
                                                            "addressOffset error.");
                                                    result = BinaryUtils.errorInfo(12);
                                                    break check;
                                                }
                                                // Each block starts after the pointer and unsend
                                                // area: offset in words times word size, plus the
                                                // unsend size.
                                                int start = offset * wordSize + pointerUnsendSize;
                                                int size = analyzer.readInt(memoryMap,
                                                        String.format(Locale.US, "index_setting_info_block_%d_size", (long) block), -1);
                                                if (size < 0) {
                                                    DebugLog.logClassError("[OGSC]", "OGSCMemoryMapAnalyzer", DebugLog.LogKind.MESSAGE,
                                                            "size error.");
                                                    result = BinaryUtils.errorInfo(12);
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
                                                        DebugLog.logClassError("[OGSC]", "OGSCMemoryMapAnalyzer", DebugLog.LogKind.MESSAGE,
                                                                "check sum error.");
                                                        errorCode = 10;
                                                        break fail;
                                                    }
                                                    if (!analyzer.checkBlockCoefficient(blockBytes, 1)) {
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
                                            DebugLog.logClassError("[OGSC]", "OGSCMemoryMapAnalyzer", DebugLog.LogKind.MESSAGE,
                                                    "unsendSize error.");
                                            errorCode = 12;
                                        }
                                    }
                                }
                                result = BinaryUtils.errorInfo(errorCode);
                            }
                        } else {
                            DebugLog.logClassError("[OGSC]", "OGSCMemoryMapAnalyzer", DebugLog.LogKind.MESSAGE, "pointer unsend size error.");
                            result = BinaryUtils.errorInfo(12);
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

                DebugLog.logError("[OGSC]", logTag, "parseReadIndex", DebugLog.LogKind.MESSAGE, "check readIndex error.");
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
                        DebugLog.logVerbose("[OGSC]", logTag, "callback.onGetDeviceSetting", DebugLog.LogKind.START, result);
                        callback.deliver(data, result);
                        DebugLog.logVerbose("[OGSC]", logTag, "callback.onGetDeviceSetting", DebugLog.LogKind.END);
                    } else {
                        DebugLog.logWarn("[OGSC]", logTag, "onGetDeviceSetting", DebugLog.LogKind.MESSAGE, "callback is null.");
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

            DebugLog.logAlways("[OGSC]", logTag, "createUnsentUserIDs", DebugLog.LogKind.MESSAGE, "get vital user : ", buffer);

            //---------------------------------------------------------------------------------
            // Start log
            for (int index = 1; index <= 5; index++) {

                // Logs the unsent counts for indexes 1 to 5 and stops at the first negative count.
                // This is logging only and changes no state.
                int numberOfUnsend = getRemainingCount(index, responseBytes);
                if (numberOfUnsend < 0) {
                    break;
                }

                DebugLog.logAlways("[OGSC]", logTag, "createUnsentUserIDs", DebugLog.LogKind.MESSAGE, "unSend data : vitalDataIndexID[", index, "] = ", numberOfUnsend);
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

}
