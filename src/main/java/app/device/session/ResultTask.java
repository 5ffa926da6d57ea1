/*
 * Passes the measurement Bundle to vitalDataListener together with the value from
 * BinaryUtils.createZeroFormat(0). It does nothing when no listener is set.
 */
package app.device.session;

import android.os.Bundle;

import app.ipc.BinaryUtils;

// 計測結果通知
public class ResultTask implements Runnable {
    public final StpDevice device;
    public final Bundle params;

    public ResultTask(StpDevice device, Bundle params) {
        this.device = device;
        this.params = params;
    }

    public void run() {
        if (device.vitalDataListener != null) {
            device.vitalDataListener.handle(params, BinaryUtils.createZeroFormat(0));
        }
    }
}
