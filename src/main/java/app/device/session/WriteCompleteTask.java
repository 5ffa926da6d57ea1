/*
 * Handles the result of a characteristic write for StpDevice. A write to the current-time
 * characteristic is handled apart: it advances the state only once vitalDataCompleted is set, logs
 * any error code, and never cancels the connection. Any other write cancels the connection on a
 * null request, a null response or an error code, and otherwise goes to device.onWrite.
 */
package app.device.session;

import app.bluetooth.ble.BleCharacteristic;
import app.core.DebugLog;
import app.core.ErrorInfo;

/**
 * キャラクタリスティック書き込み結果の処理。
 */
public class WriteCompleteTask implements Runnable {
    /** {@link StpDevice} インスタンス。 */
    public final StpDevice device;
    /** デバイスとの通信用キャラクタリスティック。 */
    public final BleCharacteristic request;
    /** デバイスからの通信結果。 */
    public final ErrorInfo response;

    /**
     * コンストラクタ。
     * <br>
     * インスタンス変数を設定。
     *
     * @param params   {@link #device}
     * @param request  {@link #request}
     * @param response {@link #response}
     */
    public WriteCompleteTask(StpDevice params, BleCharacteristic request, ErrorInfo response) {
        this.device = params;
        this.request = request;
        this.response = response;
    }

    /**
     * コンストラクタで設定されたパラメータで処理を実行します。
     */
    public void run() {
        // CTS書き込み完了受信
        if (request != null && request.getUuidString().compareToIgnoreCase(StpDevice.currentTimeCharName) == 0) {
            if (device.vitalDataCompleted) {
                // The state advances even when response carries an error code, because the check
                // below only logs that error.
                device.changeState(StpDevice.StpEvent.WRITE_CHARACTERISTIC_OK, null);
            }
            if (response != null && !response.isEmptyCode()) {
                // 書き込みエラーをログ出力
                DebugLog.logErrorCaller(
                        "[OGSC]",
                        "OGSCStpDevice",
                        DebugLog.LogKind.M,
                        "CTS write error:",
                        response);
            }
            return;
        }
        // Reached for every characteristic other than current time, and also for a null request,
        // because the branch above requires a non-null request.
        if (request == null || response == null || !response.isEmptyCode()) {
            // キャラクタリスティック書き込み失敗処理
            device.cancelConnectWith(response);
            return;
        }
        // キャラクタリスティック書き込み完了処理
        device.onWrite(request, response);
    }
}
