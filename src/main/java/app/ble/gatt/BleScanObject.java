/*
 * Keeps a static registry of active scans keyed by their result callback, each with an optional
 * address list and name regex, and routes every reported advertisement to the scans whose filters
 * accept it. onDeviceFound, stopScan and the handler getters are static synchronized, so they do
 * not run concurrently with each other. Results and stop notifications are posted to a lazily
 * started background handler thread instead of being called inline. stopScan removes scans from
 * the registry and reports an error code to their callbacks.
 */
package app.ble.gatt;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;

import app.bluetooth.ble.BleDevice;
import ble.gatt.callback.ResponseCallback;
import app.core.DebugLog;
import app.ipc.BinaryUtils;

import java.util.HashMap;
import java.util.Map;
import java.util.regex.Pattern;

public class BleScanObject
{
	public interface ScanTimeoutListener
	{}
	
	public static Map<ResponseCallback, BleScanObject> scanObjects =
			new HashMap<ResponseCallback, BleScanObject>();
	
	/**
	 * Sighting count per device address. It is kept across scans in one static bundle.
	 */
	public static Bundle scanCounts = new Bundle();
	
	public String[] addresses;
	public Pattern namePattern;
	public ResponseCallback callback;
		
	/**
	 * names are joined with | into one regex, so {"A","B"} becomes A|B. The names are not quoted,
	 * so regex characters in them act as syntax. A null or empty names array leaves namePattern
	 * null.
	 */
	public BleScanObject(final ResponseCallback callback, final String[] addresses,
			final String[] names)
	{
		this.callback = callback;
		this.addresses = addresses;
		
		if (names != null && names.length > 0)
		{
			StringBuffer pb = new StringBuffer();
			for (String name : names)
			{
				pb.append(name);
				pb.append("|");
			}
			this.namePattern = Pattern.compile(pb.substring(0, pb.length() - 1));
		}
	}
	
	/**
	 * extras must be non-null, since its localName entry is read before falling back to the device
	 * name.
	 */
	public static synchronized void onDeviceFound(final BluetoothDevice device, 
			final int rssi, final byte[] scanRecord, final Bundle extras, 
			final Context context)
	{
		device.getName();
		device.getAddress();
		BinaryUtils.bytesToString(scanRecord);

		// count sightings per address
		String address = device.getAddress();
		// The count starts at 0, so the first sighting of an address stores 1.
		int count = scanCounts.getInt(address, 0);
		count++;
		scanCounts.putInt(address, count);

		// look at candidate names
		String btName = extras.getString("localName", null);
		if (btName == null)
		{
			btName = device.getName();
		}

		for (Map.Entry<ResponseCallback, BleScanObject> entry : scanObjects.entrySet())
		{
			
			final BleScanObject scanObject = entry.getValue();
			if (scanObject == null)
			{
				continue;
			}

			// accept when there is no filter, the name matches or the address is listed
			boolean allow =
				(scanObject.namePattern == null && scanObject.addresses == null) ||
						 (scanObject.namePattern != null && btName != null &&
								btName.length() > 0 &&
								scanObject.namePattern.matcher(btName).find());
			// With no filters anything passes. With a pattern, a non-empty name containing a match
			// passes; failing that, an exact match against any listed address passes. A scan with
			// only an address list therefore needs the address to match.
			if (!allow && scanObject.addresses != null && address != null)
			{
				for (String listed : scanObject.addresses)
				{
					if (listed != null && listed.equals(address))
					{
						allow = true;
						break;
					}
				}
			}

			if (allow)
			{
				final BleDevice bleDevice =
						((BleDevice)null).getOrCreate(device, btName, rssi, context);

				final String name = btName;
				// The result is delivered on the getTimeoutHandler thread with a fresh bundle. The
				// original extras ride along under parseDatas, and the status is built from 0.
				getTimeoutHandler().post(new Runnable() {
					@Override
					public void run()
					{
						Bundle extras1 = new Bundle();
						extras1.putString("localName", name);
						extras1.putString("uuid", device.getAddress());
						extras1.putString("bdAddress", device.getAddress());
						extras1.putByteArray("datas", scanRecord);
						extras1.putBundle("parseDatas", extras);

						entry.getKey().onResult(bleDevice, rssi, extras1, BinaryUtils.createUint33Format(0));
					}
				});
			}
		}
	}

	
	/**
	 * A null callback stops every registered scan, notifying each callback with error and clearing
	 * the registry. Otherwise only that callback's scan is removed and notified, and an unknown
	 * callback only logs a warning.
	 */
	public static synchronized void stopScan(final ResponseCallback callback, final int error)
	{
		BleScanObject bleScanObject;
		if (callback == null)
		{
			for (Map.Entry<ResponseCallback, BleScanObject> entry : scanObjects.entrySet())
			{
				bleScanObject = entry.getValue();
				if (bleScanObject == null)
				{
					continue;
				}
				bleScanObject.cancelTimeout();
				getTimeoutHandler().post(new Runnable() {
					@Override
					public void run()
					{
						entry.getKey().onResult(null, 0, null, BinaryUtils.createUint33Format(error));
					}
				});
			}
			scanObjects.clear();
		}
		else
		{
			bleScanObject = scanObjects.remove(callback);
			if (bleScanObject != null)
			{
				bleScanObject.cancelTimeout();
				getTimeoutHandler().post(new Runnable() {
					@Override
					public void run()
					{
						callback.onResult(null, 0, null, BinaryUtils.createUint33Format(error));
					}
				});
			}
			else
			{
				DebugLog.LogKind kind = DebugLog.LogKind.M;
				DebugLog.logWarnCaller("[BLE]", "BLEScanObject", kind, "bleScanObject is null");
			}
		}
	}

	
	public static Handler timeoutHandler = null;
	public Runnable timeoutTask;
	
	/**
	 * Starts its own HandlerThread on first call. It is a different handler and thread from
	 * getTimeoutHandler's, despite the same thread name.
	 */
	public static synchronized Handler getScanHandler()
	{
		if (timeoutHandler == null)
		{
			HandlerThread loopThread = new HandlerThread("SCAN_TIMEOUT_HANDLER");
			loopThread.start();
			timeoutHandler = new Handler(loopThread.getLooper());
		}
		return timeoutHandler;
	}
	
	public static Handler timeoutHandlerAlt = null;
	
	public static synchronized Handler getTimeoutHandler()
	{
		if (timeoutHandlerAlt == null)
		{
			HandlerThread loopThread = new HandlerThread("SCAN_TIMEOUT_HANDLER");
			loopThread.start();
			timeoutHandlerAlt = new Handler(loopThread.getLooper());
		}
		return timeoutHandlerAlt;
	}
	
	/**
	 * Removes timeoutTask from the getScanHandler queue; a null task does nothing.
	 */
	public final void cancelTimeout()
	{
		if (this.timeoutTask != null)
		{
			getScanHandler().removeCallbacks(this.timeoutTask);
		}
	}
}
