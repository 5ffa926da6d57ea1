// Stand-in for a part of the vivo account SDK that the tree lacks (no registry serves it): the
// account-host command runner. The host app is not installed here, so the login check reads the
// system's accounts of the host's type ("BBKOnLineService", OAuthAccountManager.isLogin) and
// answers on the main thread.
package com.evmerel.account.oauth.base.command;

import com.evmerel.account.oauth.base.OAuthAccountManager;
import com.evmerel.account.oauth.base.OnAccountsLoginListener;
import com.evmerel.account.oauth.constant.Constant;
import com.evmerel.account.oauth.helper.BaseLib;
import com.evmerel.account.oauth.helper.MainThreadHandler;

public class CommandExecutor {
    public static AbsCommand isLogin(final OnAccountsLoginListener listener) {
        final AbsCommand command = new AbsCommand() {
            @Override
            public void execute() {
                boolean login = OAuthAccountManager.getInstance(BaseLib.getContext()).isLogin();
                listener.onAccountLogin(Constant.SERVER_STAT_SUCCESS, login, "");
            }
        };
        MainThreadHandler.getMainHandler().post(new Runnable() {
            @Override
            public void run() {
                command.execute();
            }
        });
        return command;
    }
}
