/*
 * Hands the device's vitalData and the response to deviceSettingListener, storing the battery
 * level first if one was read. When no listener is set nothing happens, so the battery level is
 * not stored either.
 */
package app.device.session;

import app.core.DebugLog;
import app.core.ErrorInfo;

// デバイス設定通知
public class DeviceSettingTask implements Runnable {
    public final StpDevice device;
    public final ErrorInfo response;

    public DeviceSettingTask(StpDevice params, ErrorInfo response) {
        this.device = params;
        this.response = response;
    }

    public void run() {
        if (device.deviceSettingListener == null) {
            return;
        }

        // バッテリレベルがあれば格納
        if (device.batteryLevel != null) {
            // The level goes into vitalData before delivery so that the listener sees it in the
            // same map.
            device.putVitalData(0, 4129, device.batteryLevel.level);
        }

        DebugLog.logVerbose(
                "[OGSC]",
                "OGSCStpDevice",
                "onGetDeviceSetting",
                DebugLog.LogKind.S,
                device.vitalData,
                ",",
                response);

        device.deviceSettingListener.deliver(device.vitalData, response);

        DebugLog.logVerbose("[OGSC]", "OGSCStpDevice", "onGetDeviceSetting", DebugLog.LogKind.E);
    }
}
