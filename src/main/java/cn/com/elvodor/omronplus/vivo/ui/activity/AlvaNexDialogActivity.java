/*
 * Shows a member's blood pressure averages in a horizontally spaced list, with a title row that
 * switches between all averages and the high morning ones. onCreate reads the member id and the
 * starting position, wires the tab, selection, layout and scroll listeners, and fills the list
 * with loadAverages(0, false). Later EventBus events either reload the list or close the screen.
 * The activity stays registered on the default EventBus from onCreate until onDestroy.
 * EdgeSpacingDecoration reads the outer recyclerView field, so it is tied to this activity's list.
 */
package cn.com.elvodor.omronplus.vivo.ui.activity;

import android.graphics.Rect;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.jalvolio.BaseActivity;
import app.bond.BondStatus;
import app.bond.UpdateAlvaNex;
import app.store.SharedPrefUtil;
import app.ui.listener.AlvaNexDialogClickListener;
import app.ui.listener.AlvaNexDialogLayoutListener;
import app.ui.listener.AlvaNexDialogLongPressListener;
import app.ui.listener.AlvaNexDialogScrollListener;
import app.ui.listener.BpAverageSelectionListener;
import app.viewholder.BaseViewHolder;
import app.card.animation.AppLog;
import app.util.ObtarenUtils;

import cn.com.elvodor.omronplus.vivo.R;
import cn.com.elvodor.omronplus.vivo.WidgetApplication;
import cn.com.elvodor.omronplus.vivo.dao.BpDbData;
import cn.com.elvodor.omronplus.vivo.model.BpAverageBean;
import cn.com.elvodor.omronplus.vivo.view.AlvaNexRecyclerView;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class AlvaNexDialogActivity extends BaseActivity implements BaseViewHolder.ItemClickTarget {
    public AlvaNexRecyclerView recyclerView;

    public int selectedPosition;

    public String memberId;


    /**
     * Queries the averages for memberId at the given index, with the third query argument always
     * false here. It optionally filters them and returns them sorted by BpAverageBean's own
     * ordering, ready to pass to setData.
     */
    public final List<BpAverageBean> loadAverages(final int index, final boolean isMorning) {
        final List<BpAverageBean> list = BpDbData.getBpAverages(memberId, index, false);
        AppLog.info("AlvaNexDialogActivity", "getDataFromDb result : " + list);
        // The size is read through an ArrayList cast, so the query result must be an ArrayList. An
        // empty result is returned as is, without filtering or sorting.
        int dataSize = ((ArrayList) list).size();
        if (dataSize < 1) {
            return list;
        }
        final List<BpAverageBean> listTEMP = ((ArrayList<BpAverageBean>) list);
        List<BpAverageBean> listTEMP2 = listTEMP;
        if (isMorning) {
            listTEMP2 = new ArrayList<BpAverageBean>();
            // keep averages at or above 135/85
            for (BpAverageBean oneData : listTEMP) {
                // A bean is kept when either value reaches its limit: 130/86 stays because its
                // diastolic value is at least 85, while 134/84 is dropped.
                if (oneData.getSbpAverage() >= 135 || oneData.getDbpAverage() >= 85) {
                    listTEMP2.add(oneData);
                }
            }

        }
        //重新排序
        Collections.sort(listTEMP2);
        // Without the morning filter, listTEMP2 is the query result itself, so the sort above
        // reorders that list in place.
        return listTEMP2;
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        ObtarenUtils.trackEvent(WidgetApplication.instance ,"wdigetOnlongclickpage", "AlvaNexDialogActivity");

        //イベントバス登録
        EventBus.getDefault().register(this);

        // Read before loadAverages runs below, since the query depends on it.
        memberId = (String) SharedPrefUtil.get(this, "MEMBER_ID", "");

        // Item to highlight first; 0 when the caller passes no position.
        selectedPosition = getIntent().getIntExtra("position", 0);

        setContentView(R.layout.dialog_alvanex_list);

        recyclerView = (AlvaNexRecyclerView) findViewById(R.id.alvanex_rv);

        final TextView tvAll = (TextView) findViewById(R.id.tv_title_all);
        final TextView tvMorning = (TextView) findViewById(R.id.tv_title_morning);
        final View vAll = findViewById(R.id.v_all);
        final View vMorning = findViewById(R.id.v_morning);

        /*所有*/
        findViewById(R.id.rl_all).setOnClickListener(new AlvaNexDialogLongPressListener(this, vAll,
                vMorning, tvAll
                , tvMorning));
        /*Morning*/
        findViewById(R.id.rl_morning).setOnClickListener(new AlvaNexDialogClickListener(this, vAll, vMorning,
                tvMorning, tvAll));

        View bpHeart = findViewById(R.id.rl_alvanex);
        TextView bpS = (TextView) findViewById(R.id.tv_alvanex_s);
        TextView bpD = (TextView) findViewById(R.id.tv_alvanex_d);
        TextView bpheart = (TextView) findViewById(R.id.tv_hart);

        //set empty text
        recyclerView.getAdapter().emptyText = "无清晨血压数据";
        // item selection
        recyclerView.addOnItemSelectedChangeLisenter(new BpAverageSelectionListener(this, bpS,
                bpD, bpheart, bpHeart));

        /*init data*/

        recyclerView.setData(loadAverages(0, false));

        // xSpace is half the screen width minus 45dp. On a 1080px screen at 3px per dp this is 540
        // - 84 - 51 = 405px, used as the outer margin of the first and last items.
        int widthPixels = this.getResources().getDisplayMetrics().widthPixels;

        // side margin: half the width minus 28dp and 17dp
        int xSpace = (widthPixels / 2) - (ObtarenUtils.dpToPx(this,28)) - (ObtarenUtils.dpToPx(this,17));

        recyclerView.addItemDecoration(new EdgeSpacingDecoration(xSpace));

        recyclerView.getAdapter().setSelectedPosition(selectedPosition);

        recyclerView.getViewTreeObserver().addOnGlobalLayoutListener(new AlvaNexDialogLayoutListener(this));

        recyclerView.addOnScrollListener(new AlvaNexDialogScrollListener(this));

        findViewById(R.id.root_layout);

    }

    @Override
    public void finish() {
        super.finish();
        overridePendingTransition(R.anim.scale_in, R.anim.scale_out);
    }

    /**
     * Pads only the end items by margin so they sit away from the list edges; middle items get no
     * offset.
     */
    public class EdgeSpacingDecoration extends RecyclerView.ItemDecoration {
        public int margin;

        public EdgeSpacingDecoration(int margin) {
            this.margin = margin;
        }

        @Override
        public void getItemOffsets(Rect outRect, View view,
                                   RecyclerView parent, RecyclerView.State state) {
            super.getItemOffsets(outRect, view, parent, state);

            int itemCount = state.getItemCount();
            int currentPosition = parent.getChildAdapterPosition(view);

            // While the list is empty, the offsets left by the superclass call are kept.
            if (recyclerView.isEmpty()) {
                return;
            }

            // only one item: margin on both sides
            if (itemCount == 1 && currentPosition == 0) {
                // This check must come first: with one item, position 0 is also the last index, so
                // without it the lone item would get only a left margin.
                outRect.set(margin, 0, margin, 0);
                return;
            }

            // last item: left margin
            if (itemCount > 0 && currentPosition == itemCount - 1) {
                // The last item gets margin on its left only, e.g. position 4 when there are 5
                // items.
                outRect.set(margin, 0, 0, 0);
                return;
            }

            // first item: right margin
            if (itemCount > 0 && currentPosition == 0) {
                outRect.set(0, 0, margin, 0);
                return;
            }

            // other items: no offsets
            outRect.set(0, 0, 0, 0);
        }

    }

    /**
     * Any BondStatus event closes the dialog, whatever it carries.
     */
    @Subscribe
    public void logout(BondStatus b) {
        AppLog.info("AlvaNexDialogActivity", "logout");
        finish();
        return;
    }

    @Override
    public void onDestroy() {
        // Matches the register call in onCreate, so events stop reaching a destroyed activity.
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }


    @Override
    public void onItemViewClick(final int position, final int viewId) {

    }

    /**
     * Reloads the unfiltered list (index 0, no morning filter) on each UpdateAlvaNex event.
     */
    @Subscribe
    public void updateList(UpdateAlvaNex updateAlvaNex) {
        AppLog.info("AlvaNexDialogActivity", "updateList");
        recyclerView.setData(loadAverages(0, false));
        return;
    }
}
