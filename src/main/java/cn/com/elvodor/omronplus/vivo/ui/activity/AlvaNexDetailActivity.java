/*
 * Lists one day's BpDbData records for the current member; the day comes from the BpAverageBean
 * intent extra. loadDataFromDb reads and sorts the rows from the LitePal database and hands them
 * to AlvaNexDetailAdapter. Row clicks come back through onItemViewClick, which opens
 * AlvaNexEditActivity or a bottom delete dialog. Each UpdateAlvaNex event reloads the list, and
 * the screen closes once no records remain.
 */
package cn.com.elvodor.omronplus.vivo.ui.activity;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.jalvolio.BaseActivity;
import app.store.SharedPrefUtil;
import app.bond.UpdateAlvaNex;
import app.card.animation.AppLog;
import app.alvanex.adapter.AlvaNexDetailAdapter;
import app.ui.listener.AlvaNexDetailScrollListener;
import app.ui.listener.CancelDetailDialogClickListener;
import app.ui.listener.DeleteBpRecordClickListener;
import app.ui.listener.FinishDetailClickListener;
import app.viewholder.BaseViewHolder;

import cn.com.elvodor.omronplus.vivo.R;
import cn.com.elvodor.omronplus.vivo.WidgetApplication;
import cn.com.elvodor.omronplus.vivo.dao.BpDbData;
import cn.com.elvodor.omronplus.vivo.model.BpAverageBean;

import app.util.ObtarenUtils;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

import java.util.Collections;
import java.util.List;

import org.litepal.crud.DataSupport;

public class AlvaNexDetailActivity extends BaseActivity implements BaseViewHolder.ItemClickTarget {

    public AlvaNexDetailAdapter adapter;
    public RecyclerView bpRecyclerView;

    public BpAverageBean averageBean;

    public View devIdView;

    /**
     * Lowest valid adapter position; clicks reported below it are dropped.
     */
    public static final int INITIAL_VALUE = 0;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_alvanex_detail);

        ObtarenUtils.trackEvent(WidgetApplication.instance,"widgetInitDetailsPage","AlvaNexDetailActivity");

        // Must be set before loadDataFromDb runs, because that method reads the day from it; a
        // missing extra leaves it null and the first load throws.
        averageBean = getIntent().getParcelableExtra("BpAverageBean");

        findViewById(R.id.iv_back).setOnClickListener(new FinishDetailClickListener(this));

        devIdView = findViewById(R.id.view_devid);

        bpRecyclerView = (RecyclerView) findViewById(R.id.rv_alvanex);
        adapter = new AlvaNexDetailAdapter(this);
        final LinearLayoutManager manager = new LinearLayoutManager(this,LinearLayoutManager.VERTICAL,false);
        bpRecyclerView.setLayoutManager(manager);
        bpRecyclerView.setAdapter(adapter);
        bpRecyclerView.addOnScrollListener(new AlvaNexDetailScrollListener(this,manager));

        adapter.refreshData(loadDataFromDb());

        // Registration comes after the first load, so an UpdateAlvaNex posted before this point is
        // not seen here.
        EventBus.getDefault().register(this);
    }

    @Override
    public void onItemViewClick(int itemViewId, int position) {
        // Negative positions, such as RecyclerView's -1 for an unbound row, are ignored because
        // the list lookup below cannot take them.
        if (position < INITIAL_VALUE) {
            return ;
        }

        BpDbData bpDbData = adapter.items.get(position);

        switch (itemViewId) {
            case R.id.iv_edit: {
                AppLog.info("AlvaNexDetailActivity", "onItemViewClick iv_edit position:" + position);
                ObtarenUtils.trackEvent(WidgetApplication.instance,"widgetInitDetailsPage003","AlvaNexDetailActivity");
                Intent intent = new Intent(this, AlvaNexEditActivity.class);
                // The whole record goes to the edit screen as an Intent extra, so BpDbData has to
                // be storable in an Intent.
                intent.putExtra("BpDbData",bpDbData);
                startActivity(intent);
                break;
            }
            case R.id.iv_delete: {
                ObtarenUtils.trackEvent(WidgetApplication.instance,"widgetInitDetailsPage002","AlvaNexDetailActivity");
                AppLog.info("AlvaNexDetailActivity", "onItemViewClick iv_delete position:" + position);

                // Reuses the dialog_un_auth layout and replaces its title and action text; the
                // delete listener gets both the record and the dialog, the cancel listener only
                // the dialog.
                AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.dialog_bottom);
                LayoutInflater factory = getLayoutInflater();
                View view = factory.inflate(R.layout.dialog_un_auth, null);
                builder.setView(view);
                Dialog dialog = builder.create();
                TextView tvContent = (TextView) view.findViewById(R.id.tv_title);
                tvContent.setText("\u786e\u5b9a\u5220\u9664\u6b64\u8840\u538b\u6570\u636e\u5417\uff1f");
                TextView tvDo = (TextView) view.findViewById(R.id.tv_do);
                tvDo.setText("\u5220\u9664");

                tvDo.setOnClickListener(new DeleteBpRecordClickListener(this,bpDbData,dialog));

                view.findViewById(R.id.tv_cancel).setOnClickListener(new CancelDetailDialogClickListener(dialog));

                // The window exists once create has run; its gravity and animation are set before
                // show, so the dialog opens anchored to the bottom.
                Window window = dialog.getWindow();
                WindowManager.LayoutParams lp = window.getAttributes();
                lp.gravity = Gravity.BOTTOM;

                window.setAttributes(lp);
                window.setWindowAnimations(R.style.dialogWindowAnim);

                dialog.show();

                break;
            }
            default: {
                break;
            }
        }
    }

    public final List<BpDbData> loadDataFromDb() {
        String memberId = (String) SharedPrefUtil
                .get(this, "MEMBER_ID", "");
        // measureAt is taken as a day string, and appending the first and last second gives an
        // inclusive range: day D becomes D 00:00:00 to D 23:59:59. The bounds are compared as
        // text, so they bracket the day only when measureTime uses the same date-then-time layout.
        String dateStr = averageBean.getMeasureAt();
        String dateStrEnd = dateStr + " 23:59:59";
        String dateStrStart = dateStr + " 00:00:00";

        // Rows of other members, and rows whose isUploaded is 3 or more, are left out of the
        // result.
        List<BpDbData> bpHourAverageBeanList = DataSupport
                .where("memberId = ? and measureTime <= ? and measureTime >=? and isUploaded < 3", memberId, dateStrEnd, dateStrStart)
                .find(BpDbData.class);
        AppLog.info("AlvaNexDetailActivity", "getDataFromDb memberId : " + memberId + ", result : " + bpHourAverageBeanList);

        // No comparator is given, so the order is BpDbData's own natural ordering.
        Collections.sort(bpHourAverageBeanList);
        return bpHourAverageBeanList;
    }

    @Override
    public void onDestroy() {
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }

    @Subscribe
    public void updateList(UpdateAlvaNex updateAlvaNex) {
        AppLog.info("AlvaNexDetailActivity", "updateList");

        List<BpDbData> list = loadDataFromDb();
        // finish only schedules closing, so the adapter is still refreshed with the list just
        // read.
        if (null == list || list.size() < 1) {
            finish();
        }
        adapter.refreshData(list);
    }
}
