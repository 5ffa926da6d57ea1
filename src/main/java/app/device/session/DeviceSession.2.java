package app.device.session;
import android.content.SharedPreferences;
import android.os.Bundle;

import app.ble.manager.CommandFrame;
import app.ble.manager.FrameBuffer;
import app.ble.manager.FrameObserver;
import app.ble.manager.OhqBleDevice;
import app.core.EmptyPlaceholder;
import ogsc.stp.StpCallback;
import app.device.definition.DefinitionLoader;
import app.device.definition.SysFileParser;
import app.ble.callbacks.BundleHandler;
import app.statemachine.StateMachine2;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Session state for one BLE device. The action below fills deviceSettings, settings (the model
 * section) and extras (the memory map section) from an equipment definition.
 */
public class DeviceSession implements StpCallback {

    // ログ出力用
    public String logTag = "m";
    // バッファ
    public EmptyPlaceholder buffer = new EmptyPlaceholder();
    // BLEインスタンス保持
    public FrameObserver connection = null;
    // メモリマップ
    public MemoryMapAnalyzer memoryMapAnalyzer = null;
    public SharedPreferences preferences = null;

    public int connectState = 1;
    // デバイス：設定値
    public Bundle deviceSettings = createDefaultSettings();
    /**
     * Holds the parsed "model" section. It is filled under its own lock by the action below and is
     * also linked into the definition copy kept in deviceSettings.
     */
    public Bundle settings = createDefaultCapabilities();
    /**
     * Holds the converted "memory_map" section. It is cleared whenever that section fails
     * validation.
     */
    public Bundle extras = new Bundle();
    public ArrayList<CommandFrame> pendingCommands = new ArrayList<>();
    public byte[] commandBytes = null;
    public byte[] responseBytes = null;

    public Bundle deviceDetails = new Bundle();
    public ArrayList<FrameBuffer> resultList = new ArrayList<>();
    public BundleHandler callback = null;
    /**
     * Set to the last segment of wlpDefinitionFolderPath when that path is given.
     */
    public String pendingTag = null;

    // 接続パラメータを受け取り、機器定義からモデル情報とメモリマップを構築する
    public statemachine.callback.DoAction action = (stateMachine, args) -> {
        var logKind = app.core.DebugLog.LogKind.M;
        // 引数の数・型判定
        if (!StateMachine2.matchesArgTypes(new Class[]{Bundle.class}, args)) return;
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
            DefinitionLoader loader = new DefinitionLoader();
            analyzer.firstDefinition = loader.loadFromFolder(wlFolderPath, 0);
            analyzer.secondDefinition = loader.loadFromFolder(wlFolderPath, 1);
            analyzer.thirdDefinition = loader.loadFromFolder(wlFolderPath, 2);
            Bundle formatInfo = loader.loadFromFolder(wlFolderPath, 3);
            analyzer.formatDefinition = formatInfo;
            analyzer.formatVersion = formatInfo.getInt("formatVersion", 1);
        } else if (param.containsKey("ogscEquipmentName")) {
            MemoryMapAnalyzer analyzer = memoryMapAnalyzer;
            String equipmentName = param.getString("ogscEquipmentName");
            app.core.DebugLog.logInfo("[OGSC]", "OGSCMemoryMapAnalyzer", logKind, equipmentName);
            DefinitionLoader loader = new DefinitionLoader();
            analyzer.firstDefinition = loader.loadFromEquipment(equipmentName, 0);
            analyzer.secondDefinition = loader.loadFromEquipment(equipmentName, 1);
            analyzer.thirdDefinition = loader.loadFromEquipment(equipmentName, 2);
            Bundle formatInfo = loader.loadFromEquipment(equipmentName, 3);
            analyzer.formatDefinition = formatInfo;
            analyzer.formatVersion = formatInfo.getInt("formatVersion", 1);
        }

        // 機器定義情報
        var parsedBundle = param.getBundle("ogscEquipmentDefinitionInfo");

        // A definition passed in the parameters wins over reading the .sys file. If neither it nor
        // a folder path is given, parsedBundle stays null and nothing below runs.
        if (parsedBundle != null && !parsedBundle.isEmpty()) {
            MemoryMapAnalyzer analyzer = memoryMapAnalyzer;
            if (!parsedBundle.isEmpty()) {
                analyzer.equipmentDefinition = parsedBundle;
            }
        } else if (wlFolderPath != null) {
            // 定義フォルダ内の .sys ファイルをセクションごとに読み込む
            parsedBundle = new Bundle();
            // An empty path is only logged. parsedBundle stays an empty Bundle rather than null,
            // so the model and memory map steps below still run against missing sections.
            if (wlFolderPath.isEmpty()) {
                app.core.DebugLog.logError("[OGSC]", SysFileParser.TAG, logKind, "folderPath is none.");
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
                            Matcher sectionMatcher = SysFileParser.SECTION_PATTERN.matcher(line);
                            if (sectionMatcher.find()) {
                                // Entries that come before the first section header land in a
                                // bundle that is never stored. A repeated section name replaces
                                // the earlier section.
                                section = new Bundle();
                                parsedBundle.putBundle(sectionMatcher.group(1), section);
                                continue;
                            }
                            Matcher entryMatcher = SysFileParser.ENTRY_PATTERN.matcher(line);
                            if (entryMatcher.find()) {
                                // A repeated key inside a section keeps the last value.
                                section.putString(entryMatcher.group(1), entryMatcher.group(2));
                            }
                        }
                    } catch (FileNotFoundException e) {
                        // On a read error, the sections parsed before the failure stay in
                        // parsedBundle and are still used below.
                        app.core.DebugLog.logError("[OGSC]", SysFileParser.TAG, logKind, "FileNotFoundException:", e.getMessage());
                    } catch (IOException e) {
                        app.core.DebugLog.logError("[OGSC]", SysFileParser.TAG, logKind, "IOException:", e.getMessage());
                    } finally {
                        if (reader != null) {
                            try {
                                reader.close();
                            } catch (IOException e) {
                                app.core.DebugLog.logError("[OGSC]", SysFileParser.TAG, logKind, "close:", e.getMessage());
                            }
                        }
                    }
                } else {
                    app.core.DebugLog.logError("[OGSC]", SysFileParser.TAG, logKind, "filePath is none.");
                }
            }
            MemoryMapAnalyzer analyzer = memoryMapAnalyzer;
            // An empty parse leaves any earlier equipmentDefinition in place.
            if (!parsedBundle.isEmpty()) {
                analyzer.equipmentDefinition = parsedBundle;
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
                    app.core.DebugLog.logError("[OGSC]", scope, logKind, "model section is null.");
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
                        app.core.DebugLog.logError("[OGSC]", scope, logKind, "value convert error.");
                        modelInfo = null;
                        break success;
                    }
                    modelInfo.putInt("single_access_read_frame_length", value);
                }
                // writeframeLength
                if (modelCopy.getString("single_access_write_frame_length") != null) {
                    var value = getIntSetting(modelCopy, "single_access_write_frame_length", FRAME_LENGTH_UNSET);
                    if (value < 0) {
                        app.core.DebugLog.logError("[OGSC]", scope, logKind, "value convert error.");
                        modelInfo = null;
                        break success;
                    }
                    modelInfo.putInt("single_access_write_frame_length", value);
                }
                // wlcCommandSendRetryCount
                if (modelCopy.getString("ogscWlCommandSendRetryCount") != null) {
                    var value = getIntSetting(modelCopy, "ogscWlCommandSendRetryCount", FRAME_LENGTH_UNSET);
                    if (value < 0) {
                        app.core.DebugLog.logError("[OGSC]", scope, logKind, "value convert error.");
                        modelInfo = null;
                        break success;
                    }
                    modelInfo.putInt("ogscWlCommandSendRetryCount", value);
                }
                if (modelCopy.getString("ogscConnectionCancelDelayTime") != null) {
                    var value = getIntSetting(modelCopy, "ogscConnectionCancelDelayTime", FRAME_LENGTH_UNSET);
                    if (value < 0) {
                        app.core.DebugLog.logError("[OGSC]", scope, logKind, "value convert error.");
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
                    app.core.DebugLog.logError("[OGSC]", scope, logKind, "memoryMap section is null.");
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
                        app.core.DebugLog.logError("[OGSC]", scope, logKind, "wordSizeInBytes error.");
                        extrasInfo = null;
                        break success;
                    }
                    extrasInfo.putInt("word_size_in_bytes", wordSizeInBytes);
                }
                {   // dataTypeNum
                    final int DATATYPENUM_UNSET = -1;
                    var dataTypeNum = getIntSetting(memoryMapCopy, "index_num_of_datatypes", DATATYPENUM_UNSET);
                    if (dataTypeNum < 0) {
                        app.core.DebugLog.logError("[OGSC]", scope, logKind, "data type num error.");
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
                    app.core.DebugLog.logError("[OGSC]", scope, logKind, "block num error.");
                    extrasInfo = null;
                    break success;
                }
                extrasInfo.putInt("index_setting_info_num_of_blocks", blockNum);
                {   // pointBlockUnsendSize
                    final int UNSENDSIZE_UNSET = -1;
                    var pointBlockUnsendSize = getIntSetting(memoryMapCopy, "index_setting_pointer_unsend_size", UNSENDSIZE_UNSET);
                    if (pointBlockUnsendSize < 0) {
                        app.core.DebugLog.logError("[OGSC]", scope, logKind, "pointer block size error.");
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
                            app.core.DebugLog.logError("[OGSC]", scope, logKind, "block size error.");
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
                            app.core.DebugLog.logError("[OGSC]", scope, logKind, "address offset error.");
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
                        app.core.DebugLog.logError("[OGSC]", scope, logKind, "header size error.");
                        extrasInfo = null;
                        break success;
                    }
                    extrasInfo.putInt("data_response_header_size", pointDataHeaderSize);
                }
                {   // pointDataCheckSize
                    final int CHECKSIZE_UNSET = -1;
                    var pointDataCheckSize = getIntSetting(memoryMapCopy, "data_response_check_size", CHECKSIZE_UNSET);
                    if (pointDataCheckSize < 0) {
                        app.core.DebugLog.logError("[OGSC]", scope, logKind, "check size error.");
                        extrasInfo = null;
                        break success;
                    }
                    extrasInfo.putInt("data_response_check_size", pointDataCheckSize);
                }
                {   // ReadIndexAddress
                    // The address is parsed as hex and read back under the raw string as the key.
                    // Values above 0x000FFFFF (1048575) are rejected.
                    var obj = memoryMapCopy.get("index_setting_read_address");
                    Bundle intBundle = new Bundle();
                    var isHex = putParsedHexInt(obj, intBundle);
                    var addressVal = intBundle.getInt((String) obj);
                    if (addressVal > 0x000FFFFF || !isHex) {
                        app.core.DebugLog.logError("[OGSC]", scope, logKind, "address of readIndex error.");
                        extrasInfo = null;
                        break success;
                    }
                    // Intに変換して保持
                    extrasInfo.putInt("index_setting_read_address", addressVal);
                }
                {   // WriteIndexAddress
                    var obj = memoryMapCopy.get("index_setting_write_address");
                    Bundle intBundle = new Bundle();
                    var isHex = putParsedHexInt(obj, intBundle);
                    var addressVal = intBundle.getInt((String) obj);
                    if (addressVal > 0x000FFFFF || !isHex) {
                        app.core.DebugLog.logError("[OGSC]", scope, logKind, "address of writeIndex error.");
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
                                                                app.core.DebugLog.logError("[OGSC]", scope, logKind, "block[", minIndex, "]", "data pointer min of vitalBlock error.");
                                                                extrasInfo = null;
                                                                break success;
                                                            }
                                                            extrasInfo.putInt(minKey, minVal);
                                                            minIndex++;
                                                        }
                                                    }
                                                    var maxVal = getIntSetting(memoryMapCopy, maxKey, -1);
                                                    if (maxVal < 0) {
                                                        app.core.DebugLog.logError("[OGSC]", scope, logKind, "block[", maxIndex, "]", "data pointer max of vitalBlock error.");
                                                        extrasInfo = null;
                                                        break success;
                                                    }
                                                    extrasInfo.putInt(maxKey, maxVal);
                                                    maxIndex++;
                                                }
                                            }
                                            var stepVal = getIntSetting(memoryMapCopy, stepKey, -1);
                                            if (stepVal < 0) {
                                                app.core.DebugLog.logError("[OGSC]", scope, logKind, "block[", stepIndex, "]", "addressStep of vitalBlock error.");
                                                extrasInfo = null;
                                                break success;
                                            }
                                            extrasInfo.putInt(stepKey, stepVal);
                                            stepIndex++;
                                        }
                                    }
                                    var sizeVal = getIntSetting(memoryMapCopy, key, -1);
                                    if (sizeVal < 0) {
                                        app.core.DebugLog.logError("[OGSC]", scope, logKind, "block[", blockIndex, "]", "size of vitalBlock error.");
                                        extrasInfo = null;
                                        break success;
                                    }
                                    extrasInfo.putInt(key, sizeVal);
                                    blockIndex++;
                                }
                            }
                            // Reached only while data_N_address exists, so key here is always the
                            // address key.
                            var obj = memoryMapCopy.get(key);
                            Bundle intBundle = new Bundle();
                            var isHex = putParsedHexInt(obj, intBundle);
                            var addressVal = intBundle.getInt((String) obj);
                            if (addressVal > 0x000FFFFF || !isHex) {
                                app.core.DebugLog.logError("[OGSC]", scope, logKind, "block[", index, "]", "address of vitalBlock error.");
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

}
