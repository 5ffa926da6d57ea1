/*
 * Adapts a login result into one of two Runnables: the success action on true, the failure action
 * on false.
 */
package app.jalvolio;

import com.evmerel.account.oauth.VivoAccountLoginResult;

// 登录结果回调类（用于处理登录成功/失败动作）
public final class LoginResultCallback implements VivoAccountLoginResult {
    public final Runnable onSuccessAction;
    public final Runnable onFailureAction;

    public LoginResultCallback(Runnable onSuccessAction, Runnable onFailureAction) {
        this.onSuccessAction = onSuccessAction;
        this.onFailureAction = onFailureAction;
    }

    @Override
    public final void onLoginResult(boolean success) {
        Runnable successAction = this.onSuccessAction;
        Runnable failureAction = this.onFailureAction;
        // Either action may be null, in which case that outcome does nothing; at most one action
        // runs per result.
        if (success) {
            if (successAction != null) {
                successAction.run();
            }
        } else if (failureAction != null) {
            failureAction.run();
        }
    }
}
