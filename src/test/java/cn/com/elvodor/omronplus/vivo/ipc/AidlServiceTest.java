package cn.com.elvodor.omronplus.vivo.ipc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;

import app.bluetooth.aidl.AidlOptions;
import app.jalvolio.AidlCallBack;
import app.jalvolio.WidgetState;
import app.store.SharedPrefUtil;
import cn.com.elvodor.omronplus.vivo.dao.BpDbData;
import cn.com.elvodor.omronplus.vivo.model.BpAverageBean;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The widget's binder calls, sent through the AidlOptions proxy to the bound AidlService, return what the service holds. */
@RunWith(RobolectricTestRunner.class)
public class AidlServiceTest {
    private AidlService service;
    private AidlOptions proxy;

    @Before
    public void bind() {
        service = Robolectric.buildService(AidlService.class).create().get();
        proxy = new AidlOptions.AidlOptionsStub.AidlOptionsProxy(service.onBind(new Intent()));
    }

    @After
    public void unbind() {
        service.onUnbind(new Intent());
    }

    @Test
    public void cardCallsReturnTheServiceState() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        context.getSharedPreferences("NAME", Context.MODE_PRIVATE).edit()
                .putString("P_MAC", "00:5F:BF:11:22:33").putString("P_NAME", "BLESmart_00000A").commit();
        SharedPrefUtil.put(context, "MEMBER_ID", "m1");
        SharedPrefUtil.put(context, "Sensitive", true);
        BpDbData.createAndSave("m1", "120", "80", "60", "2024-03-01 08:00:00");
        BpDbData.createAndSave("m1", "140", "90", "70", "2024-03-02 08:00:00");
        BpDbData.createAndSave("m1", "130", "80", "80", "2024-03-02 20:00:00");
        WidgetState state = WidgetState.WidgetStateHolder.instance;
        state.status = 5;
        state.deviceType = "BLESmart_00000A";
        state.indexFlags = "10";
        state.errorMessage = "未发现血压计";

        // what WidgetBindHelper.getWidgetStatus reads
        assertEquals(5, proxy.getVersionCode());
        assertEquals("BLESmart_00000A", proxy.getDeviceName());
        assertEquals("BLESmart_00000A", proxy.getCountryCode());
        assertEquals("10", proxy.getVersionName());
        assertEquals("未发现血压计", proxy.getAppKey());
        // what the card's item tap and onActive check
        assertTrue(proxy.isSupported());
        assertTrue(proxy.isLogin());
        assertTrue(proxy.isMeasuring());
        // the card's chart: daily averages, newest day first
        List<BpAverageBean> days = proxy.getBpAverages();
        assertEquals(2, days.size());
        assertEquals("2024-03-02", days.get(0).getMeasureAt());
        assertEquals(135.0, days.get(0).getSbpAverage(), 0.01);
        assertEquals(85.0, days.get(0).getDbpAverage(), 0.01);
        assertEquals(75.0, days.get(0).getPluseAverage(), 0.01);
        assertEquals("2024-03-01", days.get(1).getMeasureAt());

        // a status the card sets is stored and pushed to every registered card
        List<Integer> pushed = new ArrayList<>();
        AidlCallBack card = new AidlCallBack.Stub() {
            @Override public void onCancel() {}
            @Override public void onDataChanged(String name, String msg, int status) { pushed.add(status); }
            @Override public void onFinish() {}
            @Override public void onMessage(String title, String message) {}
        };
        proxy.registerCallBack(card);
        proxy.setMode(2);
        assertEquals(2, proxy.getVersionCode());
        // cancelling the scan from the search page drops back to 0
        proxy.startSync();
        assertEquals(0, proxy.getVersionCode());
        assertEquals(List.of(2, 0), pushed);
        // a detached card is unregistered and gets no more pushes
        assertTrue(proxy.unregisterCallBack(card));
        proxy.setMode(1);
        assertEquals(List.of(2, 0), pushed);

        SharedPrefUtil.put(context, "MEMBER_ID", "");
        SharedPrefUtil.put(context, "Sensitive", false);
        assertFalse(proxy.isLogin());
        assertFalse(proxy.isSupported());
    }
}
