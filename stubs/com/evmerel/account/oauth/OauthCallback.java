// Stand-in for a part of the vivo account SDK that the tree lacks (no registry serves it): the
// callback an app passes to Oauth.requestCode / requestAccesstoken.
package com.evmerel.account.oauth;

public interface OauthCallback {
    void onStartLoading();

    void onEndLoading();

    void onResult(OauthResult result);
}
