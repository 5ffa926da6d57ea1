/*
 * Click handler that records a tracking event tagged with the store activity's TAG, then finishes
 * that activity.
 */
package app.ui.listener;

import android.view.View;

import app.util.ObtarenUtils;

import cn.com.elvodor.omronplus.vivo.ui.activity.AlvaNexStoreActivity;

public final class FinishStoreClickListener implements View.OnClickListener {

    public final AlvaNexStoreActivity activity;

    public FinishStoreClickListener(AlvaNexStoreActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onClick(View v) {
        AlvaNexStoreActivity storeActivity = activity;
        // The activity's base context is passed for tracking. The call runs before finish(), while
        // the activity is still live.
        ObtarenUtils.trackEvent(storeActivity.getBaseContext(), "widgetInitClick004", storeActivity.TAG);
        storeActivity.finish();
    }
}
