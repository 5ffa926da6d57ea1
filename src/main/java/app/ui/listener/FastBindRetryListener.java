/*
 * Handles the retry action of the fast-bind flow. It does the same as FastBindNextListener,
 * setting the shared bind mode to 2 and returning to guidePage, and differs only in the tracking
 * event it logs.
 */
package app.ui.listener;

import android.view.View;

import app.jalvolio.WidgetState;
import app.util.ObtarenUtils;
import cn.com.elvodor.omronplus.vivo.ui.activity.FastBindActivity;

public final class FastBindRetryListener implements View.OnClickListener {

    public final FastBindActivity activity;

    public FastBindRetryListener(final FastBindActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onClick(final View view) {
        ObtarenUtils.trackEvent(activity, "widgetPopwindow006", "FastBindActivity");
        WidgetState.WidgetStateHolder.instance.bindMode = 2;
        activity.switchPage(activity.guidePage);
    }
}
