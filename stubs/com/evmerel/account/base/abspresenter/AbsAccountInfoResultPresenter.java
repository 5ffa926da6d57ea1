// Stand-in for a part of the vivo account SDK that the tree lacks (no registry serves it): the
// passport module's account-info request, which WebviewOauth loads by reflection when present.
package com.evmerel.account.base.abspresenter;

import android.app.Activity;

import com.evmerel.account.base.OnAccountInfoResultListener;

public abstract class AbsAccountInfoResultPresenter {
    public abstract void getAccountInfoForResult(boolean refresh, Activity activity, OnAccountInfoResultListener listener);
}
