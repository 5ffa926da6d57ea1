/*
 * Handles the reply to the token request that AppleWebViewClient posts once the Apple redirect
 * carries an authorization code. On a 200 reply it reads expires_in, refresh_token and id_token
 * from the JSON body and passes them to onLoginResult on the owner's callback. On failure it
 * passes the body's error field to showErrorAndFinish, or a message with the status code when that
 * field can't be read. The owner's callback is cast to AppleLoginActivity on every path, so it
 * must be that activity.
 */
package app.viewholder;

import cn.com.elvodor.omronplus.vivo.ui.activity.AppleLoginActivity;

import app.card.animation.AppLog;

import com.loopj.android.http.TextHttpResponseHandler;

import cz.msebera.android.httpclient.Header;

import org.json.JSONObject;

public class AppleTokenCallback extends TextHttpResponseHandler {
    public final AppleWebViewClient owner;

    public AppleTokenCallback(AppleWebViewClient owner) {
        this.owner = owner;
    }


    @Override
    public void onSuccess(int i, Header[] headers, String body) {
        AppLog.debug("AppleWebViewClient","request onSuccess : " + i);
        if (200 == i) {
            try {
                JSONObject json = new JSONObject(body);
                json.getString("access_token");
                // getInt and getString throw JSONException when a key is missing, which lands in
                // the catch and skips onLoginResult.
                int expires_in = json.getInt("expires_in");
                String refresh_token = json.getString("refresh_token");
                String id_token = json.getString("id_token");
                // id_token goes first and expires_in is turned into text, so 3600 is passed as
                // "3600", with an empty string in the third slot and true last.
                LoginTarget target = owner.callback;
                ((AppleLoginActivity) target).onLoginResult(id_token,""+expires_in,
                        "", refresh_token, true);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        } else {
            AppLog.debug("AppleWebViewClient","request error : " + i);
        }
    }

    @Override
    public void onFailure(int i, Header[] headers, String body, Throwable throwable) {
        AppLog.debug("AppleWebViewClient","request error : " + i);
        AppLog.debug("AppleWebViewClient","request msg : " + body);
        try {
            JSONObject json = new JSONObject(body);
            String err = json.getString("error");
            LoginTarget target = owner.callback;
            ((AppleLoginActivity) target).showErrorAndFinish(err);
        } catch (Exception ex) {
            // Reached when the body is not JSON or has no error field, so the screen still closes
            // with a message such as "request error : 400".
            ex.printStackTrace();
            ((AppleLoginActivity) owner.callback).showErrorAndFinish("request error : " + i);
        }
    }
}
