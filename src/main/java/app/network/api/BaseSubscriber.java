/*
 * Shared Rx subscriber for API calls that turns failures into a code and message for showError and
 * recovers from an expired token. On an ApiException with code 401 it posts the saved refresh
 * token and hands the reply to RefreshTokenHandler. That handler later calls onTokenRefreshed,
 * which leads to retryRequest, or it calls showError. Subclasses supply showError, handleData and
 * retryRequest.
 */
package app.network.api;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import app.card.animation.AppLog;
import app.store.SharedPrefUtil;
import app.util.ObtarenUtils;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.RequestParams;

import retrofit2.adapter.rxjava.HttpException;
import rx.Subscriber;

import java.net.ConnectException;
import java.net.SocketTimeoutException;
import java.util.concurrent.TimeoutException;

/**
 * Base for request callbacks: onNext forwards each value to handleData, onError turns errors into
 * showError calls, and onCompleted does nothing.
 */
public abstract class BaseSubscriber<T> extends Subscriber<T> {

    /**
     * Used for the connectivity check, and read by RefreshTokenHandler to store tokens. When it is
     * null, every error is reported as no network.
     */
    public Context context;

    public BaseSubscriber(Context context) {
        this.context = context;
    }

    @Override
    public void onError(Throwable e) {

        boolean networkConnected = false;
        if (this.context != null) {

            NetworkInfo networkInfo = ((ConnectivityManager) this.context.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
            networkConnected = networkInfo != null ? networkInfo.isAvailable() : false;
        }
        // Defaults for the offline case are reason -1 with the no-network text. Errors other than
        // ApiException keep -1 and change only the text.
        String info = "当前网络不可用";
        String reason = "-1";
        if (networkConnected) {
            if ((e instanceof ApiException)) {
                ApiException apiException = (ApiException) e;
                // Here 401 is the ResultMsg body code that ResultMapper placed in the
                // ApiException, not an HTTP status.
                if (apiException.code.equals("401")){

                    //刷新token，失败时提示原 errorcode, errorMessage
                    RefreshTokenHandler handler = new RefreshTokenHandler(this, apiException.code, apiException.message);
                    AsyncHttpClient client = new AsyncHttpClient();
                    RequestParams params = new RequestParams();
                    params.put("refreshToken", (String) SharedPrefUtil.get(context,"REFRESH_TOKEN",""));
                    client.post(ObtarenUtils.serverUrl("https://service.example/api/v1/RefreshToken"), params, handler);
                    // Returns without calling showError; the handler reports the original code and
                    // message itself if the refresh fails.
                    return;
                } else {
                    reason = apiException.code;
                    info = apiException.getMessage();
                }
            } else if (e instanceof HttpException) {
                //http error
                info = e.getLocalizedMessage();
            } else if (e instanceof TimeoutException || e instanceof SocketTimeoutException || e instanceof ConnectException) {
                info = "连接超时";
            } else {
                info = e.getLocalizedMessage();
            }
        }
        showError(reason, info);
        e.printStackTrace();
    }



    @Override
    public void onNext(T t) {
        AppLog.debug("onNextTTTT", "TTTTTTT====");
        handleData(t);
    }

    @Override
    public void onCompleted() {
    }
    public abstract void showError(String errorCode, String msg);

    public abstract void handleData(T data);

    /**
     * Called after a successful refresh. It must issue the request again, because the failed
     * stream has already ended with onError.
     */
    public abstract void retryRequest();

    public void onTokenRefreshed() {
        AppLog.debug("onRefreshToken", "TTTTTTT====");
        retryRequest();
    }
}
