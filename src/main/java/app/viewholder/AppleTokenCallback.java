package app.viewholder;

import cn.com.elvodor.omronplus.vivo.ui.activity.AppleLoginActivity;

import app.card.animation.AppLog;

import d.f.a.a.o;

import e.a.a.a.e_2;

import org.json.JSONObject;

public class AppleTokenCallback extends o {
    public final AppleWebViewClient owner;

    public AppleTokenCallback(AppleWebViewClient owner) {
        this.owner = owner;
    }


    @Override
    public void s(int i, e_2[] headers, String body) {
        AppLog.debug("AppleWebViewClient","request onSuccess : " + i);
        if (200 == i) {
            try {
                JSONObject json = new JSONObject(body);
                json.getString("access_token");
                int expires_in = json.getInt("expires_in");
                String refresh_token = json.getString("refresh_token");
                String id_token = json.getString("id_token");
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
    public void r(int i, e_2[] headers, String body, Throwable throwable) {
        AppLog.debug("AppleWebViewClient","request error : " + i);
        AppLog.debug("AppleWebViewClient","request msg : " + body);
        try {
            JSONObject json = new JSONObject(body);
            String err = json.getString("error");
            LoginTarget target = owner.callback;
            ((AppleLoginActivity) target).showErrorAndFinish(err);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }
}
