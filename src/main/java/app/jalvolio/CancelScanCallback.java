/*
 * A shared, stateless ServiceCallback that calls startSync on the bound interface once the
 * connection arrives; a RemoteException is logged and not rethrown.
 */
package app.jalvolio;

import android.os.RemoteException;

import app.bluetooth.aidl.AidlOptions;
import app.card.animation.AppLog;

public final class CancelScanCallback implements WidgetBindHelper.ServiceCallback {
    public static final CancelScanCallback instance = new CancelScanCallback();

    @Override
    public final void onBound(AidlOptions aidlOptions) {
        try {
            AppLog.info("WidgetBindServiceHelper", "callback cancelScan ok");
            aidlOptions.startSync();
        } catch (RemoteException e) {
            AppLog.logException("callback cancelScan", e);
        }
    }
}
