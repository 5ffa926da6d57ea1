/*
 * Holds the activity given at construction and, on each click, passes it to
 * OauthManager.getInstance, to requestLogin and to a new OauthResultCallback that receives the
 * OAuth result.
 */
package app.jalvolio;

import android.view.View;

import cn.com.elvodor.omronplus.vivo.BleTestActivity;

import java.util.Objects;

/**
 * Starts the vivo OAuth request from {@link BleTestActivity}.
 */
public final class BleTestClickListener implements View.OnClickListener {
    public final BleTestActivity activity;

    public BleTestClickListener(BleTestActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onClick(View view) {
        BleTestActivity activity = this.activity;
        // A listener built with a null activity fails here with NullPointerException, before any
        // OAuth call.
        Objects.requireNonNull(activity);
        OauthManager.getInstance(activity).requestLogin(activity, new OauthResultCallback(activity));
    }
}
