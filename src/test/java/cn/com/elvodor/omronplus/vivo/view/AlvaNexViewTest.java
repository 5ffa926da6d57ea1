package cn.com.elvodor.omronplus.vivo.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import app.bond.BondEvent;
import app.jalvolio.WidgetState;
import cn.com.elvodor.omronplus.vivo.R;
import cn.com.elvodor.omronplus.vivo.ipc.AidlService;

import java.time.Duration;
import java.util.ArrayList;

import org.greenrobot.eventbus.EventBus;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The widget card as a launcher hosts it: it binds AidlService and shows the page for the status the service pushes. */
@RunWith(RobolectricTestRunner.class)
public class AlvaNexViewTest {
    private AidlService service;

    @After
    public void unbindService() {
        if (service != null) {
            service.onUnbind(new Intent());
        }
    }

    @Test
    public void unboundPageThenThePageOfTheStatusTheServicePushes() {
        // the app process has started (Robolectric runs WidgetApplication) with no monitor stored
        service = Robolectric.buildService(AidlService.class).create().get();
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
                new ComponentName("cn.com.elvodor.omronplus.vivo", AidlService.class.getName()), service.onBind(new Intent()));

        // the launcher inflates layout_widget into its window and reports the widget added (91)
        Activity launcher = Robolectric.buildActivity(Activity.class).setup().get();
        AlvaNexView card = (AlvaNexView) LayoutInflater.from(RuntimeEnvironment.getApplication()).inflate(R.layout.layout_widget, null);
        launcher.setContentView(card);
        card.onWidgetStateChange(91, null);
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(0, WidgetState.WidgetStateHolder.instance.status);
        assertNotNull(card.findViewById(R.id.tv_add));
        assertNull(card.findViewById(R.id.tv_omron));

        // the monitor answered with its user slots: the service pushes status 5 to the card
        EventBus.getDefault().post(new BondEvent("BLESmart_00000A", "10", 5));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));

        assertEquals("BLESmart_00000A", ((TextView) card.findViewById(R.id.tv_omron)).getText().toString());
        // the unbound page has popped out and is gone
        assertNull(card.findViewById(R.id.tv_add));
        assertEquals(1, card.getChildCount());

        // the launcher removes the card (92): the service's later pushes no longer reach it
        card.onWidgetStateChange(92, null);
        EventBus.getDefault().post(new BondEvent(null, null, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertNotNull(card.findViewById(R.id.tv_omron));
        assertNull(card.findViewById(R.id.tv_add));
    }

    @Test
    public void launcherEntryShowsTheUnboundCardAsASheet() throws Exception {
        // the system's part: the card binds AidlService; nothing is bound
        service = Robolectric.buildService(AidlService.class).create().get();
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
                new ComponentName("cn.com.elvodor.omronplus.vivo", AidlService.class.getName()), service.onBind(new Intent()));
        // the phone's launcher starts the Activity that the package manager gives for the app's MAIN/LAUNCHER
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager().getLaunchIntentForPackage("cn.com.elvodor.omronplus.vivo");
        Activity sheet = Robolectric.buildActivity(Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class), launch).setup().get();
        shadowOf(Looper.getMainLooper()).idle();

        ArrayList<View> texts = new ArrayList<>();
        sheet.getWindow().getDecorView().findViewsWithText(texts, "血压计", View.FIND_VIEWS_WITH_TEXT);
        assertEquals(2, texts.size());
        assertEquals("添加血压计", ((TextView) sheet.findViewById(R.id.tv_add)).getText().toString());
        assertEquals(Gravity.BOTTOM, sheet.getWindow().getAttributes().gravity);
    }
}
