/*
 * Forwards one link-state change to the device's scan listener, taking the previous state, new
 * state and reason from the given LinkStateTask and pairing them with the stored error; nothing
 * happens when no scan listener is set.
 */
package app.device.session;

import app.core.DebugLog;
import app.core.DebugLog.LogKind;
import app.core.ErrorInfo;

public class ConnectStateNotifier implements Runnable {

    public final LinkStateTask task;
    public final ErrorInfo errorInfo;

    public ConnectStateNotifier(LinkStateTask task, ErrorInfo errorInfo) {
        this.task = task;
        this.errorInfo = errorInfo;
    }

    @Override
    public void run() {
        // The listener is read when this runs, not when it is built.
        if (this.task.device.scanListener != null) {
            DebugLog.logVerbose("[OGSC]", "OGSCStpDevice", "onConnectStateChange", LogKind.M, this.task.previousState, ", ", this.task.newState, ", ", this.task.reason, ", ", this.errorInfo);
            this.task.device.scanListener.onResult(this.task.previousState, this.task.newState, this.task.reason, this.errorInfo);
            DebugLog.logVerbose("[OGSC]", "OGSCStpDevice", "onConnectStateChange", LogKind.M);
        }
    }
}
