/*
 * Defines a scanner with start and stop operations over a BluetoothAdapter, and one implementation
 * built on the platform BluetoothLeScanner. NewScanner wraps the caller's listener in a single
 * ScanCallback at construction and passes that same instance to both startScan and stopScan, which
 * the platform needs in order to match a stop to its start. Each result is forwarded as device,
 * RSSI and raw advertisement bytes.
 */
package app.ble.gatt;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;

import app.bluetooth.ble.BleManager;
import app.core.DebugLog;
import app.core.EmptyPlaceholder;

import java.util.List;

public abstract class BleScanner
{
	public static EmptyPlaceholder logger = new EmptyPlaceholder();

	public interface ScanResultCallback
	{}

	@SuppressLint("NewApi")
	public static class NewScanner
	extends BleScanner
	{
		public ScanCallback scanCallback = null;
		public int scanMode = -1;

		/**
		 * callback must also implement BleManager.ScanResultListener, since each result casts it.
		 * A null callback leaves scanCallback null.
		 */
		public NewScanner(final ScanResultCallback callback)
		{
			if (callback != null)
			{
				scanCallback = new ScanCallback()
				{
					@Override
					public void onScanResult(final int callbackType,
							final ScanResult result)
					{
						final ScanRecord record = result.getScanRecord();
						byte[] bytes = null;
						// A result without a scan record forwards null bytes.
						if (record != null)
						{
							bytes = record.getBytes();
						}
						((BleManager.ScanResultListener)callback).onScanResult(result.getDevice(),
								result.getRssi(), bytes);
					}
				};
			}
		}

		@Override
		public void stopScan(final BluetoothAdapter adapter)
		{
			// A null adapter makes the call do nothing.
			if (adapter != null)
			{
				final BluetoothLeScanner bluetoothLeScanner =
						adapter.getBluetoothLeScanner();
				if (bluetoothLeScanner != null)
					bluetoothLeScanner.stopScan(this.scanCallback);
				else
					DebugLog.logErrorCaller("[BLE]", "BLENewScanner", DebugLog.LogKind.M,
							"bluetoothLeScanner is null.");
			}
		}

		@Override
		public void startScan(final BluetoothAdapter adapter,
				final List<ScanFilter> filters, final int scanMode)
		{
			if (adapter != null)
			{
				int ble_scan_mode;
				// 0 maps to low power, 1 to balanced, and any other value, such as 2 or -1, to low
				// latency.
				switch (scanMode)
				{
					case 0:
						ble_scan_mode = ScanSettings.SCAN_MODE_LOW_POWER;
						break;

					case 1:
						ble_scan_mode = ScanSettings.SCAN_MODE_BALANCED;
						break;

					default:
						ble_scan_mode = ScanSettings.SCAN_MODE_LOW_LATENCY;
						break;
				}

				// this.scanMode starts at -1, so the first call logs unless it passes -1; later
				// calls log only when the mode changes.
				if (this.scanMode != scanMode)
				{
					DebugLog.logVerboseCaller("[BLE]", "BLENewScanner", DebugLog.LogKind.M,
							"bleScanMode=", ble_scan_mode);
					this.scanMode = scanMode;
				}
				final ScanSettings scanSettings =
						new ScanSettings.Builder()
						.setScanMode(ble_scan_mode)
						.build();
				final BluetoothLeScanner bluetoothLeScanner =
						adapter.getBluetoothLeScanner();
				if (bluetoothLeScanner != null)
					bluetoothLeScanner.startScan(filters, scanSettings,
							this.scanCallback);
				else
					DebugLog.logErrorCaller("[BLE]", "BLENewScanner", DebugLog.LogKind.M,
							"bluetoothLeScanner is null.");
			}
		}
	}

	abstract public void startScan(final BluetoothAdapter adapter,
			final List<ScanFilter> filters, final int flags);

	abstract public void stopScan(final BluetoothAdapter adapter);

}
