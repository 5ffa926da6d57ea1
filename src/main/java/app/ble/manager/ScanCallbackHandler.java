/*
 * Adapts scanner results for one Disposable listener. Each result is wrapped as an OhqBleDevice,
 * checked against the listener's filters, given the parsed manufacturer data, and re-delivered to
 * the listener on BleManager's handler thread. Everything before the post runs under the manager's
 * scanners lock, the same lock stopScan uses.
 */
package app.ble.manager;

import android.os.Bundle;

import app.bluetooth.ble.BleDevice;

import ble.gatt.callback.ResponseCallback;

import app.core.ErrorInfo;

import app.callbacks.Disposable;

import java.util.List;

/**
 * A <code>ScanCallbackHandler</code> implementation is a callback for scan result.
 */
public class ScanCallbackHandler implements ResponseCallback
{
    public final BleManager outer;
    public final Disposable callback;
    public final List filters;

    public ScanCallbackHandler(BleManager outer, Disposable callback, List filters)
    {
        this.outer = outer;
        this.callback = callback;
        this.filters = filters;
    }

    @Override
    public void onResult(final BleDevice device, final int responseCode, final Bundle extra, final ErrorInfo errorInfo)
    {
        synchronized(outer.scanners)
        {
            final OhqBleDevice ohqDevice = OhqBleDevice.getInstance(device, outer.context);
            final ScanListenerMarker marker = ohqDevice;

            // An error result removes this listener's entry, so a later stopScan finds none and
            // builds its fallback.
            if(!errorInfo.isEmptyCode())
            {
                outer.scanners.remove(callback);
            }

            // results of a device in communication state 4 are dropped
            if(ohqDevice != null && ohqDevice.communicationState == 4)
            {
                String address = ohqDevice.bleDevice.deviceAddress;
                return;
            }

            // A null device wrapper bypasses the filters; a device whose data matches no filter is
            // dropped without notice.
            if(ohqDevice == null || BleManager.matchesFilters(outer, filters, extra))
            {
                if(extra != null)
                {
                    // The parsed data is stored under "parseMsd" in the same extra bundle before
                    // posting, so the listener receives it.
                    extra.putBundle("parseMsd", BleManager.parseMsd(outer, extra));
                }
                // Delivery runs later on the manager's handler thread.
                outer.handler.post(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        if(marker != null)
                        {
                            String address = ((OhqBleDevice) marker).bleDevice.deviceAddress;
                        }
                        // The listener receives the OhqBleDevice wrapper, possibly null, not the
                        // raw BleDevice.
                        callback.onResult(marker, responseCode, extra, errorInfo);
                    }
                });
            }
        }
    }
}
