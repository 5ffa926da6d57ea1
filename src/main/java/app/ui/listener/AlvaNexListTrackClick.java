/*
 * Logs an analytics event and then calls finishAllActivities on the MainApplication singleton
 * instead of finishing only this activity.
 */
package app.ui.listener;

import android.view.View;

import app.store.MainApplication;
import app.util.ObtarenUtils;
import cn.com.elvodor.omronplus.vivo.ui.activity.AlvaNexListActivity;

public final class AlvaNexListTrackClick implements View.OnClickListener {

    public final AlvaNexListActivity activity;

    public AlvaNexListTrackClick(final AlvaNexListActivity activity) {this.activity = activity;}

    @Override
    public final void onClick(final View view) {
        ObtarenUtils.trackEvent(this.activity.getApplicationContext(), "widgetDetailsPageClick001", "AlvaNexListActivity");
        MainApplication.getInstance().finishAllActivities();
    }
}
