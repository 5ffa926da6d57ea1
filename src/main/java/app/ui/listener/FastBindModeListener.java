package app.ui.listener;

import android.view.View;

import app.jalvolio.WidgetState;
import app.ble.scan.BpOgscManager;
import app.util.ObtarenUtils;
import cn.com.elvodor.omronplus.vivo.WidgetApplication;
import cn.com.elvodor.omronplus.vivo.ui.activity.FastBindActivity;

public final class FastBindModeListener implements View.OnClickListener {
    public final FastBindActivity activity;

    public FastBindModeListener(final FastBindActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onClick(final View view) {
        ObtarenUtils.trackEvent(activity, "widgetPopwindow007", "FastBindActivity");
        // Slot 2 is sent to the scan manager and mode 2 written to the shared widget state before
        // the bind page is shown.
        BpOgscManager.getInstance(WidgetApplication.instance.getApplicationContext()).selectMeasurement(2);
        WidgetState.WidgetStateHolder.instance.bindMode = 2;
        activity.switchPage(activity.bindPage);
    }
}
