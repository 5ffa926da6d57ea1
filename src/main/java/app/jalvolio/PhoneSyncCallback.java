/*
 * Reports the result of the synchronizePhone request that checkPhoneSync sends: a success shows
 * the server's message as a toast and logs it, a failure only logs it. The manager argument is
 * accepted but not kept.
 */
package app.jalvolio;

import android.app.Activity;
import android.content.Context;
import android.widget.Toast;

import app.card.animation.AppLog;
import app.network.api.BaseSubscriber;
import app.network.api.ObservableSubscriber;
import app.util.ObtarenUtils;
import cn.com.elvodor.omronplus.vivo.model.VivoUserInfo;
import rx.subjects.PublishSubject;

public class PhoneSyncCallback  extends BaseSubscriber {
        public final Activity activity;

        @Override // BaseSubscriber
        public void retryRequest() {
            VivoUserInfo info = ObtarenUtils.getStartUserInfo(activity);
            // Reads the phone and openid from the stored start user info and subscribes a fresh
            // request with a new callback rather than reusing this one.
            ObservableSubscriber.SingletonHolder.instance.subscribe(ObtarenUtils.apiService.synchronizePhone(info.getPhone(), info.getOpenid()),
                    new PhoneSyncCallback(null, activity, activity), PublishSubject.create());
        }

        @Override // BaseSubscriber
        public void showError(String error, String errorMsg) {
            AppLog.debug("synPhone", errorMsg);
        }

        @Override // BaseSubscriber
        public void handleData(Object data) {
            String msg = (String) data;
            // Appending an empty string turns a null message into the text null.
            Toast.makeText(activity, msg + "", Toast.LENGTH_SHORT).show();
            AppLog.debug("synPhone", msg);
        }

        public PhoneSyncCallback(VivoLoginManager manager, Context context, Activity activity) {
            super(context);
            this.activity = activity;
        }
    }
