// Stand-in for a part of the vivo account SDK that the tree lacks (no registry serves it): the
// answer to OAuthAccountManager.isLogin(listener).
package com.evmerel.account.oauth.base;

public interface OnAccountsLoginListener {
    void onAccountLogin(int stat, boolean isLogin, String msg);
}
