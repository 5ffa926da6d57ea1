/*
 * Handles the reply to the refresh-token POST that BaseSubscriber.onError starts after a 401. On
 * HTTP 200 it reads the JSON body code. Code 200 stores the new tokens and lets the subscriber
 * retry. Code 405 closes the tracked activities, opens the login screen and sets widget state 3.
 * Other outcomes report the original error.
 */
package app.network.api;

import android.app.Activity;
import android.app.ActivityOptions;
import android.content.Intent;

import app.bond.BondEvent;
import app.jalvolio.WidgetState;
import app.card.animation.ActivityStack;
import app.card.animation.AppLog;
import app.store.SharedPrefUtil;
import app.util.ObtarenUtils;

import cn.com.elvodor.omronplus.vivo.WidgetApplication;
import cn.com.elvodor.omronplus.vivo.ui.activity.OMRONLoginActivity;

import com.loopj.android.http.TextHttpResponseHandler;

import cz.msebera.android.httpclient.Header;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONObject;

public class RefreshTokenHandler extends TextHttpResponseHandler {
    /**
     * Receives the outcome; its context is also where the new tokens are saved.
     */
    public final BaseSubscriber subscriber;
    /**
     * Code and message of the 401 ApiException, shown again when the refresh fails.
     */
    public final String errorCode;
    public final String errorMessage;

    @Override
    public void onSuccess(int statusCode, Header[] headers, String responseString) {

        AppLog.debug("aaa", "request onSuccess : " + statusCode);
        AppLog.debug("aaa", "request msg length : " + (responseString == null ? 0 : responseString.length()));
        // Only exactly 200 is examined. Any other success status, such as 204, is only logged
        // below, and the subscriber hears nothing.
        if (200 == statusCode) {
            int code;
            String accessToken;
            String refreshToken;
            try {
                JSONObject result;
                JSONObject ss = new JSONObject(responseString);
                code = ss.getInt("code");
                // Body codes other than 200 and 405 report the original error to the subscriber.
                if (code != 200 && code != 405) {
                    subscriber.showError(errorCode, errorMessage);
                }
                if (code == 200) {
                    result = ss.getJSONObject("data");
                    accessToken = result.getString("accessToken");
                    refreshToken = result.getString("refreshToken");
                    // Both tokens are saved before onTokenRefreshed, so the retry starts after
                    // they are stored. An exception thrown on the retry path lands in the catch
                    // and shows the original error.
                    SharedPrefUtil.put(subscriber.context, "ACCESS_TOKEN", accessToken);
                    SharedPrefUtil.put(subscriber.context, "REFRESH_TOKEN", refreshToken);

                    subscriber.onTokenRefreshed();
                }

                if (code == 405) {
                    // close every open activity and go back to the login screen
                    if (ActivityStack.activities != null) {
                        // Each pass finishes and removes the last activity, which shrinks the list
                        // by one until it is empty.
                        while (ActivityStack.activities.size() > 0) {
                            Activity activity = (ActivityStack.activities != null && ActivityStack.activities.size() > 0) ? ActivityStack.activities.lastElement() : null;
                            if (ActivityStack.activities != null && ActivityStack.activities.size() > 0 && activity!=null) {
                                activity.finish();

                                AppLog.debug("CrmActivityManager", "pop activity:" + activity);
                                ActivityStack.activities.remove(activity);
                            }
                        }

                    }
                    Intent intent = new Intent(WidgetApplication.instance.getApplicationContext(), OMRONLoginActivity.class);
                    // NEW_TASK is required because the activity is started from the application
                    // context rather than from an activity.
                    intent.setFlags( Intent.FLAG_ACTIVITY_NEW_TASK);
                    ActivityOptions activityOptions = ActivityOptions.makeCustomAnimation(WidgetApplication.instance.getApplicationContext(), 0, 0);
                    // Launches on display 0, the default display, and passing 0 for both
                    // animations gives no transition.
                    activityOptions.setLaunchDisplayId(0);
                    WidgetApplication.instance.startActivity(intent, activityOptions.toBundle());
                    // The same status 3 is written to WidgetState and posted in the BondEvent
                    // together with the connected name.
                    WidgetState.WidgetStateHolder.instance.status = 3;
                    EventBus.getDefault().post(new BondEvent(ObtarenUtils.getConnectedName(WidgetApplication.instance.getApplicationContext()),null, 3));
                    // Here the subscriber gets the HTTP status 200 and the raw response body, not
                    // the original 401 error.
                    subscriber.showError(""+statusCode,responseString);
                }
            } catch (Exception e) {
                // Parse errors, such as a missing data or accessToken field, are printed and the
                // original error is reported to the subscriber.
                e.printStackTrace();
                subscriber.showError(errorCode, errorMessage);
            }
        } else {
            AppLog.debug("aaa", "request error : " + statusCode);
        }
    }

    public RefreshTokenHandler(BaseSubscriber subscriber, String errorCode, String errorMessage) {
        super();
        this.subscriber = subscriber;
        this.errorCode = errorCode;
        this.errorMessage = errorMessage;
    }

    /**
     * Transport failures and non-2xx replies report the original error, for example code 401 with
     * its message, and no retry follows.
     */
    @Override
    public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
        AppLog.debug("aaa", "request error : " + statusCode);
        AppLog.debug("aaa", "request msg : " + responseString);
        subscriber.showError(errorCode, errorMessage);
    }
}
