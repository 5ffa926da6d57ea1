package app.device.session;
import android.content.SharedPreferences;
import android.os.Bundle;

import app.core.DebugLog;
import app.core.EmptyPlaceholder;
import app.core.ErrorInfo;
import app.ble.callbacks.BundleHandler;
import app.ble.manager.CommandFrame;
import app.ble.manager.FrameBuffer;
import app.ble.manager.FrameObserver;
import app.ipc.BinaryUtils;
import app.text.StringUtils;
import ogsc.stp.CalendarHolder;
import ogsc.stp.StpCallback;
import statemachine.callback.Action;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * Session state for one device connection. Its public fields are read and written directly by
 * parseTask.
 */
public class DeviceSession implements StpCallback {

    public String logTag = "m";
    public EmptyPlaceholder callbackObject = new EmptyPlaceholder();

    public FrameObserver m_bleManager = null;
    public MemoryMapAnalyzer m_analyzer = null;
    public SharedPreferences m_pref = null;

    public int m_connectStatus = 1;

    public Bundle m_deviceInfo = getEmptyDeviceInfo();
    public Bundle m_identifyCode = getIdentifyCodeInfo();
    public Bundle m_environmentSettings = new Bundle();

    public ArrayList<CommandFrame> m_commandList = new ArrayList<>();
    public ArrayList<FrameBuffer> m_responseList = new ArrayList<>();
    public byte[] m_writeData = null;

    public String error = null;
    /**
     * Set when a parsed block fails checkBlockStatus.
     */
    public boolean busy = false;

    public byte[] m_BACKUP_WriteData = null;
    public Bundle m_dataBlock = null;
    public CalendarHolder cancel = null;
    public Calendar startTime2 = null;
    public CommandFrame m_currentCommandFrame = null;
    public ArrayList<Integer> m_blockId_recData = new ArrayList<>();

    public Bundle pairing = null;

    public boolean m_isRunning = true;

    public ArrayList<Integer> m_commandListId = new ArrayList<>();

    /**
     * Index of the vital data currently being read. parseTask reads it again on every pass.
     */
    public int vital = 0;

    /**
     * Per-index lists of received vital data, keyed by the index as a decimal string. The map also
     * serves as the lock for those lists.
     */
    public Bundle m_idleData = null;

    public Calendar startTime = null;

    /**
     * Number of results delivered so far through parseTask.
     */
    public int count = 0;

    public ArrayList<FrameBuffer> buffers = new ArrayList<>();

    public BundleHandler callback = null;

    // Reads the vital data blocks of the current index and parses them on the handler thread.
    public Action parseTask = new Action() {
        @Override
        public void perform(Object sender, Object... args) {
            DeviceSession session = DeviceSession.this;
            MemoryMapAnalyzer analyzer = session.m_analyzer;
            int index = session.vital;
            boolean hasDependent = false;
            // Locale.US keeps the digits in the key ASCII. Under some default locales, %d would
            // print other digits and the lookup would miss.
            String indexKey = String.format(Locale.US, "vitalDataIndex%d", Integer.valueOf(index));
            if (analyzer.vitalDataFormats.containsKey(indexKey)) {
                Bundle format = analyzer.vitalDataFormats.getBundle(indexKey);
                if (format != null) {
                    hasDependent = format.containsKey("dependentID");
                }
            }
            // When the current index's format has a dependentID, perform returns without reading
            // anything.
            if (!hasDependent) {
                while (true) {
                    DeviceSession owner = DeviceSession.this;
                    int blockIndex = owner.vital;
                    ArrayList<DataBuffer> blockDataArray = new ArrayList<>();
                    // m_idleData is the lock shared by this loop and by the placeholder
                    // registration below. It must be set before parseTask runs.
                    synchronized (owner.m_idleData) {
                        ArrayList<Bundle> received = owner.m_idleData.getParcelableArrayList(Integer.toString(blockIndex));
                        int size;
                        if (received != null) {
                            size = received.size();
                        } else {
                            size = 0;
                        }
                        // size is the number of entries already registered for this index, so each
                        // pass asks for the next block in order.
                        byte[] blockBytes = owner.getVitalDataBlock(blockIndex, size);
                        if (blockBytes != null) {
                            DataBuffer blockData = new DataBuffer();
                            blockData.data = blockBytes;
                            blockData.index = blockIndex;
                            // totalNo is worked out from the saved write data, m_BACKUP_WriteData,
                            // rather than from the block itself.
                            blockData.totalNo = owner.getTotalNo(blockIndex, owner.m_BACKUP_WriteData);
                            // ordinalNo is 1-based: the first block of an index, read when size is
                            // 0, gets 1.
                            blockData.ordinalNo = size + 1;
                            blockDataArray.add(blockData);
                            ArrayList<DataBuffer> subBlocks = owner.getSubVitalDataBlocks(blockIndex, size);
                            if (subBlocks != null) {
                                blockDataArray.addAll(subBlocks);
                            } else {
                                DebugLog.logErrorCaller("[OGSC]", owner.logTag, DebugLog.Category.DEFAULT, "subVitalDataBlocks is null.");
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
                    synchronized (DeviceSession.this.m_idleData) {
                        DeviceSession current = DeviceSession.this;
                        ArrayList<Bundle> received = current.m_idleData.getParcelableArrayList(Integer.toString(current.vital));
                        if (received == null) {
                            received = new ArrayList<>();
                            DeviceSession target = DeviceSession.this;
                            target.m_idleData.putParcelableArrayList(Integer.toString(target.vital), received);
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
                            DebugLog.Category category = DebugLog.Category.DEFAULT;
                            Boolean[] isChecksumSuccess = {Boolean.TRUE};
                            // The error code keeps this initial value unless a block fails its
                            // checksum.
                            ErrorInfo errorCode = BinaryUtils.toErrorInfo(0);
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
                                        MemoryMapAnalyzer blockAnalyzer = current.m_analyzer;
                                        int blockIndex = blockData.index;
                                        Locale locale = Locale.US;
                                        String blockKey = String.format(locale, "vitalDataIndex%d", Long.valueOf(blockIndex));
                                        Bundle blockFormat = blockAnalyzer.vitalDataFormats.getBundle(blockKey);
                                        int subBlockNum;
                                        // The sub-block count defaults to 1. A missing format or a
                                        // value of zero or less is treated as 1 for both the
                                        // checksum check and the status check.
                                        if (blockFormat == null || (subBlockNum = blockFormat.getInt("subBlockNum", 1)) <= 0) {
                                            subBlockNum = 1;
                                        }
                                        boolean checksumOk = current.m_analyzer.isChecksumValid(blockData.data, subBlockNum);
                                        isChecksumSuccess[0] = checksumOk;
                                        if (checksumOk) {
                                            // A failed status check only sets busy. The block is
                                            // still parsed and delivered.
                                            if (!current.m_analyzer.checkBlockStatus(blockData.data, subBlockNum)) {
                                                current.busy = true;
                                            }
                                            MemoryMapAnalyzer mapAnalyzer = current.m_analyzer;
                                            int dataIndex = blockData.index;
                                            byte[] binaryData = blockData.data;
                                            int totalNo = blockData.totalNo;
                                            int ordinalNo = blockData.ordinalNo;
                                            Bundle memoryMap = mapAnalyzer.getMemoryMap();
                                            // Both the memory map and the block bytes are needed,
                                            // since the expected length comes from the memory map.
                                            if (memoryMap != null && binaryData != null) {
                                                Bundle userData = result != null ? (Bundle) result.clone() : new Bundle();
                                                long indexValue = dataIndex;
                                                String formatKey = String.format(locale, "vitalDataIndex%d", Long.valueOf(indexValue));
                                                Bundle indexFormat = mapAnalyzer.vitalDataFormats.getBundle(formatKey);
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
                                                        Bundle dependentFormat = mapAnalyzer.vitalDataFormats.getBundle(dependentKey);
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
                                                        int blockSize = mapAnalyzer.getIntValue(memoryMap,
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
                                                                                        BinaryUtils.logException("OGSCMemoryMapAnalyzer", category, e,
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
                                                                        int formatVersion = mapAnalyzer.m_formatVersion;
                                                                        indexResult: {
                                                                            metaDataPart: {
                                                                                indexFailure: {
                                                                                    if (1 != formatVersion) {
                                                                                        Bundle measurementMap = indexesMap.getBundle("measurement");
                                                                                        if (measurementMap != null) {
                                                                                            Bundle measurementValue = mapAnalyzer.decodeMeasurementValue(measurementMap, binaryData);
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
                                                                                                                            measurements[measurementIndex] = mapAnalyzer.decodeValueFactForMapIndex(valueMap, binaryData, offset, 0);
                                                                                                                            measurementIndex++;
                                                                                                                        } catch (Exception e) {
                                                                                                                            BinaryUtils.logException("OGSCMemoryMapAnalyzer", category, e,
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
                                                                                                    BinaryUtils.logException("OGSCMemoryMapAnalyzer", category, e,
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
                                                                                            BinaryUtils.logException("OGSCMemoryMapAnalyzer", category, e,
                                                                                                    e.getMessage());
                                                                                            break indexFailure;
                                                                                        }
                                                                                        indexData.putInt("unit", unitInt);
                                                                                        break metaDataPart;
                                                                                    }
                                                                                    // In version 1, a null decode result fails the
                                                                                    // index, and so the whole block.
                                                                                    Bundle measurementValue = mapAnalyzer.decodeMeasurementValue(indexesMap, binaryData);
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
                                                                                                                dividedIntervalValue = mapAnalyzer.decodeValueFactForMapIndex(dividedIntervalMap, binaryData, 0, -1);
                                                                                                            } catch (Exception e) {
                                                                                                                BinaryUtils.logException("OGSCMemoryMapAnalyzer", category, e,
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
                                                                                                                    // index sits in mapAnalyzer.__variables under
                                                                                                                    // countKey. The key is removed after the loop only
                                                                                                                    // when every repeat succeeded.
                                                                                                                    if (dataCountKey != null) {
                                                                                                                        mapAnalyzer.__variables.putInt(dataCountKey, dataRepeat);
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
                                                                                                                                            mapAnalyzer.__variables.putInt(detailCountKey, detailRepeat);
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
                                                                                                                                                                timeOffset = (int) mapAnalyzer.decodeValueFactForMapIndex(timeOffsetMap, binaryData, detailOffset, -1);
                                                                                                                                                            } else {
                                                                                                                                                                if (timeSlotMap == null) {
                                                                                                                                                                    DebugLog.logErrorCaller("[OGSC]",
                                                                                                                                                                            "OGSCMemoryMapAnalyzer", category,
                                                                                                                                                                            "timeOffsetMap/timeSlotMap is null.");
                                                                                                                                                                    break detailFailure;
                                                                                                                                                                }
                                                                                                                                                                // minutes since the start slot, wrapped to one day
                                                                                                                                                                timeOffset = ((int) mapAnalyzer.decodeValueFactForMapIndex(timeSlotMap, binaryData, detailOffset, -1)
                                                                                                                                                                        + 1440 - startTimeSlot) % 1440;
                                                                                                                                                            }
                                                                                                                                                            timeLength = (int) mapAnalyzer.decodeValueFactForMapIndex(timeLengthMap, binaryData, detailOffset, -1);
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
                                                                                                                                                            BinaryUtils.logException("OGSCMemoryMapAnalyzer", category, e,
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
                                                                                                                                                            detailMeasurementValue = mapAnalyzer.decodeValueFactForMapIndex(detailMeasurementMap, binaryData, detailOffset, -1);
                                                                                                                                                        } catch (Exception e) {
                                                                                                                                                            BinaryUtils.logException("OGSCMemoryMapAnalyzer", category, e,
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
                                                                                                                                        mapAnalyzer.__variables.remove(detailCountKey);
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
                                                                                                                                                        tempVal = mapAnalyzer.decodeValueFactForMapIndex(representMeasurement, binaryData, dataOffset, -1);
                                                                                                                                                    } catch (Exception e) {
                                                                                                                                                        BinaryUtils.logException("OGSCMemoryMapAnalyzer", category, e,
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
                                                                                                                    mapAnalyzer.__variables.remove(dataCountKey);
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
                                    errorCode = BinaryUtils.toErrorInfo(10);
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
                            result.putString("serialId", DeviceSession.this.error);
                            Calendar calendar = DeviceSession.this.startTime;
                            // Without a recorded start time, the time of delivery is used.
                            result.putSerializable("communicationStartTime",
                                    calendar == null ? Calendar.getInstance() : calendar);
                            // Fills the placeholder that perform registered in m_idleData for this
                            // batch.
                            vitalData.putAll(result);
                            DeviceSession current = DeviceSession.this;
                            String tag = current.logTag;
                            BundleHandler tempCallback = current.callback;
                            // count includes checksum-error deliveries. It is incremented before
                            // the callback, so the log shows the 1-based number of this delivery.
                            current.count++;
                            if (tempCallback != null) {
                                // Results are logged only when they carry an error code. Normal
                                // deliveries are not logged here.
                                if (!errorCode.isEmptyCode()) {
                                    DebugLog.logVerbose("[OGSC]", current.logTag, "callback.onGetVitalData", category, "vitalData[",
                                            current.count, "] is error:", result, ",", errorCode);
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
}
