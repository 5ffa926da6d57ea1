/*
 * Drives AccountManagerActivity and AccountUnAuthActivity under Robolectric against login values
 * written to SharedPrefUtil before each test. The @Before method stores a member id, an access
 * token and an auth time, which the screens read when they are built, so each test starts as a
 * signed-in member. Tests click views by resource id, read started intents through the activity
 * shadow, and answer confirm dialogs through ShadowDialog's latest dialog. The last two tests sign
 * an account in through Cloud and expire its access tokens on the server before unbinding, then
 * check one of two outcomes: the binding is cleared locally and on the server, or the user is sent
 * to OMRONLoginActivity.
 */
package cn.com.elvodor.omronplus.vivo.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import app.store.SharedPrefUtil;
import app.jalvolio.WidgetState;
import cn.com.elvodor.omronplus.vivo.cloud.Cloud;

import cn.com.elvodor.omronplus.vivo.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.litepal.LitePalApplication;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import server.CloudServer;

/** Account manager and unauthorise: the screens it opens, the confirm dialog, and the unbinding that ends the login. */
@RunWith(RobolectricTestRunner.class)
public class AccountUnAuthTest {

    /**
     * Application context, set in storeLogin and reused after the screens have run to read what
     * they left in the preferences.
     */
    private Context context;

    @Before
    public void storeLogin() {
        context = RuntimeEnvironment.getApplication();
        // LitePal is initialised with the Robolectric application before any activity is set up.
        LitePalApplication.initialize(context);
        SharedPrefUtil.put(context, "MEMBER_ID", "m-1");
        SharedPrefUtil.put(context, "ACCESS_TOKEN", "token");
        // Kept as a full timestamp: the unauthorise screen shows only its year, month and day
        // joined by slashes, and the manager passes the whole value on as the AUTH_TIME extra.
        SharedPrefUtil.put(context, "AUTH_TIME", "2024-03-05 10:20:30");
    }

    @Test
    public void managerOpensUnauthoriseAndOmronLogin() {
        AccountManagerActivity manager = Robolectric.buildActivity(AccountManagerActivity.class).setup().get();
        manager.findViewById(R.id.ll_auth).performClick();
        assertEquals(AccountUnAuthActivity.class.getName(), shadowOf(manager).getNextStartedActivity().getComponent().getClassName());

        // relateLayoutView is read as a field of the activity rather than found by id; its click
        // starts OMRONLoginActivity with CHANGE_TO_OMRON set and the stored auth time.
        manager.relateLayoutView.performClick();
        Intent login = shadowOf(manager).getNextStartedActivity();
        assertEquals(OMRONLoginActivity.class.getName(), login.getComponent().getClassName());
        assertTrue(login.getBooleanExtra("CHANGE_TO_OMRON", false));
        assertEquals("2024-03-05 10:20:30", login.getStringExtra("AUTH_TIME"));
    }

    @Test
    public void unauthoriseShowsTheDateAndAsksBeforeUnbinding() {
        AccountUnAuthActivity unAuth = Robolectric.buildActivity(AccountUnAuthActivity.class).setup().get();
        assertEquals("2024/03/05", unAuth.authTimeView.getText().toString());

        // tv_sure only opens the confirm dialog; nothing is unbound until a button inside that
        // dialog is pressed.
        unAuth.findViewById(R.id.tv_sure).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        dialog.findViewById(R.id.tv_cancel).performClick();
        assertFalse(dialog.isShowing());
        // Cancel dismisses the dialog and leaves both the screen and the stored member id as they
        // were.
        assertFalse(unAuth.isFinishing());
        assertEquals("m-1", SharedPrefUtil.get(context, "MEMBER_ID", ""));
    }

    @Test
    public void unbindingAfterTheTokenExpiredRefreshesItAndClearsTheBindingHereAndOnTheServer() throws Exception {
        CloudServer.Account account = Cloud.account("Li");
        Cloud.signIn(context, account);
        account.openid = "openid-li";
        // The server account is bound to the member id that storeLogin wrote, so the unbind refers
        // to a binding the server holds.
        account.boundMember = (String) SharedPrefUtil.get(context, "MEMBER_ID", "");
        // With the access tokens expired, the unbind has to pass through a token refresh before
        // the server accepts it.
        Cloud.server().expireAccessTokens();
        // The manager is built first so the test can check that a finished unbind closes it as
        // well as the unauthorise screen.
        AccountManagerActivity manager = Robolectric.buildActivity(AccountManagerActivity.class).setup().get();
        AccountUnAuthActivity unAuth = Robolectric.buildActivity(AccountUnAuthActivity.class).setup().get();
        unAuth.findViewById(R.id.tv_sure).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.tv_do).performClick();

        // The unbind completes asynchronously; the unauthorise screen finishing is the condition
        // waited on before any state is checked.
        Cloud.await(unAuth::isFinishing);
        assertNull(account.openid);
        // On the server, openid becomes null and the bound member becomes -1; locally the member
        // id and access token become empty strings, which differ from the x default passed to get.
        assertEquals("-1", account.boundMember);
        assertEquals("", SharedPrefUtil.get(context, "MEMBER_ID", "x"));
        assertEquals("", SharedPrefUtil.get(context, "ACCESS_TOKEN", "x"));
        assertTrue(manager.isFinishing());
    }

    @Test
    public void aRefusedRefreshSendsTheUserToTheLoginScreen() throws Exception {
        Cloud.signIn(context, Cloud.account("Li"));
        Cloud.server().expireAccessTokens();
        // A refresh token the server refuses makes the refresh fail, which is the branch under
        // test.
        SharedPrefUtil.put(context, "REFRESH_TOKEN", "revoked");
        AccountUnAuthActivity unAuth = Robolectric.buildActivity(AccountUnAuthActivity.class).setup().get();
        unAuth.findViewById(R.id.tv_sure).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.tv_do).performClick();

        Intent login = Cloud.awaitStarted(unAuth, OMRONLoginActivity.class);
        // getFlags must equal FLAG_ACTIVITY_NEW_TASK exactly, so adding any other flag to this
        // intent breaks the test.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK, login.getFlags());
        // On this path the widget state holder's status is set to 3.
        assertEquals(3, WidgetState.WidgetStateHolder.instance.status);
        assertTrue(unAuth.isFinishing());
    }
}
