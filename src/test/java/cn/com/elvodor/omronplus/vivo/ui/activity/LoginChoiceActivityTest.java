/*
 * Exercises LoginChoiceActivity's gate on the privacy agreement. While cb_agree is unchecked,
 * neither login button starts anything and the OMRON button shows a toast. Once it is checked, the
 * OMRON button opens OMRONLoginActivity and stores the agreement under the agress key; the privacy
 * link opens PrivActivity, and a BondResult posted on EventBus finishes the screen.
 */
package cn.com.elvodor.omronplus.vivo.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.CheckBox;

import app.bond.BondResult;
import app.store.SharedPrefUtil;
import cn.com.elvodor.omronplus.vivo.R;

import org.greenrobot.eventbus.EventBus;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class LoginChoiceActivityTest {

    @Test
    public void omronLoginGoesOnOnlyOnceTheAgreementIsChecked() {
        LoginChoiceActivity activity = Robolectric.buildActivity(LoginChoiceActivity.class).setup().get();
        // the screen draws its own title row under no action bar
        assertNull(activity.getActionBar());

        activity.findViewById(R.id.tv_omron_login).performClick();
        assertEquals("请勾选同意欧姆龙隐私政策", ShadowToast.getTextOfLatestToast());
        // getNextStartedActivity removes the intent it returns, so null here means this click
        // started nothing.
        assertNull(shadowOf(activity).getNextStartedActivity());
        activity.findViewById(R.id.tv_vivo_login).performClick();
        // For the second login button only the absence of a started activity is asserted, not a
        // toast.
        assertNull(shadowOf(activity).getNextStartedActivity());

        ((CheckBox) activity.findViewById(R.id.cb_agree)).performClick();
        activity.findViewById(R.id.tv_omron_login).performClick();
        assertEquals(OMRONLoginActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        // The consent is saved as a Boolean when the OMRON login goes on, so a read with a Boolean
        // default gets TRUE back.
        assertEquals(Boolean.TRUE, SharedPrefUtil.get(activity, "agress", Boolean.FALSE));

        activity.findViewById(R.id.tv_privacy).performClick();
        assertEquals(PrivActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

        // the finished login (either path posts BondResult) closes the choice screen
        EventBus.getDefault().post(new BondResult());
        assertTrue(activity.isFinishing());
    }
}
