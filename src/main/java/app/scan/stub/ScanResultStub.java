/*
 * Receives scan and connection events from a remote device-finding service through a binder stub
 * and passes them to every ScanSession listener. onDevice wraps each incoming Bundle in a message
 * for ScanResultHandler, which runs on the main looper, reads a numeric type code and calls one
 * doOn method. Each doOn method copies the static scanSessions list and calls the matching
 * listener method for every entry. BLE and Wi-Fi results are de-duplicated per session within one
 * scan timestamp, while service and connection events go to every session each time. request and
 * onEvent only capture the client request binder.
 */
package app.scan.stub;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.ScanResult;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.vivo.aiengine.find.device.sdk.FoundDeviceApi;
import com.vivo.aiengine.find.device.sdk.IClientRequest;
import com.vivo.aiengine.find.device.sdk.IFoundDevice;
import com.vivo.aiengine.find.device.sdk.MessageCallback;

import app.connection.ConnectionInfo;
import app.connection.ConnectionResult;
import app.connection.TransferSwitchResult;
import app.find.log.LogUtil;
import app.scan.info.ScanInfo;
import app.scan.json.JsonUtil;

import java.util.ArrayList;
import java.util.List;

public class ScanResultStub extends IFoundDevice.Stub {

    /**
     * Every dispatch method iterates a copy of this list, so sessions added or removed during a
     * callback take effect from the next event.
     */
    public static final List<ScanSession> scanSessions = new ArrayList<>();
    /**
     * Built per instance and bound to the main looper, so every doOn method and listener call runs
     * on the main thread.
     */
    public Handler handler = new ScanResultHandler();

    @Override
    public int getSdkApiVersionCode() {
        // Reports a fixed version code of 14 to the caller.
        return 14;
    }

    @Override
    public Bundle query(String s, Bundle bundle) {
        // No query is answered; every call returns null.
        return null;
    }

    /**
     * Per-listener scan state: the timestamps mark the current BLE and Wi-Fi batch, and the lists
     * record which addresses and SSIDs were already reported in that batch.
     */
    public static class ScanSession {

        /**
         * Starts at 0 and is replaced by the timestamp of each new BLE batch, which also clears
         * bleAddresses.
         */
        public long bleTimestamp;

        public long wifiTimestamp;

        /**
         * Looked up with a linear contains, so cost grows with the number of devices in one batch.
         */
        public List<String> bleAddresses = new ArrayList<>();

        public List<String> wifiSsids = new ArrayList<>();

        /**
         * Every dispatch method calls this without a null check, so a session must be built with a
         * non-null listener.
         */
        public FoundDeviceApi.ScanResultListener listener;

        public ScanSession(final FoundDeviceApi.ScanResultListener listener) {
            this.listener = listener;
        }
    }

    /**
     * Static, so the last captured client interface is shared by all stub instances and
     * overwritten by each later registration that carries a binder.
     */
    public static IClientRequest clientRequest;

    @Override
    public void request(String event, Bundle args, MessageCallback messageCallback) {
        // A null event is ignored; any event other than server_request_stub reaches the default
        // branch and does nothing.
        if (event == null) {
            return;
        }
        switch(event) {
            case "server_request_stub":
            {
                if (args == null) {
                    return;
                }
                // The assignment happens under the scanSessions lock; a Bundle without the
                // k_client_request binder leaves any earlier clientRequest in place.
                synchronized (scanSessions) {
                    IBinder iBinder = args.getBinder("k_client_request");
                    if (iBinder != null) {
                        // asInterface returns a proxy for a remote binder or the local object for
                        // an in-process one.
                        clientRequest = IClientRequest.Stub.asInterface(iBinder);
                    }
                }
                break;
            }

            default:
                break;
        }
    }

    @Override
    public void onEvent(final String event, final Bundle args) {
        // Events share the request path with no callback, so only the client-request capture can
        // happen here.
        request(event, args, null);
    }

    @Override
    public void onDevice(Bundle bundle) {
        if (bundle == null) {
            return;
        }
        // Message code 1 carries the raw Bundle; this call returns once the message is queued, and
        // the handler unpacks it later on the main thread.
        Message msg = Message.obtain(handler, 1, bundle);
        msg.sendToTarget();
    }

    public class ScanResultHandler extends Handler {

        public ScanResultHandler() {
            // Pinned to the main looper whichever thread constructs the stub.
            super(Looper.getMainLooper());
        }

        @Override
        public void handleMessage(Message msg) {
            if (msg == null) {
                return;
            }
            switch (msg.what) {
                case 1:
                    Object obj = msg.obj;
                    if (obj instanceof Bundle) {
                        Bundle bundle = (Bundle) obj;
                        // Sets the loader the Bundle uses to unparcel its stored Parcelables,
                        // before the first getParcelable reads them.
                        bundle.setClassLoader(ScanResultHandler.class.getClassLoader());
                        // A missing type reads as 0 and matches no branch, so the message is
                        // dropped. Codes 1 to 7 mean BLE, Wi-Fi, service, connection initiated,
                        // connect result, transfer switch and disconnect.
                        int type = bundle.getInt("type");
                        long timestamp;
                        if (type == 1) {
                            BluetoothDevice device = bundle.getParcelable("device");
                            ScanResult bleScanResult = bundle.getParcelable("scan_result");
                            String bleConfigJson = bundle.getString("config_json", null);
                            // A missing timestamp becomes -1, so all such results fall into one
                            // batch for de-duplication.
                            timestamp = bundle.getLong("timestamp", -1);
                            ScanResultStub.this.doOnBleDevice(device,bleScanResult,bleConfigJson, timestamp);
                        } else if (type == 2) {

                            // Same scan_result key as the BLE branch, but read as the Wi-Fi
                            // ScanResult type; the type code decides which class is expected.
                            android.net.wifi.ScanResult wifiScanResult = bundle.getParcelable("scan_result");
                            String wifiConfigJson = bundle.getString("config_json", null);
                            timestamp = bundle.getLong("timestamp", -1);
                            ScanResultStub.this.doOnWifiDevice(wifiScanResult, wifiConfigJson, timestamp);

                        } else if (type == 3) {

                            String serviceConfigJson = bundle.getString("config_json", null);
                            timestamp = bundle.getLong("timestamp", -1);
                            ScanResultStub.this.doOnService(serviceConfigJson, timestamp);

                        } else if (type == 4) {

                            String configJson = bundle.getString("config_json", null);
                            long ts = bundle.getLong("timestamp", -1);
                            ScanResultStub.this.doOnConnectionInitiated(configJson, ts);

                        } else if (type == 5) {

                            String json = bundle.getString("config_json", null);
                            long ts = bundle.getLong("timestamp", -1);
                            ScanResultStub.this.doOnConnectResult(json, ts);

                        } else if (type == 6) {

                            String deviceId = bundle.getString("device_id", null);
                            // Read without a default, so a missing key gives null, which goes
                            // straight to JSON parsing.
                            String switchResultJson = bundle.getString("switch_result");
                            long ts = bundle.getLong("timestamp", -1);
                            ScanResultStub.this.doOnConnectTransferSwitched(deviceId, switchResultJson, ts);

                        } else if (type == 7) {

                            String deviceId = bundle.getString("device_id", null);
                            // A missing data_amount reaches listeners as -1.
                            int dataAmount = bundle.getInt("data_amount", -1);
                            long ts = bundle.getLong("timestamp", -1);
                            ScanResultStub.this.doOnServiceDisConnected(deviceId, dataAmount, ts);

                        }
                    }
                    break;
            }
        }
    }

    private void doOnWifiDevice(android.net.wifi.ScanResult wifiScanResult, String wifiConfigJson, long timestamp) {
        // Results without an SSID are dropped before any session sees them.
        if (wifiScanResult == null || TextUtils.isEmpty(wifiScanResult.SSID)) {
            return;
        }
        List<ScanSession> scanSessions = new ArrayList<>(ScanResultStub.scanSessions);
        scanSessions.size();
        for (ScanSession scanSession : scanSessions) {
            // A new timestamp starts a new batch: the session adopts it and forgets earlier SSIDs.
            // Example: SSID A at 100 is reported, A again at 100 is skipped, and A at 200 clears
            // the list and is reported again.
            if (scanSession.wifiTimestamp != timestamp) {
                scanSession.wifiTimestamp = timestamp;
                scanSession.wifiSsids.clear();
            }

            String ssid = wifiScanResult.SSID;
            // De-duplicates by SSID text only, so two access points sharing an SSID in one batch
            // give a single callback.
            if (scanSession.wifiSsids.contains(ssid)) {
                continue;
            }
            scanSession.wifiSsids.add(ssid);

            scanSession.listener.onFoundWifiDevice(wifiScanResult, wifiConfigJson);
        }
    }

    private void doOnBleDevice(BluetoothDevice device, ScanResult bleScanResult, String bleConfigJson, long timestamp) {
        // Devices without an address are dropped, since the address is the de-duplication key.
        if (device == null || TextUtils.isEmpty(device.getAddress())) {
            return;
        }

        List<ScanSession> scanSessions = new ArrayList<>(ScanResultStub.scanSessions);
        String startMessage;
        String endMessage;

        for (ScanSession session : scanSessions) {
            if (session.bleTimestamp != timestamp) {
                session.bleTimestamp = timestamp;
                session.bleAddresses.clear();
            }

            String address = device.getAddress();
            boolean isKnownDevice = session.bleAddresses.contains(address);
            startMessage = "invoke function start : " + device + ", config = " + bleConfigJson;
            // The first sighting of an address in a batch reports a found device, and later ones
            // become updates. Example: X at timestamp 5 gives onFoundBleDevice, X again at 5 gives
            // onBleDeviceUpdate, and X at 6 gives onFoundBleDevice again.
            if (!isKnownDevice){
                session.bleAddresses.add(address);
                session.listener.onFoundBleDevice(device, bleScanResult, bleConfigJson);
            } else {
                session.listener.onBleDeviceUpdate(device, bleScanResult, bleConfigJson);
            }

            endMessage = "invoke function end :" + device + ", config = " + bleConfigJson;
        }

    }

    private void doOnService(String scanInfoConfigJson, long timestamp) {
        // Null or empty JSON is ignored; a JSON null literal parses to null and is dropped at the
        // check below.
        if (TextUtils.isEmpty(scanInfoConfigJson)) {
            return;
        }
        // Builds a fresh Gson per call rather than using the shared JsonUtil instance.
        final ScanInfo scanInfo = new Gson().fromJson(scanInfoConfigJson, ScanInfo.class);
        List<ScanSession> scanSessions = new ArrayList<>(ScanResultStub.scanSessions);
        scanSessions.size();
        if (scanInfo == null) {
            return;
        }
        for (ScanSession scanSession : scanSessions) {
            // Each listener call is isolated, so a listener that throws is logged and the
            // remaining sessions are still notified.
            try {
                scanSession.listener.onFoundService(scanInfo);
                LogUtil.logInfo("ScanResultStub", "invoke function onService end " + scanInfo + ", " + "timeStamp = " + timestamp);
            } catch (Exception e) {
                StringBuilder sb = new StringBuilder();
                LogUtil.logInfo("ScanResultStub", sb.append("invoke function onService error: ").append(e.toString()).append(", ").append(scanInfo)
                        .append(", " + "timeStamp = ").append(timestamp).toString());
            }
        }
    }

    private void doOnConnectionInitiated(String json, long timestamp) {
        if (TextUtils.isEmpty(json)) {
            return;
        }
        final ConnectionInfo connectionInfo = new Gson().fromJson(json, ConnectionInfo.class);
        if (connectionInfo == null) {
            return;
        }
        List<ScanSession> scanSessions = new ArrayList<>(ScanResultStub.scanSessions);
        scanSessions.size();
        for (ScanSession scanSession : scanSessions) {
            try {
                // The first listener argument is always null on this path; only the parsed
                // ConnectionInfo carries data.
                scanSession.listener.onConnectionInitiated(null, connectionInfo);
                LogUtil.logInfo("ScanResultStub", "invoke function onServiceConnectionInitiated end, d=" + null
                        + ", connectionInfo=" + connectionInfo + ", timeStamp = " + timestamp);
            } catch (Exception e) {
                LogUtil.logInfo("ScanResultStub", "invoke function onServiceConnectionInitiated error:" + e.toString());
            }
        }
    }

    private void doOnConnectResult(String connectionResultJson, long timestamp) {
        if (TextUtils.isEmpty(connectionResultJson)) {
            return;
        }
        final ConnectionResult connectionResult = new Gson().fromJson(connectionResultJson, ConnectionResult.class);
        if (connectionResult == null) {
            return;
        }
        List<ScanSession> scanSessions = new ArrayList<>(ScanResultStub.scanSessions);
        scanSessions.size();
        for (ScanSession scanSession : scanSessions) {
            try {
                // As with connection initiation, the first argument is always null and only the
                // parsed result carries data.
                scanSession.listener.onConnectionResult(null, connectionResult);
                LogUtil.logInfo("ScanResultStub", "invoke function onServiceConnectionResult end, d=" + null
                        + ", connectionResult=" + connectionResult + ", timeStamp = " + timestamp);
            } catch (Exception e) {
                LogUtil.logInfo("ScanResultStub", "invoke function onServiceConnectionResult error:" + e.toString());
            }
        }
    }

    private void doOnConnectTransferSwitched(String deviceId, String transferSwitchResultJson, long timestamp) {

        // Unlike the other JSON paths there is no emptiness check, so listeners receive whatever
        // the shared Gson returns, including null for null text.
        TransferSwitchResult transferSwitchResult = JsonUtil.gson.fromJson(transferSwitchResultJson, TransferSwitchResult.class);
        List<ScanSession> scanSessions = new ArrayList<>(ScanResultStub.scanSessions);
        scanSessions.size();
        for (ScanSession scanSession : scanSessions) {
            try {
                scanSession.listener.onTransferLayerSwitched(deviceId, transferSwitchResult);
                // The result is turned back into JSON only for the log line.
                LogUtil.logInfo("ScanResultStub", "invoke function onServiceTransferLayerSwitched end, d=" + deviceId
                        + ", switchResult=" + JsonUtil.gson.toJson(transferSwitchResult) + ", timeStamp = " + timestamp
                );
            } catch (Exception e) {
                LogUtil.logInfo("ScanResultStub", "invoke function onServiceTransferLayerSwitched error:" + e.toString());
            }
        }
    }

    private void doOnServiceDisConnected(String deviceId, int dataAmount, long timestamp) {
        // No input checks: deviceId may be null and dataAmount -1 when the Bundle lacked them.
        List<ScanSession> scanSessions = new ArrayList<>(ScanResultStub.scanSessions);
        scanSessions.size();
        for (ScanSession scanSession : scanSessions) {
            try {
                scanSession.listener.onDisconnected(deviceId, dataAmount);
                LogUtil.logInfo("ScanResultStub", "invoke function onServiceDisconnected end" + ", d=" + deviceId
                        + ", dataAmount=" + dataAmount + ", timeStamp = " + timestamp);
            } catch (Exception e) {
                LogUtil.logInfo("ScanResultStub", "invoke function onServiceDisconnected error:" + e.toString());
            }
        }
    }
}
