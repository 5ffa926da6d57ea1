/*
 * Item click handler for the member list in MemberChoiceActivity: it stores the tapped position
 * and member on the activity, marks that member's id as selected in the adapter, redraws the list
 * and enables the view it was given.
 */
package app.ui.listener;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import app.alvanex.adapter.MemberChoiceAdapter;
import app.jalvolio.RecyclerItemClickListener;
import app.card.animation.AppLog;
import app.util.ObtarenUtils;
import cn.com.elvodor.omronplus.vivo.WidgetApplication;
import cn.com.elvodor.omronplus.vivo.ui.activity.MemberChoiceActivity;

public class MemberChoiceItemClick extends RecyclerItemClickListener {
    public final MemberChoiceActivity activity;
    public final MemberChoiceAdapter adapter;
    public final View itemView;

    public MemberChoiceItemClick(MemberChoiceActivity activity, RecyclerView recycler, MemberChoiceAdapter adapter, View view) {
        super(recycler);
        this.activity = activity;
        this.adapter = adapter;
        this.itemView = view;
    }

    @Override
    public void onItemClick(RecyclerView.ViewHolder viewHolder, int type) {
        // Clicks that resolve to no holder are ignored.
        if (viewHolder == null) {
            return;
        }
        AppLog.info("MemberChoiceActivity",  "ViewHolder : " + viewHolder + ", type : " + type + ", adapterPosition : " + viewHolder.getAdapterPosition());
        // The position indexes adapter.members directly, so it has to lie within 0 to
        // members.size() - 1 when the lookup below runs.
        activity.selectedIndex = viewHolder.getAdapterPosition();
        ObtarenUtils.trackEvent(
                WidgetApplication.context,
                "widgetoMemberChoice002",
                "MemberChoiceActivity");
        activity.selectedMember = adapter.members.get(activity.selectedIndex);
        adapter.selectedId = activity.selectedMember.getId();
        // Rebinds every row so each can redraw against the new selectedId.
        adapter.notifyDataSetChanged();
        // Enabled only once a member has been selected.
        itemView.setEnabled(true);
    }

}
