package app.device.session;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;

import app.ipc.BinaryUtils;
import ogsc.stp.CalendarHolder;
import ogsc.stp.StpCallback;
import ogsc.stp.StpDevice;
import app.ble.callbacks.ResponseCallback;
import sdk.device.link.ble.core.api.callback.SessionCallback;
import app.ble.manager.CommandFrame;
import app.ble.manager.FrameBuffer;
import app.ble.manager.FrameObserver;
import sdk.device.link.ble.core.command.GattConnection;
import sdk.device.link.ble.core.state.ArgumentChecker;
import statemachine.callback.Action;
import statemachine.callback.DoAction;
import app.core.ByteOrder2;
import sdk.device.link.ble.core.util.Crc16;
import app.core.DebugLog;
import app.core.EmptyPlaceholder;
import app.core.ErrorInfo;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.Objects;

/**
 * Runs device session steps as state-machine tasks: writing the index area, building and sending
 * notification settings, ACCESS_START, and returning results through the handler.
 */
public class DeviceSession implements StpCallback {

    public Handler handler;

    /**
     * ログ出力用タグ
     */
    public String logTag = "m";

    public EmptyPlaceholder mEmptyPlaceholder = new EmptyPlaceholder();

    public FrameObserver mConnection = null;

    public MemoryMapAnalyzer mMemoryMapAnalyzer = null;

    /**
     * 共有設定
     */
    public SharedPreferences mPrefs = null;

    /**
     * 設定情報
     */
    public Bundle mSettings = createDefaultSettings();

    public Bundle mSettingsCapabilities = createDefaultCapabilities();

    public Bundle mSettingsDeviceInfo = new Bundle();

    /**
     * コマンド実行用キュー
     */
    public ArrayList<CommandFrame> mCommandQueue = new ArrayList<CommandFrame>();

    public ArrayList<FrameBuffer> mCallbackQueue = new ArrayList<FrameBuffer>();

    public byte[] mReceiveBuffer = null;

    public String mExceptionErrorMessage = null;

    public byte[] mReadIndexBinary = null;

    public Bundle mBackupSettings = null;

    public byte[] mWriteIndexBinary = null;

    public Bundle mWriteIndexSettings = null;

    public boolean mSettingsLocked = true;

    public CalendarHolder mDeviceInformation = null;

    public ArrayList<CommandFrame> mCommandQueueBuffer = new ArrayList<CommandFrame>();

    public int mCanAllCommandCount = 0;

    public boolean mIsCommunicatingGatt = false;

    public ArrayList<StpDevice> mConnectorCallbacks = null;

    /**
     * Filled by notifyBuildTask and emptied command by command by notifySendTask.
     */
    public ArrayList<FrameBuffer> mNotifySettingCommands = new ArrayList<FrameBuffer>();

    /**
     * CRC of the bodies in mNotifySettingCommands, kept in step with that list by notifyBuildTask.
     */
    public int mNotifySettingCrc = 0;

    public SessionCallback mSessionCallback = null;

    public ResponseCallback mNotifySettingCallback = null;

    /**
     * 実行結果のエラーコード
     */
    public ErrorInfo mErrorInfo = BinaryUtils.createErrorInfo(0);

    /**************************************************************
     * 状態マシンタスク
     **************************************************************/
    public DoAction writeIndexTask = new DoAction() {
        @Override
        public void dispatch(DoAction.Completion completion, Object event, Object... args) {
            DebugLog.LogKind logKind = DebugLog.LogKind.M;
            String func_name = logTag;
            // バイナリデータが取得できていなければ処理を行わない。
            byte[] bin = mWriteIndexBinary;
            // With no write binary there is nothing to send, so error code 11 is raised instead of
            // writing.
            if (bin == null || bin.length == 0) {
                DebugLog.logError(
                        "[OGSC]", func_name, "writeWriteIndex", logKind,
                        "mWriteIndexBinary is null."
                );
                logWithListener(DeviceSession.this, "INNER_EVT_COMMUNICATE_ERROR", new Object[]{BinaryUtils.createErrorInfo(11)});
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
                logWithListener(DeviceSession.this, "INNER_EVT_COMMUNICATE_ERROR", new Object[]{BinaryUtils.createErrorInfo(11)});
                return;
            }

            // 1回に転送可能なサイズを取得
            int setData = getFrameDataLength(DeviceSession.this, false, mSettingsDeviceInfo);

            int indexNumOfBlock = mSettingsDeviceInfo.getInt("index_setting_info_num_of_blocks");

            // 1ワードのバイト数の取得
            int wordSize = mSettingsDeviceInfo.getInt("word_size_in_bytes");
            // wordSize is used as a divisor when advancing startAddress, so zero or negative
            // values are rejected here.
            if (wordSize <= 0) {
                DebugLog.logError(
                        "[OGSC]", logTag, "writeWriteIndex", logKind,
                        "wordSizeInBytes is illegal."
                );
                logWithListener(DeviceSession.this, "INNER_EVT_COMMUNICATE_ERROR", new Object[]{BinaryUtils.createErrorInfo(11)});
                return;
            }

            // A missing list is treated as empty, so only block 0 and any differing optional
            // blocks get written.
            ArrayList<Integer> requiredBlockNumbers = mMemoryMapAnalyzer.userData.getIntegerArrayList("updateRequiredBlocks");
            if (requiredBlockNumbers == null) {
                requiredBlockNumbers = new ArrayList<Integer>();
            }

            ArrayList<Integer> optionalBlockNumbers = mMemoryMapAnalyzer.userData.getIntegerArrayList("updateOptionalBlocks");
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

                    int size = mSettingsDeviceInfo.getInt(String.format(Locale.US, "index_setting_info_block_%d_size", i));
                    // Byte offset of the block inside the binaries. For example, word offset 4,
                    // word size 2 and unsent size 8 give 4*2+8=16.
                    int address = mSettingsDeviceInfo.getInt(String.format(Locale.US, "index_setting_info_block_%d_address_offset", i)) * mSettingsDeviceInfo.getInt("word_size_in_bytes") + mSettingsDeviceInfo.getInt("index_setting_pointer_unsend_size");

                    // 目的のデータを取得
                    int len = size - 2;
                    byte[] arrayA = mWriteIndexBinary;
                    byte[] arrayB = mReadIndexBinary;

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
            int writeAddress = mSettingsDeviceInfo.getInt("index_setting_write_address");

            int bi = 1;
            int remainSize = mSettingsDeviceInfo.getInt("index_setting_pointer_unsend_size");
            int startAddress = 0;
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
                System.arraycopy(data, startAddress, buf, 0, remainSize);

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
                    byte[] data1 = Arrays.copyOfRange(buf, subStart, subEnd);

                    String TAG = logTag;
                    // The address must fit the 3-byte field (at most 0xfffff) and the size must
                    // fit one byte (at most 0xff).
                    if (address >= 0 && size >= 0 && data1 != null && 0xfffff >= address && 0xff >= size) {
                        // アドレスを上位バイトから3byteに格納
                        byte[] data2 = new byte[3];
                        for (int i = 0; i < 3; i++) {
                            data2[i] = (byte) ((address >> (2 - i) * 8) & 0xff);
                        }

                        // Waits 5 seconds unless a different value is configured for this command.
                        int command_num = getConnectionWaitSeconds("func_WRITEMEMORYAREA_command", 5);
                        command = new CommandFrame(command_num, mSettingsCapabilities.getInt("ogscWlCommandSendRetryCount"));
                        command.reinitialize(CommandFrame.buildFrame(data2, data1, (byte) (size & 0xff), false));
                    } else {
                        DebugLog.logErrorCaller(
                                "[OGSC]", TAG, logKind, "illegal argument.", " address:", address,
                                " ,size:", size, " ,data:", data1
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
                    remainSize = remainSize - subVal;
                    subStart = subEnd;
                }

                // 更新対象外のブロックを読み飛ばし、転送ファイル上のアドレスを進める
                for (; bi <= indexNumOfBlock && !updateBlock.contains(bi); bi++) {
                    startAddress += getBlockSize(DeviceSession.this, bi);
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
            mWriteIndexSettings = mMemoryMapAnalyzer.parseUserMaps(mWriteIndexBinary);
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
            if( mSettingsCapabilities.getBoolean("firmware_update_support") ) {
                services.add("FIRMWARE_REVISION");
                services.add("SOFTWARE_REVISION");
            }
            ((GattConnection) mConnection).getDeviceDetails(deviceDetailsListener, services);

            String func_name2 = logTag;
        }
    };

    public Action storeNotifySettingAction = new Action() {
        @Override
        public void perform(Object event, Object... args) {
            String func_name = logTag;
            // 引数の型が一致しない場合は何もしない
            if (!ArgumentChecker.matches(new Class[]{ArrayList.class, ResponseCallback.class}, args)) {
                return;
            }
            mConnectorCallbacks = (ArrayList<StpDevice>) args[0];
            mNotifySettingCallback = (ResponseCallback) args[1];
        }
    };

    public DoAction accessStartTask = new DoAction() {
        @Override
        public void dispatch(DoAction.Completion completion, Object event, Object... args) {
            String func_name = logTag;
            // Waits 10 seconds unless a different value is configured for this command.
            int n = getConnectionWaitSeconds("func_ACCESS_START_BLE_VALUE_command", 10);
            FrameBuffer command = new FrameBuffer(n, mSettingsCapabilities.getInt("ogscWlCommandSendRetryCount"));
            byte[] data;
            // A 20-byte frame where only the first byte is set; the other 19 bytes stay zero.
            synchronized (FrameBuffer.class) {
                data = new byte[20];
                data[0] = 48;
            }
            synchronized (command) {
                command.value = data;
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
            mIsCommunicatingGatt = true;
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
            mNotifySettingCommands = new ArrayList<FrameBuffer>();

            ArrayList<FrameBuffer> notifySettingCommands = new ArrayList<FrameBuffer>();
            ArrayList<FrameBuffer> tempCommands = new ArrayList<FrameBuffer>();

            int i = 0;
            while (true) {
                // Requires mConnectorCallbacks to have been set, normally by
                // storeNotifySettingAction. A null list throws here.
                if (i >= mConnectorCallbacks.size()) {
                    // 全接続先分のコマンド生成後、テーブル情報とNotify有効化設定を追加
                    FrameBuffer tableInfoCmd = writeBleValue(129, new byte[]{0, 0});
                    if (tableInfoCmd == null) {
                        DebugLog.logErrorCaller(
                                "[OGSC]", logTag, logKind, "fail create command of tableInfo."
                        );
                    } else {
                        tempCommands.add(tableInfoCmd);
                        int flags = 0;
                        for (int k = 0; k < mConnectorCallbacks.size(); k++) {
                            // Throws NullPointerException if any connector entry is null.
                            Objects.requireNonNull(mConnectorCallbacks.get(k));
                            flags += 0 << k;
                        }
                        FrameBuffer notifyEnableCmd = writeBleValue(130, BinaryUtils.toBytes(flags, ByteOrder2.LITTLE_ENDIAN));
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

                StpDevice listener = mConnectorCallbacks.get(i);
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
                    // Stops without publishing anything. mNotifySettingCommands stays empty, and
                    // notifySendTask then reports error 1.
                    break;
                }
                tempCommands.addAll(commandList);

                // Category値を設定する。
                int categoryId = notifySettingId + 3;
                String func_name2 =
                        logTag
                        ;

                FrameBuffer byteCmd2 = null;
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
                            BinaryUtils.logException(logTag, logKind, e, e.getMessage());
                            break priorityText;
                        }
                        // The priority text is zero-padded to 16 bytes.
                        byte[] buf = new byte[16];
                        if (bytes.length != 0) {
                            System.arraycopy(bytes, 0, buf, 0, bytes.length);
                        }
                        byteCmd2 = writeBleValue(priorityId, buf);
                    } else {
                        DebugLog.logErrorCaller(
                                "[OGSC]", func_name3, logKind, "argument is illegal"
                        );
                    }
                }

                if (byteCmd2 == null) {
                    DebugLog.logErrorCaller(
                            "[OGSC]", logTag, logKind, "fail create command of priorityText."
                    );
                    break;
                }
                tempCommands.add(byteCmd2);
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

            mNotifySettingCommands = notifySettingCommands;
            // Reset before recomputing, so the value always matches the current list.
            mNotifySettingCrc = 0;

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
            for (FrameBuffer command : mNotifySettingCommands) {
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
            synchronized (Crc16.class) {
                crc16 = 0xffff;
                for (int k = 0; k < byteCount; k++) {
                    int value = (crc16 << 8 & 0xff00 | crc16 >> 8 & 0xff) ^ allCmdBody[k] & 0xff;
                    value = value ^ (value & 0xff) >> 4;
                    value = value ^ value << 12 & 0xf000;
                    crc16 = value ^ (value & 0xff) << 5 & 0xffe0;
                }
            }
            mNotifySettingCrc = crc16;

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
            if (mNotifySettingCommands.isEmpty()) {
                DebugLog.logError(
                        "[OGSC]", logTag, "writeNotifySetting", logKind,
                        "no mNotifySettingCommands."
                );
                logWithListener(DeviceSession.this, "INNER_EVT_COMMUNICATE_ERROR", new Object[]{
                        BinaryUtils.createErrorInfo(1)
                });
                return;
            }

            // キュー毎に送信、レスポンス処理実行
            while (!completion.isDone() && !mNotifySettingCommands.isEmpty()) {
                // Each command is removed as it is sent. After a failure or a finished completion,
                // the unsent commands stay in the list.
                FrameBuffer command = mNotifySettingCommands.remove(0);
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
            ErrorInfo result = mErrorInfo;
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


}
