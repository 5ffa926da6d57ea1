/*
 * A ServiceCallback that keeps the status given at construction and passes it to setMode when the
 * connection arrives. WidgetBindHelper.setWidgetStatus uses it when the call has to be deferred. A
 * RemoteException is logged, not rethrown.
 */
package app.jalvolio;

import android.os.RemoteException;

import app.bluetooth.aidl.AidlOptions;
import app.card.animation.AppLog;

public final class SetWidgetStatusCallback implements WidgetBindHelper.ServiceCallback {
    public final int status;

    public SetWidgetStatusCallback(int i) {
        this.status = i;
    }

    @Override
    public final void onBound(AidlOptions aidlOptions) {
        int i = this.status;
        try {
            AppLog.info("WidgetBindServiceHelper", "callback setWidgetStatus ok");
            aidlOptions.setMode(i);
        } catch (RemoteException e) {
            AppLog.logException("callback setWidgetStatus", e);
        }
    }
}
