/*
 * A shared, stateless ServiceCallback that WidgetBindHelper.scanStart passes to getBinder. Once
 * connected it calls clearData, the same call scanStart makes directly when already bound.
 */
package app.jalvolio;

import android.os.RemoteException;

import app.bluetooth.aidl.AidlOptions;
import app.card.animation.AppLog;

public final class ScanStartCallback implements WidgetBindHelper.ServiceCallback {
    public static final ScanStartCallback instance = new ScanStartCallback();

    @Override
    public final void onBound(AidlOptions aidlOptions) {
        try {
            AppLog.info("WidgetBindServiceHelper", "callback scanStart ok");
            aidlOptions.clearData();
        } catch (RemoteException e) {
            AppLog.logException("callback scanStart", e);
        }
    }
}
