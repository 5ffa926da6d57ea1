package ble.gatt.callback;

import android.os.Bundle;

import app.bluetooth.ble.BleDevice;
import app.core.ErrorInfo;

/**
 * 結果通知用コールバック。
 */
public interface ResponseCallback {
    /**
     * コールバック。
     *
     * @param device    デバイス
     * @param index     インデックス
     * @param extras    Bundle
     * @param result    エラー情報
     */
    void onResult(BleDevice device, int index, Bundle extras, ErrorInfo result);
}
