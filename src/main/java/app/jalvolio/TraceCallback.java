/*
 * A ServiceCallback that holds a key and a value fixed at construction and passes them to
 * saveUserInfo once connected. Each deferred call therefore keeps its own pair even if others are
 * queued. A RemoteException is logged instead of thrown.
 */
package app.jalvolio;

import android.os.RemoteException;

import app.bluetooth.aidl.AidlOptions;
import app.card.animation.AppLog;

public final class TraceCallback implements WidgetBindHelper.ServiceCallback {
    public final String key;
    public final String value;

    public TraceCallback(String key, String value) {
        this.key = key;
        this.value = value;
    }

    @Override
    public final void onBound(AidlOptions aidlOptions) {
        String key = this.key;
        String value = this.value;
        try {
            AppLog.info("WidgetBindServiceHelper", "callback trace ok");
            aidlOptions.saveUserInfo(key, value);
        } catch (RemoteException e) {
            AppLog.logException("callback trace", e);
        }
    }
}
