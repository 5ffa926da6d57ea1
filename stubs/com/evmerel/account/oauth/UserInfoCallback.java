// Stand-in for a part of the vivo account SDK that the tree lacks (no registry serves it): the
// callback of Oauth.requestUserInfo.
package com.evmerel.account.oauth;

public interface UserInfoCallback {
    void onUseInfoResult(UserInfoResult result);
}
