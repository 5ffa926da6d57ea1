/*
 * Turns the outcome of a connection-phase characteristic request into an StpDevice state event. A
 * null request or response, or a response carrying an error code, cancels the connection.
 * Otherwise the characteristic's UUID string, compared without regard to case, picks the event:
 * current time, battery level, or notification setup for any other characteristic.
 */
package app.device.session;

import app.bluetooth.ble.BleCharacteristic;
import app.core.ErrorInfo;
import app.ipc.BinaryUtils;

// 応答したキャラクタリスティックに応じて状態を遷移
public class ConnectStateTask implements Runnable {
    public final StpDevice device;
    public final BleCharacteristic request;
    public final ErrorInfo response;

    public ConnectStateTask(StpDevice params, BleCharacteristic request, ErrorInfo response) {
        this.device = params;
        this.request = request;
        this.response = response;
    }

    public void run() {
        if (request == null || response == null || !response.isEmptyCode()) {
            // 失敗時は接続をキャンセル
            device.cancelConnectWith(response);
            return;
        }

        // 時刻合わせ応答受信
        if (request.getUuidString().compareToIgnoreCase(StpDevice.currentTimeCharName) == 0) {
            // Once vital data is complete, the first current-time response triggers a write of the
            // current time instead of raising an event. Setting trackingSent makes every later
            // current-time response raise ENABLE_CURRENT_TIME_OK.
            if (device.vitalDataCompleted && !device.trackingSent) {
                StpDevice.writeCharacteristic(device, StpDevice.currentTimeCharName, StpDevice.currentTimeServiceName, BinaryUtils.currentTimeBytes());
                device.trackingSent = true;
                return;
            }
            device.changeState(StpDevice.StpEvent.ENABLE_CURRENT_TIME_OK, null);
        } // if
        // バッテリ状態取得結果受信
        else if (request.getUuidString().compareToIgnoreCase(StpDevice.batteryCharName) == 0) {
            device.changeState(StpDevice.StpEvent.GET_BATTERY_LEVEL_OK, null);
        } else {
            if (!response.isEmptyCode()) {
                // エラー時は接続キャンセルへ遷移
                synchronized (device) {
                    device.lastResult = response;
                    device.changeState(StpDevice.StpEvent.CONNECT_CANCEL, null);
                    return;
                }
            }
            // Any characteristic other than current time or battery counts as a finished
            // notification setup.
            device.changeState(StpDevice.StpEvent.SET_NOTIFICATION_OK, null);
        }
    }
}
