/*
 * Runnable that posts an EVT_SCAN_TIMEOUT event carrying the scan's callback and object to the
 * manager of the listener's owner. The listener must be a BleManager.ScanSession.ScanListener, and
 * a null listener makes it do nothing.
 */
package app.ble.gatt;

import app.bluetooth.ble.BleManager;
import ble.gatt.callback.ResponseCallback;

public class ScanTimeoutTask
implements Runnable
{
	public final BleScanObject scanObject;
	public final BleScanObject.ScanTimeoutListener listener;

	public ScanTimeoutTask(final BleScanObject scanObject,
			final BleScanObject.ScanTimeoutListener listener)
	{
		this.scanObject = scanObject;
		this.listener = listener;
	}

	@Override
	public void run()
	{
		if (this.listener != null)
		{
			final ResponseCallback callback = this.scanObject.callback;
			BleManager.postEvent(((BleManager.ScanSession.ScanListener)this.listener).owner.manager,
					"EVT_SCAN_TIMEOUT",
					new Object[] { callback, this.scanObject });
		}
	}
}
