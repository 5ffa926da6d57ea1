/*
 * Holds the fields of one communication log record and flattens them into a RequestParams tree
 * through toLogParams. Callers fill the public fields and then call toLogParams. It copies the
 * extras, minus two excluded keys, into a "param" array of key/value elements, writes the scalar
 * fields, and nests the monitor counters under "monitor". It logs most values as it writes them
 * and overwrites errorCodeText as a side effect.
 */
package app.device.session;

import android.os.Bundle;

import app.ble.patterns.AdvertisingPattern;
import app.ble.patterns.ConnectionPattern;
import app.core.DebugLog;
import app.ipc.BinaryUtils;
import app.store2.RequestParams;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * ログデータコンテナクラス。
 */
public class OgscLogData {
    /** ログのバージョン。 */
    public String version = "007_004_00001";

    /** 通信開始初期条件。 */
    public AdvertisingPattern param1 = null;
    /** LE Connection条件。 */
    public ConnectionPattern param2 = null;
    /** 機器名。 */
    public String deviceName = "";

    /** キャンセル有無。 */
    public boolean cancel = false;
    /** エラーコード(long)。 */
    public long errorCode = 0;
    /** エラーコード(String hex)。 */
    public String errorCodeText = "";

    /** 監視項目。 */
    public Monitor monitor = new Monitor();
    /** 転送モード。 */
    public String transferMode = "";

    /** 追加パラメータ。 */
    public Bundle extras = null;

    /**
     * クラスフィールドを{@link RequestParams}に変換。
     *
     * @return 変換後のログデータ。
     */
    public RequestParams toLogParams() {
        RequestParams output = new RequestParams();
        // A new Bundle receives a copy of the extras, so removing the two keys never alters the
        // caller's extras; when extras is null it stays empty and no "param" entry is written.
        Bundle map = new Bundle();

        // 追加パラメータをput
        if (extras != null) {
            map.putAll(extras);
            // equipmentDefinitionInfoの項目を削除
            map.remove("ogscEquipmentDefinitionInfo");
            // GA カスタムディメンション項目を削除
            map.remove("ogscGACustomDimensionInfo");
        }

        // バンドルをkeyとvalueとを持つ要素のリストに変換
        if (map.size() > 0) {
            // bundleToProperties is given the field names "key" and "value", and the size of its
            // result list sets the size of the "param" array.
            ArrayList<?> array = BinaryUtils.bundleToProperties(
                    map,
                    "key",
                    "value");

            // RequestParamsの配列にして格納
            RequestParams[] rps = new RequestParams[array.size()];
            // The elements are copied into a RequestParams array of the same length; toArray(rps)
            // throws ArrayStoreException if any element is not a RequestParams.
            output.putArray(Arrays.asList(array.toArray()).toArray(rps), "param");
        }

        // ログのバージョン
        output.putString(version, "version");
        DebugLog.logAlwaysCaller("[OGSC]", "k", DebugLog.LogKind.M, "ogsc.version is ", version, ".");

        // AdvertisementPattern取得
        if (param1 != null) {
            // ordinal() records the constant's position in the enum, so reordering the
            // AdvertisingPattern constants changes the logged number; ConnectionPattern below
            // works the same way.
            output.putLong(param1.ordinal(), "param1");
            DebugLog.logAlwaysCaller("[OGSC]", "k", DebugLog.LogKind.M, "ogsc.param1 is ", param1.ordinal(), ".");
        }

        // ConnectionPattern取得
        if (param2 != null) {
            output.putLong(param2.ordinal(), "param2");
            DebugLog.logAlwaysCaller("[OGSC]", "k", DebugLog.LogKind.M, "ogsc.param2 is ", param2.ordinal(), ".");
        }

        // デバイス名
        output.putString(deviceName, "deviceName");
        DebugLog.logAlwaysCaller("[OGSC]", "k", DebugLog.LogKind.M, "ogsc.deviceName is ", deviceName, ".");

        output.params.put("cancel", cancel);
        DebugLog.logAlwaysCaller("[OGSC]", "k", DebugLog.LogKind.M, "ogsc.cancel is ", cancel, ".");

        // エラーコード(hex)
        errorCodeText = String.format("0x%016x", errorCode);
        // errorCodeText has just been rebuilt as 0x followed by 16 lower-case hex digits:
        // errorCode 255 gives 0x00000000000000ff, and -1 gives 0xffffffffffffffff because %x
        // prints the long's two's-complement bits.
        output.putString(errorCodeText, "errorCode");
        DebugLog.logAlwaysCaller("[OGSC]", "k", DebugLog.LogKind.M, "ogsc.errorCode is ", errorCodeText, ".");

        // 監視項目の追加
        RequestParams monitorParams = new RequestParams();
        // パリティエラー
        monitorParams.putLong(monitor.parityError, "parityError");
        DebugLog.logAlwaysCaller("[OGSC]", "k", DebugLog.LogKind.M, "ogsc.monitor.parityError is ", monitor.parityError, ".");
        monitorParams.putString(monitor.parityErrorBinary, "parityErrorBinary");
        // チェックサムエラー
        monitorParams.putLong(monitor.checkSumError, "checkSumError");
        DebugLog.logAlwaysCaller("[OGSC]", "k", DebugLog.LogKind.M, "ogsc.monitor.checkSumError is ", monitor.checkSumError, ".");
        // The list is copied into a String array so that the monitor entry holds an array; an
        // empty list gives a zero-length array.
        String[] binaries = monitor.checkSumErrorBinary.toArray(new String[monitor.checkSumErrorBinary.size()]);
        monitorParams.params.put("checkSumErrorBinary", binaries);
        // The monitor counters are nested as their own RequestParams under the "monitor" key
        // rather than placed beside the top-level fields.
        output.putObject(monitorParams, "monitor");

        // 転送モード
        output.putString(transferMode, "transferMode");
        DebugLog.logAlwaysCaller("[OGSC]", "k", DebugLog.LogKind.M, "ogsc.transferMode is ", transferMode, ".");

        return output;
    }

    /** 監視項目を保持するクラス。 */
    public static class Monitor {
        /** パリティエラー数。 */
        public long parityError = 0;
        /**
         * Sent as-is under "parityErrorBinary" next to the count, but unlike the count it is not
         * logged.
         */
        public String parityErrorBinary = "";
        /** チェックサムエラーのカウンタ。 */
        public long checkSumError = 0;
        /**
         * Copied into an array on every toLogParams call, keeping list order.
         */
        public ArrayList<String> checkSumErrorBinary = new ArrayList<String>();
    }
}
