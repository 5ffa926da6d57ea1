/*
 * Click handler on the login screen that stores access type "3" with an empty access id in shared
 * preferences, then opens AppleLoginActivity for a result.
 */
package app.ui.listener;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import app.store.SharedPrefUtil;

import cn.com.elvodor.omronplus.vivo.ui.activity.AppleLoginActivity;
import cn.com.elvodor.omronplus.vivo.ui.activity.OMRONLoginActivity;

public final class AppleLoginClickListener implements View.OnClickListener {

    public final OMRONLoginActivity activity;

    public AppleLoginClickListener(OMRONLoginActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onClick(View v) {
        Activity loginActivity = activity;
        SharedPrefUtil.put(loginActivity, "ACCESS_TYPE", "3");
        SharedPrefUtil.put(loginActivity, "ACCESS_ID", "");
        // Request code 2 comes back to the login activity with the result, which tells this flow
        // apart from the member-choice request that uses code 1.
        loginActivity.startActivityForResult(new Intent(loginActivity, AppleLoginActivity.class), 2);
    }
}
