/*
 * Keeps the BP average readouts in step with the item selected in the activity's recycler view.
 * Each change reads the selected bean from the activity rather than using the position argument.
 * It then either fills the SBP, DBP and pulse views or blanks them.
 */
package app.ui.listener;

import android.view.View;
import android.widget.TextView;

import cn.com.elvodor.omronplus.vivo.model.BpAverageBean;
import cn.com.elvodor.omronplus.vivo.ui.activity.AlvaNexDialogActivity;
import cn.com.elvodor.omronplus.vivo.view.AlvaNexRecyclerView;

public final class BpAverageSelectionListener implements AlvaNexRecyclerView.OnItemSelectedChangeListener {

    public final AlvaNexDialogActivity activity;
    public final TextView sbpView, dbpView, pulseView;
    public final View container;

    public BpAverageSelectionListener(AlvaNexDialogActivity activity, TextView sbpView, TextView dbpView, TextView pulseView, View container) {
        this.activity = activity;
        this.sbpView = sbpView;
        this.dbpView = dbpView;
        this.pulseView = pulseView;
        this.container = container;
    }

    @Override
    public final void onItemSelectedChange(int position) {
        BpAverageBean data = activity.recyclerView.getSelectedItem();
        if (data != null) {
            // Each average is rounded to the nearest whole number before it is turned into text,
            // so 120.5 shows as "121" and 79.4 as "79".
            sbpView.setText("" + Math.round(data.getSbpAverage()));
            dbpView.setText("" + Math.round(data.getDbpAverage()));
            pulseView.setText("" + Math.round(data.getPluseAverage()));
            pulseView.setVisibility(View.VISIBLE);
            container.setVisibility(View.VISIBLE);
        } else {
            // With no selection the texts are emptied and the pulse view is removed from layout.
            // The container is made invisible but keeps its space.
            sbpView.setText("");
            dbpView.setText("");
            pulseView.setText("");
            pulseView.setVisibility(View.GONE);
            container.setVisibility(View.INVISIBLE);
        }
    }
}
