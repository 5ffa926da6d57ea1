/*
 * Runs the widget card's jobs under Robolectric: binding from the card, rebinding a stored
 * monitor, choosing a slot on a two-user monitor, error ends, and the developer screen's scan.
 * Each test gets a new process. showCard creates AidlService, registers its binder for
 * bindService, creates a NewAppWidget whose view is an AlvaNexView and attaches it in a plain
 * Activity. Results are read from the WidgetState singleton (status, indexFlags, errorMessage),
 * from the stored MAC and user index, and from BpDbData rows counted by MAC and user index. The
 * service is unbound after each test.
 */
package app.jalvolio;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;

import app.ble.scan.DeviceModel;
import app.util.ObtarenUtils;
import cn.com.elvodor.omronplus.vivo.BleTestActivity;
import cn.com.elvodor.omronplus.vivo.NewAppWidget;
import cn.com.elvodor.omronplus.vivo.R;
import cn.com.elvodor.omronplus.vivo.dao.BpDbData;
import cn.com.elvodor.omronplus.vivo.ipc.AidlService;
import cn.com.elvodor.omronplus.vivo.view.AlvaNexView;
import monitor.BpMonitor;

import android.appwidget.AppWidgetManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.litepal.crud.DataSupport;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import phone.Phone;

/** The monitor's jobs run from the card (and the developer screen) against the stand-in monitor. */
@RunWith(RobolectricTestRunner.class)
public class MonitorJobsTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private AidlService service;
    private AlvaNexView card;

    @Before
    public void freshProcess() {
        // one process a test, as the phone gives (this class runs WidgetApplication itself)
        Phone.newProcess();
    }

    @After
    public void unbind() {
        if (service != null) {
            service.onUnbind(new Intent());
        }
    }

    private void showCard() {
        Intent bind = new Intent().setComponent(new ComponentName(context, AidlService.class));
        service = Robolectric.buildService(AidlService.class, bind).create().get();
        // Without this registration, the card's bindService call for AidlService would not reach
        // the service created above.
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(bind.getComponent(), service.onBind(bind));
        AppWidgetManager widgets = AppWidgetManager.getInstance(context);
        card = (AlvaNexView) shadowOf(widgets).getViewFor(shadowOf(widgets).createWidget(NewAppWidget.class, R.layout.layout_widget));
        // The card is attached to a window by making it the content of a bare Activity.
        Robolectric.buildActivity(Activity.class).setup().get().setContentView(card);
        // State 91 attaches the card so that it binds AidlService; pass then lets 1000 ms go by so
        // the binding settles.
        card.onWidgetStateChange(91, new Bundle());
        BpMonitor.pass(1000);
    }

    /** Puts the monitor in range, taps the card's add and waits for the bind's end (bound, or the slot choice). */
    private BpMonitor addFromTheCard(String monitor) throws Exception {
        // The monitor is in range before the card is shown.
        BpMonitor inRange = BpMonitor.putInRange(context, monitor);
        showCard();
        card.findViewById(R.id.tv_add).performClick();
        // Any status above 2 ends the wait: 3 when bound, 5 when a slot must be chosen, as the
        // tests below assert.
        BpMonitor.until(() -> WidgetState.WidgetStateHolder.instance.status > 2, 60000);
        return inRange;
    }

    private int rows(BpMonitor monitor, String user) {
        // userIndex is compared with a string, so callers pass "1" or "2".
        return DataSupport.where("deviceMac = ? and userIndex = ?", monitor.mac, user).find(BpDbData.class).size();
    }

    @Test
    public void developerScreenScanFindsTheMonitorAndReportsItsModel() throws Exception {
        BpMonitor monitor = BpMonitor.putInRange(context, "J760");
        BleTestActivity screen = Robolectric.buildActivity(BleTestActivity.class).setup().get();
        screen.findViewById(R.id.scan_all_device).performClick();
        // Waits up to 10000 ms for any text, then compares the whole line, which holds the
        // monitor's MAC and model.
        BpMonitor.until(() -> screen.scanResultView.getText().length() > 0, 10000);

        assertEquals("发现设备：" + monitor.mac + "   --   J760,请点击【设备绑定】", screen.scanResultView.getText().toString());
    }

    @Test
    public void cardAddBindsTheMonitorAndStoresItsMacUserIndexAndReadings() throws Exception {
        // Two readings follow the model, so two rows are expected under user 1.
        BpMonitor monitor = addFromTheCard("J760:118/76/64,121/79/66");

        assertEquals(3, WidgetState.WidgetStateHolder.instance.status);
        assertEquals(monitor.mac, ObtarenUtils.getConnectedMac(context));
        assertEquals(1, ObtarenUtils.getUserIndex(context));
        assertEquals(2, rows(monitor, "1"));
    }

    @Test
    public void storedMonitorFoundWhileItsBondIsStillBeingMadeIsBoundAgain() throws Exception {
        BpMonitor monitor = BpMonitor.putInRange(context, "J760:118/76/64");
        showCard();
        // P_MAC in the NAME preferences is the stored, bound monitor that the scan callback
        // compares against.
        context.getSharedPreferences("NAME", 0).edit().putString("P_MAC", monitor.mac).commit();
        BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(monitor.mac);
        shadowOf(device).setBondState(BluetoothDevice.BOND_BONDING);

        // The scan callback is called directly, as a scan that found this device would call it.
        DeviceManager.DeviceManagerHolder.instance.scanCallback.onDeviceFound(device, DeviceModel.J760);

        BpMonitor.until(() -> WidgetState.WidgetStateHolder.instance.status > 2, 60000);
        assertEquals(3, WidgetState.WidgetStateHolder.instance.status);
        assertEquals(1, rows(monitor, "1"));
    }

    @Test
    public void bindingATwoUserMonitorGoesThroughTheSlotChoice() throws Exception {
        // Readings are prefixed 1@ or 2@; two of the three belong to slot 2.
        BpMonitor monitor = addFromTheCard("J735:1+,1@118/76/64,2@121/79/66,2@125/80/70");
        // slot 1 is taken, slot 2 free
        assertEquals(5, WidgetState.WidgetStateHolder.instance.status);
        // One character per slot, in order: "10" goes with slot 1 taken and slot 2 free.
        assertEquals("10", WidgetState.WidgetStateHolder.instance.indexFlags);

        // ll_B picks slot 2; the bind then ends at status 3 with user index 2.
        card.findViewById(R.id.ll_B).performClick();
        BpMonitor.until(() -> WidgetState.WidgetStateHolder.instance.status == 3, 60000);

        assertEquals(3, WidgetState.WidgetStateHolder.instance.status);
        assertEquals(2, ObtarenUtils.getUserIndex(context));
        assertEquals(2, rows(monitor, "2"));
        // Only slot 2's readings are stored; slot 1's reading is not imported.
        assertEquals(0, rows(monitor, "1"));
    }

    @Test
    public void slotChosenWhileTheCardIsStillBindingIsKept() throws Exception {
        BpMonitor monitor = addFromTheCard("J735:1+,1@118/76/64,2@121/79/66");
        // the launcher takes the card away and shows it again; the user taps before its binding is back
        card.onWidgetStateChange(92, null);
        card.onWidgetStateChange(91, new Bundle());
        card.findViewById(R.id.ll_B).performClick();
        BpMonitor.until(() -> WidgetState.WidgetStateHolder.instance.status == 3, 60000);

        assertEquals(2, ObtarenUtils.getUserIndex(context));
        // Slot 2 has a single reading in this monitor, so there is one row.
        assertEquals(1, rows(monitor, "2"));
    }

    @Test
    public void noMonitorInRangeEndsTheCardsSearchInItsError() throws Exception {
        // Bluetooth LE on, and nothing in range
        shadowOf(context.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        // With LE reported and the adapter on, the error can come only from a scan that finds
        // nothing.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        showCard();
        card.findViewById(R.id.tv_add).performClick();
        BpMonitor.until(() -> WidgetState.WidgetStateHolder.instance.status < 0, 60000);
        // Any negative status ends the wait; -1 is the search's error, and its message must match
        // exactly.
        assertEquals(-1, WidgetState.WidgetStateHolder.instance.status);
        assertEquals("请在血压计屏幕没有显示时，长按通信按钮，直到血压计屏幕上显示“P”", WidgetState.WidgetStateHolder.instance.errorMessage);
    }

    @Test
    public void aModelWithoutDefinitionEndsTheBindInItsError() throws Exception {
        BpMonitor monitor = BpMonitor.putInRange(context, "J760");
        // The J760 in range is bound as model U18.
        DeviceManager.DeviceManagerHolder.instance.bindDevice(DeviceModel.U18, monitor.mac);
        // Any status other than 0 ends the wait, so an early error is seen at once.
        BpMonitor.until(() -> WidgetState.WidgetStateHolder.instance.status != 0, 60000);
        // 数据读取失败: U18 has no definition folder
        assertEquals(-2, WidgetState.WidgetStateHolder.instance.status);
    }
}
