/*
 * The phone around the app under Robolectric: its system scan service (ScanService) and the launcher's isHomeNow
 * provider (HomeProvider) are there before the app's process starts, as on the phone; then WidgetApplication starts
 * as usual and registers its scan trigger. The start and the tests that need them run with
 * @Config(application = Phone.class).
 */
package phone;

import cn.com.elvodor.omronplus.vivo.WidgetApplication;

public class Phone extends WidgetApplication {
    public static ScanService scanService;

    @Override
    public void onCreate() {
        scanService = ScanService.install(this);
        HomeProvider.install();
        super.onCreate();
    }
}
