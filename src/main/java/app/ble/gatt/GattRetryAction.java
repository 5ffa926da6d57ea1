/*
 * A Runnable that logs a retry warning and then calls the stored state-machine Action again with
 * its saved arguments, passing null as the first argument.
 */
package app.ble.gatt;

import app.bluetooth.ble.BleDevice;
import app.core.DebugLog;
import statemachine.callback.Action;

public class GattRetryAction implements Runnable
{
	public final BleDevice client;
	public final Action callback;
	public final Object[] args;
	
	
	public GattRetryAction(BleDevice client, Action callback, Object[] args)
	{
		this.client = client;
		this.callback = callback;
		this.args = args;
	}
	
	
	@Override
	public void run()
	{
		DebugLog.logWarn("[BLE]", client.logTag, "mReCallGattAction.run", DebugLog.LogKind.M, "retry gatt communication.");
		callback.perform(null, args);
	}
}
