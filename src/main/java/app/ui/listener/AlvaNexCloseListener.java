/*
 * Handles the close button on the edit screen. It logs an analytics event, then finishes the
 * activity without starting any save or sync.
 */
package app.ui.listener;

import android.view.View;

import app.util.ObtarenUtils;
import cn.com.elvodor.omronplus.vivo.WidgetApplication;
import cn.com.elvodor.omronplus.vivo.ui.activity.AlvaNexEditActivity;

public final class AlvaNexCloseListener implements View.OnClickListener {
    public final AlvaNexEditActivity activity;

    public AlvaNexCloseListener(AlvaNexEditActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onClick(View v) {
        // The event is logged against the application-wide instance, so it does not depend on the
        // activity that is closing.
        ObtarenUtils.trackEvent(WidgetApplication.instance, "widgetAddBPpage001", "AlvaNexEditActivity");

        activity.finish();
    }
}
