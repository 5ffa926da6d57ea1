/*
 * Runs up to two Android GATT servers side by side. The primary one exposes a current-time
 * service, and its read callback answers with the phone's clock. The secondary one exposes a
 * vendor service with a notifiable characteristic, and writes to its descriptor record which
 * devices subscribed. startServers builds each service, openServer opens a server through the
 * BluetoothManager with the matching callback and adds the service, and closeServer tears a server
 * down. Each server reference has its own lock object, which the responding callbacks also take,
 * so a read or descriptor request waits while startServers is still assigning that server.
 */
package app.ble.gatt;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattServer;
import android.bluetooth.BluetoothGattServerCallback;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.text.format.Time;

import ble.gatt.uuids.CharacteristicDescriptorUuids;
import ble.gatt.uuids.GattUuids;
import ble.gatt.uuids.ServiceUuids;
import app.core.DebugLog;
import app.ipc.BinaryUtils;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

public class BleGattServer {
	
    /**
     * Used both for the BluetoothManager lookups and as the context passed to openGattServer.
     */
    public Context context = null;
    /**
     * Primary time server, null until startServers opens it with bit value 1 set. serverLock
     * guards its assignment and the sendResponse call made from serverCallback.
     */
    public BluetoothGattServer server = null;
    public Object serverLock = new Object();
    /**
     * Secondary vendor server, null until startServers opens it with bit value 2 set.
     * secondaryLock guards it the same way for secondaryCallback.
     */
    public BluetoothGattServer secondaryServer = null;
    public Object secondaryLock = new Object();
    
    /**
     * Devices that wrote the enable-notification value to the secondary descriptor. Access in this
     * class is synchronized on the set itself.
     */
    public Set<BluetoothDevice> subscribedDevices = new HashSet<BluetoothDevice>();
	/**
	 * The start counters count each start attempt, including ones where openServer returns null.
	 * The service-added counters are raised by the callbacks whenever the stack reports a service,
	 * whatever its status.
	 */
	public int serverStarts = 0;
	public int secondaryStarts = 0;
	public int serviceAddedCount = 0;
	public int secondaryServiceAddedCount = 0;

    public BleGattServer(Context context) {
        this.context = context;
    }
    
    /**
     * Returns at once on null input. Otherwise it cancels the connection of every device the
     * BluetoothManager reports as connected under the GATT server profile, then clears and closes
     * the given server. Returns null on every path, so a caller can assign the result back to its
     * field to drop the reference.
     */
    public final BluetoothGattServer closeServer(BluetoothGattServer server) {
        DebugLog.LogKind kind = DebugLog.LogKind.M;
        if (server == null) {
            return null;
        }
        BluetoothManager bluetoothManager =
                (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
        // Without a manager, the disconnect loop is skipped but the server is still cleared and
        // closed.
        if (bluetoothManager == null) {
            DebugLog.logErrorCaller("[BLE]", "BLEGattServer", kind, "bluetoothManager is null");
        } else {
            for (BluetoothDevice device : bluetoothManager.getConnectedDevices(
                    BluetoothProfile.GATT_SERVER)) {
                server.cancelConnection(device);
            }
        }
        // A NullPointerException thrown during teardown is logged as a warning instead of
        // propagating to the caller.
        try {
        	server.clearServices();
            server.close();
        } catch (NullPointerException exc) {
            BinaryUtils.logBleWarning("BLEGattServer", kind, exc, exc.getMessage());
        }
        return null;

    }
    
    /**
     * Callbacks for the primary current-time server. Only a characteristic read produces a
     * response; the other handlers call the base class and at most log.
     */
    public final BluetoothGattServerCallback serverCallback = new BluetoothGattServerCallback() {
        @Override
		public void onCharacteristicReadRequest(BluetoothDevice device, int requestId,
                int offset,
                BluetoothGattCharacteristic characteristic) {
            super.onCharacteristicReadRequest(device, requestId, offset, characteristic);
            DebugLog.LogKind kind = DebugLog.LogKind.M;
            DebugLog.logVerboseCaller("[BLE]", "bluetoothGattServerCallbackCTS", kind,
                    device.getAddress(), ",", requestId, ",", offset, ",",
            		characteristic.getUuid());
            // year (little endian), month, day, hour, minute, second,
            // day of week (Sunday = 7) and two zero bytes
            Time time = new Time();
            // Snapshot of local time. Time.month counts from 0, hence the +1 at index 2.
            time.setToNow();
			byte[] response = new byte[10];
            int year = time.year;
            // For a year y, byte 0 is y % 256 and byte 1 is y / 256, so byte0 + 256 * byte1 gives
            // y back.
            response[0] = (byte) (year % 256);
            response[1] = (byte) (year / 256);
            response[2] = (byte) (time.month + 1);
            response[3] = (byte) time.monthDay;
            response[4] = (byte) time.hour;
            response[5] = (byte) time.minute;
            response[6] = (byte) time.second;
            // Time.weekDay counts Sunday as 0 and Saturday as 6. The check below turns Sunday into
            // 7 and leaves Monday as 1.
            response[7] = (byte) time.weekDay;
            if (response[7] == 0) {
                response[7] = 7;
            }
            response[8] = 0;
            response[9] = 0;
            DebugLog.logVerboseCaller("[BLE]", "bluetoothGattServerCallbackCTS", kind,
                    "response:", response);
            // Sends the whole 10-byte array together with the request's offset. The lock makes the
            // read wait until startServers has finished assigning server.
            synchronized (serverLock) {
                boolean ok = server.sendResponse(device, requestId, BluetoothGatt.GATT_SUCCESS,
						offset, response);
                if (!ok) {
                    DebugLog.logErrorCaller("[BLE]", "bluetoothGattServerCallbackCTS", kind,
                            "sendResponse failed");
                }
            }
        }

        // Writes are only logged. This handler calls no sendResponse and stores nothing.
        @Override
		public void onCharacteristicWriteRequest(BluetoothDevice device, int requestId,
                BluetoothGattCharacteristic characteristic, boolean preparedWrite,
                boolean responseNeeded, int offset, byte[] value) {
            super.onCharacteristicWriteRequest(device, requestId, characteristic, preparedWrite,
					responseNeeded, offset, value);
            DebugLog.logVerboseCaller("[BLE]", "bluetoothGattServerCallbackCTS", DebugLog.LogKind.M,
                    device.getAddress(), ",", characteristic.getUuid(), ",",
                    Arrays.toString(value));
        }

        @Override
        public void onConnectionStateChange(BluetoothDevice device, int status, int newState) {
            // Connection changes go to the base class only and are not logged.
            super.onConnectionStateChange(device, status, newState);                
        }

        @Override
		public void onDescriptorReadRequest(BluetoothDevice device, int requestId, int offset,
                BluetoothGattDescriptor descriptor) {
            super.onDescriptorReadRequest(device, requestId, offset, descriptor);
            DebugLog.logVerboseCaller("[BLE]", "bluetoothGattServerCallbackCTS", DebugLog.LogKind.M,
                    device.getAddress(), ",", requestId, ",", offset, ",",
                    descriptor.getUuid());
        }

        @Override
		public void onDescriptorWriteRequest(BluetoothDevice device, int requestId,
                BluetoothGattDescriptor descriptor, boolean preparedWrite,
                boolean responseNeeded, int offset, byte[] value) {
			super.onDescriptorWriteRequest(device, requestId, descriptor, preparedWrite,
					responseNeeded, offset, value);
			DebugLog.logVerboseCaller("[BLE]", "bluetoothGattServerCallbackCTS", DebugLog.LogKind.M,
					device.getAddress(), ",", descriptor.getUuid());
        }

        @Override
		public void onExecuteWrite(BluetoothDevice device, int requestId,
                boolean execute) {
            super.onExecuteWrite(device, requestId, execute);
            DebugLog.logVerboseCaller("[BLE]", "bluetoothGattServerCallbackCTS", DebugLog.LogKind.M,
                    device.getAddress(), ",", requestId, ",", Boolean.TRUE);
        }

        @Override
		public void onMtuChanged(BluetoothDevice device, int mtu) {
            super.onMtuChanged(device, mtu);
            DebugLog.logVerboseCaller("[BLE]", "bluetoothGattServerCallbackCTS", DebugLog.LogKind.M,
                    device.getAddress(), ",", mtu);
        }

        @Override
        public void onNotificationSent(BluetoothDevice device, int status) {
            super.onNotificationSent(device, status);
            DebugLog.logVerboseCaller("[BLE]", "bluetoothGattServerCallbackCTS", DebugLog.LogKind.M,
                    device.getAddress(), ",", status);
        }

        // Counts every report for the primary server regardless of status, so the count alone does
        // not show that adding succeeded.
        @Override
        public void onServiceAdded(int status, android.bluetooth.BluetoothGattService service) {
            super.onServiceAdded(status, service);
            serviceAddedCount++;
            DebugLog.logVerboseCaller("[BLE]", "bluetoothGattServerCallbackCTS", DebugLog.LogKind.M,
                    service.getUuid(), ",", status);
        }
    };

    
    /**
     * Callbacks for the secondary vendor server. Descriptor reads and writes are answered, and
     * writing the enable-notification value registers the device in subscribedDevices.
     */
    public final BluetoothGattServerCallback secondaryCallback =
            new BluetoothGattServerCallback() {

        @Override
		public void onConnectionStateChange(BluetoothDevice device, int status, int newState) {
            super.onConnectionStateChange(device, status, newState);
            DebugLog.logVerboseCaller("[BLE]", "bluetoothGattServerCallbackCANS", DebugLog.LogKind.M,
                    device, ",", status, ",", newState);
        }

        @Override
		public void onDescriptorReadRequest(BluetoothDevice device, int requestId, int offset,
                BluetoothGattDescriptor descriptor) {
            super.onDescriptorReadRequest(device, requestId, offset, descriptor);
            DebugLog.logVerboseCaller("[BLE]", "bluetoothGattServerCallbackCANS", DebugLog.LogKind.M,
                    device.getAddress(), ",", requestId, ",", offset, ",", descriptor.getUuid());
            // The client configuration descriptor is readable: answer with the value last written.
            synchronized (secondaryLock) {
                // Sends whatever descriptor.getValue() holds, which is the value the write handler
                // below stored.
                secondaryServer.sendResponse(device, requestId, BluetoothGatt.GATT_SUCCESS,
                        offset, descriptor.getValue());
            }
        }

        @Override
		public void onDescriptorWriteRequest(BluetoothDevice device, int requestId,
                BluetoothGattDescriptor descriptor,
                boolean preparedWrite, boolean responseNeeded, int offset, byte[] value) {
            super.onDescriptorWriteRequest(device, requestId, descriptor,
                    preparedWrite, responseNeeded, offset, value);
            DebugLog.LogKind kind = DebugLog.LogKind.M;
            DebugLog.logVerboseCaller("[BLE]", "bluetoothGattServerCallbackCANS", kind,
                    device.getAddress(), ",", descriptor.getUuid());
            // Only a value equal byte for byte to ENABLE_NOTIFICATION_VALUE subscribes the device,
            // and a repeat from the same device leaves the set as it is. Any other value,
            // including the disable value, does not change the set.
            if (Arrays.equals(value, BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE)) {
                synchronized (subscribedDevices) {
                    subscribedDevices.add(device);
                }
            }
            // Stored on the descriptor so a later read request echoes it back.
            descriptor.setValue(value);
            // Answered only when the client asked for a write response; the reply echoes the
            // written value.
            if (responseNeeded) {
                synchronized (secondaryLock) {
                    boolean ok = secondaryServer.sendResponse(device, requestId,
                            BluetoothGatt.GATT_SUCCESS, offset, value);
                    if (!ok) {
                        DebugLog.logErrorCaller("[BLE]", "bluetoothGattServerCallbackCANS", kind,
                                "sendResponse failed");
                    }
                }
            }
        }

        @Override
        public void onNotificationSent(BluetoothDevice device, int status) {
            super.onNotificationSent(device, status);
            DebugLog.logVerboseCaller("[BLE]", "bluetoothGattServerCallbackCANS", DebugLog.LogKind.M,
                    device.getAddress(), ",", status);
        }

        @Override
		public void onServiceAdded(int status, android.bluetooth.BluetoothGattService service) {
            super.onServiceAdded(status, service);
            // Counts secondary service reports regardless of status, like the primary counter.
            secondaryServiceAddedCount++;
            DebugLog.logVerboseCaller("[BLE]", "bluetoothGattServerCallbackCANS", DebugLog.LogKind.M,
                    service.getUuid(), ",", status);
        }
    };
    
    /**
     * Opens a GATT server bound to callback and registers service on it. Returns null when
     * service, callback or the manager is missing, or when opening or addService fails. An
     * exception thrown by addService is only logged at debug level, and the opened server is still
     * returned.
     */
    public final BluetoothGattServer openServer(BluetoothGattService service,
            BluetoothGattServerCallback callback) {
        DebugLog.LogKind kind = DebugLog.LogKind.M;
        if (service == null) {
            DebugLog.logErrorCaller("[BLE]", "BLEGattServer", kind, "BluetoothGattService is null");
            return null;
        }
        if (callback == null) {
            DebugLog.logErrorCaller("[BLE]", "BLEGattServer", kind,
                    "BluetoothGattServerCallback is null");
            return null;
        }
        BluetoothManager bluetoothManager =
                (BluetoothManager) context.getSystemService(
                		Context.BLUETOOTH_SERVICE);
        if (bluetoothManager == null) {
            DebugLog.logErrorCaller("[BLE]", "BLEGattServer", kind, "BluetoothManager is null");
            return null;
        }
        // The callback is fixed at open time, so the caller chooses serverCallback or
        // secondaryCallback according to which server this will become.
        BluetoothGattServer server = bluetoothManager.openGattServer(context,
                callback);
        if (server == null) {
            DebugLog.logErrorCaller("[BLE]", "BLEGattServer", kind,
                    "BluetoothManager.openGattServer failed");
            return null;
        }
        try {
            boolean ok = server.addService(service);
            if (!ok) {
                DebugLog.logErrorCaller("[BLE]", "BLEGattServer", kind,
                        "BluetoothGattServer.addService failed");
                return null;
            }
        } catch (Exception exc) {
            BinaryUtils.logBleDebug("BLEGattServer", kind, exc, exc.getMessage());
        }
        return server;
    }
    
    /**
     * Builds the vendor primary service: one notify-only characteristic carrying a readable and
     * writable client configuration descriptor, which secondaryCallback serves. Returns null if
     * either add step fails.
     */
    public final BluetoothGattService createService() {
        DebugLog.LogKind kind = DebugLog.LogKind.M;
        BluetoothGattService service = new BluetoothGattService(
                ServiceUuids.VENDOR_SERVICE_AEE957F2, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        // Notify characteristic with a client configuration descriptor.
        BluetoothGattDescriptor notificationDesc = new BluetoothGattDescriptor(
                CharacteristicDescriptorUuids.CLIENT_CONFIG_DESCRIPTOR,
                BluetoothGattCharacteristic.PERMISSION_READ |
                BluetoothGattCharacteristic.PERMISSION_WRITE);
        BluetoothGattCharacteristic characteristic = new BluetoothGattCharacteristic(
                GattUuids.CUSTOM_23699102,
                BluetoothGattCharacteristic.PROPERTY_NOTIFY,
                BluetoothGattCharacteristic.PERMISSION_READ |
                BluetoothGattCharacteristic.PERMISSION_WRITE);

        boolean ok = characteristic.addDescriptor(notificationDesc);
        if (!ok) {
            DebugLog.logErrorCaller("[BLE]", "BLEGattServer", kind,
                    "BluetoothGattCharacteristic.addDescriptor failed");
            return null;
        }
        ok = service.addCharacteristic(characteristic);
        if (!ok) {
            DebugLog.logErrorCaller("[BLE]", "BLEGattServer", kind,
                    "BluetoothGattService.addCharacteristic failed");
            return null;
        }
        return service;
    }
    
    /**
     * connectionTypes is a bit mask: value 1 starts the primary time server and 2 the secondary
     * vendor server, so 3 starts both and 2 only the secondary. A server that is already open is
     * left alone, and one whose open failed stays null and is retried on the next call. Returns
     * true on every path.
     */
    public boolean startServers(int connectionTypes) {
        synchronized (serverLock) {
            if (server == null && (connectionTypes & 1) != 0) {
                serverStarts++;
                BluetoothGattService service = new BluetoothGattService(
                        ServiceUuids.CURRENT_TIME_SERVICE,
                        BluetoothGattService.SERVICE_TYPE_PRIMARY);

                // The characteristic is readable and notifiable, and reads are answered by
                // serverCallback. It carries no descriptor.
                BluetoothGattCharacteristic characteristic = new BluetoothGattCharacteristic(
                        GattUuids.CURRENT_TIME,
                        BluetoothGattCharacteristic.PROPERTY_READ |
                        BluetoothGattCharacteristic.PROPERTY_NOTIFY,
                        BluetoothGattCharacteristic.PERMISSION_READ |
                        BluetoothGattCharacteristic.PERMISSION_WRITE);
                boolean ok = service.addCharacteristic(characteristic);
                if (!ok) {
                    DebugLog.logErrorCaller("[BLE]", "BLEGattServer", DebugLog.LogKind.M,
                            "BluetoothGattService.addCharacteristic failed");
                    // A null service makes openServer log and return null, so server stays null.
                    service = null;
                }
                server = openServer(service, serverCallback);
            }
        }
        synchronized (secondaryLock) {
            if (secondaryServer == null && (connectionTypes & 2) != 0) {
                secondaryStarts++;
                // createService may return null, and openServer then leaves secondaryServer null.
                BluetoothGattService service = createService();
                secondaryServer = openServer(service, secondaryCallback);
            }
        }
        return true;
    }
}
