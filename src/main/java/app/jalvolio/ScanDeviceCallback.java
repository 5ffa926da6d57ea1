/*
 * A shared, stateless ServiceCallback that calls reset on the bound interface once the connection
 * arrives; a RemoteException is logged and swallowed.
 */
package app.jalvolio;

import android.os.RemoteException;

import app.bluetooth.aidl.AidlOptions;
import app.card.animation.AppLog;

public final class ScanDeviceCallback implements WidgetBindHelper.ServiceCallback {
    public static final ScanDeviceCallback instance = new ScanDeviceCallback();

    @Override
    public final void onBound(AidlOptions aidlOptions) {
        try {
            AppLog.info("WidgetBindServiceHelper", "callback scanOmrondevice ok");
            aidlOptions.reset();
        } catch (RemoteException e) {
            AppLog.logException("callback scanOmrondevice", e);
        }
    }
}
