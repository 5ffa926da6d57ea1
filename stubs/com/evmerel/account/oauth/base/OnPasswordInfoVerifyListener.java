// Stand-in for a part of the vivo account SDK that the tree lacks (no registry serves it): the
// listener given the password-check JSON text (stat, msg, fromcontext).
package com.evmerel.account.oauth.base;

public interface OnPasswordInfoVerifyListener {
    void onPasswordInfoVerifyResult(String result);
}
