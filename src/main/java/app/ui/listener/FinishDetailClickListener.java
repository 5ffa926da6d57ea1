/*
 * Click handler that closes the detail activity after it records a tracking event.
 */
package app.ui.listener;

import android.view.View;

import app.util.ObtarenUtils;

import cn.com.elvodor.omronplus.vivo.WidgetApplication;
import cn.com.elvodor.omronplus.vivo.ui.activity.AlvaNexDetailActivity;

public final class FinishDetailClickListener implements View.OnClickListener {

    public final AlvaNexDetailActivity activity;

    public FinishDetailClickListener(AlvaNexDetailActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onClick(View v) {
        AlvaNexDetailActivity alvaNexDetailActivity = activity;
        // The event is sent through the application context, not the activity, and before
        // finish(). The page name is passed as a literal string.
        ObtarenUtils.trackEvent(WidgetApplication.context, "widgetInitDetailsPage001", "AlvaNexDetailActivity");
        alvaNexDetailActivity.finish();
    }
}
