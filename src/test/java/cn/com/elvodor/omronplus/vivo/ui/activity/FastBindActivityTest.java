/*
 * Follows one FastBindActivity from the intent that opens it for a new J735 monitor through the
 * bond events that move it between pages. The activity is built with an ActivityController so the
 * test can later run it down to destroy and see FastBindManager's dialogShown flag reset.
 * BondEvent objects posted on the default EventBus carry the monitor's reports: a user-slot
 * status, a failure reason, and finally a bound state that finishes the screen. Clicks on the slot
 * and cancel views are checked against the visible page, the chosen userIndex and WidgetState's
 * bindMode.
 */
package cn.com.elvodor.omronplus.vivo.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import app.ble.scan.DeviceModel;
import app.bond.BondEvent;
import app.jalvolio.FastBindManager;
import app.jalvolio.WidgetState;
import cn.com.elvodor.omronplus.vivo.R;

import org.greenrobot.eventbus.EventBus;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class FastBindActivityTest {

    @Test
    public void bindPageForTheModelThenSlotEventsDriveThePages() {
        // the intent FastBindManager builds for a new monitor
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), FastBindActivity.class);
        intent.putExtra("deviceType", DeviceModel.J735);
        intent.putExtra("needPermission", false);
        intent.putExtra("mac", "00:5F:BF:11:22:33");
        intent.setFlags(276824064);
        // setup runs the activity through create, start and resume before any assertion.
        ActivityController<FastBindActivity> controller = Robolectric.buildActivity(FastBindActivity.class, intent).setup();
        FastBindActivity activity = controller.get();

        assertEquals(View.VISIBLE, activity.bindPage.getVisibility());
        assertEquals(View.GONE, activity.guidePage.getVisibility());
        assertEquals("J735", ((TextView) activity.findViewById(R.id.tv_device)).getText().toString());
        // getCreatedFromResId shows the device image was set from the model's own mipmap resource,
        // not from some other drawable.
        assertEquals(R.mipmap.j735, shadowOf(((ImageView) activity.findViewById(R.id.iv_device)).getDrawable()).getCreatedFromResId());
        // not logged in: the page offers login instead of bind
        assertEquals(View.VISIBLE, activity.findViewById(R.id.tv_login).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.tv_bind).getVisibility());
        // dialogShown is true while this screen is up; the check after teardown shows it goes back
        // to false.
        assertTrue(FastBindManager.InstanceHolder.INSTANCE.dialogShown);

        // the monitor reports user 1 taken, user 2 free: a taken slot asks before rebinding
        EventBus.getDefault().post(new BondEvent("J735", "10", 5));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.ll_user).getVisibility());
        activity.findViewById(R.id.ll_A).performClick();
        assertEquals(View.VISIBLE, activity.choiceEnsureView.getVisibility());
        // Picking ll_A sets userIndex to 1 and shows choiceEnsureView instead of binding at once.
        assertEquals(1, activity.userIndex);
        assertEquals("用户1", ((TextView) activity.findViewById(R.id.ensure_user)).getText().toString());
        assertEquals("确定要重新绑定用户1吗？", ((TextView) activity.findViewById(R.id.tv_user_sure)).getText().toString());

        // cancel goes back to the guide page in bind mode 2
        activity.findViewById(R.id.ll_cancel).performClick();
        assertEquals(View.VISIBLE, activity.guidePage.getVisibility());
        assertEquals(View.GONE, activity.choiceEnsureView.getVisibility());
        // bindMode is kept on the shared WidgetState holder, not on the activity.
        assertEquals(2, WidgetState.WidgetStateHolder.instance.bindMode);

        // a failed bind stays on the guide page with the reason; a bound one closes the screen
        EventBus.getDefault().post(new BondEvent("J735", "连接失败", -2));
        assertEquals("连接失败", ((TextView) activity.findViewById(R.id.tv_guide_error)).getText().toString());
        // Status 3 with a null message finishes the activity.
        EventBus.getDefault().post(new BondEvent("J735", null, 3));
        assertTrue(activity.isFinishing());

        // Running the controller to destroy is what clears dialogShown; before this teardown the
        // flag is still true.
        controller.pause().stop().destroy();
        assertFalse(FastBindManager.InstanceHolder.INSTANCE.dialogShown);
    }
}
