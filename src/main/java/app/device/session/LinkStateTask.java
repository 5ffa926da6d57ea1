/*
 * Handles one link-state change of a device. It maps the new state number to a session event and
 * adjusts the result code while holding the device's lock. It then runs that event through the
 * device's changeState and posts a ConnectStateNotifier to the device's handler. When the new
 * state is 1, it also builds a connection log record and passes it to the result's handle, matches
 * and report calls.
 */
package app.device.session;

import app.core.ErrorInfo;
import app.ble.patterns.AdvertisingPattern;
import app.ble.patterns.ConnectionPattern;

import java.util.ArrayList;

import static app.ipc.BinaryUtils.createZeroFormat;

public class LinkStateTask implements Runnable {

    public final StpDevice device;
    public final ErrorInfo errorInfo;
    public final int newState;
    public final int previousState;
    public final int reason;

    public LinkStateTask(StpDevice stpDevice, ErrorInfo errorInfo, int newState, int previousState,
                            int reason) {
        this.device = stpDevice;
        this.errorInfo = errorInfo;
        this.newState = newState;
        this.previousState = previousState;
        this.reason = reason;
    }

    @Override
    public void run() {
        ErrorInfo result = this.errorInfo;
        // CONNECTING_DEVICE stays for any state other than 3, 4 or 1, for example state 2.
        StpDevice.StpEvent event = StpDevice.StpEvent.CONNECTING_DEVICE;
        int state = this.newState;
        if (state == 3) {
            event = StpDevice.StpEvent.CONNECTED_DEVICE;
        } else if (state == 4) {
            event = StpDevice.StpEvent.DISCONNECTING_DEVICE;
        } else if (state == 1) {
            event = StpDevice.StpEvent.DISCONNECTED_DEVICE;
        }
        synchronized (this.device) {
            // Leaving state 3 while the device is in GET_VITAL_DATA with no reset pending ends the
            // vital-data step rather than reporting a plain disconnect.
            if (!this.device.resetPending && this.previousState == 3 && this.newState != 3 && this.device.getState() == StpDevice.DeviceState.GET_VITAL_DATA) {
                boolean hasBatteryRead = this.device.batteryReadPending;
                boolean hasBatteryLevel = this.device.batteryLevel != null;
                // If a battery read was pending but no level arrived, the mapped event is kept and
                // the code becomes format 13; otherwise the event becomes
                // GET_VITAL_DATA_COMPLETED_OK.
                if (!hasBatteryRead || hasBatteryLevel) {
                    event = StpDevice.StpEvent.GET_VITAL_DATA_COMPLETED_OK;
                }
                if (hasBatteryRead && !hasBatteryLevel) {
                    result.setCode(createZeroFormat(13).errorCode);
                }
            } else if (this.device.isBusy()) {
                long errorCode = result.errorCode;
                result.setCode(createZeroFormat(6).errorCode);
            }
        }
        this.device.changeState(event, null);
        // lastCallSucceeded is read after changeState, and when true it replaces any code set
        // above with format 0.
        if (this.device.lastCallSucceeded) {
            result.setCode(createZeroFormat(0).errorCode);
        }
        this.device.getAplHandler().post(new ConnectStateNotifier(this, result));
        if (this.newState == 1) {
            StpDevice device = this.device;
            OgscLogData instrumentation = new OgscLogData();
            instrumentation.version = "007_004_00001";
            instrumentation.param1 = AdvertisingPattern.PATTERN_0;
            instrumentation.param2 = ConnectionPattern.PATTERN_0;
            instrumentation.deviceName = device.definitionFolderName;
            instrumentation.cancel = device.connectCancelled;
            instrumentation.errorCode = result.errorCode;
            // The first custom dimension becomes transferMode; a null or empty list leaves it
            // unset.
            synchronized (device.customDimensionLock) {
                ArrayList<String> dimensions = device.gaCustomDimensions;
                if (dimensions != null && dimensions.size() > 0) {
                    instrumentation.transferMode = device.gaCustomDimensions.get(0);
                }
            }
            result.handle(instrumentation.toLogParams(), "ogsc");
            result.matches("ohq-mat-comm-tracking", "ds_OMRON_CONNECT_BLE", "tbl_OMRON_CONNECT_BLE", 20);
            result.report("ohq-mat-comm-tracking", "ds_OMRON_CONNECT_BLE", "tbl_OMRON_CONNECT_BLE", "Kj<@Z&-)b&", "esNSD;pEb5");
        }
    }
}
