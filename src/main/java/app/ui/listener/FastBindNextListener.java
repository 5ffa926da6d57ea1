/*
 * Moves the fast-bind flow to its guide page. It logs a tracking event, writes bind mode 2 into
 * the shared WidgetState singleton and then switches FastBindActivity to guidePage, so the mode is
 * already set when that page appears.
 */
package app.ui.listener;

import android.view.View;

import app.jalvolio.WidgetState;
import app.util.ObtarenUtils;
import cn.com.elvodor.omronplus.vivo.ui.activity.FastBindActivity;

public final class FastBindNextListener implements View.OnClickListener {
    public final FastBindActivity activity;

    public FastBindNextListener(final FastBindActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onClick(final View view) {
        ObtarenUtils.trackEvent(activity, "widgetPopwindow008", "FastBindActivity");
        WidgetState.WidgetStateHolder.instance.bindMode = 2;
        activity.switchPage(activity.guidePage);
    }
}
