/*
 * Completes the registration chain started by PerfectInfoSubmitListener. On success it logs the
 * user in through the VivoLoginManager singleton, shows the server message in a toast and finishes
 * the activity it reaches through the owning SubmitSubscriber. Errors are only logged.
 */
package app.ui.listener;

import android.content.Context;
import android.widget.Toast;

import app.jalvolio.VivoLoginManager;
import app.card.animation.AppLog;
import app.network.api.BaseSubscriber;

public class RegisterCallback extends BaseSubscriber {
    public final PerfectInfoSubmitListener.SubmitSubscriber owner;

    public RegisterCallback(PerfectInfoSubmitListener.SubmitSubscriber owner, Context context) {
        super(context);
        this.owner = owner;
    }

    @Override
    public void handleData(Object result) {
        String message = (String) result;
        VivoLoginManager.VivoLoginManagerHolder.INSTANCE.login(this.owner.activity);
        Toast.makeText(this.owner.activity, "注册成功" + message, Toast.LENGTH_SHORT).show();
        this.owner.activity.finish();
    }

    @Override
    public void showError(String code, String message) {
        // Only a log entry is written here; no toast is shown and the screen stays open.
        AppLog.error("register", message);
    }

    @Override
    public void retryRequest() {
    }
}
