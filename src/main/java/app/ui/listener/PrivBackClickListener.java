/*
 * Click handler that calls onBackPressed on the PrivActivity it holds, so the click takes the same
 * path as the system back key.
 */
package app.ui.listener;

import android.view.View;

import cn.com.elvodor.omronplus.vivo.ui.activity.PrivActivity;

public final class PrivBackClickListener implements View.OnClickListener {

    public final PrivActivity activity;

    public PrivBackClickListener(PrivActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onClick(View v) {
        activity.onBackPressed();
    }
}
