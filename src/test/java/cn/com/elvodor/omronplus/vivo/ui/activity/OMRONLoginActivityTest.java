/*
 * Checks OMRONLoginActivity's password login before any request goes out, and how a failed member
 * lookup unwinds. Clicking tv_login with a field empty only shows a toast, but the screen still
 * writes the access type and the typed account id to SharedPrefUtil. The second test opens the
 * progress dialog through showProgress and hands a LoginResultCallback an error, which has to
 * close that dialog and show the message.
 */
package cn.com.elvodor.omronplus.vivo.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;

import app.store.SharedPrefUtil;
import app.ui.listener.LoginResultCallback;
import cn.com.elvodor.omronplus.vivo.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class OMRONLoginActivityTest {

    @Test
    public void passwordLoginSendsNothingUntilBothFieldsAreFilled() {
        OMRONLoginActivity activity = Robolectric.buildActivity(OMRONLoginActivity.class).setup().get();
        // sign-up is offered only when the vivo flow opens the screen with SIGN_UP=1
        assertEquals(View.GONE, activity.findViewById(R.id.tv_signup).getVisibility());

        activity.findViewById(R.id.tv_login).performClick();
        assertEquals(activity.getString(R.string.name_empty), ShadowToast.getTextOfLatestToast());
        // ACCESS_TYPE is stored as 1 even though the account field was empty and nothing was sent.
        assertEquals("1", SharedPrefUtil.get(activity, "ACCESS_TYPE", ""));

        ((EditText) activity.findViewById(R.id.et_account)).setText("13800000000");
        activity.findViewById(R.id.tv_login).performClick();
        assertEquals(activity.getString(R.string.pass_empty), ShadowToast.getTextOfLatestToast());
        // The account id typed so far is saved although the password check stops the login.
        assertEquals("13800000000", SharedPrefUtil.get(activity, "ACCESS_ID", ""));
        // no request was started, so no progress dialog
        assertNull(activity.progressDialog);

        // The extra is passed as the string 1; with it the screen shows tv_signup.
        Intent signUp = new Intent(RuntimeEnvironment.getApplication(), OMRONLoginActivity.class).putExtra("SIGN_UP", "1");
        OMRONLoginActivity fromVivo = Robolectric.buildActivity(OMRONLoginActivity.class, signUp).setup().get();
        assertEquals(View.VISIBLE, fromVivo.findViewById(R.id.tv_signup).getVisibility());
    }

    @Test
    public void failedMemberLookupTakesTheProgressDownAndShowsTheError() {
        OMRONLoginActivity activity = Robolectric.buildActivity(OMRONLoginActivity.class).setup().get();
        activity.showProgress(activity);

        // The activity serves as both arguments of the callback; showError with a code and a
        // message hides the progress dialog and toasts the message.
        new LoginResultCallback(activity, activity).showError("500", "服务器异常");

        assertFalse(activity.progressDialog.dialog.isShowing());
        assertEquals("服务器异常", ShadowToast.getTextOfLatestToast());
    }
}
