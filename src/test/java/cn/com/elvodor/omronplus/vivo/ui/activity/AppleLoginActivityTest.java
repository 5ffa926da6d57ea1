/*
 * Checks how a failed sign-in on AppleLoginActivity ends, and how OMRONLoginActivity reports it.
 * The test takes the AppleWebViewClient from the activity's WebView shadow and feeds failures
 * straight into an AppleTokenCallback built on it, so no request is made. The toast uses the
 * response body's error field when there is one and otherwise the status code, and in both cases
 * the activity finishes.
 */
package cn.com.elvodor.omronplus.vivo.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.webkit.WebView;

import java.io.IOException;

import app.viewholder.AppleTokenCallback;
import app.viewholder.AppleWebViewClient;
import cn.com.elvodor.omronplus.vivo.R;

import cz.msebera.android.httpclient.Header;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class AppleLoginActivityTest {

    @Test
    public void failedAppleSignInEndsWithAMessage() {
        AppleLoginActivity activity = Robolectric.buildActivity(AppleLoginActivity.class).setup().get();
        // The client comes from the activity's own WebView, so the callback built on it reports to
        // this activity.
        AppleWebViewClient client = (AppleWebViewClient) shadowOf((WebView) activity.findViewById(R.id.apple_webview)).getWebViewClient();
        new AppleTokenCallback(client).onFailure(400, new Header[0], "{\"error\":\"invalid_grant\"}", null);
        assertEquals("invalid_grant", ShadowToast.getTextOfLatestToast());
        assertTrue(activity.isFinishing());

        // a token request that gets no answer at all ends the same way
        AppleLoginActivity offline = Robolectric.buildActivity(AppleLoginActivity.class).setup().get();
        AppleWebViewClient offlineClient = (AppleWebViewClient) shadowOf((WebView) offline.findViewById(R.id.apple_webview)).getWebViewClient();
        // Status 0 with a null body and an IOException leaves no error field to read, so the toast
        // shows the status code instead.
        new AppleTokenCallback(offlineClient).onFailure(0, new Header[0], (String) null, new IOException("no network"));
        assertEquals("request error : 0", ShadowToast.getTextOfLatestToast());
        assertTrue(offline.isFinishing());

        // the login screen tells the user when the Apple screen reports failure (result code 1)
        OMRONLoginActivity login = Robolectric.buildActivity(OMRONLoginActivity.class).setup().get();
        // Request code 2 with result code 1 is the pair the login screen turns into its failure
        // toast.
        login.onActivityResult(2, 1, null);
        assertEquals("Apple login error!!", ShadowToast.getTextOfLatestToast());
    }
}
