/*
 * Handles a tap on user slot 1 on the quick-bind screen. If the slot is unbound, it selects
 * measurement slot 1 right away and sets the widget state to 2. If the slot is bound, it first
 * shows a confirmation panel with the device image and a rebind question. It then wires that
 * panel's cancel and confirm buttons to their own listeners.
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

public final class FastBindUser1Listener implements View.OnClickListener {
    public final FastBindActivity activity;
    /**
     * Set by whoever creates the listener. It decides between selecting the slot directly and
     * asking for confirmation first.
     */
    public final boolean bound;


    public FastBindUser1Listener(FastBindActivity activity, boolean bound) {
        this.activity = activity;
        this.bound = bound;
    }

    @Override
    public final void onClick(View v) {
        ObtarenUtils.trackEvent(activity, "widgetPopwindow003", "FastBindActivity");

        if (!bound) {
            // This direct path does not switch panels. Only the confirm path through
            // FastBindRemoveListener also shows the connecting view.
            BpOgscManager.getInstance(WidgetApplication.instance.getApplicationContext()).selectMeasurement(1);
            WidgetState.WidgetStateHolder.instance.status = 2;
        } else {
            activity.showPanel(activity.choiceEnsureView);
            // The chosen slot is stored on the activity so the other listeners can see it.
            activity.userIndex = 1;
            ((ImageView)activity.findViewById(R.id.ensure_device)).setImageResource(DeviceImageMap.getImageResource(activity.deviceType.model));
            ((TextView)activity.findViewById(R.id.ensure_user)).setText("用户1");
            ((TextView)activity.findViewById(R.id.tv_user_sure)).setText("确定要重新绑定用户1吗？");
            // The listeners are reattached on each tap. This replaces any listeners that an
            // earlier slot 2 tap set on the same buttons.
            activity.findViewById(R.id.ll_cancel).setOnClickListener(new FastBindRetryListener(activity));
            activity.findViewById(R.id.ll_sure).setOnClickListener(new FastBindRemoveListener(activity));

        }

    }
}
