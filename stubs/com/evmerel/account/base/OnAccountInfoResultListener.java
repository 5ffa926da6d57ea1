// Stand-in for a part of the vivo account SDK that the tree lacks (no registry serves it): the
// listener given the account-info JSON text (stat, msg).
package com.evmerel.account.base;

public interface OnAccountInfoResultListener {
    void onAccountInfoResult(String json);
}
