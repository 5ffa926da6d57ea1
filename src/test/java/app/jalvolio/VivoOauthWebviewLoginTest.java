package app.jalvolio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.evmerel.account.oauth.OauthCallback;
import com.evmerel.account.oauth.OauthResult;
import com.evmerel.account.oauth.activity.AuthorizeActivity;
import com.evmerel.account.oauth.constant.Constant;

import cn.com.elvodor.omronplus.vivo.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

/**
 * The vivo OAuth login without the account host app: the SDK falls back to its web page, and the
 * code in the redirect URL comes back to the login callback.
 */
@RunWith(RobolectricTestRunner.class)
public class VivoOauthWebviewLoginTest {

    @Test
    public void withoutHostAppTheAuthorizePageOpensAndItsRedirectDeliversTheCode() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        final List<OauthResult> results = new ArrayList<>();
        OauthManager.getInstance(activity).requestLogin(activity, new OauthCallback() {
            @Override
            public void onStartLoading() {
            }

            @Override
            public void onEndLoading() {
            }

            @Override
            public void onResult(OauthResult result) {
                results.add(result);
            }
        });

        Intent page = shadowOf(activity).getNextStartedActivity();
        assertEquals(AuthorizeActivity.class.getName(), page.getComponent().getClassName());
        String url = page.getStringExtra("url");
        assertTrue(url, url.startsWith("https://passport.vivo.com.cn/oauth/v2/authorize?"));
        assertTrue(url, url.contains("client_id=YOUR_APP_ID") && url.contains("response_type=code")
                && url.contains("scope=user_baseinfo+phone_num") && url.contains("&s="));
        assertEquals("https://redirect.example/", page.getStringExtra("redirect_uri"));

        AuthorizeActivity authorize = Robolectric.buildActivity(AuthorizeActivity.class, page).setup().get();
        WebView webView = (WebView) ((ViewGroup) authorize.findViewById(R.id.webview_layout)).getChildAt(0);
        assertEquals(url, shadowOf(webView).getLastLoadedUrl());

        assertTrue(shadowOf(webView).getWebViewClient()
                .shouldOverrideUrlLoading(webView, "https://redirect.example/?code=c0de%2B1&state=s"));
        assertEquals(1, results.size());
        assertEquals("c0de+1", results.get(0).getCode());
        assertEquals(Constant.STATUS.STATUS_SUCCESS, results.get(0).getStatusCode());
        assertTrue(authorize.isFinishing());
    }
}
