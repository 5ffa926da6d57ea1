/*
 * Closes the fast-bind screen: any click on the attached view finishes FastBindActivity, with no
 * tracking and no change of state.
 */
package app.ui.listener;

import android.view.View;

import cn.com.elvodor.omronplus.vivo.ui.activity.FastBindActivity;

public final class FastBindCloseListener implements View.OnClickListener {

    public final FastBindActivity activity;

    public FastBindCloseListener(final FastBindActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onClick(final View view) {
        activity.finish();
    }
}
