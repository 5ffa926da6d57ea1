package app.device.session;

import android.content.SharedPreferences;
import android.os.Bundle;

import app.ipc.ErrorLibrary;

import app.statemachine.SettingKeys;
import app.core.DebugLog;
import app.core.EmptyPlaceholder;
import app.core.ErrorInfo;
import app.ble.manager.BleDevice;
import app.ble.manager.CommandFrame;
import app.ble.manager.FrameBuffer;
import app.ble.manager.FrameObserver;
import statemachine.callback.Action;
import statemachine.callback.DoAction;
import ogsc.stp.CalendarHolder;
import ogsc.stp.StpCallback;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Locale;

/**
 * Session state for reading indexed data regions: makeCommandsTask builds read commands, readTask
 * sends them, and storeTask concatenates responses per index.
 */
public class DeviceSession implements StpCallback {

    /**
     * ログ用タグ
     */
    public String logTag = "m";
    public EmptyPlaceholder buffer = new EmptyPlaceholder();
    public FrameObserver connection = null;
    /**
     * メモリマップ解析ロジック
     */
    public MemoryMapAnalyzer memoryMapAnalyzer = null;
    public SharedPreferences preferences = null;
    /**
     * デバイス設定情報
     */
    public Bundle settings = createDefaultCapabilities();
    /**
     * Extraオブジェクト
     */
    public Bundle extras = new Bundle();
    public ArrayList<CommandFrame> pendingCommands = new ArrayList<CommandFrame>();
    public byte[] commandBytes = null;
    public String lastIoError = null;
    public byte[] responseBytes = null;
    public boolean ready = true;
    public CalendarHolder listener = null;
    public Bundle cachedBundle = null;
    /**
     * true: 読み出したデータを後ろに連結、false: 前に連結
     */
    public boolean active = true;
    public ArrayList<Integer> failedIds = new ArrayList<Integer>();
    public ArrayList<CommandFrame> sentCommands = new ArrayList<CommandFrame>();
    public int currentIndex = 0;
    public Bundle resultBundle = null;
    public int retryCount = 0;
    public ArrayList<FrameBuffer> resultList = new ArrayList<FrameBuffer>();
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
                        new Object[]{ErrorLibrary.createError(12)});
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
            int maxReadingSize = Math.min(((BleDevice) self.connection).getMaxWriteLength(),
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
            if (0 > dataPointer || 0 > unSendPointer || 0 > readRequestSize) {
                // pattern 2 : error log and return
                DebugLog.logError("[OGSC]", tag, MethodName, kind, "data pointer error.", " dataPointer:",
                        dataPointer, " ,unSendPointer:", unSendPointer, " ,maxReadSize:", readRequestSize);
                DeviceSession.logWithListener(DeviceSession.this, "INNER_EVT_COMMUNICATE_ERROR",
                        new Object[]{ErrorLibrary.createError(12)});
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
                        new Object[]{ErrorLibrary.createError(12)});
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
                                new Object[]{ErrorLibrary.createError(13)});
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
                            new Object[]{ErrorLibrary.createError(12)});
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
            if (SettingKeys.containsArgs(new Class<?>[]{ErrorInfo.class, CommandFrame.class}, args) == false) {
                return;
            }

            CommandFrame command = (CommandFrame) args[1];
            byte[] binary = command.getResponseBody();
            binary = DeviceSession.swapDataBytes(DeviceSession.this, binary);
            if (binary == null) {
                DebugLog.logError("[OGSC]", logTag, "storeMeasurement", DebugLog.LogKind.M,
                        "fail revert measurement binary.");
                DeviceSession.logWithListener(DeviceSession.this, "INNER_EVT_COMMUNICATE_ERROR",
                        new Object[]{ErrorLibrary.createError(1)});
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
}
