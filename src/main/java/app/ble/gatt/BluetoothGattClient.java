/*
 * Wraps one Android BluetoothDevice connection and turns the platform's GATT callbacks into named
 * events posted to the state machine of the BleDevice that owns the listener. Each callback that
 * reaches the owner casts the listener to BleConnectionListener, looks up the app's own
 * characteristic or descriptor wrapper, and posts a success event, an encryption or authentication
 * event, or a connection-cancel command. Connection-state changes are recorded in connectionState
 * and forwarded while holding this object's monitor, which every public operation also takes.
 * Hidden platform methods are reached by reflection through MethodInvoker, and their failures are
 * logged and reported as false.
 */
package app.ble.gatt;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;

import app.bluetooth.ble.BleCharacteristic;
import app.bluetooth.ble.BleDescriptor;
import app.bluetooth.ble.BleDevice;
import app.bluetooth.ble.BleDevice.BleConnectionListener;
import ble.gatt.callback.StateListener;
import app.core.DebugLog;
import app.core.DebugLog.LogKind;
import app.core.MethodInvoker;
import app.ipc.BinaryUtils;

import java.lang.reflect.InvocationTargetException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.UUID;

public class BluetoothGattClient
{
	/**
	 * Only checked for null by the constructor, but the callbacks cast it to
	 * BleConnectionListener, so any other StateListener fails with a ClassCastException on the
	 * first event.
	 */
	public StateListener callback = null;
	
	public Context context = null;
	/**
	 * Last state seen in onConnectionStateChange, set to STATE_DISCONNECTED whenever the reported
	 * status is not GATT_SUCCESS; getConnectionState falls back to it when the system manager is
	 * unavailable.
	 */
	public int connectionState = BluetoothProfile.STATE_DISCONNECTED;
	public BluetoothDevice device = null;
	/**
	 * Public and set by callers; while it is null, refreshGatt, disconnect and writeDescriptor do
	 * nothing, and closeGatt sets it back to null.
	 */
	public BluetoothGatt gatt = null;
	
	public String logTag;
	
	public BluetoothGattClient(BluetoothDevice device, Context context, StateListener callback)
	{
		// All three arguments are required; the exception message includes each of them so the
		// null one can be seen.
		if (device == null || context == null || callback == null) {
			throw new IllegalArgumentException("BluetoothDevice:" + device + ", Context:" + context + "BLEGattClientCallback:" + callback);
		}
		
		// Gives every log line from this client a tag of the form BLEGattClient(<device address>).
		this.logTag = new StringBuilder("BLEGattClient(").append(device.getAddress()).append(")").toString();
		this.context = context;
		this.device = device;
		this.callback = callback;
	}
	
	
	/**
	 * Passed to the platform as the GATT callback; it does not act on the connection itself but
	 * hands each result to the owner's state machine.
	 */
	public final BluetoothGattCallback bluetoothGattCallback = new BluetoothGattCallback()
	{
		@Override
		public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic)
		{
			String addr = null;
			if (gatt != null) addr = gatt.getDevice().getAddress();
			UUID charUuid = null;
			if (characteristic != null) charUuid = characteristic.getUuid();
			byte[] value = null;
			if (characteristic != null) value = characteristic.getValue();
			BleDevice bleDevice = ( (BleConnectionListener) callback ).owner;
			// The event carries the value held by the app's wrapper, not the platform
			// characteristic's value, so the lookup must succeed and that wrapper must hold data.
			BleCharacteristic bleCharacteristic = BleDevice.findCharacteristic(bleDevice, characteristic);
			byte[] data = ((bleCharacteristic != null) ? bleCharacteristic.getValue() : null);
			if (bleCharacteristic != null && data != null) {
				// Change notifications carry no status, so 0, which is GATT_SUCCESS, is converted
				// instead.
				Object[] eventArgs = { bleCharacteristic, data, bleDevice.toStatus(0) };
				bleDevice.getStateMachine().postEvent("EVT_ON_CHARACTERISTIC_CHANGED", null, eventArgs);
			} else {
				DebugLog.logErrorCaller("[BLE]", bleDevice.logTag, LogKind.M, bleCharacteristic, ",", data);
				// Any lookup failure ends the connection attempt with a cancel command instead of
				// delivering a partial event.
				BleDevice.postEvent(bleDevice, "CMD_CONNECT_CANCEL", new Object[]{ BinaryUtils.createUint33Format(35) });
			}
		}
		
		
		@Override
		public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status)
		{
			String addr = null;
			if (gatt != null) addr = gatt.getDevice().getAddress();
			UUID charUuid = null;
			if (characteristic != null) charUuid = characteristic.getUuid();
			byte[] value = null;
			if (characteristic != null) value = characteristic.getValue();
			BleDevice bleDevice = ( (BleConnectionListener) callback ).owner;
			BleCharacteristic bleCharacteristic = BleDevice.findCharacteristic(bleDevice, characteristic);
			byte[] data = ((bleCharacteristic != null) ? bleCharacteristic.getValue() : null);
			if (bleCharacteristic != null && data != null) {
				// Only insufficient encryption and insufficient authentication are split off into
				// their own event with no arguments; every other status, including failures, still
				// arrives in the read event through toStatus.
				if (status != BluetoothGatt.GATT_INSUFFICIENT_ENCRYPTION && status != BluetoothGatt.GATT_INSUFFICIENT_AUTHENTICATION) {
					Object[] eventArgs = { bleCharacteristic, data, bleDevice.toStatus(status) };
					bleDevice.getStateMachine().postEvent("EVT_ON_READ_CHARACTERISTIC", null, eventArgs);
				} else {
					DebugLog.logWarnCaller("[BLE]", bleDevice.logTag, LogKind.M, "INSUFFICIENT Error:", status);
					BleDevice.postEvent(bleDevice, "EVT_INSUFFICIENT_ENC_AUTH", new Object[0]);
				}
			} else {
				DebugLog.logErrorCaller("[BLE]", bleDevice.logTag, LogKind.M, bleCharacteristic, ",", data);
				BleDevice.postEvent(bleDevice, "CMD_CONNECT_CANCEL", new Object[]{ BinaryUtils.createUint33Format(35) });
			}
		}
		
		
		@Override
		public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status)
		{
			String addr = null;
			if (gatt != null) addr = gatt.getDevice().getAddress();
			UUID charUuid = null;
			if (characteristic != null) charUuid = characteristic.getUuid();
			BleDevice bleDevice = ( (BleConnectionListener) callback ).owner;
			BleCharacteristic bleCharacteristic = BleDevice.findCharacteristic(bleDevice, characteristic);
			// A write result has no value to deliver, so only the wrapper lookup is required here.
			if (bleCharacteristic == null) {
				DebugLog.logErrorCaller("[BLE]", bleDevice.logTag, LogKind.M, bleCharacteristic);
				BleDevice.postEvent(bleDevice, "CMD_CONNECT_CANCEL", new Object[]{ BinaryUtils.createUint33Format(35) });
			} else if (status != BluetoothGatt.GATT_INSUFFICIENT_ENCRYPTION && status != BluetoothGatt.GATT_INSUFFICIENT_AUTHENTICATION) {
				Object[] eventArgs = { bleCharacteristic, bleDevice.toStatus(status) };
				bleDevice.getStateMachine().postEvent("EVT_ON_WRITE_CHARACTERISTIC", null, eventArgs);
			} else {
				DebugLog.logWarnCaller("[BLE]", bleDevice.logTag, LogKind.M, "INSUFFICIENT Error:", status);
				BleDevice.postEvent(bleDevice, "EVT_INSUFFICIENT_ENC_AUTH", new Object[0]);
			}
		}
		
		
		@Override
		public void onDescriptorRead(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status)
		{
			String addr = ((gatt != null) ? gatt.getDevice().getAddress() : null);
			UUID uuid = ((descriptor != null) ? descriptor.getUuid() : null);
			// The value is only logged; the event uses the wrapper's value found below.
			byte[] value = ((descriptor != null) ? descriptor.getValue() : null);
			DebugLog.logVerboseCaller("[BLE]", "BLEGattClient", LogKind.M, addr, ",", uuid, ",", status, ",", value);
			BleDevice bleDevice = ( (BleConnectionListener) callback ).owner;
			BleDescriptor bleDescriptor = BleDevice.findDescriptor(bleDevice, descriptor);
			byte[] data = ((bleDescriptor != null) ? bleDescriptor.getValue() : null);
			// Same pattern as a characteristic read: a missing wrapper or value cancels, and
			// encryption or authentication errors get their own event.
			if (bleDescriptor != null && data != null) {
				if (status != BluetoothGatt.GATT_INSUFFICIENT_ENCRYPTION && status != BluetoothGatt.GATT_INSUFFICIENT_AUTHENTICATION) {
					Object[] eventArgs = { bleDescriptor, data, bleDevice.toStatus(status) };
					bleDevice.getStateMachine().postEvent("EVT_ON_READ_DESCRIPTOR", null, eventArgs);
				} else {
					DebugLog.logWarnCaller("[BLE]", bleDevice.logTag, LogKind.M, "INSUFFICIENT Error:", status);
					BleDevice.postEvent(bleDevice, "EVT_INSUFFICIENT_ENC_AUTH", new Object[0]);
				}
			} else {
				DebugLog.logErrorCaller("[BLE]", bleDevice.logTag, LogKind.M, bleDescriptor, ", ", data);
				BleDevice.postEvent(bleDevice, "CMD_CONNECT_CANCEL", new Object[]{ BinaryUtils.createUint33Format(35) });
			}
		}
		
		
		@Override
		public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status)
		{
			String addr = ((gatt != null) ? gatt.getDevice().getAddress() : null);
			UUID uuid = ((descriptor != null) ? descriptor.getUuid() : null);
			DebugLog.logVerboseCaller("[BLE]", "BLEGattClient", LogKind.M, addr, ",", uuid, ",", status);
			BleDevice bleDevice = ( (BleConnectionListener) callback ).owner;
			BleDescriptor bleDescriptor = BleDevice.findDescriptor(bleDevice, descriptor);
			if (bleDescriptor == null) {
				DebugLog.logErrorCaller("[BLE]", bleDevice.logTag, LogKind.M, bleDescriptor);
				BleDevice.postEvent(bleDevice, "CMD_CONNECT_CANCEL", new Object[]{ BinaryUtils.createUint33Format(35) });
			} else if (status != BluetoothGatt.GATT_INSUFFICIENT_ENCRYPTION && status != BluetoothGatt.GATT_INSUFFICIENT_AUTHENTICATION) {
				Object[] eventArgs = { bleDescriptor, bleDevice.toStatus(status) };
				bleDevice.getStateMachine().postEvent("EVT_ON_WRITE_DESCRIPTOR", null, eventArgs);
			} else {
				DebugLog.logWarnCaller("[BLE]", bleDevice.logTag, LogKind.M, "INSUFFICIENT Error:", status);
				BleDevice.postEvent(bleDevice, "EVT_INSUFFICIENT_ENC_AUTH", new Object[0]);
			}
		}
		
		
		@Override
		public void onMtuChanged(BluetoothGatt gatt, int mtu, int status)
		{
			String addr = ((gatt != null) ? gatt.getDevice().getAddress() : null);
			DebugLog.logVerboseCaller("[BLE]", "BLEGattClient", LogKind.M, addr, ",", status, ",", mtu);
			BleDevice bleDevice = ( (BleConnectionListener) callback ).owner;
			// usable payload size excludes the 3-byte ATT header
			Object[] eventArgs = { mtu - 3, bleDevice.toStatus(status) };
			// Posted whatever the status; for example, an MTU of 23 is delivered as a payload of
			// 20, paired with the converted status.
			bleDevice.getStateMachine().postEvent("EVT_ON_MTU_CHANGED", null, eventArgs);
		}
		
		
		@Override
		public void onReliableWriteCompleted(BluetoothGatt gatt, int status)
		{
			// The result is not forwarded, so reliable-write completion produces no event.
			String addr = ((gatt != null) ? gatt.getDevice().getAddress() : null);
		}
		
		
		@Override
		public void onServicesDiscovered(BluetoothGatt gatt, int status)
		{
			String addr = ((gatt != null) ? gatt.getDevice().getAddress() : null);
			DebugLog.logVerboseCaller("[BLE]", "BLEGattClient", LogKind.S, addr, ",", status);
			BleDevice bleDevice = ( (BleConnectionListener) callback ).owner;
			// Both outcomes are routed to bleDevice.gattEventTarget, while the data callbacks
			// above pass a null target.
			if (status != BluetoothGatt.GATT_SUCCESS) {
				DebugLog.logWarnCaller("[BLE]", bleDevice.logTag, LogKind.M, "0x", Integer.toHexString(status));
				Object[] eventArgs = { bleDevice.toStatus(status) };
				bleDevice.getStateMachine().postEvent("EVT_GATT_ERROR", bleDevice.gattEventTarget, eventArgs);
			} else {
				Object[] eventArgs = new Object[0];
				bleDevice.getStateMachine().postEvent("EVT_DISCOVERED_SERVICES", bleDevice.gattEventTarget, eventArgs);
			}
		}
		
		
		@Override
		public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState)
		{
			String addr = ((gatt != null) ? gatt.getDevice().getAddress() : null);
			DebugLog.logVerboseCaller("[BLE]", "BLEGattClient", LogKind.S, addr, ",", status, ",", newState);
			
			// A failure status overrides newState, so a failed callback reporting STATE_CONNECTED
			// is still recorded and forwarded as STATE_DISCONNECTED.
			if (status != BluetoothGatt.GATT_SUCCESS)
				BluetoothGattClient.this.connectionState = BluetoothProfile.STATE_DISCONNECTED;
			else BluetoothGattClient.this.connectionState = newState;
			
			// Holding the monitor keeps the listener's handling from interleaving with the
			// synchronized operations below, such as closeGatt; the listener receives the
			// corrected state, not the raw newState.
			synchronized (BluetoothGattClient.this) {
				( (BleConnectionListener) callback ).onConnectionStateChange(gatt, device, status, connectionState);
			}
		}
	};
	
	
	/**
	 * Calls the hidden BluetoothGatt.refresh through reflection; returns false when gatt is null
	 * or the reflective call throws one of the caught exceptions.
	 */
	public synchronized boolean refreshGatt()
	{
		boolean status = false;
		
		if (gatt != null) try {
			status = (Boolean)MethodInvoker.invokeMethod(gatt, "refresh", null, null);
		} catch (IllegalAccessException | NoSuchMethodException | IllegalArgumentException | InvocationTargetException ex) {
			BinaryUtils.logBleWarning(logTag, LogKind.M, ex, "refreshGatt exception. ", ex.getMessage());
		}
		DebugLog.logVerboseCaller("[BLE]", logTag, LogKind.M, status);
		return status;
	}
	
	
	/**
	 * Closes the platform handle and then clears the field, so a second call does nothing.
	 */
	public synchronized void closeGatt()
	{
		if (gatt != null) {
			gatt.close();
			DebugLog.logVerboseCaller("[BLE]", logTag, LogKind.M, gatt);
		}
		
		gatt = null;
	}
	
	
	/**
	 * Unlike closeGatt, this keeps the gatt reference, so closeGatt can still release it
	 * afterwards.
	 */
	public synchronized void disconnect()
	{
		if (gatt != null) {
			gatt.disconnect();
			DebugLog.logVerboseCaller("[BLE]", logTag, LogKind.M, gatt);
		}
	}
	
	
	/**
	 * Asks the system BluetoothManager for the device's GATT state and uses the cached
	 * connectionState only when the manager cannot be obtained.
	 */
	public synchronized int getConnectionState()
	{
		int devState = connectionState;
		
		BluetoothManager btManager = (BluetoothManager)context.getSystemService(Context.BLUETOOTH_SERVICE);
		if (btManager != null && device != null) {
			devState = btManager.getConnectionState(device, BluetoothProfile.GATT);
		}
		
		return devState;
	}
	
	
	/**
	 * The descriptor must not be null because it is read for logging before gatt is checked;
	 * returns false when gatt is null, otherwise whatever the platform's writeDescriptor returns.
	 */
	public synchronized boolean writeDescriptor(BluetoothGattDescriptor descriptor)
	{
		DebugLog.logVerboseCaller("[BLE]", logTag, LogKind.M, descriptor.getUuid(), ",", descriptor.getValue());
		return (gatt != null && gatt.writeDescriptor(descriptor));
	}
	
	
	/**
	 * Reads the platform bond state each time, so it reflects bonds changed outside this class.
	 */
	public boolean isBonded()
	{
		boolean isBonded = false;
		
		synchronized (this) {
			isBonded = (device.getBondState() == BluetoothDevice.BOND_BONDED);
		}
		
		return isBonded;
	}
	

	/**
	 * Passes the answer straight to the platform; returns false without calling it when the public
	 * device field has been cleared.
	 */
	@SuppressLint("NewApi")
	public synchronized boolean setPairingConfirmation(boolean confirm)
	{
		boolean status = false;
		
		if (device == null) {
			DebugLog.logVerboseCaller("[BLE]", logTag, LogKind.M, "device is not available");
		} else {
			status = device.setPairingConfirmation(confirm);
		}
		DebugLog.logVerboseCaller("[BLE]", logTag, LogKind.E, status);
		return status;
	}
	
	
	/**
	 * Parses the text as a decimal int and packs it into 4 bytes in native order; for example,
	 * "1234" on a little-endian device becomes D2 04 00 00. A non-numeric key throws
	 * NumberFormatException, which is not among the caught exceptions.
	 */
	public synchronized boolean setPasskey(String passKey)
	{
		boolean status = false;
		
		DebugLog.logVerboseCaller("[BLE]", logTag, LogKind.S);
		try {
			final ByteBuffer conversionBuffer = ByteBuffer.allocate(4);
			conversionBuffer.order(ByteOrder.nativeOrder());
			conversionBuffer.putInt(Integer.parseInt(passKey));
			final byte[] mPinCode = conversionBuffer.array();
			
			//getService in BluetoothDevice is hidden method.
			final Object mService = MethodInvoker.invokeStaticMethod(android.bluetooth.BluetoothDevice.class, "getService", null, null);
			// Calls the hidden service's setPasskey with the device, true, the byte count (always
			// 4) and the packed bytes; a reflection failure leaves the result false.
			status = (Boolean)MethodInvoker.invokeMethod(mService, "setPasskey",
				new Class[]{ android.bluetooth.BluetoothDevice.class, boolean.class, Integer.TYPE, byte[].class },
				new Object[]{ device, true, mPinCode.length, mPinCode});
			
		} catch (IllegalAccessException | NoSuchMethodException | IllegalArgumentException | InvocationTargetException ex) {
			BinaryUtils.logBleWarning(logTag, LogKind.M, ex, "setPasskey exception. ", ex.getMessage());
		}
		
		DebugLog.logVerboseCaller("[BLE]", logTag, LogKind.E, status);
		return status;
	}
	
	
	/**
	 * Converts the PIN text with the device's hidden convertPinToBytes and then sets it; returns
	 * false if the device is null, the conversion throws, or the conversion returns null.
	 */
	@SuppressLint("NewApi")
	public synchronized boolean setPin(String pinCode)
	{
		boolean status = false;
		
		DebugLog.logVerboseCaller("[BLE]", logTag, LogKind.S);
		if (device == null) {
			DebugLog.logVerboseCaller("[BLE]", logTag, LogKind.M, "device is not available");
		} else {
			byte[] pinBytes = null;
			try {
				pinBytes = (byte[])MethodInvoker.invokeMethod(device, "convertPinToBytes",
					new Class[]{ String.class },
					new Object[]{ pinCode });
			} catch (IllegalAccessException | NoSuchMethodException | IllegalArgumentException | InvocationTargetException ex) {
				BinaryUtils.logBleWarning(logTag, LogKind.M, ex, "convertPinToBytes exception. ", ex.getMessage());
			}
			
			// A null result from the conversion or from a reflection failure is reported as an
			// illegal PIN rather than being passed to setPin.
			if (pinBytes != null) {
				status = device.setPin(pinBytes);
			} else {
				DebugLog.logWarnCaller("[BLE]", logTag, LogKind.M, "pinCode is illegal.");
				status = false;
			}
		}
		
		DebugLog.logVerboseCaller("[BLE]", logTag, LogKind.E, status);
		return status;
	}
	
	
	/**
	 * Removes the pairing through the hidden BluetoothDevice.removeBond; reflection errors are
	 * logged as errors and give false.
	 */
	public synchronized boolean removeBond()
	{
		boolean status = false;
		
		if (device == null) {
			DebugLog.logVerboseCaller("[BLE]", logTag, LogKind.M, "device is not available");
		} else try {
			status = (Boolean)MethodInvoker.invokeMethod(device, "removeBond", null, null);
		} catch (IllegalAccessException | NoSuchMethodException | IllegalArgumentException | InvocationTargetException ex) {
			DebugLog.logErrorCaller("[BLE]", logTag, LogKind.M, "removeBond exception. ", ex.getMessage());
		}
		DebugLog.logVerboseCaller("[BLE]", logTag, LogKind.E, status);
		return status;
	}
}
