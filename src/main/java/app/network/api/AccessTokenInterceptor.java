/*
 * OkHttp interceptor that rebuilds each request and attaches the stored access token as an
 * access_token header, except on token endpoints. The token is read again for every request and is
 * logged only in masked form. getAccessToken must return non-null, because equals is called on its
 * result.
 */
package app.network.api;

import cn.com.elvodor.omronplus.vivo.WidgetApplication;

import app.card.animation.AppLog;
import app.util.ObtarenUtils;

import okhttp3.HttpUrl;
import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;

import java.io.IOException;

public class AccessTokenInterceptor implements Interceptor {
    @Override
    public Response intercept(Interceptor.Chain chain) throws IOException {
        Request request = chain.request();
        String appToken = ObtarenUtils.getAccessToken(WidgetApplication.instance.getApplicationContext());
        AppLog.debug("MCL", "appToken=====" + ObtarenUtils.maskString(appToken));
        HttpUrl.Builder urlBuilder = request.url().newBuilder();
        Request.Builder requestBuilder = request.newBuilder();
        requestBuilder.method(request.method(), request.body());
        requestBuilder.url(urlBuilder.build());
        // token requests are sent without the access_token header
        if (!appToken.equals("") && !request.url().toString().contains("VivoAccessToken") && !request.url().toString().contains("AccessToken") && !request.url().toString().contains("RefreshToken")) {
            requestBuilder.addHeader("access_token", appToken);
        } else {
            requestBuilder.removeHeader("access_token");
        }
        return chain.proceed(requestBuilder.build());
    }
}
