package jp.co.omron.healthcare.communicationlibrary.ohq;

import android.content.Context;

/**
 * Stand-in for the vendor library's notification service, which no registry serves: only the
 * context field that app.ble.manager.BleManager sets.
 */
public class OHQNotificationService {
    public static Context a;
}
