/*
 * Runnable held as one shared instance; run asks the device's default BluetoothAdapter to turn
 * Bluetooth on, and enable returns without waiting for the switch to finish.
 */
package app.bluetooth.aidl;

import android.bluetooth.BluetoothAdapter;

import cn.com.elvodor.omronplus.vivo.ipc.AidlService;

public final class EnableBluetoothTask implements Runnable {

    public static final EnableBluetoothTask INSTANCE = new EnableBluetoothTask();

    @Override
    public final void run() {
        int status = AidlService.DEFAULT_STATUS;
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        adapter.enable();
    }
}
