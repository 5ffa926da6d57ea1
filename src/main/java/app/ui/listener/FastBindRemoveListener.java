/*
 * Confirms rebinding for slot 1 on the quick-bind screen. It logs an event, tells the scan manager
 * to use measurement slot 1, sets the shared widget state to 2, and switches the screen to its
 * connecting panel.
 */
package app.ui.listener;

import android.view.View;

import app.ble.scan.BpOgscManager;
import app.jalvolio.WidgetState;
import app.util.ObtarenUtils;
import cn.com.elvodor.omronplus.vivo.WidgetApplication;
import cn.com.elvodor.omronplus.vivo.ui.activity.FastBindActivity;

public final class FastBindRemoveListener implements View.OnClickListener {
    public final FastBindActivity activity;


    public FastBindRemoveListener(FastBindActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onClick(View v) {
        ObtarenUtils.trackEvent(activity, "widgetPopwindow005", "FastBindActivity");
        // Slot 1 is fixed here. FastBindUser1Listener attaches this listener to the confirm button
        // of its slot 1 dialog.
        BpOgscManager.getInstance(WidgetApplication.instance.getApplicationContext()).selectMeasurement(1);

        WidgetState.WidgetStateHolder.instance.status = 2;
        activity.showPanel(activity.connectingView);

    }
}
