/*
 * Keeps one process-wide OAuth client and uses it to request an authorization code. getInstance
 * creates the manager lazily with double-checked locking. The constructor builds the static Oauth
 * client from the first activity it receives. requestLogin rebuilds that client when its activity
 * is gone, finishing or different. getLoginState derives a state from the MEMBER_ID and AUTH_TIME
 * preferences.
 */
package app.jalvolio;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;

import app.store.SharedPrefUtil;

import com.evmerel.account.oauth.Oauth;
import com.evmerel.account.oauth.OauthCallback;

public class OauthManager {
    /**
     * Declared volatile so that the double-checked locking in getInstance publishes a fully built
     * instance to other threads.
     */
    public static volatile OauthManager instance;
    public static Oauth oauth;

    public OauthManager(Activity activity) {
        oauth = new Oauth.Builder(activity).setAppID("YOUR_APP_ID").setRedirectUrl("https://redirect.example/").setUseNewTask(true).build();
    }

    public static OauthManager getInstance(Activity activity) {
        if (instance == null) {
            synchronized (OauthManager.class) {
                if (instance == null) {
                    instance = new OauthManager(activity);
                }
            }
        }
        return instance;
    }

    /**
     * Returns 0 when no MEMBER_ID is stored, 1 when both MEMBER_ID and AUTH_TIME are set, and 2
     * when a member id exists but AUTH_TIME is empty.
     */
    public int getLoginState(Context context) {
        if (TextUtils.isEmpty((String) SharedPrefUtil.get(context, "MEMBER_ID", ""))) {
            return 0;
        }
        return !TextUtils.isEmpty((String) SharedPrefUtil.get(context, "AUTH_TIME", "")) ? 1 : 2;
    }

    public void requestLogin(Activity activity, OauthCallback oauthCallback) {
        // Rebuild the Oauth client when it is not bound to this live activity
        if (oauth.getActivity() == null || oauth.getActivity().isFinishing() || oauth.getActivity() != activity) {
            Oauth oauth2 = oauth;
            if (oauth2 != null) {
                oauth2.unRegisterOauthCallback();
            }
            oauth = new Oauth.Builder(activity).setAppID("YOUR_APP_ID").setRedirectUrl("https://redirect.example/").setUseNewTask(true).build();
        }
        // Any callback left over from an earlier request is cleared before requestCode is given
        // oauthCallback and the two space-separated scopes.
        oauth.unRegisterOauthCallback();
        oauth.requestCode(oauthCallback, "user_baseinfo phone_num");
    }
}
