/*
 * On a long press of a record row, it finds that row's item among all stored blood pressure
 * averages for the current member and opens AlvaNexDialogActivity with that index. It logs a
 * tracking event first. It returns true in every case, so the press is consumed even when no
 * target is set.
 */
package app.viewholder;

import android.content.Intent;
import android.view.View;

import app.card.animation.AppLog;
import app.util.ObtarenUtils;

import cn.com.elvodor.omronplus.vivo.WidgetApplication;
import cn.com.elvodor.omronplus.vivo.dao.BpDbData;
import cn.com.elvodor.omronplus.vivo.model.BpAverageBean;
import cn.com.elvodor.omronplus.vivo.ui.activity.AlvaNexDialogActivity;
import cn.com.elvodor.omronplus.vivo.ui.activity.AlvaNexListActivity;

import java.util.Collections;
import java.util.List;

public final class ItemLongClickListener implements View.OnLongClickListener {
    public final BaseViewHolder holder;

    public ItemLongClickListener(BaseViewHolder holder) {
        this.holder = holder;
    }

    @Override
    public final boolean onLongClick(View v) {
        BaseViewHolder tHolder = holder;
        BaseViewHolder.ItemLongClickTarget target = tHolder.longClickTarget;
        if (target != null) {
            // Read at press time so a row that has moved since binding still maps to its own entry
            // in adapter.items.
            int adapterPosition = tHolder.getAdapterPosition();
            // The long-click target is always the blood pressure list screen
            AlvaNexListActivity activity = (AlvaNexListActivity) target;
            // The chart lists every day, so the row's day is looked up among them, as the list may
            // show only the high days.
            List<BpAverageBean> all = BpDbData.getBpAverages(activity.mMemberId, AlvaNexListActivity.DEFAULT_POSITION, false);
            // binarySearch needs the list sorted in the beans' own order; without this sort the
            // returned index would not be reliable.
            Collections.sort(all);
            adapterPosition = Collections.binarySearch(all, activity.adapter.items.get(adapterPosition));
            ObtarenUtils.trackEvent(WidgetApplication.context, "widgetDetailsPageClick018", "AlvaNexListActivity");
            AppLog.info("AlvaNexListActivity", "onItemLongClick position:" + adapterPosition);
            Intent intent = new Intent(activity, AlvaNexDialogActivity.class);
            // The index is into the full sorted list of averages, not into the list screen's rows.
            intent.putExtra("position", adapterPosition);
            activity.startActivity(intent);
        }
        return true;
    }
}
