/*
 * Drives fast bind end to end, with Phone as the application object and Phone.scanService holding
 * the registered scan configs by package name. Before each test the app's config must be present.
 * A test then puts a BpMonitor in range and follows what happens: the Activity the app opens, the
 * WidgetState status, the connected MAC and the BpDbData rows for the monitor's MAC. The widget
 * test checks that the config is removed.
 */
package app.jalvolio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.Intent;

import app.ble.scan.DeviceModel;
import app.util.ObtarenUtils;
import cn.com.elvodor.omronplus.vivo.NewAppWidget;
import cn.com.elvodor.omronplus.vivo.R;
import cn.com.elvodor.omronplus.vivo.cloud.Cloud;
import cn.com.elvodor.omronplus.vivo.dao.BpDbData;
import cn.com.elvodor.omronplus.vivo.ui.activity.FastBindActivity;

import monitor.BpMonitor;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.litepal.crud.DataSupport;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import phone.Phone;

/** Fast bind: the system's scan service hands the app's registered scan results to FastBindManager. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Phone.class)
public class FastBindTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void registered() {
        // the app registered its scan config with the system when it started
        assertTrue(BpMonitor.until(() -> Phone.scanService.bleConfigs.containsKey(app.getPackageName()), 1000));
    }

    private FastBindActivity fastBindScreen() {
        // A one-element array lets the lambda keep the Intent it polls for, because a lambda
        // cannot assign a local variable.
        Intent[] opened = new Intent[1];
        BpMonitor.until(() -> (opened[0] = shadowOf(app).getNextStartedActivity()) != null, 5000);
        assertEquals(FastBindActivity.class.getName(), opened[0].getComponent().getClassName());
        // setup() creates, starts and resumes the Activity with the app's own Intent, so its
        // extras can be read.
        return Robolectric.buildActivity(FastBindActivity.class, opened[0]).setup().get();
    }

    @Test
    public void aNewMonitorSeenAtHomeOpensFastBindForItsModelAndBindingThereEndsBound() throws Exception {
        // Signs an account in first; the stored-row check at the end runs with this account.
        Cloud.signIn(app, Cloud.account("Li"));
        BpMonitor monitor = BpMonitor.putInRange(app, "J760:118/76/64");
        FastBindActivity screen = fastBindScreen();
        assertEquals(DeviceModel.J760, screen.getIntent().getSerializableExtra("deviceType"));
        assertEquals(monitor.mac, screen.getIntent().getStringExtra("mac"));

        // The bind button is tapped first, and then the guide's next button.
        screen.findViewById(R.id.tv_bind).performClick();
        screen.findViewById(R.id.tv_guide_next).performClick();

        // The screen finishing within 60000 ms marks the end of the bind; the MAC and a single
        // stored reading are checked afterwards.
        assertTrue(BpMonitor.until(screen::isFinishing, 60000));
        assertEquals(monitor.mac, ObtarenUtils.getConnectedMac(app));
        assertEquals(1, DataSupport.where("deviceMac = ?", monitor.mac).find(BpDbData.class).size());
    }

    @Test
    public void theBoundMonitorAdvertisingANewReadingIsSynced() throws Exception {
        BpMonitor monitor = BpMonitor.putInRange(app, "J760:118/76/64");
        // Binds directly through DeviceManager, without the fast-bind screen, and then waits for
        // status 3, the bound state.
        DeviceManager.DeviceManagerHolder.instance.bindDevice(DeviceModel.J760, monitor.mac);
        BpMonitor.until(() -> WidgetState.WidgetStateHolder.instance.status == 3, 60000);
        assertEquals(monitor.mac, ObtarenUtils.getConnectedMac(app));

        // a reading taken later than the ten seconds (of the wall clock) the app leaves between two syncs
        Thread.sleep(10500);
        monitor.addReading(1, 131, 85, 72);

        // Status 4 follows the new sync; the table then holds the first reading and the added one,
        // 2 rows in all.
        assertTrue(BpMonitor.until(() -> WidgetState.WidgetStateHolder.instance.status == 4, 60000));
        assertEquals(2, DataSupport.where("deviceMac = ?", monitor.mac).find(BpDbData.class).size());
    }

    @Test
    public void removingTheLastWidgetRemovesTheScanConfig() {
        // what the launcher sends when the last card goes
        new NewAppWidget().onReceive(app, new Intent(AppWidgetManager.ACTION_APPWIDGET_DISABLED));
        // The config's removal is polled for up to 1000 ms.
        assertTrue(BpMonitor.until(() -> !Phone.scanService.bleConfigs.containsKey(app.getPackageName()), 1000));
    }
}
