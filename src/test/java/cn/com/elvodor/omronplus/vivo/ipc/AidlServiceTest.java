package cn.com.elvodor.omronplus.vivo.ipc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;

import app.bluetooth.aidl.AidlOptions;
import app.jalvolio.AidlCallBack;
import app.store.SharedPrefUtil;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The widget's binder calls, sent through the AidlOptions proxy to the bound AidlService: the login and consent checks, and the status pushed to registered cards. */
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
        SharedPrefUtil.put(context, "MEMBER_ID", "m1");
        SharedPrefUtil.put(context, "Sensitive", true);
        // what the card's item tap and onActive check
        assertTrue(proxy.isSupported());
        assertTrue(proxy.isLogin());
        assertTrue(proxy.isMeasuring());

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
