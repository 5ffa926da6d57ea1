// Stand-in for the vendor's scan SDK (com.vivo.aiengine.find.device.sdk), which no registry serves:
// the abstract result API whose implementation is the project's scan.impl.DeviceScanApi, and the
// listener base class whose callbacks do nothing unless overridden.
package com.vivo.aiengine.find.device.sdk;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.ScanResult;
import android.content.Context;

import app.connection.ConnectionInfo;
import app.connection.ConnectionResult;
import app.connection.TransferSwitchResult;
import app.scan.info.ScanInfo;
import scan.impl.DeviceScanApi;

public abstract class FoundDeviceApi {
    private static FoundDeviceApi instance;

    /** One process-wide instance, so its listener bookkeeping is shared. */
    public static synchronized FoundDeviceApi create(Context context) {
        if (instance == null) {
            instance = new DeviceScanApi();
        }
        return instance;
    }

    public abstract void setResultListener(ScanResultListener listener);

    public static class ScanResultListener {
        public void onFoundBleDevice(BluetoothDevice device, ScanResult scanResult, String configJson) {
        }

        public void onBleDeviceUpdate(BluetoothDevice device, ScanResult scanResult, String configJson) {
        }

        public void onFoundWifiDevice(android.net.wifi.ScanResult scanResult, String configJson) {
        }

        public void onFoundService(ScanInfo scanInfo) {
        }

        public void onConnectionInitiated(String deviceId, ConnectionInfo connectionInfo) {
        }

        public void onConnectionResult(String deviceId, ConnectionResult connectionResult) {
        }

        public void onTransferLayerSwitched(String deviceId, TransferSwitchResult switchResult) {
        }

        public void onDisconnected(String deviceId, int dataAmount) {
        }
    }
}
