package ogsc.stp;

import android.os.Bundle;

import app.ble.callbacks.BundleCallback;
import app.ble.callbacks.BundleHandler;
import app.ble.callbacks.FilterCallback;
import app.ble.callbacks.ResultCallback;
import app.ble.callbacks.StringCallback;
import app.core.ErrorInfo;

import java.util.ArrayList;

/**
 * デバイス操作インタフェース。
 */
public interface StpCallback {
    /**
     * キャラクタリスティックの読み込みを開始。
     *
     * @param callback 読込した内容のコールバック。
     * @return エラー情報。
     */
    ErrorInfo readCharacteristic(BundleCallback callback);
    /**
     * キャラクタリスティックに対して書き込み。
     *
     * @param ids            ID の一覧。
     * @param datas          書き込むデータ。
     * @param writeCallback  書き込み結果のコールバック。
     * @param notify         通知のコールバック。
     * @return エラー情報。
     */
    ErrorInfo writeCharacteristic(ArrayList<Integer> ids, Bundle datas, BundleHandler writeCallback, FilterCallback notify);
    /**
     * データを書き込み。
     *
     * @param index    インデックス。
     * @param data     書き込むデータ 。
     * @param size     サイズ。
     * @param callback 結果のコールバック。
     * @return エラー情報。
     */
    ErrorInfo writeData(int index, byte[] data, int size, ResultCallback callback);
    /**
     * デバイスの設定を取得。
     *
     * @param param    パラメータ。
     * @return エラー情報。
     */
    ErrorInfo readDeviceSetting(Bundle param);
    /**
     * デバイスの設定を書き換え。
     *
     * @param param  書き換え内容。
     * @return エラー情報。
     */
    ErrorInfo writeDeviceSetting(Bundle param);
    /**
     * Notification を設定。
     *
     * @param notify Notification の結果。
     * @return エラー情報。
     */
    ErrorInfo setNotification(StringCallback notify);
    /** プロダクトインデックスを取得。 */
    ErrorInfo getProductIndex();
}
