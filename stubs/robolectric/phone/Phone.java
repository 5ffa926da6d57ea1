/*
 * The phone around the app under Robolectric: its system scan service (ScanService) and the launcher's isHomeNow
 * provider (HomeProvider) are there before the app's process starts, as on the phone; then WidgetApplication starts
 * as usual and registers its scan trigger. The start and the tests that need them run with
 * @Config(application = Phone.class). Each start of the app is a new process (newProcess).
 */
package phone;

import app.ble.scan.BpOgscManager;
import app.ble.scan.BpScanManager;
import app.ble.scan.OgscScanManager;
import app.bluetooth.BleScanner;
import app.bluetooth.ble.BleManager;
import app.jalvolio.DeviceManager;
import app.jalvolio.FastBindManager;
import app.jalvolio.WidgetState;
import app.store2.AppIdStore;
import cn.com.elvodor.omronplus.vivo.WidgetApplication;

import com.vivo.aiengine.find.device.sdk.ScanTrigger;

import java.lang.reflect.Constructor;
import java.util.HashMap;

public class Phone extends WidgetApplication {
    public static ScanService scanService;

    @Override
    public void onCreate() {
        newProcess();
        scanService = ScanService.install(this);
        HomeProvider.install();
        super.onCreate();
    }

    /**
     * Gives the app what a new process has: none of the singletons it keeps, which Robolectric would carry from one
     * test to the next in one JVM with their monitor, status and MAC.
     */
    public static void newProcess() {
        try {
            FastBindManager.InstanceHolder.INSTANCE = new FastBindManager();
            WidgetState.WidgetStateHolder.instance = fresh(WidgetState.class);
            DeviceManager.DeviceManagerHolder.instance = fresh(DeviceManager.class);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        BpOgscManager.instance = null;
        BpScanManager.instance = null;
        OgscScanManager.instance = null;
        BleScanner.instance = null;
        BleManager.instance = null;
        app.ble.manager.BleManager.instance = null;
        ScanTrigger.instance = null;
        AppIdStore.threads = new HashMap<>();
    }

    /** A new instance through the private constructor of a singleton. */
    private static <T> T fresh(Class<T> type) throws ReflectiveOperationException {
        Constructor<T> constructor = type.getDeclaredConstructor();
        constructor.setAccessible(true);
        return constructor.newInstance();
    }
}
