/*
 * Click handler that finishes the fast-bind activity it holds; it records no event and asks for no
 * confirmation.
 */
package app.ui.listener;

import android.view.View;

import cn.com.elvodor.omronplus.vivo.ui.activity.FastBindActivity;

public final class FinishFastBindClickListener implements View.OnClickListener {

    public final FastBindActivity activity;

    public FinishFastBindClickListener(FastBindActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onClick(View view) {
        activity.finish();
    }
}
