// Stand-in for a part of the vivo account SDK that the tree lacks (no registry serves it): the
// passport module's account-change registry, which WebviewOauth loads by reflection when present.
package com.evmerel.account.base.absinterface;

import com.evmerel.account.base.OnAccountsChangeListener;

public interface AccountChangeInterface {
    void registerOnAccountsChangeListeners(OnAccountsChangeListener listener);

    void unRegisterOnAccountsChangeListeners(OnAccountsChangeListener listener);
}
