/*
 * Runnable that reports a scan error to one callback, passing no device, RSSI 0 and no extras.
 */
package app.ble.gatt;

import ble.gatt.callback.ResponseCallback;
import app.ipc.BinaryUtils;

public class ScanErrorTask
implements Runnable
{
	public final ResponseCallback callback;
	private final int error;
	
	public ScanErrorTask(final ResponseCallback callback, final int error)
	{
		this.callback = callback;
		this.error = error;
	}

	@Override
	public void run()
	{
		// the error passed to the constructor is reported
		this.callback.onResult(null, 0, null, BinaryUtils.createUint33Format(this.error));
	}
}
