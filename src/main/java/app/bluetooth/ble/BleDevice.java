/*
 * Drives a GATT connection to one BLE device through a state machine that runs on its own thread.
 * Calls from outside and Android's GATT callbacks become events; the entry actions of the
 * DISCONNECTED, CONNECTING, DISCOVERING_SERVICES, CONNECTED and DISCONNECTING states open, probe
 * and close the link. While an attempt is under way, guards and actions fill linkResult, which
 * goes out with each link state report. Reads, writes and notification settings go straight to
 * BluetoothGatt and are refused unless linkState is 48. Listener calls are posted to the handler;
 * services and gattClient have separate locks that the code never holds together.
 */
package app.bluetooth.ble;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;

import app.ble.gatt.BluetoothGattClient;
import app.ble.gatt.ServiceChecker;
import app.core.BundleUtils;
import app.core.DebugLog;
import app.core.ErrorInfo;
import app.core.MethodInvoker;
import app.ipc.BinaryUtils;
import app.statemachine.ConditionalState;
import app.statemachine.StateMachine;
import app.statemachine.StateMachine2;
import app.statemachine.state.EventResult;
import ble.gatt.callback.CharacteristicListener;
import ble.gatt.callback.BleEventListener;
import ble.gatt.callback.StateListener;
import ble.gatt.uuids.CharacteristicDescriptorUuids;
import statemachine.callback.Action;
import statemachine.callback.Callback;
import statemachine.callback.Guard;
import statemachine.callback.IntProvider;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.UUID;

/**
 * GATT connection to one BLE device: connect, discover services, read, write, notify, MTU and
 * connection priority through Android's BluetoothDevice/BluetoothGatt. Link states go to
 * eventListener as 16 (disconnected), 32 (connecting), 48 (connected) and 64 (disconnecting);
 * notifications and read results go to characteristicListener.
 */
public class BleDevice {
    /**
     * One entry per device address, filled by create and guarded by the BleDevice.class lock of
     * the static factory methods.
     */
    public static final HashMap<String, BleDevice> devices = new HashMap<String, BleDevice>();
    /**
     * Written only through updateConfig, under a lock on the bundle itself.
     */
    public static final Bundle config = new Bundle();
    public static final Bundle defaultParams;

    public String deviceAddress;
    public String deviceName;
    public int rssi;
    public int connectType = 0;
    public BluetoothDevice bluetoothDevice;
    public BluetoothGattClient gattClient;
    public Context context;
    public Handler handler;
    public String logTag;
    /**
     * Per-device timeouts; discoverTimeoutProvider and disconnectTimeoutProvider read them under a
     * lock on this bundle.
     */
    public Bundle parameters = BundleUtils.deepCopy(defaultParams);
    public Callback gattEventTarget = null;
    public CharacteristicListener characteristicListener = null;
    /**
     * Guards characteristicListener for the handler-side deliveries in notifyGattEvent; the
     * eventListenerLock below plays the same role for eventListener.
     */
    public final Object characteristicListenerLock = new Object();
    public BleEventListener eventListener = null;
    public final Object eventListenerLock = new Object();
    public ServiceChecker serviceChecker;
    /**
     * Rebuilt by servicesSatisfied after each discovery and cleared on entry to DISCONNECTED;
     * every lookup holds its monitor.
     */
    public ArrayList<BleService> services = new ArrayList<BleService>();
    /**
     * Set by notifyLinkState before the listener hears of the change, so the read, write and
     * notification checks see a new state at once.
     */
    public int linkState = 16;
    public int connectTimeout = 0;
    /**
     * Reason reported with each link state change; startConnect resets it to 0 at the start of
     * each attempt.
     */
    public ErrorInfo linkResult = BinaryUtils.createUint33Format(0);
    public StateMachine2 stateMachine = null;

    static {
        Bundle bundle = new Bundle();
        bundle.putBoolean("bleOsMessageFromBluetooth", false);
        bundle.putBoolean("bleDuplicateConnection", false);
        bundle.putInt("bleDiscoverServiceTimeout", 30000);
        bundle.putInt("bleServerBreakTimeout", 2000);
        defaultParams = bundle;
    }

    public BleDevice(BluetoothDevice device, String name, Context context, Handler handler) {
        this.bluetoothDevice = device;
        this.deviceAddress = device.getAddress();
        this.deviceName = name;
        this.context = context;
        this.handler = handler;
        this.logTag = "BLEDevice(" + deviceAddress + ")";
        // GATT connection-state callbacks come back through BleConnectionListener as state machine
        // events.
        this.gattClient = new BluetoothGattClient(device, context, new BleConnectionListener(this));
        this.serviceChecker = new ServiceChecker(context, deviceAddress);
        // Starts with no required GATT items; logUuids adds them before a connection.
        this.serviceChecker.reset();
    }

    /**
     * One BleDevice per address; the context comes from the BLE layer's BleManager.
     */
    public static synchronized BleDevice create(BluetoothDevice device, String name, long option, Handler handler) {
        BleDevice bleDevice = devices.get(device.getAddress());
        if (bleDevice == null) {
            // Uses BleManager.instance directly, so BleManager must already exist before a device
            // address is seen here for the first time.
            bleDevice = new BleDevice(device, name, BleManager.instance.context, handler);
            devices.put(device.getAddress(), bleDevice);
        }
        // An existing device keeps its old name when a null name is given.
        if (name != null) {
            bleDevice.deviceName = name;
        }
        return bleDevice;
    }

    public static synchronized BleDevice getOrCreate(BluetoothDevice device, String name, int rssi, Context context) {
        BleManager manager = BleManager.getInstance(context);
        // The device reports to its listeners on BleManager's handler thread.
        BleDevice bleDevice = create(device, name, 0L, manager.handler);
        bleDevice.rssi = rssi;
        return bleDevice;
    }

    public static void updateConfig(Bundle bundle) {
        synchronized (config) {
            config.putAll(bundle);
        }
    }

    public static void applyConfig(Bundle bundle) {
        updateConfig(bundle);
    }

    public static void postEvent(BleDevice device, String event, Object[] args) {
        // Queues the event and returns at once, unlike dispatchEvent, which waits for the
        // machine's result.
        device.getStateMachine().postEvent(event, null, args);
    }

    /**
     * Matches by object identity with the Android characteristic, which maps a GATT callback back
     * to its wrapper.
     */
    public static BleCharacteristic findCharacteristic(BleDevice device, BluetoothGattCharacteristic characteristic) {
        if (characteristic == null) {
            return null;
        }
        synchronized (device.services) {
            for (BleService service : device.services) {
                for (BleCharacteristic ch : service.characteristics) {
                    if (ch.characteristic == characteristic) {
                        return ch;
                    }
                }
            }
        }
        return null;
    }

    public static BleDescriptor findDescriptor(BleDevice device, BluetoothGattDescriptor descriptor) {
        if (descriptor == null) {
            return null;
        }
        synchronized (device.services) {
            for (BleService service : device.services) {
                for (BleCharacteristic ch : service.characteristics) {
                    for (BleDescriptor desc : ch.descriptors) {
                        if (desc.descriptor == descriptor) {
                            return desc;
                        }
                    }
                }
            }
        }
        return null;
    }

    public String getAddress() {
        return deviceAddress;
    }

    public ErrorInfo toStatus(int status) {
        // Any status other than GATT_SUCCESS becomes 0x23.
        return BinaryUtils.createUint33Format(status == BluetoothGatt.GATT_SUCCESS ? 0 : 0x23);
    }

    public boolean dispatchEvent(String event, Object... args) {
        // True only when the machine reports SUCCESS; for the guarded commands in CONNECTED the
        // guard itself issues the GATT request, so its result decides the outcome.
        return getStateMachine().issueEventSync(event, args) == EventResult.SUCCESS;
    }

    public boolean dispatchCommand(String event, Object... args) {
        return dispatchEvent(event, args);
    }

    /**
     * Returns 0 at once; the result given, or 0 for null, reaches linkResult through setResult on
     * the transition to DISCONNECTING. DISCONNECTED has no transition for this event.
     */
    public ErrorInfo cancelConnect(ErrorInfo result) {
        if (result == null) {
            result = BinaryUtils.createUint33Format(0);
        }
        getStateMachine().postEvent("CMD_CONNECT_CANCEL", null, result);
        return BinaryUtils.createUint33Format(0);
    }

    public void setParameters(Bundle bundle) {
        synchronized (parameters) {
            // The incoming bundle is passed through BundleUtils.filterKeys with the keys
            // parameters already holds.
            parameters.putAll(BundleUtils.filterKeys(bundle, parameters.keySet()));
        }
    }

    /**
     * Declares a GATT item the device must offer; discovery fails with 0x22 when one is missing.
     */
    public void logUuids(UUID service, UUID characteristic, UUID descriptor) {
        // For example service S and characteristic C give the entry "[S/C]", and a descriptor D
        // adds a second entry "[S/C/D]".
        String key = "[" + service + "/" + characteristic;
        serviceChecker.addEntry(key + "]");
        if (descriptor != null) {
            serviceChecker.addEntry(key + "/" + descriptor + "]");
        }
    }

    public BleService[] findServices(UUID[] filter) {
        ArrayList<BleService> found = new ArrayList<BleService>();
        synchronized (services) {
            for (BleService service : services) {
                // A null or empty filter returns every discovered service.
                if (filter == null || filter.length == 0) {
                    found.add(service);
                    continue;
                }
                // UUIDs are compared as strings, ignoring case; a service is added once for each
                // matching filter entry, so a filter holding the same UUID twice returns it twice.
                for (UUID uuid : filter) {
                    if (uuid.toString().equalsIgnoreCase(service.getUuidString())) {
                        found.add(service);
                    }
                }
            }
        }
        return found.toArray(new BleService[0]);
    }

    public BleCharacteristic findCharacteristic(UUID service, UUID characteristic) {
        // Takes the first matching characteristic found under any service with that UUID.
        for (BleService bleService : findServices(new UUID[]{service})) {
            BleCharacteristic[] found = bleService.findCharacteristics(new UUID[]{characteristic});
            if (found.length > 0) {
                return found[0];
            }
        }
        return null;
    }

    public BleDescriptor findDescriptor(UUID service, UUID characteristic, UUID descriptor) {
        BleCharacteristic ch = findCharacteristic(service, characteristic);
        if (ch == null) {
            return null;
        }
        BleDescriptor[] found = ch.findDescriptors(new UUID[]{descriptor});
        return found.length > 0 ? found[0] : null;
    }

    /**
     * Success means only that Android queued the read; the value arrives as
     * EVT_ON_READ_CHARACTERISTIC and is forwarded like a notification.
     */
    public ErrorInfo readCharacteristic(BleCharacteristic characteristic) {
        if (characteristic == null) {
            return BinaryUtils.createUint33Format(4);
        }
        synchronized (gattClient) {
            // 3 covers both a missing GATT connection and any link state other than 48.
            if (gattClient.gatt == null || linkState != 48) {
                return BinaryUtils.createUint33Format(3);
            }
            // 0x23 when Android refuses to queue the request.
            if (!gattClient.gatt.readCharacteristic(characteristic.characteristic)) {
                return BinaryUtils.createUint33Format(0x23);
            }
        }
        return BinaryUtils.createUint33Format(0);
    }

    /**
     * writeType 0 keeps the characteristic's own write type; other values are Android write types.
     */
    public ErrorInfo writeCharacteristic(BleCharacteristic characteristic, byte[] data, int writeType) {
        if (characteristic == null || data == null) {
            return BinaryUtils.createUint33Format(4);
        }
        synchronized (gattClient) {
            if (gattClient.gatt == null || linkState != 48) {
                return BinaryUtils.createUint33Format(3);
            }
            BluetoothGattCharacteristic ch = characteristic.characteristic;
            // The write type is set on the Android characteristic object, so it stays in effect
            // for later calls that pass 0.
            if (writeType != 0) {
                ch.setWriteType(writeType);
            }
            ch.setValue(data);
            if (!gattClient.gatt.writeCharacteristic(ch)) {
                return BinaryUtils.createUint33Format(0x23);
            }
        }
        return BinaryUtils.createUint33Format(0);
    }

    public ErrorInfo enableNotification(BleCharacteristic characteristic, boolean enabled) {
        if (characteristic == null) {
            return BinaryUtils.createUint33Format(4);
        }
        // The characteristic must carry a client configuration descriptor; without one the result
        // is 0x22, the same code as for a missing characteristic.
        BleDescriptor[] cccd = characteristic.findDescriptors(new UUID[]{CharacteristicDescriptorUuids.CLIENT_CONFIG_DESCRIPTOR});
        if (cccd.length == 0) {
            return BinaryUtils.createUint33Format(0x22);
        }
        synchronized (gattClient) {
            if (gattClient.gatt == null || linkState != 48) {
                return BinaryUtils.createUint33Format(3);
            }
            BluetoothGattCharacteristic ch = characteristic.characteristic;
            // The local notification switch is set before the descriptor write that tells the
            // device.
            if (!gattClient.gatt.setCharacteristicNotification(ch, enabled)) {
                return BinaryUtils.createUint33Format(0x23);
            }
            byte[] value;
            if (!enabled) {
                value = BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE;
            } else if ((ch.getProperties() & BluetoothGattCharacteristic.PROPERTY_NOTIFY) != 0) {
                value = BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE;
            } else {
                value = BluetoothGattDescriptor.ENABLE_INDICATION_VALUE;
            }
            BluetoothGattDescriptor descriptor = cccd[0].descriptor;
            descriptor.setValue(value);
            // Completion comes back as a descriptor write, which forwardDescriptorWrite reports as
            // EVT_ON_SET_NOTIFICATION.
            if (!gattClient.writeDescriptor(descriptor)) {
                return BinaryUtils.createUint33Format(0x23);
            }
        }
        return BinaryUtils.createUint33Format(0);
    }

    public ErrorInfo readCharacteristicByUuid(UUID service, UUID characteristic) {
        BleCharacteristic ch = findCharacteristic(service, characteristic);
        // 0x22 when no matching characteristic was discovered; the two methods below follow the
        // same rule.
        return ch == null ? BinaryUtils.createUint33Format(0x22) : readCharacteristic(ch);
    }

    public ErrorInfo writeCharacteristicByUuid(UUID service, UUID characteristic, byte[] data, int writeType) {
        BleCharacteristic ch = findCharacteristic(service, characteristic);
        return ch == null ? BinaryUtils.createUint33Format(0x22) : writeCharacteristic(ch, data, writeType);
    }

    public ErrorInfo setNotificationByUuid(UUID service, UUID characteristic, boolean enabled) {
        BleCharacteristic ch = findCharacteristic(service, characteristic);
        return ch == null ? BinaryUtils.createUint33Format(0x22) : enableNotification(ch, enabled);
    }

    public boolean setAlias(String alias) {
        try {
            // Called by reflection; Boolean true or Integer 0 counts as success, and any other
            // result or an exception gives false.
            Object result = MethodInvoker.invokeMethod(bluetoothDevice, "setAlias", new Class[]{String.class}, new Object[]{alias});
            return Boolean.TRUE.equals(result) || Integer.valueOf(0).equals(result);
        } catch (Exception e) {
            DebugLog.logWarnCaller("[BLE]", logTag, DebugLog.LogKind.M, "setAlias exception. ", e.getMessage());
            return false;
        }
    }

    // Listener calls go out on the handler, never on the machine's thread. Actions use the
    // stateMachine field: getStateMachine() locks this object, which callers hold while they wait.
    public void notifyLinkState(final int state, final ErrorInfo result) {
        // The old state is captured before the field changes, so the listener gets both previous
        // and new state.
        final int previous = linkState;
        linkState = state;
        handler.post(new Runnable() {
            @Override
            public void run() {
                synchronized (eventListenerLock) {
                    if (eventListener != null) {
                        eventListener.onBleEvent(previous, state, 0, result);
                    }
                }
            }
        });
    }

    public void notifyGattEvent(final String event, final Object... args) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                synchronized (characteristicListenerLock) {
                    if (characteristicListener == null) {
                        return;
                    }
                    // For this event args must hold the characteristic, the value bytes and an
                    // ErrorInfo, in that order; other events pass their args through unchanged.
                    if ("EVT_ON_CHARACTERISTIC_CHANGED".equals(event)) {
                        characteristicListener.onCharacteristicChanged((BleCharacteristic) args[0], (byte[]) args[1], (ErrorInfo) args[2]);
                    } else {
                        characteristicListener.onGattEvent(event, args);
                    }
                }
            }
        });
    }

    public final Action disconnectedEntry = new Action() {
        @Override
        public void perform(Object event, Object... args) {
            // Entering DISCONNECTED always closes the GATT connection and drops the discovered
            // services, whichever path led here.
            gattClient.closeGatt();
            synchronized (services) {
                services.clear();
            }
            // No report when linkState is already 16, as it is before any connection.
            if (linkState != 16) {
                notifyLinkState(16, linkResult);
            }
        }
    };

    public final Action startConnect = new Action() {
        @Override
        public void perform(Object event, Object... args) {
            // isConnectArgs has already checked that the command carries two Integers: the connect
            // type and the timeout.
            connectType = (Integer) args[0];
            connectTimeout = (Integer) args[1];
            // Each attempt starts with a fresh result, and 32 is reported before connectGatt is
            // called.
            linkResult = BinaryUtils.createUint33Format(0);
            notifyLinkState(32, linkResult);
            synchronized (gattClient) {
                gattClient.gatt = bluetoothDevice.connectGatt(context, false, gattClient.bluetoothGattCallback, BluetoothDevice.TRANSPORT_LE);
            }
            // A null GATT object ends the attempt through the same event as a lost link;
            // setLinkLost on that transition changes linkResult only while isEmptyCode() holds.
            if (gattClient.gatt == null) {
                linkResult = BinaryUtils.createUint33Format(0x23);
                stateMachine.postEvent("EVT_LINK_DISCONNECTED", null);
            }
        }
    };

    public final Action discoverServices = new Action() {
        @Override
        public void perform(Object event, Object... args) {
            synchronized (gattClient) {
                // A missing connection or a refused discovery request leaves DISCOVERING_SERVICES
                // with 0x23 through setResult.
                if (gattClient.gatt == null || !gattClient.gatt.discoverServices()) {
                    stateMachine.postEvent("EVT_GATT_ERROR", null, BinaryUtils.createUint33Format(0x23));
                }
            }
        }
    };

    public final Guard servicesSatisfied = new Guard() {
        @Override
        public boolean check(Object event, Object... args) {
            ArrayList<BleService> found = new ArrayList<BleService>();
            // The services are read under the gattClient lock and swapped in under the services
            // lock, so the two locks are never held together.
            synchronized (gattClient) {
                if (gattClient.gatt != null) {
                    for (BluetoothGattService service : gattClient.gatt.getServices()) {
                        found.add(new BleService(service));
                    }
                }
            }
            synchronized (services) {
                services.clear();
                services.addAll(found);
            }
            // False sends the conditional state on to DISCONNECTING, where setMissingServices
            // records 0x22.
            return serviceChecker.isSatisfied(found);
        }
    };

    public final Action connectedEntry = new Action() {
        @Override
        public void perform(Object event, Object... args) {
            notifyLinkState(48, linkResult);
        }
    };

    public final Action setResult = new Action() {
        @Override
        public void perform(Object event, Object... args) {
            // Only an ErrorInfo first argument counts, and only while linkResult.isEmptyCode()
            // holds, so a reason set earlier in the attempt is kept.
            if (args != null && args.length > 0 && args[0] instanceof ErrorInfo && linkResult.isEmptyCode()) {
                linkResult = (ErrorInfo) args[0];
            }
        }
    };

    public final Action setMissingServices = new Action() {
        @Override
        public void perform(Object event, Object... args) {
            linkResult = BinaryUtils.createUint33Format(0x22);
        }
    };

    public final Action setConnectTimeout = new Action() {
        @Override
        public void perform(Object event, Object... args) {
            // Each of these timeout and error actions overwrites linkResult without the check that
            // setResult makes.
            linkResult = BinaryUtils.createUint33Format(0x12);
        }
    };

    public final Action setDiscoverTimeout = new Action() {
        @Override
        public void perform(Object event, Object... args) {
            linkResult = BinaryUtils.createUint33Format(0x21);
        }
    };

    public final Action setEncryptionError = new Action() {
        @Override
        public void perform(Object event, Object... args) {
            linkResult = BinaryUtils.createUint33Format(0x0D);
        }
    };

    public final Action setLinkLost = new Action() {
        @Override
        public void perform(Object event, Object... args) {
            // A link loss records 6 only while linkResult.isEmptyCode() holds, so the reason
            // recorded before the drop is reported.
            if (linkResult.isEmptyCode()) {
                linkResult = BinaryUtils.createUint33Format(6);
            }
        }
    };

    public final Action disconnectingEntry = new Action() {
        @Override
        public void perform(Object event, Object... args) {
            notifyLinkState(64, linkResult);
            // When the client already reads STATE_DISCONNECTED, the event is posted here, so
            // DISCONNECTING ends without waiting for a callback or its timeout.
            gattClient.disconnect();
            if (gattClient.connectionState == BluetoothProfile.STATE_DISCONNECTED) {
                stateMachine.postEvent("EVT_LINK_DISCONNECTED", null);
            }
        }
    };

    public final Action forwardChanged = new Action() {
        @Override
        public void perform(Object event, Object... args) {
            notifyGattEvent("EVT_ON_CHARACTERISTIC_CHANGED", args);
        }
    };

    public final Action forwardEvent = new Action() {
        @Override
        public void perform(Object event, Object... args) {
            notifyGattEvent((String) event, args);
        }
    };

    // A written client configuration descriptor completes a notification setting.
    public final Action forwardDescriptorWrite = new Action() {
        @Override
        public void perform(Object event, Object... args) {
            BleDescriptor descriptor = (BleDescriptor) args[0];
            // Writes to the client configuration descriptor are reported as a notification change
            // for the owning characteristic with args[1]; other descriptors keep their own event.
            if (CharacteristicDescriptorUuids.CLIENT_CONFIG_DESCRIPTOR.toString().equalsIgnoreCase(descriptor.getUuidString())) {
                notifyGattEvent("EVT_ON_SET_NOTIFICATION", descriptor.getCharacteristic(), args[1]);
            } else {
                notifyGattEvent("EVT_ON_WRITE_DESCRIPTOR", args);
            }
        }
    };

    public final Action forwardDescriptorRead = new Action() {
        @Override
        public void perform(Object event, Object... args) {
            notifyGattEvent("EVT_ON_DESCRIPTOR_CHANGED", args);
        }
    };

    public final Guard isMtuRequest = new Guard() {
        @Override
        public boolean check(Object event, Object... args) {
            synchronized (gattClient) {
                // The argument is a payload size; 3 is added for the ATT header, so 244 requests
                // an MTU of 247.
                return gattClient.gatt != null && gattClient.gatt.requestMtu((Integer) args[0] + 3);
            }
        }
    };

    public final Guard isPriorityRequest = new Guard() {
        @Override
        public boolean check(Object event, Object... args) {
            synchronized (gattClient) {
                // Each of these guards issues its GATT request, and its return value decides
                // whether the command succeeds.
                return gattClient.gatt != null && gattClient.gatt.requestConnectionPriority((Integer) args[0]);
            }
        }
    };

    public final Guard isDescriptorRead = new Guard() {
        @Override
        public boolean check(Object event, Object... args) {
            synchronized (gattClient) {
                return gattClient.gatt != null && gattClient.gatt.readDescriptor(((BleDescriptor) args[0]).descriptor);
            }
        }
    };

    public final Guard isDescriptorWrite = new Guard() {
        @Override
        public boolean check(Object event, Object... args) {
            BluetoothGattDescriptor descriptor = ((BleDescriptor) args[0]).descriptor;
            // The value is set on the descriptor before gattClient.writeDescriptor is asked to
            // send it.
            descriptor.setValue((byte[]) args[1]);
            return gattClient.writeDescriptor(descriptor);
        }
    };

    public final Guard isConnectArgs = new Guard() {
        @Override
        public boolean check(Object event, Object... args) {
            // Requires exactly the Integer connect type and Integer timeout that startConnect
            // casts.
            return StateMachine2.argsMatch(new Class[]{Integer.class, Integer.class}, args);
        }
    };

    public final IntProvider connectTimeoutProvider = new IntProvider() {
        @Override
        public int get() {
            // A connectTimeout of 0 or less yields -1; the other two providers map their
            // parameters the same way, from defaults of 30000 and 2000.
            return connectTimeout > 0 ? connectTimeout : -1;
        }
    };

    public final IntProvider discoverTimeoutProvider = new IntProvider() {
        @Override
        public int get() {
            synchronized (parameters) {
                int timeout = parameters.getInt("bleDiscoverServiceTimeout");
                return timeout > 0 ? timeout : -1;
            }
        }
    };

    public final IntProvider disconnectTimeoutProvider = new IntProvider() {
        @Override
        public int get() {
            synchronized (parameters) {
                int timeout = parameters.getInt("bleServerBreakTimeout");
                return timeout > 0 ? timeout : -1;
            }
        }
    };

    /**
     * Built once, under this object's lock, and its thread is started only after the field is set,
     * so actions that use the field find the machine.
     */
    public final synchronized StateMachine2 getStateMachine() {
        if (stateMachine == null) {
            StateMachine2 machine = new StateMachine2("BLE:" + deviceAddress);
            StateMachine disconnected = new StateMachine(machine, disconnectedEntry, null, null, "DISCONNECTED");
            StateMachine connecting = new StateMachine(machine, startConnect, null, null, "CONNECTING");
            StateMachine discovering = new StateMachine(machine, discoverServices, null, null, "DISCOVERING_SERVICES");
            StateMachine connected = new StateMachine(machine, connectedEntry, null, null, "CONNECTED");
            StateMachine disconnecting = new StateMachine(machine, disconnectingEntry, null, null, "DISCONNECTING");
            ConditionalState branchServices = new ConditionalState(machine, "BRANCH_SERVICES");

            // A connect is accepted only from DISCONNECTED; the other states have no CMD_CONNECT
            // transition.
            disconnected.setKeyedTransaction("CMD_CONNECT", isConnectArgs, connecting, null, null);

            connecting.setKeyedTransaction("EVT_LINK_CONNECTED", null, discovering, null, null);
            connecting.setKeyedTransaction("EVT_LINK_DISCONNECTED", null, disconnecting, setLinkLost, null);
            connecting.setKeyedTransaction("CMD_CONNECT_CANCEL", null, disconnecting, setResult, null);
            // Running out of connectTimeout leaves CONNECTING with 0x12.
            connecting.setTimedTransactionWithCallback(null, disconnecting, setConnectTimeout, connectTimeoutProvider, null, null, "TIMEOUT_CONNECT");

            discovering.setKeyedTransaction("EVT_DISCOVERED_SERVICES", null, branchServices, null, null);
            // After discovery the conditional state tests servicesSatisfied: true leads to
            // CONNECTED, false to DISCONNECTING with setMissingServices.
            branchServices.setTransactions(servicesSatisfied, connected, null, null, disconnecting, setMissingServices, null);
            discovering.setKeyedTransaction("EVT_GATT_ERROR", null, disconnecting, setResult, null);
            discovering.setKeyedTransaction("EVT_LINK_DISCONNECTED", null, disconnecting, setLinkLost, null);
            discovering.setKeyedTransaction("CMD_CONNECT_CANCEL", null, disconnecting, setResult, null);
            // Running out of bleDiscoverServiceTimeout leaves discovery with 0x21.
            discovering.setTimedTransactionWithCallback(null, disconnecting, setDiscoverTimeout, discoverTimeoutProvider, null, null, "TIMEOUT_DISCOVER_SERVICES");

            // Transitions with a null target handle the event without leaving CONNECTED.
            connected.setKeyedTransaction("EVT_ON_CHARACTERISTIC_CHANGED", null, null, forwardChanged, null);
            connected.setKeyedTransaction("EVT_ON_READ_CHARACTERISTIC", null, null, forwardChanged, null);
            connected.setKeyedTransaction("EVT_ON_WRITE_CHARACTERISTIC", null, null, forwardEvent, null);
            connected.setKeyedTransaction("EVT_ON_MTU_CHANGED", null, null, forwardEvent, null);
            connected.setKeyedTransaction("EVT_ON_WRITE_DESCRIPTOR", null, null, forwardDescriptorWrite, null);
            connected.setKeyedTransaction("EVT_ON_READ_DESCRIPTOR", null, null, forwardDescriptorRead, null);
            connected.setKeyedTransaction("CMD_REQUEST_MTU", isMtuRequest, null, null, null);
            connected.setKeyedTransaction("CMD_REQUEST_CON_PRIORITY", isPriorityRequest, null, null, null);
            connected.setKeyedTransaction("EVT_READ_DESCRIPTOR", isDescriptorRead, null, null, null);
            connected.setKeyedTransaction("EVT_WRITE_DESCRIPTOR", isDescriptorWrite, null, null, null);
            // An encryption or authentication failure ends the link with 0x0D.
            connected.setKeyedTransaction("EVT_INSUFFICIENT_ENC_AUTH", null, disconnecting, setEncryptionError, null);
            connected.setKeyedTransaction("EVT_GATT_ERROR", null, disconnecting, setResult, null);
            connected.setKeyedTransaction("EVT_LINK_DISCONNECTED", null, disconnecting, setLinkLost, null);
            connected.setKeyedTransaction("CMD_CONNECT_CANCEL", null, disconnecting, setResult, null);

            disconnecting.setKeyedTransaction("EVT_LINK_DISCONNECTED", null, disconnected, null, null);
            // If no disconnect event arrives within bleServerBreakTimeout, the machine enters
            // DISCONNECTED anyway, without changing linkResult.
            disconnecting.setTimedTransactionWithCallback(null, disconnected, null, disconnectTimeoutProvider, null, null, "TIMEOUT_DISCONNECT");

            stateMachine = machine;
            machine.startThread();
        }
        return stateMachine;
    }

    public static class BleConnectionListener implements StateListener {
        public final BleDevice owner;

        public BleConnectionListener(BleDevice owner) {
            this.owner = owner;
        }

        /**
         * Only the connected and disconnected states are passed on, each with the GATT status as
         * the event argument; other states are ignored.
         */
        public void onConnectionStateChange(BluetoothGatt gatt, BluetoothDevice device, int status, int state) {
            if (state == BluetoothProfile.STATE_CONNECTED) {
                owner.getStateMachine().postEvent("EVT_LINK_CONNECTED", null, status);
            } else if (state == BluetoothProfile.STATE_DISCONNECTED) {
                owner.getStateMachine().postEvent("EVT_LINK_DISCONNECTED", null, status);
            }
        }
    }
}
