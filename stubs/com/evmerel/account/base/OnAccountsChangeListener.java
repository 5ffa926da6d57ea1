// Stand-in for a part of the vivo account SDK that the tree lacks (no registry serves it): the
// listener told of account changes, with a JSON text (stat, msg, fromcontext).
package com.evmerel.account.base;

public interface OnAccountsChangeListener {
    void onAccountsChanged(String result);
}
