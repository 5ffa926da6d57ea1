/*
 * Starts the system request to turn Bluetooth on from the assigned context, which must be set
 * before run.
 */
package app.core;

import android.content.Context;
import android.content.Intent;

public class BluetoothEnabler implements Runnable {
	public Context context = null;

	@Override
	public void run() {
		Intent enableBtIntent = new Intent("android.bluetooth.adapter.action.REQUEST_ENABLE");
		enableBtIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		this.context.startActivity(enableBtIntent);
	}
}
