/*
 * Checks the bond-state receiver that WidgetApplication registers in onCreate. The test stores a
 * bound monitor in the NAME preferences and a member id, starts the application by hand, saves one
 * reading for that member, and then sends ACTION_BOND_STATE_CHANGED broadcasts. A change for
 * another device, or bonding by the bound device, leaves the binding at status 3. BOND_NONE for
 * the bound MAC clears the MAC, the member id, the status and the member's readings.
 */
package cn.com.elvodor.omronplus.vivo;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import app.jalvolio.WidgetState;
import app.store.SharedPrefUtil;
import app.util.ObtarenUtils;
import cn.com.elvodor.omronplus.vivo.dao.BpDbData;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.litepal.crud.DataSupport;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Unpairing the bound monitor in the system settings clears the app's binding (WidgetApplication.bondStateReceiver). */
@RunWith(RobolectricTestRunner.class)
public class BondStateReceiverTest {

    /**
     * Builds the broadcast sent on a bond change, carrying the device for the given MAC and its
     * new state.
     */
    private static Intent bondState(String mac, int state) {
        Intent intent = new Intent(BluetoothDevice.ACTION_BOND_STATE_CHANGED);
        intent.putExtra(BluetoothDevice.EXTRA_DEVICE, BluetoothAdapter.getDefaultAdapter().getRemoteDevice(mac));
        intent.putExtra(BluetoothDevice.EXTRA_BOND_STATE, state);
        return intent;
    }

    @Test
    public void unpairOfTheBoundMonitorClearsTheBinding() {
        Context context = RuntimeEnvironment.getApplication();
        context.getSharedPreferences("NAME", Context.MODE_PRIVATE).edit()
                .putString("P_MAC", "00:5F:BF:11:22:33").putString("P_NAME", "BLESmart_00000A").commit();
        SharedPrefUtil.put(context, "MEMBER_ID", "m1");
        // the app starts and registers bondStateReceiver
        WidgetApplication app = new WidgetApplication();
        // The application is built by hand, so its base context is attached before onCreate, in
        // the order the system uses.
        app.attachBaseContext(context);
        app.onCreate();
        // One reading saved under member m1, so the final check can see the unpair delete it.
        BpDbData.createAndSave("m1", "120", "80", "60", "2024-03-01 08:00:00");

        // another device unpaired, and the bound monitor bonding again: the binding stays
        context.sendBroadcast(bondState("00:11:22:33:44:55", BluetoothDevice.BOND_NONE));
        context.sendBroadcast(bondState("00:5F:BF:11:22:33", BluetoothDevice.BOND_BONDING));
        // sendBroadcast only queues delivery; idling the main looper runs the receiver before the
        // asserts.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("00:5F:BF:11:22:33", ObtarenUtils.getConnectedMac(context));
        assertEquals(3, WidgetState.WidgetStateHolder.instance.status);

        // the bound monitor unpaired
        context.sendBroadcast(bondState("00:5F:BF:11:22:33", BluetoothDevice.BOND_NONE));
        shadowOf(Looper.getMainLooper()).idle();
        // Each of the four cleared values is checked separately after the bound monitor's
        // BOND_NONE.
        assertEquals("", ObtarenUtils.getConnectedMac(context));
        assertEquals("", ObtarenUtils.getMemberId(context));
        assertEquals(0, WidgetState.WidgetStateHolder.instance.status);
        assertEquals(0, DataSupport.where("memberId = ?", "m1").find(BpDbData.class).size());
    }
}
