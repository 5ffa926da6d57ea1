package app.network.api;

import cn.com.elvodor.omronplus.vivo.WidgetApplication;

import app.card.animation.AppLog;
import app.util.ObtarenUtils;

import g.d0;
import g.s;
import g.t;
import g.z;

import java.io.IOException;

/**
 * Adds the stored access token as an access_token header to every request except token requests,
 * and strips that header from those.
 */
public class AccessTokenInterceptor implements t {
    @Override
    public d0 a(t.a_2 chain) throws IOException {
        z request = chain.request();
        // Read on every request, so a refreshed token takes effect without rebuilding the client.
        String appToken = ObtarenUtils.getAccessToken(WidgetApplication.instance.getApplicationContext());
        AppLog.debug("MCL", "appToken=====" + ObtarenUtils.maskString(appToken));
        s.b_2 urlBuilder = request.a.k();
        z.b_2 requestBuilder = request.c();
        requestBuilder.d(request.b, request.d_4);
        requestBuilder.e(urlBuilder.a());
        // token requests are sent without the access_token header
        if (!appToken.equals("") && !request.a.i.contains("VivoAccessToken") && !request.a.i.contains("AccessToken") && !request.a.i.contains("RefreshToken")) {
            requestBuilder.c.d("access_token", appToken);
            requestBuilder.c.a.add("access_token");
            requestBuilder.c.a.add(appToken.trim());
        } else {
            // Also removes any access_token header the caller set when no token is stored.
            requestBuilder.c.e("access_token");
        }
        return chain.proceed(requestBuilder.b());
    }
}
