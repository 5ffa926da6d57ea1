package app.device.session;

import app.ble.callbacks.CompletionListener;
import app.core.DebugLog;
import ogsc.stp.TimestampedPacket;

/**
 * {@link Runnable} 実装クラス。
 * <br>
 * コンストラクタに受けとった {@link #callback} を実行。
 */
public class CallbackTask implements Runnable {
    /** 呼び出し元セッション。 */
    public final DeviceSession owner;
    /** 通知先コールバック。 */
    public final CompletionListener callback;
    /** 通知するパケット。 */
    public final TimestampedPacket result;

    /**
     * 本メソッドでのすべての引数を、クラスメンバにそのまま格納。
     *
     * @param params   {@link #owner}
     * @param callback {@link #callback}
     * @param result   {@link #result}
     */
    public CallbackTask(DeviceSession params, CompletionListener callback, TimestampedPacket result) {
        this.owner = params;
        this.callback = callback;
        this.result = result;
    }

    /**
     * {@link #callback} を実行。
     */
    public void run() {
        if (callback != null) {
            // result is passed on as given, including null.
            callback.onComplete(result);
        } else {
            // owner is used only here, so a null owner fails only when callback is also null.
            DebugLog.logWarnCaller("[OGSC]", owner.logTag, DebugLog.LogKind.M, "callback is null.");
        }
    }
}
