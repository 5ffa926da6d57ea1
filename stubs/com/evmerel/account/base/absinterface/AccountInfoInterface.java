// Stand-in for a part of the vivo account SDK that the tree lacks (no registry serves it): the
// passport module's account info, which WebviewOauth loads by reflection when present.
package com.evmerel.account.base.absinterface;

import android.app.Activity;

public interface AccountInfoInterface {
    boolean isLogin();

    String getOpenid();

    String getvivoToken();

    void removeAccount();

    void login(String pkgName, String fromDetail, String loginJumpPage, Activity activity);
}
