package app.jalvolio;

import android.os.RemoteException;

import app.bluetooth.aidl.AidlOptions;
import app.card.animation.AppLog;

/**
 * Keeps the key/value pair so saveUserInfo can still be sent after the service connects when no
 * binder was ready at call time.
 */
public final class TraceCallback implements WidgetBindHelper.ServiceCallback {
    public final String key;
    public final String value;

    public TraceCallback(String str, String str2) {
        this.key = str;
        this.value = str2;
    }

    @Override
    public final void onBound(AidlOptions aidlOptions) {
        String str = this.key;
        String str2 = this.value;
        try {
            AppLog.info("WidgetBindServiceHelper", "callback trace ok");
            aidlOptions.saveUserInfo(str, str2);
        } catch (RemoteException e) {
            AppLog.logException("callback trace", e);
        }
    }
}
