/*
 * Handles a tap on user slot 2 on the quick-bind screen. If the slot is unbound, it selects
 * measurement slot 2 at once and sets the shared widget state to 2. If it is bound, it records
 * slot 2 on the activity and shows the confirmation panel with the device image and the rebind
 * question. It then wires the panel's buttons to the next and mode listeners.
 */
package app.ui.listener;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import app.ble.scan.BpOgscManager;
import app.jalvolio.WidgetState;
import app.card.animation.DeviceImageMap;
import app.util.ObtarenUtils;
import cn.com.elvodor.omronplus.vivo.R;
import cn.com.elvodor.omronplus.vivo.WidgetApplication;
import cn.com.elvodor.omronplus.vivo.ui.activity.FastBindActivity;

public final class FastBindUser2Listener implements View.OnClickListener {
    public final FastBindActivity activity;
    /**
     * Set by the creator of the listener. True sends the tap through the confirmation panel
     * instead of selecting the slot directly.
     */
    public final boolean bound;


    public FastBindUser2Listener(FastBindActivity activity, boolean bound) {
        this.activity = activity;
        this.bound = bound;
    }

    @Override
    public final void onClick(View v) {
        ObtarenUtils.trackEvent(activity, "widgetPopwindow004", "FastBindActivity");

        if (!bound) {
            // The unbound path leaves the current panel as it is and only changes the scan
            // selection and the widget state.
            BpOgscManager.getInstance(WidgetApplication.instance.getApplicationContext()).selectMeasurement(2);
            WidgetState.WidgetStateHolder.instance.status = 2;
        } else {
            activity.userIndex = 2;
            activity.showPanel(activity.choiceEnsureView);
            ((ImageView)activity.findViewById(R.id.ensure_device)).setImageResource(DeviceImageMap.getImageResource(activity.deviceType.model));
            ((TextView)activity.findViewById(R.id.ensure_user)).setText("用户2");
            ((TextView)activity.findViewById(R.id.tv_user_sure)).setText("确定要重新绑定用户2吗？");
            // These are different listeners from the slot 1 case. The cancel and confirm buttons
            // on the shared panel get replaced each time either slot is tapped.
            activity.findViewById(R.id.ll_cancel).setOnClickListener(new FastBindNextListener(activity));
            activity.findViewById(R.id.ll_sure).setOnClickListener(new FastBindModeListener(activity));

        }

    }
}
