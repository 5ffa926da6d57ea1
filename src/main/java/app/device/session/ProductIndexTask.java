/*
 * Delivers device.serialId and the response to productIndexListener, with verbose start and end
 * log marks around the call. It returns without logging or delivering when no listener is set.
 */
package app.device.session;

import app.core.DebugLog;
import app.core.ErrorInfo;

// ProductIndex取得完了通知
public class ProductIndexTask implements Runnable {
    public final StpDevice device;
    public final ErrorInfo response;

    public ProductIndexTask(StpDevice params, ErrorInfo response) {
        this.device = params;
        this.response = response;
    }

    public void run() {
        if (device.productIndexListener == null) {
            return;
        }

        DebugLog.logVerbose(
                "[OGSC]",
                "OGSCStpDevice",
                "onGetProductIndex",
                DebugLog.LogKind.S,
                device.serialId,
                ",",
                response);

        // serialId is read when the task runs, not when it is created, so the listener gets
        // whatever value the device holds at that moment.
        device.productIndexListener.deliver(device.serialId, response);

        DebugLog.logVerbose("[OGSC]", "OGSCStpDevice", "onGetProductIndex", DebugLog.LogKind.E);
    }
}
