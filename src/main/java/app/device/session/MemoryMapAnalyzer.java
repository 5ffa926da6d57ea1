/*
 * Reads values out of, and writes values into, raw device memory images, guided by a memory-map
 * description that the caller stores as Android Bundles in the public fields before use. Decoding
 * runs from parseUserMaps, decodeMeasurement and decodeDate through decodeValue and the recursive
 * decomposeValue down to extractBits, with optional conditional, literal, variable, calculation
 * and convert-table steps. encodeSettings goes the other way: it scales and converts each setting
 * and hands it to writeValue, which splices bits into a copy of the image. Pointer helpers such as
 * getLatestPointer, getUnsendCount and getSequenceNumber find fields through numbered
 * "index_%d_..." keys, turn bit-layout strings into masks with countBits and read them with
 * readUnsigned. formatVersion 1 versus any other value switches key names and steps throughout,
 * and config's byteOrder decides whether multi-byte fields are reversed.
 */
package app.device.session;

import android.annotation.SuppressLint;
import android.nfc.FormatException;
import android.os.Bundle;

import app.core.BundleFormatter;
import app.core.DebugLog;
import app.core.ErrorInfo;
import app.core.LongIntPair;
import app.ipc.BinaryUtils;

import java.io.UnsupportedEncodingException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.Locale;
import java.util.regex.Pattern;

/**
 * All configuration lives in mutable public Bundles that are read again on every call, so a change
 * to any field takes effect on the next call; errorCount is the only field the class itself
 * changes after construction.
 */
@SuppressLint({"SimpleDateFormat", "DefaultLocale"})
public class MemoryMapAnalyzer {
    // Fourteen bytes whose entries at positions 7 through 10 are folded into every frame check in
    // verifyFrameChecksums; nothing in this class writes to it after construction.
    public byte[] buffer;
    // Counts parity failures found by checkParity; it only grows, and nothing here resets it.
    public int errorCount;
    public String tag;

    // Root bundle whose "memory_map" child, returned by getMemoryMap, supplies every
    // "index_%d_..." pointer setting, the block sizes and the word size.
    public Bundle memoryMapRoot;
    // Per-user setting descriptors keyed "user0", "user1" and so on, which parseUserMaps reads
    // until the first missing number.
    public Bundle userMaps;
    // Per-user setting descriptors that encodeSettings looks up as "user" followed by each key of
    // its deviceSettings argument.
    public Bundle userData;
    // Entries keyed "vitalDataIndex1", "vitalDataIndex2" and upward, carrying userID and
    // dependentID; an entry with a userID is its own base index, while one without it borrows the
    // pointer fields of its dependentID.
    public Bundle vitalData;
    // Supplies "byteOrder": 1 means multi-byte fields are reversed before reading and after
    // writing, and any other value, including the default 0, keeps them as stored.
    public Bundle config;
    // Version 1 uses the "index", "dataType" and "function" keys and applies "convert" at the
    // setting level; any other value uses "exponent", "valueType", "calculate", "literal",
    // "variable" and "signed" and applies "convert" inside decomposeValue and writeValue.
    public int formatVersion;
    // Named values that decomposeValue returns for a descriptor's "variable" key outside version
    // 1; they are read with getInt.
    public Bundle variables;

    // Starts with empty bundles, so every map lookup fails until the caller fills them, and with
    // formatVersion 1.
    public MemoryMapAnalyzer() {
        this.buffer = new byte[0xe];
        this.errorCount = 0;
        this.tag = "";
        this.memoryMapRoot = new Bundle();
        this.userMaps = new Bundle();
        this.userData = new Bundle();
        this.vitalData = new Bundle();
        this.config = new Bundle();
        this.formatVersion = 1;
        this.variables = new Bundle();
    }

    /**
     * Reads a numeric string setting; returns -1 when the key exists but does not hold a number.
     */
    public final int readIntSetting(final Bundle bundle, final String key, final int defaultValue) {
        // The defaultValue is returned only when the key is missing; a present key that is not a
        // String, is empty, or fails the pattern or parseInt yields -1, so a caller that tests for
        // a negative result also rejects a stored negative number. Example: "42" gives 42, while
        // "4.2" passes the pattern but makes parseInt throw, giving -1.
        int intValue = defaultValue;
        if (bundle.containsKey(key)) {
            boolean matches = false;
            final Object value = bundle.get(key);
            if (value instanceof String) {
                final String string = (String) value;
                if (string.length() == 0) {
                    DebugLog.logErrorCaller("[OGSC]", "OGSCMemoryMapAnalyzer", DebugLog.LogKind.M, new Object[]{"str is error."});
                } else {
                    // The pattern accepts an optional minus sign, digits, an optional point and at
                    // least one trailing digit, so ".5" and "-3" match while "3." and "1e2" do
                    // not.
                    matches = Pattern.compile("^\\-?[0-9]*\\.?[0-9]+$").matcher(string).find();
                }
            }
            // Any present key starts at -1 here, so a value that does not match, or is not a
            // String at all, falls through unchanged.
            intValue = -1;
            if (matches) {
                try {
                    intValue = Integer.parseInt(bundle.getString(key));
                } catch (NumberFormatException ex) {
                    intValue = -1;
                }
            }
        }
        return intValue;
    }

    // Validates the image length against the memory map, then, for every user and setting in
    // deviceSettings that also appears in userData, parses the "data" text, rescales it to the
    // map's exponent and unit (or splits a date into fields) and writes it with writeValue into a
    // private copy. The copy goes back into byteData only after every setting succeeds, so any
    // error leaves byteData untouched; when nothing matches, the result is success and the bytes
    // are unchanged.
    public ErrorInfo encodeSettings(final byte[] byteData, final Bundle deviceSettings) {
        final DebugLog.LogKind logKind = DebugLog.LogKind.M;
        ErrorInfo result = BinaryUtils.createZeroFormat(0);
        if (byteData == null) {
            final ErrorInfo error = BinaryUtils.createZeroFormat(2);
            DebugLog.logErrorCaller("[OGSC]", "OGSCMemoryMapAnalyzer", logKind, new Object[]{"byteData is null."});
            return error;
        }
        final int length = byteData.length;
        final byte[] work = new byte[length];
        System.arraycopy(byteData, 0, work, 0, byteData.length);
        final Bundle memoryMap = this.getMemoryMap();
        if (memoryMap == null) {
            final ErrorInfo error = BinaryUtils.createZeroFormat(15);
            DebugLog.logErrorCaller("[OGSC]", "OGSCMemoryMapAnalyzer", logKind, new Object[]{"memorymap error."});
            return error;
        }
        // The block count itself picks the block entry, so with a count of N the "block_N" size
        // and address-offset keys are read next.
        final int blockNum = this.readIntSetting(memoryMap, "index_setting_info_num_of_blocks", -1);
        if (blockNum < 0) {
            final ErrorInfo error = BinaryUtils.createZeroFormat(15);
            DebugLog.logErrorCaller("[OGSC]", "OGSCMemoryMapAnalyzer", logKind, new Object[]{"blockNum error."});
            return error;
        }
        final int indexSize = this.readIntSetting(memoryMap, "index_setting_pointer_unsend_size", -1);
        if (indexSize < 0) {
            final ErrorInfo error = BinaryUtils.createZeroFormat(15);
            DebugLog.logErrorCaller("[OGSC]", "OGSCMemoryMapAnalyzer", logKind, new Object[]{"indexSize error."});
            return error;
        }
        final int blockSize = this.readIntSetting(memoryMap, String.format(Locale.US, "index_setting_info_block_%d_size", new Object[]{(long) blockNum}), -1);
        if (blockSize < 0) {
            final ErrorInfo error = BinaryUtils.createZeroFormat(15);
            DebugLog.logErrorCaller("[OGSC]", "OGSCMemoryMapAnalyzer", logKind, new Object[]{"blockSize error."});
            return error;
        }
        final int blockAddressOffset = this.readIntSetting(memoryMap, String.format(Locale.US, "index_setting_info_block_%d_address_offset", new Object[]{(long) blockNum}), -1);
        if (blockAddressOffset < 0) {
            final ErrorInfo error = BinaryUtils.createZeroFormat(15);
            DebugLog.logErrorCaller("[OGSC]", "OGSCMemoryMapAnalyzer", logKind, new Object[]{"blockAddressOffset error."});
            return error;
        }
        // Zero is rejected as well as a negative value, because the word size multiplies the
        // block's address offset in the length check below.
        final int wordSize = this.readIntSetting(memoryMap, "word_size_in_bytes", -1);
        if (wordSize <= 0) {
            final ErrorInfo error = BinaryUtils.createZeroFormat(15);
            DebugLog.logErrorCaller("[OGSC]", "OGSCMemoryMapAnalyzer", logKind, new Object[]{"wordSize error."});
            return error;
        }
        // The image must be exactly blockSize + indexSize + wordSize × address offset bytes long:
        // a 32-byte block, an 8-byte index area, 2-byte words and offset 12 require 32 + 8 + 24 =
        // 64 bytes, and any other length is an error.
        if (blockSize + indexSize + wordSize * blockAddressOffset != length) {
            final ErrorInfo error = BinaryUtils.createZeroFormat(15);
            DebugLog.logErrorCaller("[OGSC]", "OGSCMemoryMapAnalyzer", logKind, new Object[]{"indexSize error."});
            return error;
        }
        // Each deviceSettings entry maps a user key to a bundle of settings, each holding "data"
        // text plus optional "unit" and "exponent"; a non-bundle entry at either level aborts the
        // whole call with an error.
        for (final String userKey : deviceSettings.keySet()) {
            final Bundle deviceSetting = deviceSettings.getBundle(userKey);
            if (deviceSetting == null) {
                final ErrorInfo error = BinaryUtils.createZeroFormat(12);
                DebugLog.logErrorCaller("[OGSC]", "OGSCMemoryMapAnalyzer", logKind, new Object[]{"get deviceSetting error: ", userKey});
                return error;
            }
            // A user key "0" becomes "user0"; users with no map in userData are skipped silently.
            final String userMapKey = String.format(Locale.US, "user%s", userKey);
            final Bundle userMap = this.userData.getBundle(userMapKey);
            if (userMap == null) {
                continue;
            }
            final String deviceSettingText = "DeviceSetting: " + deviceSetting;
            final String userMapText = "UserMap: " + userMap;
            for (final String settingKey : deviceSetting.keySet()) {
                final Bundle settingInfo = deviceSetting.getBundle(settingKey);
                if (settingInfo == null) {
                    final ErrorInfo error = BinaryUtils.createZeroFormat(12);
                    DebugLog.logErrorCaller("[OGSC]", "OGSCMemoryMapAnalyzer", logKind, new Object[]{"get settingInfo error: ", settingKey});
                    return error;
                }
                // The setting key is tried in lower case, then upper case; a setting that neither
                // form finds in the user map is ignored.
                Bundle settingMap = userMap.getBundle(settingKey.toLowerCase());
                if (settingMap == null) {
                    settingMap = userMap.getBundle(settingKey.toUpperCase());
                }
                if (settingMap != null) {
                    // A setting known to the map must carry a "value" descriptor, and its "type"
                    // defaults to 0.
                    final Bundle valueMap = settingMap.getBundle("value");
                    if (valueMap == null) {
                        final ErrorInfo error = BinaryUtils.createZeroFormat(12);
                        DebugLog.logErrorCaller("[OGSC]", "OGSCMemoryMapAnalyzer", logKind, new Object[]{"get valueMap error: ", settingKey});
                        return error;
                    }
                    BundleFormatter.dump(valueMap);
                    final int type = settingMap.getInt("type", 0);
                    final String data = settingInfo.getString("data");
                    if (data == null) {
                        final ErrorInfo error = BinaryUtils.createZeroFormat(12);
                        DebugLog.logErrorCaller("[OGSC]", "OGSCMemoryMapAnalyzer", logKind, new Object[]{"get settingInfo map error: ", settingKey});
                        return error;
                    }
                    int dataExponent;
                    long value;
                    // Type 0 data goes through BinaryUtils.parseSfloat, whose flags field is added
                    // below to the setting's exponent as an extra power of ten; any other type is
                    // plain hexadecimal, so "1a" becomes 26 with no extra exponent.
                    if (type == 0) {
                        try {
                            final LongIntPair pair = BinaryUtils.parseSfloat(data);
                            value = pair.value;
                            dataExponent = pair.flags;
                        } catch (NullPointerException | FormatException ex) {
                            final ErrorInfo error = BinaryUtils.createZeroFormat(13);
                            BinaryUtils.logOgscDebug("OGSCMemoryMapAnalyzer", logKind, ex, ex.getMessage());
                            return error;
                        }
                    } else {
                        try {
                            value = Long.parseLong(data, 16);
                            dataExponent = 0;
                        } catch (final NumberFormatException ex) {
                            final ErrorInfo error = BinaryUtils.createZeroFormat(12);
                            BinaryUtils.logOgscDebug("OGSCMemoryMapAnalyzer", logKind, ex, ex.getMessage());
                            return error;
                        }
                    }
                    // In version 1 the convert table is keyed by the original data text, not by
                    // the parsed number, and its decimal result replaces the value; a result that
                    // is not a decimal number aborts.
                    if (1 == this.formatVersion) {
                        final Bundle convertMap = settingMap.getBundle("convert");
                        if (convertMap != null) {
                            final String converted = convertMap.getString(data);
                            if (converted != null) {
                                try {
                                    value = Long.parseLong(converted);
                                } catch (NumberFormatException ex) {
                                    final ErrorInfo error = BinaryUtils.createZeroFormat(12);
                                    DebugLog.logErrorCaller("[OGSC]", "OGSCMemoryMapAnalyzer", logKind, new Object[]{"convertMap error: ", settingKey});
                                    return error;
                                }
                            }
                        }
                    }
                    int valueType;
                    // Version 1 treats dataType 10 as a date; other versions read valueType
                    // directly, where 1 means a date.
                    if (1 == this.formatVersion) {
                        if (settingMap.getInt("dataType", 4) == 10) {
                            valueType = 1;
                        } else {
                            valueType = 0;
                        }
                    } else {
                        valueType = settingMap.getInt("valueType", 0);
                    }
                    if (1 == valueType) {
                        // The value's decimal digits go through parseDate in
                        // year-month-day-hour-minute-second order; text parseDate cannot read
                        // gives error code 2, which stops the loop at the result check below.
                        final Date date = this.parseDate(String.valueOf(value));
                        result = BinaryUtils.createZeroFormat(0);
                        if (date == null) {
                            result = BinaryUtils.createZeroFormat(2);
                            DebugLog.logErrorCaller("[OGSC]", "OGSCMemoryMapAnalyzer", logKind, new Object[]{"date is null."});
                        } else {
                            date.getYear();
                            date.getMonth();
                            date.getDate();
                            date.getHours();
                            date.getMinutes();
                            date.getSeconds();
                            final Bundle yearMap = valueMap.getBundle("year");
                            // Fields are written in year-to-second order, each only when its
                            // descriptor exists; the first failing write logs, ends the chain and
                            // leaves its error in result for the check below. Year adds 1900 and
                            // month adds 1 because Date counts years from 1900 and months from 0.
                            if (yearMap != null && !(result = this.writeValue(date.getYear() + 1900L, yearMap, work)).isEmptyCode()) {
                                DebugLog.logErrorCaller("[OGSC]", "OGSCMemoryMapAnalyzer", logKind, new Object[]{"yearMap error."});
                            } else {
                                final Bundle monthMap = valueMap.getBundle("month");
                                if (monthMap != null && !(result = this.writeValue(date.getMonth() + 1L, monthMap, work)).isEmptyCode()) {
                                    DebugLog.logErrorCaller("[OGSC]", "OGSCMemoryMapAnalyzer", logKind, new Object[]{"monthMap error."});
                                } else {
                                    final Bundle dayMap = valueMap.getBundle("day");
                                    if (dayMap != null && !(result = this.writeValue(date.getDate(), dayMap, work)).isEmptyCode()) {
                                        DebugLog.logErrorCaller("[OGSC]", "OGSCMemoryMapAnalyzer", logKind, new Object[]{"dayMap error."});
                                    } else {
                                        final Bundle hourMap = valueMap.getBundle("hour");
                                        if (hourMap != null && !(result = this.writeValue(date.getHours(), hourMap, work)).isEmptyCode()) {
                                            DebugLog.logErrorCaller("[OGSC]", "OGSCMemoryMapAnalyzer", logKind, new Object[]{"hourMap error."});
                                        } else {
                                            final Bundle minuteMap = valueMap.getBundle("minute");
                                            if (minuteMap != null && !(result = this.writeValue(date.getMinutes(), minuteMap, work)).isEmptyCode()) {
                                                DebugLog.logErrorCaller("[OGSC]", "OGSCMemoryMapAnalyzer", logKind, new Object[]{"minuteMap error."});
                                            } else {
                                                final Bundle secondMap = valueMap.getBundle("second");
                                                if (secondMap != null) {
                                                    result = this.writeValue(date.getSeconds(), secondMap, work);
                                                    if (!result.isEmptyCode()) {
                                                        DebugLog.logErrorCaller("[OGSC]", "OGSCMemoryMapAnalyzer", logKind, new Object[]{"secondMap error."});
                                                    }
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    } else {
                        // The setting's own exponent plus any parseSfloat exponent is compared
                        // with the map's exponent ("index" in version 1), and the map's unit is
                        // hexadecimal text that defaults to "0000", which is 0.
                        final int unit = settingInfo.getInt("unit", 0);
                        final int exponent = settingInfo.getInt("exponent", 0) + dataExponent;
                        int mapUnit;
                        try {
                            mapUnit = Integer.parseInt(settingMap.getString("unit", "0000"), 16);
                        } catch (NumberFormatException ex) {
                            final ErrorInfo error = BinaryUtils.createZeroFormat(12);
                            DebugLog.logErrorCaller("[OGSC]", "OGSCMemoryMapAnalyzer", logKind, new Object[]{"convert Hex error: ", settingKey});
                            return error;
                        }
                        int mapExponent;
                        if (1 == this.formatVersion) {
                            mapExponent = settingMap.getInt("index", 0);
                        } else {
                            mapExponent = settingMap.getInt("exponent", 0);
                        }
                        Long converted = value;
                        // Scaling up happens before unit conversion and scaling down after it:
                        // value 1234 with exponent -1 against a map exponent of -2 gives a
                        // difference of 1 and 12340.
                        final int exponentDiff = exponent - mapExponent;
                        if (exponentDiff > 0) {
                            converted = converted * (long) Math.pow(10.0, exponentDiff);
                        }
                        // Only two source units have a conversion, each to one target unit; any
                        // other mismatch sets converted to null and ends in an error. Each factor
                        // result is truncated: 100 × 2.54 = 254 and 150 × 0.4536 = 68.04 becomes
                        // 68.
                        if (unit != mapUnit) {
                            long longValue;
                            switch (unit) {
                                default: {
                                    converted = null;
                                    break;
                                }
                                // inch to centimetre
                                case 4144: {
                                    if (mapUnit != 4098) {
                                        converted = null;
                                        break;
                                    }
                                    longValue = converted;
                                    converted = (long) ((double) longValue * 2.54);
                                    break;
                                }
                                // pound to kilogram
                                case 8208: {
                                    if (mapUnit != 8195) {
                                        converted = null;
                                        break;
                                    }
                                    longValue = converted;
                                    converted = (long) ((double) longValue * 0.4536);
                                    break;
                                }
                            }
                        }
                        // A negative difference multiplies by a negative power of ten and
                        // truncates: a difference of -1 turns 1234 into 123.
                        if (converted != null && exponentDiff < 0) {
                            final double longValue = converted.longValue();
                            converted = (long) (Math.pow(10.0, exponentDiff) * longValue);
                        }
                        if (converted == null) {
                            final ErrorInfo error = BinaryUtils.createZeroFormat(13);
                            DebugLog.logErrorCaller("[OGSC]", "OGSCMemoryMapAnalyzer", logKind, new Object[]{"convertUnit error: ", settingKey});
                            return error;
                        }
                        // The write lands in work, not yet in the caller's array.
                        result = this.writeValue(converted, valueMap, work);
                    }
                    // The first failing setting ends the call with its error, leaving byteData as
                    // it was.
                    if (result.errorCode != 0L) {
                        DebugLog.logErrorCaller("[OGSC]", "OGSCMemoryMapAnalyzer", logKind, new Object[]{"set Value error: ", settingKey});
                        return result;
                    }
                }
            }
        }
        // Only here does the caller's array change; the result is that of the last write, or
        // success when no setting matched.
        System.arraycopy(work, 0, byteData, 0, byteData.length);
        return result;
    }

    // Splits data into blockCount equal sub-blocks and requires each one's second-to-last byte to
    // equal the 8-bit wrap-around sum of every byte before it; the last byte of each sub-block is
    // not examined. Returns false at the first mismatch, when the length does not divide evenly,
    // or when sub-blocks are shorter than three bytes.
    public boolean verifyChecksum(final byte[] data, final int blockCount) {
        final DebugLog.LogKind logKind = DebugLog.LogKind.M;
        final Boolean checkResult = Boolean.TRUE;
        if (data == null || data.length % blockCount != 0) {
            DebugLog.logErrorCaller("[OGSC]", "OGSCMemoryMapAnalyzer", logKind, new Object[]{"data error."});
            return false;
        }
        final int subBlockSize = data.length / blockCount;
        if (subBlockSize < 3) {
            DebugLog.logErrorCaller("[OGSC]", "OGSCMemoryMapAnalyzer", logKind, new Object[]{"subBlockSize error."});
            return false;
        }
        final byte[] subBlock = new byte[subBlockSize];
        for (int i = 0; i < blockCount; ++i) {
            System.arraycopy(data, i * subBlockSize, subBlock, 0, subBlockSize);
            final byte expected = subBlock[subBlockSize - 2];
            byte sum = 0;
            for (int j = 0; j < subBlockSize - 2; ++j) {
                // Byte addition wraps at 256: a sub-block starting 0xF0 0x20 sums to 0x110, kept
                // as 0x10, so its checksum byte must be 0x10.
                sum += (byte)(subBlock[j] & 0xFF);
            }
            if (expected != sum) {
                DebugLog.logErrorCaller("[OGSC]", "OGSCMemoryMapAnalyzer", logKind, new Object[]{data, "/", blockCount, " : checkSum[", i, "] = ", expected, " != ", sum});
                return false;
            }
        }
        return (boolean)checkResult;
    }

    // Reads the field marked by the index's bit layout, masks it and shifts it down to bit 0.
    // Example: if the marked positions give mask 0xF000 and the two bytes read are 0xA123, masking
    // leaves 0xA000 and twelve shifts give 10. Returns -1 when the map, layout or offset is
    // missing or the data is too short.
    public int getSequenceNumber(final int index, final byte[] data) {
        final DebugLog.LogKind logKind = DebugLog.LogKind.M;
        final Bundle memoryMap = this.getMemoryMap();
        if (memoryMap == null) {
            DebugLog.logErrorCaller("[OGSC]", "OGSCMemoryMapAnalyzer", logKind, new Object[]{"memorymap error."});
            return -1;
        }
        final String bitLayout = memoryMap.getString(String.format(Locale.US, "index_%d_sequence_number_bit_layout", new Object[]{index}), (String)null);
        if (bitLayout == null) {
            return -1;
        }
        // The byte count is the layout length divided by eight, so a 16-character layout reads two
        // bytes.
        final int byteSize = bitLayout.length() / 8;
        final int byteOffset = this.readIntSetting(memoryMap, String.format(Locale.US, "index_%d_sequence_number_byte_offset_in_read", new Object[]{index}), -1);
        if (byteOffset < 0) {
            DebugLog.logErrorCaller("[OGSC]", "OGSCMemoryMapAnalyzer", logKind, new Object[]{"address error."});
            return -1;
        }
        final int mask = countBits(bitLayout, (byte)49);
        final int unsigned = this.readUnsigned(data, byteSize, byteOffset);
        if (unsigned == -1) {
            DebugLog.logErrorCaller("[OGSC]", "OGSCMemoryMapAnalyzer", logKind, new Object[]{"sequenceNo error."});
            return unsigned;
        }
        int sequenceNumber = unsigned & mask;
        // Shifts once per trailing zero of the mask so the lowest marked bit lands at bit 0;
        // masking with Integer.MAX_VALUE clears the sign bit on each step, making it a logical
        // shift. A zero mask shifts layout-length times and returns 0.
        for (int i = 0; i < bitLayout.length() && (mask >> i & 0x1) != 0x1; ++i) {
            sequenceNumber = ((sequenceNumber >> 1) & Integer.MAX_VALUE);
        }
        return sequenceNumber;
    }

    // Builds a bundle with "measurement" (the decoded value, or a date as a 14-digit
    // year-to-second number, or 0 for an unreadable date), "exponent" and "unit"; without a
    // "value" descriptor only exponent and unit are set. Returns null when decoding throws or the
    // unit is not hexadecimal.
    public final Bundle decodeMeasurement(final Bundle settingInfo, final byte[] data) {
        final DebugLog.LogKind logKind = DebugLog.LogKind.M;
        final Bundle measurement = new Bundle();
        final Bundle valueMap = settingInfo.getBundle("value");
        if (valueMap != null) {
            // Outside version 1 this stays 4, and the signed flag it implies is ignored there
            // because decomposeValue reads the descriptor's own "signed" key.
            int valType = 4;
            int valueType;
            if (1 == this.formatVersion) {
                valType = settingInfo.getInt("dataType", 4);
                int isDate;
                if (10 == valType) {
                    isDate = 1;
                } else {
                    isDate = 0;
                }
                valueType = (isDate != 0 ? 1 : 0);

            } else {
                valueType = settingInfo.getInt("valueType", 0);
            }
            long value;
            if (valueType == 0) {
                try {
                    value = this.decodeValue(valueMap, data, valType);
                } catch (Exception ex) {
                    BinaryUtils.logOgscDebug("OGSCMemoryMapAnalyzer", logKind, ex, ex.getMessage());
                    return null;
                }
            } else {
                final Date date = this.decodeDate(valueMap, data);
                if (date != null) {
                    value = Long.parseLong(this.formatDate(date));
                } else {
                    value = 0L;
                }
            }

            long converted = value;
            // In version 1 the decoded value, as decimal text, is looked up in "convert" and a hit
            // replaces it; a hit that is not a decimal number throws NumberFormatException out of
            // this method.
            if (1 == this.formatVersion) {
                final Bundle convertMap = settingInfo.getBundle("convert");
                converted = value;
                if (convertMap != null) {
                    final String string = convertMap.getString(String.valueOf(value));
                    converted = value;
                    if (string != null) {
                        converted = Long.parseLong(string);
                    }
                }
            }
            final String measurementKey = "measurement";
            measurement.putLong(measurementKey, converted);
        }
        // The unit is hexadecimal text, so "0010" is stored as 16; a missing unit is 0.
        final int exponent = settingInfo.getInt(1 == this.formatVersion ? "index" : "exponent", 0);
        final String unitText = settingInfo.getString("unit", "0000");
        int unit;
        try {
            unit = Integer.parseInt(unitText, 16);
        } catch (final NumberFormatException ex) {
            BinaryUtils.logOgscDebug("OGSCMemoryMapAnalyzer", logKind, ex, ex.getMessage());
            return null;
        }
        measurement.putInt("exponent", exponent);
        measurement.putInt("unit", unit);
        return measurement;
    }

    // Expands each hexadecimal digit, in either case, into four bits, so "a5" becomes "10100101";
    // null or empty input, or any other character, returns an empty string.
    public final String hexToBinary(final String s) {
        if (s == null || s.length() == 0) {
            return "";
        }
        final StringBuffer sb = new StringBuffer();
        for (int i = 0; i < s.length(); ++i) {
            switch (s.toCharArray()[i]) {
                case '0': {
                    sb.append("0000");
                    continue;
                }
                case '1': {
                    sb.append("0001");
                    continue;
                }
                case '2': {
                    sb.append("0010");
                    continue;
                }
                case '3': {
                    sb.append("0011");
                    continue;
                }
                case '4': {
                    sb.append("0100");
                    continue;
                }
                case '5': {
                    sb.append("0101");
                    continue;
                }
                case '6': {
                    sb.append("0110");
                    continue;
                }
                case '7': {
                    sb.append("0111");
                    continue;
                }
                case '8': {
                    sb.append("1000");
                    continue;
                }
                case '9': {
                    sb.append("1001");
                    continue;
                }
                case 'a':
                case 'A': {
                    sb.append("1010");
                    continue;
                }
                case 'b':
                case 'B': {
                    sb.append("1011");
                    continue;
                }
                case 'c':
                case 'C': {
                    sb.append("1100");
                    continue;
                }
                case 'd':
                case 'D': {
                    sb.append("1101");
                    continue;
                }
                case 'e':
                case 'E': {
                    sb.append("1110");
                    continue;
                }
                case 'f':
                case 'F': {
                    sb.append("1111");
                    continue;
                }
                default: {
                    DebugLog.logErrorCaller("[OGSC]", "OGSCMemoryMapAnalyzer", DebugLog.LogKind.M, new Object[]{"string error."});
                    return "";
                }
            }
        }
        return sb.toString();
    }

    // Scans vitalDataIndex1 upward and stops at the first missing number, so a gap hides later
    // entries; returns, in ascending order, the numbers whose positive dependentID equals index. A
    // present entry that is not a bundle is logged and skipped without ending the scan.
    public ArrayList<Integer> getDependentIndexes(final int index) {
        final ArrayList<Integer> list = new ArrayList<>();
        String key = String.format(Locale.US, "vitalDataIndex%d", new Object[]{1L});
        int current = 1;
        while (this.vitalData.containsKey(key)) {
            final Bundle vitalInfo = this.vitalData.getBundle(key);
            if (vitalInfo == null) {
                DebugLog.logErrorCaller("[OGSC]", "OGSCMemoryMapAnalyzer", DebugLog.LogKind.M, new Object[]{"vitalDataIndexConvertFormat is null."});
            } else {
                final int dependentId = vitalInfo.getInt("dependentID", 0);
                if (dependentId > 0 && dependentId == index) {
                    list.add(current);
                }
            }
            ++current;
            key = String.format(Locale.US, "vitalDataIndex%d", new Object[]{(long) current});
        }
        return list;
    }

    // Reads the count field of the base index and multiplies it by this index's ratio: a field
    // value of 5 with ratio 3 gives 15. Returns -1, or readUnsigned's negative result, when any
    // setting or the data is unavailable.
    public int getUnsendCount(final int index, final byte[] data) {
        final DebugLog.LogKind logKind = DebugLog.LogKind.M;
        final Bundle memoryMap = this.getMemoryMap();
        if (memoryMap == null) {
            DebugLog.logErrorCaller("[OGSC]", "OGSCMemoryMapAnalyzer", logKind, new Object[]{"memorymap error."});
            return -1;
        }
        final int resolveBaseIndex = this.resolveBaseIndex(index);
        final int ratio = this.getRatio(index);
        if (ratio <= 0) {
            DebugLog.logErrorCaller("[OGSC]", "OGSCMemoryMapAnalyzer", logKind, new Object[]{"ratio error."});
            return -1;
        }
        final String bitLayout = memoryMap.getString(String.format(Locale.US, "index_%d_num_of_unsend_bit_layout", new Object[]{(long) resolveBaseIndex}));
        if (bitLayout == null) {
            DebugLog.logErrorCaller("[OGSC]", "OGSCMemoryMapAnalyzer", logKind, new Object[]{"data pointer bit layout error."});
            return -1;
        }
        final int byteSize = bitLayout.length() / 8;
        final int byteOffset = this.readIntSetting(memoryMap, String.format(Locale.US, "index_%d_num_of_unsend_byte_offset_in_read", new Object[]{(long) resolveBaseIndex}), -1);
        if (byteOffset < 0) {
            DebugLog.logErrorCaller("[OGSC]", "OGSCMemoryMapAnalyzer", logKind, new Object[]{"address error."});
            return -1;
        }
        final int mask = countBits(bitLayout, (byte)49);
        final int unsigned = this.readUnsigned(data, byteSize, byteOffset);
        if (unsigned < 0) {
            DebugLog.logErrorCaller("[OGSC]", "OGSCMemoryMapAnalyzer", logKind, new Object[]{"unsendNum error."});
            return unsigned;
        }
        return (unsigned & mask) * ratio;
    }

    // Uses the same scan as getDependentIndexes, matching entries whose userID is at least 0 and
    // equals userId; entries without a userID read as -1 and never match.
    public ArrayList<Integer> getVitalIndexesForUser(final int userId) {
        final ArrayList<Integer> list = new ArrayList<>();
        String key = String.format(Locale.US, "vitalDataIndex%d", new Object[]{1L});
        int current = 1;
        while (this.vitalData.containsKey(key)) {
            final Bundle vitalInfo = this.vitalData.getBundle(key);
            if (vitalInfo != null) {
                final int vitalUserId = vitalInfo.getInt("userID", -1);
                if (vitalUserId >= 0 && vitalUserId == userId) {
                    list.add(current);
                }
            }
            ++current;
            key = String.format(Locale.US, "vitalDataIndex%d", new Object[]{(long) current});
        }
        return list;
    }

    // Writes the configured hexadecimal clear value into the count field at its write-side offset,
    // directly into data. A missing offset or clear value counts as nothing to clear and returns
    // success; a missing layout, bad hexadecimal text or a position past the end returns error
    // code 12.
    public final ErrorInfo clearUnsendData(final int index, final byte[] data) {
        final DebugLog.LogKind logKind = DebugLog.LogKind.M;
        final ErrorInfo result = BinaryUtils.createZeroFormat(0);
        final Bundle memoryMap = this.getMemoryMap();
        if (memoryMap == null) {
            final ErrorInfo error = BinaryUtils.createZeroFormat(15);
            DebugLog.logErrorCaller("[OGSC]", "OGSCMemoryMapAnalyzer", logKind, new Object[]{"memorymap error."});
            return error;
        }
        final int byteOffset = this.readIntSetting(memoryMap, String.format(Locale.US, "index_%d_num_of_unsend_byte_offset_in_write", new Object[]{(long) index}), -1);
        if (byteOffset < 0) {
            DebugLog.logErrorCaller("[OGSC]", "OGSCMemoryMapAnalyzer", logKind, new Object[]{"addr not found"});
            return result;
        }
        final String bitLayout = memoryMap.getString(String.format(Locale.US, "index_%d_num_of_unsend_bit_layout", new Object[]{(long) index}));
        if (bitLayout == null) {
            DebugLog.logErrorCaller("[OGSC]", "OGSCMemoryMapAnalyzer", logKind, new Object[]{"bitLayout error."});
            return BinaryUtils.createZeroFormat(12);
        }
        final String clearValueText = memoryMap.getString(String.format(Locale.US, "index_%d_num_of_unsend_clear_value", new Object[]{(long) index}));
        if (clearValueText == null) {
            DebugLog.logErrorCaller("[OGSC]", "OGSCMemoryMapAnalyzer", logKind, new Object[]{"It does not clear because the setting value does not exist"});
            return result;
        }
        long clearValue;
        try {
            clearValue = Long.parseLong(clearValueText, 16);
        } catch (NumberFormatException ex) {
            DebugLog.logErrorCaller("[OGSC]", "OGSCMemoryMapAnalyzer", logKind, new Object[]{"convert Hex error."});
            return BinaryUtils.createZeroFormat(12);
        }
        // Each pass stores the lowest remaining byte and shifts the value right by 8. With a
        // two-byte field at offset 10 and clear value "1234", byte order 1 stores 0x34 at 10 and
        // 0x12 at 11, while any other order stores 0x12 at 10 and 0x34 at 11; higher bytes of the
        // value beyond the field are dropped.
        for (int i = 0; i < bitLayout.length() / 8; ++i) {
            final byte b = (byte)clearValue;
            final long remaining = clearValue >> 8;
            int position;
            if (this.getByteOrder() == 1 && bitLayout.length() / 8 > 1) {
                position = byteOffset + i;
            } else {
                position = byteOffset + bitLayout.length() / 8 - i - 1;
            }
            // Bounds are checked byte by byte, so with byte order 1 the lower positions may
            // already hold new bytes when this error returns.
            if (position >= data.length) {
                DebugLog.logErrorCaller("[OGSC]", "OGSCMemoryMapAnalyzer", logKind, new Object[]{"index error."});
                return BinaryUtils.createZeroFormat(12);
            }
            data[position] = b;
            clearValue = remaining;
        }
        return result;
    }

    // True only for an existing entry whose userID is present and not -1; a stored -1 counts as no
    // user.
    public boolean hasUserId(final int index) {
        final Bundle vitalInfo = this.vitalData.getBundle(String.format(Locale.US, "vitalDataIndex%d", new Object[]{(long) index}));
        return vitalInfo != null && vitalInfo.getInt("userID", -1) != -1;
    }

    public int getByteOrder() {
        return this.config.getInt("byteOrder", 0);
    }

    // Returns index itself for an entry with a userID, otherwise that entry's dependentID, or -1
    // when the entry or its dependentID is missing.
    public int resolveBaseIndex(final int index) {
        if (this.hasUserId(index)) {
            return index;
        }
        final Bundle vitalInfo = this.vitalData.getBundle(String.format(Locale.US, "vitalDataIndex%d", new Object[]{(long) index}));
        if (vitalInfo == null) {
            return -1;
        }
        return vitalInfo.getInt("dependentID", -1);
    }

    // Reads the base index's pointer field, adds its correction setting, wraps the sum into the
    // [min, max] ring and scales it to this index's record numbering. A missing correction key
    // reads as -1 and so subtracts one. A negative sum with the pointer flag clear, checked on
    // this index rather than its base, returns -1.
    public int getLatestPointer(final int index, final byte[] data) {
        final DebugLog.LogKind logKind = DebugLog.LogKind.M;
        final Bundle memoryMap = this.getMemoryMap();
        if (memoryMap == null) {
            DebugLog.logErrorCaller("[OGSC]", "OGSCMemoryMapAnalyzer", logKind, new Object[]{"memorymap error."});
            return -1;
        }
        final int resolveBaseIndex = this.resolveBaseIndex(index);
        final int ratio = this.getRatio(index);
        if (ratio <= 0) {
            DebugLog.logErrorCaller("[OGSC]", "OGSCMemoryMapAnalyzer", logKind, new Object[]{"getRatioOfVitalDataNum error: ", index});
            return -1;
        }
        final String bitLayoutKey = String.format(Locale.US, "index_%d_data_pointer_bit_layout", new Object[]{(long) resolveBaseIndex});
        final String bitLayout = memoryMap.getString(bitLayoutKey);
        if (bitLayout == null) {
            DebugLog.logErrorCaller("[OGSC]", "OGSCMemoryMapAnalyzer", logKind, new Object[]{"data pointer bit layout error: ", bitLayoutKey});
            return -1;
        }
        final int byteSize = bitLayout.length() / 8;
        final String byteOffsetKey = String.format(Locale.US, "index_%d_data_pointer_byte_offset_in_read", new Object[]{(long) resolveBaseIndex});
        final int byteOffset = this.readIntSetting(memoryMap, byteOffsetKey, -1);
        if (byteOffset < 0) {
            DebugLog.logErrorCaller("[OGSC]", "OGSCMemoryMapAnalyzer", logKind, new Object[]{"address error: ", byteOffsetKey});
            return -1;
        }
        final int mask = countBits(bitLayout, (byte)49);
        final int unsigned = this.readUnsigned(data, byteSize, byteOffset);
        if (unsigned < 0) {
            DebugLog.logErrorCaller("[OGSC]", "OGSCMemoryMapAnalyzer", logKind, new Object[]{"dataPointer error: ", byteOffset});
            return unsigned;
        }
        int pointer = this.readIntSetting(memoryMap, String.format(Locale.US, "index_%d_data_pointer_latest_pos_correction", new Object[]{(long) resolveBaseIndex}), -1) + (mask & unsigned);
        if (pointer < 0 && !this.isDataPointerFlagSet(index, data)) {
            return -1;
        }
        final String maxKey = String.format(Locale.US, "index_%d_data_pointer_max", new Object[]{(long) resolveBaseIndex});
        final int pointerMax = this.readIntSetting(memoryMap, maxKey, -1);
        if (pointerMax < 0) {
            DebugLog.logErrorCaller("[OGSC]", "OGSCMemoryMapAnalyzer", logKind, new Object[]{"data pointer max error: ", maxKey});
            return -1;
        }
        final String minKey = String.format(Locale.US, "index_%d_data_pointer_min", new Object[]{(long) resolveBaseIndex});
        final int pointerMin = this.readIntSetting(memoryMap, minKey, -1);
        if (pointerMin < 0) {
            DebugLog.logErrorCaller("[OGSC]", "OGSCMemoryMapAnalyzer", logKind, new Object[]{"data pointer min error: ", minKey});
            return -1;
        }
        // wrap the pointer into the ring buffer range [min, max]
        final int range = pointerMax - pointerMin + 1;
        // Example: min 0 and max 9 give range 10; a sum of -1 with the flag set wraps to 9, and
        // with ratio 2 the result is (9 + 1) × 2 - 1 = 19, the last record of that group, while a
        // sum of 12 wraps to 2 and gives 5.
        while (true) {
            if (pointer < pointerMin) {
                pointer += range;
                continue;
            }
            if (pointer <= pointerMax) {
                return (pointer + 1) * ratio - 1;
            }
            pointer -= range;
        }
    }

    /**
     * Builds a bit mask from a layout string: each character equal to {@code marker} sets its bit.
     */
    public final int countBits(final String layout, final byte marker) {
        // Layouts of 1 to 32 characters are accepted because the mask is an int; anything else
        // logs and returns 0. The first character becomes the highest bit, so an 8-character
        // layout marked at its first two positions gives 0xC0. Characters are matched through
        // their UTF-8 bytes by position, which lines up only while every character encodes as one
        // byte.
        final DebugLog.LogKind logKind = DebugLog.LogKind.M;
        if (1 > layout.length() || 32 < layout.length()) {
            DebugLog.logErrorCaller("[OGSC]", "OGSCMemoryMapAnalyzer", logKind, new Object[]{"illegal parameter"});
            return 0;
        }
        byte[] bytes = null;
        int mask;
        try {
            bytes = layout.getBytes("UTF-8");
            mask = 0;
        } catch (UnsupportedEncodingException ex) {
            BinaryUtils.logOgscDebug("OGSCMemoryMapAnalyzer", logKind, ex, ex.getMessage());
            mask = -1;
        }
        BinaryUtils.bytesToHex(bytes);
        for (int i = 0; i < layout.length(); ++i) {
            if (i > 0) {
                mask <<= 1;
            }
            int next;
            if (bytes[i] == marker) {
                next = mask + 1;
            } else {
                next = mask + 0;
            }
            mask = next;
        }
        return mask;
    }

    // Copies size bytes from offset, reverses them when byte order is 1 and size exceeds 1, then
    // combines them most significant first: bytes 0x12 0x34 give 0x1234, or 0x3412 with byte order
    // 1. Returns -1 for null data, a range past the end or a size of zero or less; with more than
    // four bytes only the last four after ordering survive the shifts.
    public final int readUnsigned(final byte[] data, final int size, final int offset) {
        final DebugLog.LogKind logKind = DebugLog.LogKind.M;
        if (data == null) {
            DebugLog.logErrorCaller("[OGSC]", "OGSCMemoryMapAnalyzer", logKind, new Object[]{"byteData is null."});
            return -1;
        }
        if (size + offset > data.length) {
            DebugLog.logErrorCaller("[OGSC]", "OGSCMemoryMapAnalyzer", logKind, new Object[]{"data size and address error."});
            return -1;
        }
        if (size <= 0) {
            DebugLog.logErrorCaller("[OGSC]", "OGSCMemoryMapAnalyzer", logKind, new Object[]{"data size error."});
            return -1;
        }
        byte[] part = new byte[size];
        System.arraycopy(data, offset, part, 0, size);
        if (this.getByteOrder() == 1 && size > 1) {
            part = BinaryUtils.reverseBytes(part);
        }
        final int length = part.length;
        int value = 0;
        int next;
        for (int i = 0; i < length; ++i, value = next) {
            next = (value << 8) + (part[i] & 0xFF);
        }
        return value;
    }

    // Reads with Bundle.getInt, so a value stored under another type such as a long reads as 0; a
    // null bundle or key, or a missing key, throws NumberFormatException, which callers wrap in
    // their own exception.
    public final long getLongValue(final Bundle bundle, final String key) {
        if (bundle != null && key != null && bundle.containsKey(key)) {
            return bundle.getInt(key);
        }
        throw new NumberFormatException("IllegalArgumentException");
    }

    // Data types 0, 2, 4 and 6 request signed extraction and every other type unsigned; the flag
    // reaches extractBits only in version 1, and decodeDate passes 3, so date fields are unsigned.
    public final long decodeValue(final Bundle decompositionInfo, final byte[] data, final int dataType) throws Exception {
        long value;
        if (dataType != 0 && 2 != dataType && 4 != dataType && 6 != dataType) {
            value = this.decomposeValue(decompositionInfo, data, 0, 0);
        } else {
            value = this.decomposeValue(decompositionInfo, data, 0, 1);
        }
        return value;
    }

    // Evaluates one value descriptor, checking in order for an "if" bundle, then (outside version
    // 1) "literal", then "variable", and otherwise reading a raw bit field from data. The result
    // then passes through version 1's "function" steps or the other versions' "calculate" list,
    // and outside version 1 through the descriptor's "convert" table keyed by the decimal value.
    // Every failure surfaces as a thrown Exception.
    public final long decomposeValue(final Bundle decompositionInfo, final byte[] data, final int baseOffset, final int signedFlag) throws Exception {
        final DebugLog.LogKind logKind = DebugLog.LogKind.M;
        if (decompositionInfo == null) {
            DebugLog.logErrorCaller("[OGSC]", "OGSCMemoryMapAnalyzer", logKind, new Object[]{"decompositionInfo is null."});
            throw new Exception("decompositionInfoException");
        }
        final Bundle ifMap = decompositionInfo.getBundle("if");
        long value;
        // The condition's leftValue and rightValue are decoded from offset 0 and compared with
        // relationalOperation, then the "true" or "false" descriptor is decoded the same way; a
        // missing branch reaches the null check above and throws. Exceptions other than
        // NumberFormatException pass through unchanged.
        if (ifMap != null) {
            try {
                final long leftValue = this.decomposeValue(ifMap.getBundle("leftValue"), data, 0, 0);
                final long rightValue = this.decomposeValue(ifMap.getBundle("rightValue"), data, 0, 0);
                value = this.decomposeValue(this.compareRelational(ifMap.getString("relationalOperation", (String)null), leftValue, rightValue).booleanValue()
                        ? ifMap.getBundle("true") : ifMap.getBundle("false"), data, 0, 0);
            } catch (NumberFormatException ex) {
                BinaryUtils.logOgscDebug("OGSCMemoryMapAnalyzer", logKind, ex, ex.getMessage());
                throw new Exception("ifMapException");
            }
        } else if (1 != this.formatVersion && decompositionInfo.containsKey("literal")) {
            try {
                // The literal must be stored as an int, since getLongValue reads it with getInt.
                value = this.getLongValue(decompositionInfo, "literal");
            } catch (NumberFormatException ex) {
                BinaryUtils.logOgscDebug("OGSCMemoryMapAnalyzer", logKind, ex, ex.getMessage());
                throw new Exception("literalException");
            }
        } else if (1 != this.formatVersion && decompositionInfo.containsKey("variable")) {
            final String variableName = decompositionInfo.getString("variable");
            try {
                value = this.getLongValue(this.variables, variableName);
            } catch (NumberFormatException ex) {
                BinaryUtils.logOgscDebug("OGSCMemoryMapAnalyzer", logKind, ex, ex.getMessage());
                throw new Exception("VariableException");
            }
        } else {
            // The field spans size bytes from addressOffset plus baseOffset; bitSize defaults to
            // the bits left above startBit, so size 2 with startBit 3 reads 13 bits.
            final int address = decompositionInfo.getInt("addressOffset", 0) + baseOffset;
            final int size = decompositionInfo.getInt("size", 1);
            final byte[] part = new byte[size];
            System.arraycopy(data, address, part, 0, size);
            final int startBit = decompositionInfo.getInt("startBit", 0);
            final int bitSize = decompositionInfo.getInt("bitSize", size * 8 - startBit);
            if (address < 0 || size < 0 || startBit < 0 || bitSize < 0) {
                DebugLog.logErrorCaller("[OGSC]", "OGSCMemoryMapAnalyzer", logKind, new Object[]{"address:", address, ",size:", size, ",startBit:", startBit, ",bitSize:", bitSize});
                throw new Exception("decompositionInfoException");
            }
            final int byteOrderSetting = decompositionInfo.getInt("byteOrder", -1);
            // A descriptor's own byteOrder overrides config. Version 1 takes signedness from the
            // caller's flag and other versions from the "signed" key, so the -1 flag passed by
            // applyCalculations, which runs only outside version 1, never reaches extractBits.
            final int byteOrder = byteOrderSetting == -1 ? this.getByteOrder() : byteOrderSetting;
            final int signed = 1 == this.formatVersion ? signedFlag : decompositionInfo.getInt("signed", 0);
            try {
                value = this.extractBits(part, startBit, bitSize, signed, byteOrder);
            } catch (Exception ex) {
                BinaryUtils.logOgscDebug("OGSCMemoryMapAnalyzer", logKind, ex, ex.getMessage());
                throw new Exception("getBitDataException");
            }
        }
        if (1 == this.formatVersion) {
            try {
                final Bundle function = decompositionInfo.getBundle("function");
                if (function != null) {
                    value = this.applyIndexedCalculations(function, data, value);
                }
            } catch (Exception ex) {
                BinaryUtils.logOgscDebug("OGSCMemoryMapAnalyzer", logKind, ex, ex.getMessage());
                throw new Exception("functionException");
            }
        } else {
            try {
                final ArrayList<Bundle> calculations = decompositionInfo.getParcelableArrayList("calculate");
                if (calculations != null) {
                    value = this.applyCalculations(calculations, data, value);
                }
            } catch (Exception ex) {
                BinaryUtils.logOgscDebug("OGSCMemoryMapAnalyzer", logKind, ex, ex.getMessage());
                throw new Exception("calculateException");
            }
        }
        if (1 != this.formatVersion) {
            // Outside version 1 the table is applied after the calculations; a hit that is not a
            // decimal number throws NumberFormatException.
            final Bundle convertMap = decompositionInfo.getBundle("convert");
            if (convertMap != null) {
                final String converted = convertMap.getString(String.valueOf(value));
                if (converted != null) {
                    value = Long.parseLong(converted);
                }
            }
        }
        return value;
    }

    // Applies steps "calculate0", "calculate1" and so on until the first missing number, each
    // combining the running value with a right operand by operation 0 add, 1 subtract, 2 multiply,
    // 3 divide or 4 remainder. Example: 250 with calculate0 {operation 3, value 10} and calculate1
    // {operation 0, value 5} gives 30. Long arithmetic wraps silently on overflow.
    public final long applyIndexedCalculations(final Bundle function, final byte[] data, long value) throws Exception {
        final DebugLog.LogKind logKind = DebugLog.LogKind.M;

        for (int i = 0; ; ++i) {
            final Bundle calculate = function.getBundle("calculate" + String.valueOf(i));

            if (calculate == null) {
                break;
            }

            final int operation = calculate.getInt("operation", -1);

            if (operation < 0) {
                DebugLog.logErrorCaller("[OGSC]", "OGSCMemoryMapAnalyzer", logKind, new Object[]{"get operation error."});

                throw new Exception("getOperationException");
            }

            final Bundle rightValueMap = calculate.getBundle("rightValue");
            long rightValue;

            // A nested rightValue descriptor is decoded from the same data with its own dataType,
            // defaulting to 4; otherwise the int "value" is used, where Integer.MIN_VALUE marks it
            // as missing and so cannot serve as an operand.
            if (rightValueMap != null) {
                final int dataType = rightValueMap.getInt("dataType", 4);
                rightValue = this.decodeValue(rightValueMap.getBundle("value"), data, dataType);
            } else {
                rightValue = calculate.getInt("value", Integer.MIN_VALUE);

                if (rightValue == -2147483648L) {
                    DebugLog.logErrorCaller("[OGSC]", "OGSCMemoryMapAnalyzer", logKind, new Object[]{"get rightValue error."});

                    throw new Exception("getRightValueException");
                }
            }

            switch (operation) {
                case 0: {
                    value += rightValue;
                    break;
                }

                case 1: {
                    value -= rightValue;
                    break;
                }

                case 2: {
                    value *= rightValue;
                    break;
                }

                case 3: {
                    // A zero divisor skips this step and leaves the value as it was, whereas
                    // applyCalculations throws on one.
                    if (rightValue == 0L) {
                        continue;
                    }

                    value /= rightValue;
                    break;
                }

                case 4: {
                    value %= rightValue;
                    break;
                }

                default: {
                    DebugLog.logErrorCaller("[OGSC]", "OGSCMemoryMapAnalyzer", logKind, new Object[]{"get rightValue error."});

                    throw new Exception("getRightValueException");
                }
            }
        }

        return value;
    }

    // List form used outside version 1: every entry needs an operation and a rightValue
    // descriptor, decoded by decomposeValue against the same data, and the operations apply in
    // list order with the same codes 0 to 4. Example: 7 with [{operation 2, rightValue literal 3},
    // {operation 1, rightValue literal 1}] gives 20. A null entry, a missing field, a zero divisor
    // or an unknown operation throws.
    public final long applyCalculations(final ArrayList<Bundle> list, final byte[] data, long value) throws Exception {
        final DebugLog.LogKind logKind = DebugLog.LogKind.M;
        final Iterator<Bundle> iterator = list.iterator();
        while (iterator.hasNext()) {
            final Bundle calculateMap = iterator.next();
            if (calculateMap == null) {
                DebugLog.logErrorCaller("[OGSC]", "OGSCMemoryMapAnalyzer", logKind, new Object[]{"calculateMap is null."});
                throw new Exception("illegalArgumentException");
            }
            final int operation = calculateMap.getInt("operation", -1);
            if (operation < 0) {
                DebugLog.logErrorCaller("[OGSC]", "OGSCMemoryMapAnalyzer", logKind, new Object[]{"operation is null."});
                throw new Exception("getOperationException");
            }
            final Bundle rightValueMap = calculateMap.getBundle("rightValue");
            if (rightValueMap == null) {
                DebugLog.logErrorCaller("[OGSC]", "OGSCMemoryMapAnalyzer", logKind, new Object[]{"rightValueMap is null."});
                throw new Exception("getRightValueException");
            }
            final long decomposeValue = this.decomposeValue(rightValueMap, data, 0, -1);
            switch (operation) {
                case 0:
                    value += decomposeValue;
                    continue;
                case 1:
                    value -= decomposeValue;
                    continue;
                case 2:
                    value *= decomposeValue;
                    continue;
                case 3: {
                    if (decomposeValue == 0L) {
                        DebugLog.logErrorCaller("[OGSC]", "OGSCMemoryMapAnalyzer", logKind, new Object[]{"get rightValue is illegal"});
                        throw new Exception("getRightValueException");
                    }
                    value /= decomposeValue;
                    continue;
                }
                case 4:
                    value %= decomposeValue;
                    continue;
                default:
                    DebugLog.logErrorCaller("[OGSC]", "OGSCMemoryMapAnalyzer", logKind, new Object[]{"get rightValue error."});
                    throw new Exception("getRightValueException");
            }
        }
        return value;
    }

    // Bit 0 is the lowest bit of the last byte after the optional reversal, and the field covers
    // bitSize bits upward from startBit. For bytes 0xAB 0xCD, startBit 4 and bitSize 8 read 0xBC,
    // which is 188 unsigned or -68 signed. A bitSize of zero or less, or above 64, logs and
    // returns 0.
    public final long extractBits(final byte[] data, final int startBit, final int bitSize, final int signed, final int byteOrder) {
        final DebugLog.LogKind logKind = DebugLog.LogKind.M;
        byte[] ordered = data;
        if (byteOrder == 1) {
            ordered = data;
            if (data.length > 1) {
                ordered = BinaryUtils.reverseBytes(data);
            }
        }
        if (bitSize <= 0) {
            DebugLog.logErrorCaller("[OGSC]", "OGSCMemoryMapAnalyzer", logKind, new Object[]{"illegal argument"});
            return 0L;
        }
        if (bitSize > 64) {
            DebugLog.logErrorCaller("[OGSC]", "OGSCMemoryMapAnalyzer", logKind, new Object[]{"bit size error."});
            return 0L;
        }
        final int firstBit = ordered.length * 8 - startBit - bitSize;
        int i = firstBit;
        long bits = 0L;
        // Walks from the field's highest bit to its lowest, numbering positions from the most
        // significant bit of the first byte, and appends each bit to bits.
        while (i < ordered.length * 8 - startBit) {
            bits = (bits << 1 | ((ordered[i / 8] & 1 << 7 - i % 8) >> 7 - i % 8));
            ++i;
        }
        long mask = 0L;
        // Builds bitSize low one-bits; a bitSize of 64 sets all of them.
        for (int j = 0; j < bitSize; ++j) {
            mask |= 1L << j;
        }
        final long masked = bits & mask;
        long result;
        // A signed field whose top bit is set is sign-extended by setting every bit above it.
        if (signed == 1 && (masked >> bitSize - 1 & 0x1L) != 0x0L) {
            result = (masked | ~mask);
        }
        else {
            result = masked;
        }
        return result;
    }

    // Decodes every user in userMaps, from "user0" up to the first missing number, into a bundle
    // keyed "0", "1" and so on; each holds per-setting bundles with "data", "exponent" and "unit"
    // under lower-case keys, the same nested shape encodeSettings reads from deviceSettings.
    // Returns an empty bundle for null or empty data.
    public Bundle parseUserMaps(final byte[] data) {
        final DebugLog.LogKind logKind = DebugLog.LogKind.M;
        final Bundle result = new Bundle();
        if (data == null || data.length == 0) {
            DebugLog.logErrorCaller("[OGSC]", "OGSCMemoryMapAnalyzer", logKind, new Object[]{"byteData is null."});
            return result;
        }
        for (int i = 0; ; ++i) {
            final String userIndex = String.valueOf(i);
            final Bundle userMap = this.userMaps.getBundle(String.format(Locale.US, "user%s", new Object[]{userIndex}));
            if (userMap == null) {
                return result;
            }
            Bundle userSettings = new Bundle();
            final Iterator<String> iterator = userMap.keySet().iterator();
            // Stays 0 when no setting of this user carries a defaultCheck.
            int defaultState = 0;
            while (true) {
                if (!iterator.hasNext()) {
                    // Reached only after every setting succeeded; the summary entry keyed "100f"
                    // records defaultState as decimal text with exponent 0 and unit 0.
                    final Bundle defaultCheckInfo = new Bundle();
                    defaultCheckInfo.putString("data", String.valueOf(defaultState));
                    defaultCheckInfo.putInt("exponent", 0);
                    defaultCheckInfo.putInt("unit", 0);
                    userSettings.putBundle("100f", defaultCheckInfo);
                    break;
                }
                final String key = iterator.next();
                final Bundle settingInfo = userMap.getBundle(key);
                if (settingInfo == null) {
                    DebugLog.logErrorCaller("[OGSC]", "OGSCMemoryMapAnalyzer", logKind, new Object[]{"settingInfoMap is null."});
                    // A failing setting discards this user entirely by nulling userSettings; the
                    // loop still goes on to the next user.
                    userSettings = null;
                    break;
                }
                int dataType;
                int valueType;
                if (1 == this.formatVersion) {
                    dataType = settingInfo.getInt("dataType", 4);
                    if (10 == dataType) {
                        valueType = 1;
                    }
                    else {
                        valueType = 0;
                    }
                }
                else {
                    // Outside version 1 dataType is fixed at 4; its signed flag is ignored there
                    // because decomposeValue reads the "signed" key instead.
                    dataType = 4;
                    valueType = settingInfo.getInt("valueType", 0);
                }
                final Bundle valueMap = settingInfo.getBundle("value");
                if (valueMap == null) {
                    DebugLog.logErrorCaller("[OGSC]", "OGSCMemoryMapAnalyzer", logKind, new Object[]{"valueMap is null."});
                    userSettings = null;
                    break;
                }
                long value;
                if (valueType == 0) {
                    try {
                        value = this.decodeValue(valueMap, data, dataType);
                    }
                    catch (Exception ex) {
                        BinaryUtils.logOgscDebug("OGSCMemoryMapAnalyzer", logKind, ex, ex.getMessage());
                        userSettings = null;
                        break;
                    }
                }
                else {
                    final Date date = this.decodeDate(valueMap, data);
                    if (date != null) {
                        value = Long.parseLong(this.formatDate(date));
                    }
                    else {
                        value = 0L;
                    }
                }
                long converted = value;
                if (1 == this.formatVersion) {
                    final Bundle convertMap = settingInfo.getBundle("convert");
                    converted = value;
                    if (convertMap != null) {
                        final String string = convertMap.getString(String.valueOf(value));
                        converted = value;
                        if (string != null) {
                            converted = Long.parseLong(string);
                        }
                    }
                }
                int exponent;
                if (1 == this.formatVersion) {
                    exponent = settingInfo.getInt("index", 0);
                }
                else {
                    exponent = settingInfo.getInt("exponent", 0);
                }
                final String unitText = settingInfo.getString("unit", "0000");
                int unit;
                try {
                    unit = Integer.parseInt(unitText, 16);
                }
                catch (NumberFormatException ex) {
                    BinaryUtils.logOgscDebug("OGSCMemoryMapAnalyzer", logKind, ex, ex.getMessage());
                    userSettings = null;
                    break;
                }
                String dataText;
                // Type 0 stores decimal text; other types store lower-case hexadecimal, so 255
                // becomes "ff" and a negative value becomes sixteen hex digits of its two's
                // complement.
                if (settingInfo.getInt("type", 0) == 0) {
                    dataText = String.valueOf(converted);
                }
                else {
                    dataText = String.format(Locale.US, "%x", new Object[]{converted});
                }
                final Bundle setting = new Bundle();
                setting.putString("data", dataText);
                setting.putInt("exponent", exponent);
                setting.putInt("unit", unit);
                long defaultCheck = -1L;
                if (settingInfo.containsKey("defaultCheck")) {
                    // defaultCheck may be stored under any type; its text is parsed as a decimal
                    // long, and a negative value turns the check off for that setting.
                    defaultCheck = Long.parseLong(settingInfo.get("defaultCheck").toString());
                }
                // 1: all checked values equal their defaults so far, 2: at least one differs
                if (defaultCheck >= 0L && defaultState != 2) {
                    // Example: with two checked settings, a first match sets 1 and a later
                    // mismatch sets 2, after which no further setting is compared.
                    if (converted == defaultCheck) {
                        defaultState = 1;
                    }
                    else {
                        defaultState = 2;
                    }
                }
                userSettings.putBundle(key.toLowerCase(), setting);
            }
            if (userSettings != null) {
                result.putBundle(userIndex, userSettings);
            }
        }
    }

    // Supports the six operators ==, !=, <, <=, > and >= as exact strings; null or any other text
    // logs and throws, which fails the enclosing "if" descriptor.
    public final Boolean compareRelational(final String operation, final long left, final long right) throws Exception {
        final DebugLog.LogKind logKind = DebugLog.LogKind.M;
        if (operation != null) {
            if (operation.equals("==")) {
                return left == right;
            }
            if (operation.equals("!=")) {
                return left != right;
            }
            if (operation.equals("<")) {
                return left < right;
            }
            if (operation.equals("<=")) {
                return left <= right;
            }
            if (operation.equals(">")) {
                return left > right;
            }
            if (operation.equals(">=")) {
                return left >= right;
            }
            DebugLog.logErrorCaller("[OGSC]", "OGSCMemoryMapAnalyzer", logKind, new Object[]{"relationalOperation is outside the definition"});
            throw new Exception("relationalOperationInfoException");
        } else {
            DebugLog.logErrorCaller("[OGSC]", "OGSCMemoryMapAnalyzer", logKind, new Object[]{"operationStr is null."});
            throw new Exception("relationalOperationInfoException");
        }
    }

    // Renders local time as 14 digits from year to second with a 24-hour HH field, the text that
    // decodeMeasurement and parseUserMaps parse into a long.
    public final String formatDate(final Date date) {
        if (date == null) {
            return null;
        }
        return new SimpleDateFormat("yyyyMMddHHmmss", Locale.US).format(date);
    }

    // Year, month and day descriptors are required, while hour, minute and second default to 0
    // when absent. Every field decodes unsigned, and any decode failure or missing required field
    // returns null.
    public final Date decodeDate(final Bundle valueMap, final byte[] data) {
        final DebugLog.LogKind logKind = DebugLog.LogKind.M;
        final Bundle yearMap = valueMap.getBundle("year");
        if (yearMap == null) {
            DebugLog.logErrorCaller("[OGSC]", "OGSCMemoryMapAnalyzer", logKind, new Object[]{"yearMap is null."});
            return null;
        }
        long year;
        try {
            year = this.decodeValue(yearMap, data, 3);
        } catch (Exception ex) {
            BinaryUtils.logOgscDebug("OGSCMemoryMapAnalyzer", logKind, ex, ex.getMessage());
            return null;
        }
        final Bundle monthMap = valueMap.getBundle("month");
        if (monthMap == null) {
            DebugLog.logErrorCaller("[OGSC]", "OGSCMemoryMapAnalyzer", logKind, new Object[]{"monthMap is null."});
            return null;
        }
        long month;
        try {
            month = this.decodeValue(monthMap, data, 3);
        } catch (Exception ex) {
            BinaryUtils.logOgscDebug("OGSCMemoryMapAnalyzer", logKind, ex, ex.getMessage());
            return null;
        }
        final Bundle dayMap = valueMap.getBundle("day");
        if (dayMap == null) {
            DebugLog.logErrorCaller("[OGSC]", "OGSCMemoryMapAnalyzer", logKind, new Object[]{"dayMap is null."});
            return null;
        }
        long day;
        try {
            day = this.decodeValue(dayMap, data, 3);
        } catch (Exception ex) {
            BinaryUtils.logOgscDebug("OGSCMemoryMapAnalyzer", logKind, ex, ex.getMessage());
            return null;
        }
        final Bundle hourMap = valueMap.getBundle("hour");
        long hour = 0L;
        if (hourMap != null) {
            try {
                hour = this.decodeValue(hourMap, data, 3);
            } catch (Exception ex) {
                BinaryUtils.logOgscDebug("OGSCMemoryMapAnalyzer", logKind, ex, ex.getMessage());
                return null;
            }
        }
        final Bundle minuteMap = valueMap.getBundle("minute");
        long minute = 0L;
        if (minuteMap != null) {
            try {
                minute = this.decodeValue(minuteMap, data, 3);
            } catch (Exception ex) {
                BinaryUtils.logOgscDebug("OGSCMemoryMapAnalyzer", logKind, ex, ex.getMessage());
                return null;
            }
        }
        final Bundle secondMap = valueMap.getBundle("second");
        long second = 0L;
        if (secondMap != null) {
            try {
                second = this.decodeValue(secondMap, data, 3);
            } catch (Exception ex) {
                BinaryUtils.logOgscDebug("OGSCMemoryMapAnalyzer", logKind, ex, ex.getMessage());
                return null;
            }
        }
        // Each field is bounded on its own, so day 31 passes for every month; the deprecated Date
        // constructor then rolls an overflow such as day 31 of a 30-day month into the next month,
        // in local time.
        if (year < 1900L || month < 1L || 12L < month || day < 1L || 31L < day || hour < 0L || 23L < hour || minute < 0L || 59L < minute || second < 0L || 59L < second) {
            DebugLog.logErrorCaller("[OGSC]", "OGSCMemoryMapAnalyzer", logKind, new Object[]{"date range error ", year, "/", month, "/", day, " ", hour, ":", minute, ":", second});
            return null;
        }
        return new Date((int)year - 1900, (int)month - 1, (int)day, (int)hour, (int)minute, (int)second);
    }

    // Parses year-to-second text, as encodeSettings builds it from a value's decimal digits; the
    // kk hour field counts 1 to 24. A ParseException is logged as a warning and gives null.
    public final Date parseDate(final String s) {
        if (s == null) {
            return null;
        }
        final SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyyMMddkkmmss", Locale.US);
        final String formatText = "SimpleDateFormat: " + simpleDateFormat;

        Date parse = null;
        try {
            parse = simpleDateFormat.parse(s);
        } catch (final ParseException ex) {
            DebugLog.logWarnCaller("[OGSC]", "OGSCMemoryMapAnalyzer", DebugLog.LogKind.M, new Object[]{ex.getMessage()});
        }

        return parse;
    }

    // Transforms value by calculations, resolution rounding, convert table and range handling,
    // then splices its low bitSize bits into the field at addressOffset words, writing into
    // byteData in place on success. Word size defaults to 2 bytes when the map lacks
    // "word_size_in_bytes", and a negative addressOffset writes from byte 0: offset 5 with 2-byte
    // words starts at byte 10.
    public final ErrorInfo writeValue(long value, final Bundle valueInfo, final byte[] byteData) {
        final DebugLog.LogKind logKind = DebugLog.LogKind.M;
        final ErrorInfo result = BinaryUtils.createZeroFormat(0);
        final int length = byteData.length;
        final byte[] work = new byte[length];
        System.arraycopy(byteData, 0, work, 0, byteData.length);
        final Bundle memoryMap = this.getMemoryMap();
        if (memoryMap == null) {
            DebugLog.logErrorCaller("[OGSC]", "OGSCMemoryMapAnalyzer", logKind, new Object[]{"memoryMap is null."});
            return BinaryUtils.createZeroFormat(15);
        }
        final int addressOffset = valueInfo.getInt("addressOffset", 0);
        int byteOffset;
        if (addressOffset >= 0) {
            byteOffset = readIntSetting(memoryMap, "word_size_in_bytes", 2) * addressOffset;
        } else {
            byteOffset = 0;
        }
        final int size = valueInfo.getInt("size", 1);
        final int startBit = valueInfo.getInt("startBit", 0);
        final int bitSize = valueInfo.getInt("bitSize", size * 8 - startBit);
        if (1 == this.formatVersion) {
            final Bundle function = valueInfo.getBundle("function");
            if (function != null) {
                try {
                    // Operand descriptors in the calculation steps are read from byteData as it
                    // was on entry.
                    value = this.applyIndexedCalculations(function, byteData, value);
                } catch (Exception ex) {
                    BinaryUtils.logOgscDebug("OGSCMemoryMapAnalyzer", logKind, ex, ex.getMessage());
                    return BinaryUtils.createZeroFormat(12);
                }
            }
        } else {
            final ArrayList<Bundle> calculations = valueInfo.getParcelableArrayList("calculate");
            if (calculations != null) {
                try {
                    value = this.applyCalculations(calculations, byteData, value);
                } catch (Exception ex) {
                    BinaryUtils.logOgscDebug("OGSCMemoryMapAnalyzer", logKind, ex, ex.getMessage());
                    return BinaryUtils.createZeroFormat(12);
                }
            }
        }
        final int resolution = valueInfo.getInt("resolution", -1);
        if (resolution > 0) {
            // round to the nearest multiple of the resolution
            final long step = resolution;
            final double stepValue = step;
            // With resolution 5, value 12 gives (2.5 + 12) / 5 = 2.9, truncated to 2, so 10 is
            // written, while 13 gives 3.1, then 3 and 15.
            value = (long) ((stepValue / 2.0 + value) / stepValue) * step;
        }
        if (1 != this.formatVersion) {
            final Bundle convertMap = valueInfo.getBundle("convert");
            if (convertMap != null) {
                final String converted = convertMap.getString(String.valueOf(value));
                if (converted != null) {
                    value = Long.parseLong(converted);
                }
            }
        }
        // minValue and maxValue may be stored under any type and are parsed from their text;
        // absent bounds default to the full long range.
        final int outOfRangeAct = valueInfo.getInt("outOfRangeAct", 0);
        long minValue;
        if (valueInfo.containsKey("minValue")) {
            minValue = Long.valueOf(valueInfo.get("minValue").toString());
        } else {
            minValue = Long.MIN_VALUE;
        }
        long maxValue;
        if (valueInfo.containsKey("maxValue")) {
            maxValue = Long.valueOf(valueInfo.get("maxValue").toString());
        } else {
            maxValue = Long.MAX_VALUE;
        }
        long clamped;
        if (value < minValue) {
            clamped = minValue;
        } else if (value > maxValue) {
            clamped = maxValue;
        } else {
            // Long.MIN_VALUE here marks a value inside the range, which is then written unchanged.
            clamped = Long.MIN_VALUE;
        }
        long target = clamped;
        if (clamped != Long.MIN_VALUE) {
            // For an out-of-range value, action 0 writes the nearer bound (120 with max 100 writes
            // 100), 1 writes defaultValue and fails when it is absent, 2 writes nothing but
            // reports success, 3 returns code 11, and any other action returns code 12.
            switch (outOfRangeAct) {
                case 0: {
                    break;
                }
                case 1: {
                    if (!valueInfo.containsKey("defaultValue")) {
                        DebugLog.logErrorCaller("[OGSC]", "OGSCMemoryMapAnalyzer", logKind, new Object[]{"defaultValue is illegal"});
                        return BinaryUtils.createZeroFormat(15);
                    }
                    target = Long.parseLong(valueInfo.get("defaultValue").toString());
                    break;
                }
                case 2: {
                    return result;
                }
                case 3: {
                    DebugLog.logErrorCaller("[OGSC]", "OGSCMemoryMapAnalyzer", logKind, new Object[]{"NoChangeValueNG"});
                    return BinaryUtils.createZeroFormat(11);
                }
                default: {
                    DebugLog.logErrorCaller("[OGSC]", "OGSCMemoryMapAnalyzer", logKind, new Object[]{"outOfRangeAct error."});
                    return BinaryUtils.createZeroFormat(12);
                }
            }
        } else {
            target = value;
        }
        // The field must lie inside byteData; otherwise error 12 is returned and nothing changes.
        if (length < byteOffset + size) {
            DebugLog.logErrorCaller("[OGSC]", "OGSCMemoryMapAnalyzer", logKind, new Object[]{"set byteOffset size error."});
            return BinaryUtils.createZeroFormat(12);
        }
        final byte[] current = new byte[size];
        System.arraycopy(work, byteOffset, current, 0, size);
        int byteOrder = valueInfo.getInt("byteOrder", -1);
        if (byteOrder == -1) {
            byteOrder = this.getByteOrder();
        }
        byte[] ordered = current;
        if (1 == byteOrder) {
            ordered = current;
            if (size > 1) {
                ordered = BinaryUtils.reverseBytes(current);
            }
        }
        String hex;
        try {
            hex = BinaryUtils.bytesToHex(ordered);
        } catch (Exception ex) {
            BinaryUtils.logOgscDebug("OGSCMemoryMapAnalyzer", logKind, ex, ex.getMessage());
            return BinaryUtils.createZeroFormat(13);
        }
        // Both the current bytes and the target, formatted as 16 hex digits, become bit strings,
        // and the target's low bitSize bits replace the field's bits counted from startBit at the
        // right. With current byte 0xAB, startBit 2, bitSize 3 and target 5, bits 10101011 become
        // 10110111, i.e. 0xB7. A negative target contributes its two's-complement low bits, so -1
        // in 4 bits writes 1111.
        final String binary = this.hexToBinary(hex);
        final String valueBinary = this.hexToBinary(String.format(Locale.US, "%016x", new Object[]{target}));
        final String valueBits = valueBinary.substring(valueBinary.length() - bitSize);
        final int replaceStart = binary.length() - (startBit + bitSize);
        // A field reaching past the selected bytes, where startBit plus bitSize exceeds size × 8,
        // leaves replaceStart negative and returns error 12.
        if (replaceStart >= 0 && replaceStart + bitSize <= binary.length()) {
            final String replaced = new StringBuilder(binary).replace(replaceStart, replaceStart + bitSize, valueBits).toString();
            String newHex;
            if (replaced != null && replaced.length() >= 1) {
                String hexBuilder = new String("");
                // Rebuilds hex one nibble at a time; the length stays a multiple of four because
                // the replacement keeps the string length.
                for (int i = 0; i < replaced.length() / 4; ++i) {
                    final String nibble = replaced.substring(i * 4, i * 4 + 4);
                    if (nibble.compareTo("0000") == 0) {
                        hexBuilder = hexBuilder + "0";
                    } else if (nibble.compareTo("0001") == 0) {
                        hexBuilder += "1";
                    } else if (nibble.compareTo("0010") == 0) {
                        hexBuilder += "2";
                    } else if (nibble.compareTo("0011") == 0) {
                        hexBuilder += "3";
                    } else if (nibble.compareTo("0100") == 0) {
                        hexBuilder += "4";
                    } else if (nibble.compareTo("0101") == 0) {
                        hexBuilder += "5";
                    } else if (nibble.compareTo("0110") == 0) {
                        hexBuilder += "6";
                    } else if (nibble.compareTo("0111") == 0) {
                        hexBuilder += "7";
                    } else if (nibble.compareTo("1000") == 0) {
                        hexBuilder += "8";
                    } else if (nibble.compareTo("1001") == 0) {
                        hexBuilder += "9";
                    } else if (nibble.compareTo("1010") == 0) {
                        hexBuilder += "a";
                    } else if (nibble.compareTo("1011") == 0) {
                        hexBuilder += "b";
                    } else if (nibble.compareTo("1100") == 0) {
                        hexBuilder += "c";
                    } else if (nibble.compareTo("1101") == 0) {
                        hexBuilder += "d";
                    } else if (nibble.compareTo("1110") == 0) {
                        hexBuilder += "e";
                    } else {
                        if (nibble.compareTo("1111") != 0) {
                            DebugLog.logErrorCaller("[OGSC]", "OGSCMemoryMapAnalyzer", logKind, new Object[]{"string error."});
                            newHex = "";
                            byte[] newBytes = BinaryUtils.hexToBytes(newHex);
                            if (1 == byteOrder && newBytes.length > 1) {
                                newBytes = BinaryUtils.reverseBytes(newBytes);
                            }
                            final byte[] newBytesCopy = new byte[newBytes.length];
                            System.arraycopy(newBytes, 0, newBytesCopy, 0, newBytes.length);
                            System.arraycopy(newBytesCopy, 0, work, byteOffset, size);
                            System.arraycopy(work, 0, byteData, 0, byteData.length);
                            return result;
                        }
                        hexBuilder += "f";
                    }
                }
                newHex = hexBuilder;
            } else {
                newHex = "";
            }
            // For byte order 1 the new bytes are reversed back to their stored order, then size
            // bytes go into work and all of work into byteData.
            byte[] newBytes = BinaryUtils.hexToBytes(newHex);
            if (1 == byteOrder && newBytes.length > 1) {
                newBytes = BinaryUtils.reverseBytes(newBytes);
            }
            final byte[] newBytesCopy = new byte[newBytes.length];
            System.arraycopy(newBytes, 0, newBytesCopy, 0, newBytes.length);
            System.arraycopy(newBytesCopy, 0, work, byteOffset, size);
            System.arraycopy(work, 0, byteData, 0, byteData.length);
            return result;
        }
        DebugLog.logErrorCaller("[OGSC]", "OGSCMemoryMapAnalyzer", logKind, new Object[]{"set bit error."});
        return BinaryUtils.createZeroFormat(12);
    }

    // A layout containing "E" demands an even count of set bits, and one containing "O" but no "E"
    // an odd count; the bits counted are the lowest layout-length bits of the value read. Nothing
    // is returned: a mismatch only increments errorCount, and a missing rule or unreadable field
    // changes nothing. Example: the even rule with value 0b1011 sees three set bits and counts one
    // error.
    public final void checkParity(final String layout, final int offset, final byte[] data) {
        final DebugLog.LogKind logKind = DebugLog.LogKind.M;
        int parityRule;
        if (-1 != layout.indexOf("E")) {
            parityRule = 1;
        } else if (-1 != layout.indexOf("O")) {
            parityRule = 0;
        } else {
            DebugLog.logErrorCaller("[OGSC]", "OGSCMemoryMapAnalyzer", logKind, new Object[]{"there is no parity check setting error."});
            parityRule = -1;
        }
        if (parityRule == -1) {
            DebugLog.logErrorCaller("[OGSC]", "OGSCMemoryMapAnalyzer", logKind, new Object[]{"no parity rule error: ", parityRule});
            return;
        }
        int unsigned = this.readUnsigned(data, layout.length() / 8, offset);
        if (unsigned < 0) {
            DebugLog.logErrorCaller("[OGSC]", "OGSCMemoryMapAnalyzer", logKind, new Object[]{"dataPointer error: ", unsigned});
            return;
        }
        int setBits = 0;
        for (int i = 0; i < layout.length(); ++i) {
            int count = setBits;
            if ((unsigned & 0x1) == 0x1) {
                count = setBits + 1;
            }
            unsigned >>= 1;
            setBits = count;
        }
        int isEven = 1;
        if (setBits % 2 != 0) {
            isEven = 0;
        }
        // Passes only for rule 0 with an odd count or rule 1 with an even count; every other
        // combination counts an error.
        if ((parityRule != 0 || isEven != 0) && (parityRule != 1 || isEven != 1)) {
            ++this.errorCount;
        }
    }

    // For each equal-size block, the last byte must equal the low 8 bits of buffer bytes 7 to 10
    // XORed together and with the complement of the block's second-to-last byte. Example: if those
    // buffer bytes XOR to 0x0F and the second-to-last byte is 0x5A, its complement 0xA5 gives
    // 0xAA, which the last byte must match. Stops at the first failing block; data shorter than
    // three bytes or not divisible by blockCount returns false.
    public boolean verifyFrameChecksums(final byte[] data, final int blockCount) {
        if (data == null || data.length < 3 || data.length % blockCount != 0) {
            DebugLog.logErrorCaller("[OGSC]", "OGSCMemoryMapAnalyzer", DebugLog.LogKind.M, new Object[]{"illegal argument"});
            return false;
        }
        final short[] key = new short[this.buffer.length];
        for (int i = 0; i < this.buffer.length; ++i) {
            key[i] = (short)(this.buffer[i] & 0xFF);
        }
        final int blockSize = data.length / blockCount;
        final short[] block = new short[blockSize];
        boolean valid = false;
        for (int j = 0; j < blockCount; ++j) {
            for (int k = 0; k < blockSize; ++k) {
                block[k] = (short)(data[j * blockSize + k] & 0xFF);
            }
            valid = ((key[7] ^ key[8] ^ key[9] ^ key[10] ^ ~block[blockSize - 2]) & 0xFF) == (0xFF & block[blockSize - 1]);
            if (!valid) {
                break;
            }
        }
        return valid;
    }

    // Returns 1 for an index that is its own base; otherwise the slot count (data_pointer_max plus
    // 1) of this index over that of its base, which must divide evenly: base max 9 and index max
    // 29 give 30 / 10 = 3. A missing max reads as -1, gives 0 slots and returns -1.
    public int getRatio(final int index) {
        final DebugLog.LogKind logKind = DebugLog.LogKind.M;
        final int resolveBaseIndex = this.resolveBaseIndex(index);
        if (resolveBaseIndex == index) {
            return 1;
        }
        final Bundle memoryMap = this.getMemoryMap();
        if (memoryMap == null) {
            DebugLog.logWarnCaller("[OGSC]", "OGSCMemoryMapAnalyzer", logKind, new Object[]{"memoryMap is null."});
            return -1;
        }
        final int baseBlockSize = this.readIntSetting(memoryMap, String.format(Locale.US, "index_%d_data_pointer_max", new Object[]{(long) resolveBaseIndex}), -1) + 1;
        final int blockSize = this.readIntSetting(memoryMap, String.format(Locale.US, "index_%d_data_pointer_max", new Object[]{(long) index}), -1) + 1;
        if (baseBlockSize <= 0 || blockSize <= 0 || blockSize % baseBlockSize != 0) {
            DebugLog.logWarnCaller("[OGSC]", "OGSCMemoryMapAnalyzer", logKind, new Object[]{"block size is illegal(", baseBlockSize, ", ", blockSize, ")"});
            return -1;
        }
        return blockSize / baseBlockSize;
    }

    // A vital data index whose records come in groups (ratio above 1) is divided over several
    // records.
    public boolean isDividedBlock(final int index) {
        return this.getRatio(index) > 1;
    }

    // The format must hold one %d; numbers 1, 2, 3 and up are substituted until readIntSetting
    // returns -1, so keys for 1 to 3 present and 4 missing returns 3. A stored -1 or non-numeric
    // value also ends the count.
    public final int countIndexes(final String format) {
        final Bundle memoryMap = this.getMemoryMap();
        if (memoryMap == null) {
            DebugLog.logErrorCaller("[OGSC]", "OGSCMemoryMapAnalyzer", DebugLog.LogKind.M, new Object[]{"memorymap error."});
            return 0;
        }
        int count = 0;
        while (true) {
            final Locale us = Locale.US;
            ++count;
            if (this.readIntSetting(memoryMap, String.format(us, format, new Object[]{(long) count}), -1) == -1) {
                break;
            }
        }
        return count - 1;
    }

    // Null when the root lacks "memory_map"; every caller in this class checks for that before
    // reading settings.
    public final Bundle getMemoryMap() {
        return this.memoryMapRoot.getBundle("memory_map");
    }

    // Reads the same pointer field as getLatestPointer, but keyed by the given index rather than
    // its base, masks it with the positions marked by a different marker byte, and reports whether
    // any of those bits is set. Returns false when the map, layout, offset or data is unavailable.
    public Boolean isDataPointerFlagSet(final int index, final byte[] data) {
        final DebugLog.LogKind logKind = DebugLog.LogKind.M;
        final Boolean notSet = Boolean.FALSE;
        final Bundle memoryMap = this.getMemoryMap();
        if (memoryMap == null) {
            DebugLog.logErrorCaller("[OGSC]", "OGSCMemoryMapAnalyzer", logKind, new Object[]{"memorymap error."});
            return notSet;
        }
        final String bitLayout = memoryMap.getString(String.format(Locale.US, "index_%d_data_pointer_bit_layout", new Object[]{index}), (String)null);
        if (bitLayout == null) {
            DebugLog.logErrorCaller("[OGSC]", "OGSCMemoryMapAnalyzer", logKind, new Object[]{index, "'s data pointer bit layout error."});
            return notSet;
        }
        final int byteSize = bitLayout.length() / 8;
        final int byteOffset = this.readIntSetting(memoryMap, String.format(Locale.US, "index_%d_data_pointer_byte_offset_in_read", new Object[]{index}), -1);
        if (byteOffset < 0) {
            DebugLog.logErrorCaller("[OGSC]", "OGSCMemoryMapAnalyzer", logKind, new Object[]{index, "'s address error."});
            return notSet;
        }
        final int mask = countBits(bitLayout, (byte)70);
        final int unsigned = this.readUnsigned(data, byteSize, byteOffset);
        if (unsigned < 0) {
            DebugLog.logErrorCaller("[OGSC]", "OGSCMemoryMapAnalyzer", logKind, new Object[]{index, "'s dataPointer error."});
            return notSet;
        }
        return (unsigned & mask) != 0;
    }

    // Reads an unsigned bit field like decomposeValue's raw branch, with no base offset,
    // calculations, conditions or variables, and returns the "convert" table's text for its
    // decimal value, or null when there is no table or no entry for that value.
    public final String decodeConvertedString(final Bundle decompositionInfo, final byte[] data) throws Exception {
        final DebugLog.LogKind logKind = DebugLog.LogKind.M;
        if (decompositionInfo == null) {
            DebugLog.logErrorCaller("[OGSC]", "OGSCMemoryMapAnalyzer", logKind, new Object[]{"decompositionInfo is null."});
            throw new Exception("decompositionInfoException");
        }
        final int address = decompositionInfo.getInt("addressOffset", 0);
        final int size = decompositionInfo.getInt("size", 1);
        final int startBit = decompositionInfo.getInt("startBit", 0);
        final int bitSize = decompositionInfo.getInt("bitSize", size * 8 - startBit);
        if (address < 0 || size < 0 || startBit < 0 || bitSize < 0) {
            DebugLog.logErrorCaller("[OGSC]", "OGSCMemoryMapAnalyzer", logKind, new Object[]{"address:", address, "size:", size, "startBit:", startBit, "bitSize:", bitSize});
            throw new Exception("decompositionInfoException");
        }
        final byte[] part = new byte[size];
        System.arraycopy(data, address, part, 0, size);
        final int byteOrderSetting = decompositionInfo.getInt("byteOrder", -1);
        int byteOrder;
        if (byteOrderSetting == -1) {
            byteOrder = this.getByteOrder();
        } else {
            byteOrder = byteOrderSetting;
        }
        long bitData;
        try {
            bitData = this.extractBits(part, startBit, bitSize, 0, byteOrder);
        } catch (Exception ex) {
            BinaryUtils.logOgscDebug("OGSCMemoryMapAnalyzer", logKind, ex, ex.getMessage());
            throw new Exception("getBitDataException");
        }
        final Bundle convertMap = decompositionInfo.getBundle("convert");
        if (convertMap != null) {
            return convertMap.getString(String.valueOf(bitData));
        }
        return null;
    }
}
