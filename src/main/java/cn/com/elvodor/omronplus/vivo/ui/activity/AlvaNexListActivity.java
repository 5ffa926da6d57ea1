/*
 * Shows the signed-in member's blood pressure averages in a vertical list and lets the user toggle
 * lifestyle habit flags on each entry. onCreate sends a user with no stored member id to the login
 * choice screen; otherwise it registers for EventBus events and calls initViews. initViews builds
 * the adapter from getBpListFromDb, which sorts the rows and hands them to loadHabits so server
 * habits can be attached by date. An item click flips one flag on a copy of that row's habit, and
 * saveHabit applies it locally, then adds or updates it on the server. An UpdateAlvaNex event
 * reloads the list from the database, and a BondStatus event closes the screen.
 */
package cn.com.elvodor.omronplus.vivo.ui.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.util.ObtarenUtils;

import app.jalvolio.BaseActivity;
import app.jalvolio.BpDataManager;
import app.jalvolio.OauthManager;
import app.bond.BondStatus;
import app.bond.UpdateAlvaNex;
import app.network.api.BaseSubscriber;
import app.network.api.ObservableSubscriber;
import app.ui.listener.AlvaNexListFilterClickListener;
import app.ui.listener.AlvaNexListMoreClickListener;
import app.ui.listener.AlvaNexListRefreshListener;
import app.ui.listener.AlvaNexListTrackClick;
import app.alvanex.adapter.AlvaNexListAdapter;
import app.viewholder.BaseViewHolder;
import app.card.animation.AppLog;
import app.card.animation.TypefaceCache;
import app.store.MainApplication;
import app.store.SharedPrefUtil;

import cn.com.elvodor.omronplus.vivo.R;
import cn.com.elvodor.omronplus.vivo.WidgetApplication;
import cn.com.elvodor.omronplus.vivo.dao.BpDbData;
import cn.com.elvodor.omronplus.vivo.model.BpAverageBean;
import cn.com.elvodor.omronplus.vivo.model.HabitBean;
import cn.com.elvodor.omronplus.vivo.model.ResultMsg;
import cn.com.elvodor.omronplus.vivo.view.DinDTextView;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import rx.Observable;

public class AlvaNexListActivity extends BaseActivity implements BaseViewHolder.ItemClickTarget, BaseViewHolder.ItemLongClickTarget{
    public static final int DEFAULT_POSITION = 0;
    /**
     * When false, getBpListFromDb keeps only elevated readings; it is saved and restored under
     * "isAll".
     */
    public boolean showAll = true;
    /**
     * Row to scroll to. It comes from the "position" intent extra or from restored state and is
     * reapplied after every rebuild or refresh.
     */
    public int selectedPosition = 0;
    public boolean isLoading;
    public RecyclerView recyclerView;
    public String mMemberId;
    public AlvaNexListAdapter adapter;
    public View devIdView;
    public View loadingView;
    public boolean isVivoLogin;
    public View nestedView;
    /**
     * Set only by onBackPressed; onDestroy reads it to decide whether to schedule handler message
     * 1.
     */
    public boolean exitRequested = false;
    /**
     * The list most recently produced by getBpListFromDb. loadHabits callbacks compare against it
     * by reference, so a habits response for an older list is dropped.
     */
    private List<BpAverageBean> habitTarget;

    /**
     * 从数据库获取血压数据
     *
     * @param filter 为 true 时只保留收缩压 >= 135 或舒张压 >= 85 的数据
     *
     * @return 血压数据集合
     */
    public final List<BpAverageBean> getBpListFromDb(int tag, boolean filter){
        // The tag is passed straight through to the database query.
        List<BpAverageBean> l = BpDbData.getBpAverages(this.mMemberId, tag, false);
        // Cleared before the early return below, so even an empty reload makes any habits response
        // still in flight count as stale.
        habitTarget = null;
        AppLog.info("AlvaNexListActivity", "getDataFromDb result : " + l);
        ArrayList<BpAverageBean> show = new ArrayList<>();
        // An empty result is returned as is, without sorting or requesting habits.
        if (l.size() < 1){
            return l;
        }
        List<BpAverageBean> g;
        if(filter){
            for (BpAverageBean bean : l) {
                // Both limits are inclusive. For example, 134/85 is kept because the diastolic
                // value reaches 85, while 134/84 is dropped.
                if(bean.getSbpAverage() >= 135 || bean.getDbpAverage() >= 85){
                    show.add(bean);
                }
            }
            g = show;
        } else {
            g = l;
        }
        // Sorts in place using BpAverageBean's natural order; when unfiltered, this reorders the
        // database list itself.
        Collections.sort(g);
        // Must be set before loadHabits runs, so that the callback's identity check matches this
        // list.
        habitTarget = g;
        loadHabits(g);
        return g;
    }

    //初始化界面
    public final void initViews() {
        ObtarenUtils.trackEvent(this.getApplicationContext(), "widgetDetailsPage", "AlvaNexListActivity");
        // initViews can run again from onNewIntent and onRestoreInstanceState, so everything below
        // must tolerate repeated calls on the same views.
        MainApplication.getInstance().activities.add(this);
        //退出按钮
        findViewById(R.id.iv_back).setOnClickListener(new AlvaNexListTrackClick(this));

        //查看筛选按钮
        ImageView ivFilter = (ImageView) findViewById(R.id.iv_filter);
        ivFilter.setOnClickListener(new AlvaNexListFilterClickListener(this, ivFilter));

        ImageView ivMore = (ImageView) findViewById(R.id.iv_more);
        findViewById(R.id.iv_more).setOnClickListener(new AlvaNexListMoreClickListener(this, ivMore));

        devIdView = findViewById(R.id.view_devid);
        nestedView = findViewById(R.id.nested_id);
        recyclerView = (RecyclerView) findViewById(R.id.rv_alvanex);
        loadingView = findViewById(R.id.root_loading);

        // This content-visible state is replaced by the loading state a few lines down, once the
        // list has been wired up.
        nestedView.setVisibility(View.VISIBLE);
        recyclerView.setVisibility(View.VISIBLE);
        loadingView.setVisibility(View.GONE);
        this.isLoading = false;

        final LinearLayoutManager layoutManager = new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false);
        recyclerView.setLayoutManager(layoutManager);
        // The first argument is the tag DEFAULT_POSITION (0). Passing !showAll makes "show all"
        // mean no filtering.
        adapter = new AlvaNexListAdapter(this, this, getBpListFromDb(DEFAULT_POSITION, !showAll));
        recyclerView.setAdapter(adapter);
        recyclerView.scrollToPosition(this.selectedPosition);
        // Clearing first keeps repeated initViews calls from stacking several scroll listeners on
        // the same RecyclerView.
        recyclerView.clearOnScrollListeners();
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            //滑动监听
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                //首项完全可见、列表为空或首项类型为 1 时隐藏 view_devid, 否则显示
                if ((layoutManager.findFirstCompletelyVisibleItemPosition() == 0) ||
                        (adapter.getItemCount() < 1 || adapter.getItemViewType(0) == 1)) {
                    devIdView.setVisibility(View.GONE);
                }else {
                    devIdView.setVisibility(View.VISIBLE);
                }
                super.onScrolled(recyclerView, dx, dy);
            }
        });
        // This method never shows the list again: it stays hidden behind the loading view, with
        // isLoading true, while the sync below runs.
        nestedView.setVisibility(View.GONE);
        recyclerView.setVisibility(View.GONE);
        loadingView.setVisibility(View.VISIBLE);

        ProgressBar progressBar = (ProgressBar) loadingView.findViewById(R.id.animation_view);
        this.isLoading = true;
        try {
            // setVigourStyle(boolean) is looked up by reflection; if the platform's ProgressBar
            // lacks it, the exception is printed and loading carries on.
            Class<?> clazz = progressBar.getClass();
            clazz.getDeclaredMethod("setVigourStyle", boolean.class).invoke(progressBar, Boolean.valueOf(true));
        } catch (Exception e) {
            e.printStackTrace();
        }
        BpDataManager.syncAll(this, new AlvaNexListRefreshListener(this));
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Cancels a pending message 1, which onDestroy schedules 60 s after a back exit, so
        // reopening within that minute drops it.
        WidgetApplication.instance.handler.removeMessages(1);
        //判断用户ID是否为空,若为空,就跳到选择登录方式界面
        if (TextUtils.isEmpty((String) SharedPrefUtil.get(this, "MEMBER_ID", ""))) {
            startActivity(new Intent(this, LoginChoiceActivity.class));
            finish();
        } else {
            EventBus.getDefault().register(this);
            isVivoLogin = OauthManager.getInstance(this).getLoginState(this) == 1;
            setContentView(R.layout.activity_alvanex_list);
            // Defaults to row 0 when the widget sends no position.
            this.selectedPosition = getIntent().getIntExtra("position", 0);
            this.mMemberId = (String) SharedPrefUtil.get(this, "MEMBER_ID", "");
            initViews();
            AppLog.info("AlvaNexListActivity", "onCreate isVivoLogin：" + isVivoLogin + ", selectedPosition:" + this.selectedPosition + ", mMemberId:" + this.mMemberId);
        }
    }

    @Override
    public void onDestroy() {
        EventBus.getDefault().unregister(this);
        // Drops the static typeface references held by DinDTextView and TypefaceCache when the
        // screen goes away.
        DinDTextView.tf = null;
        TypefaceCache.cache.clear();
        if(exitRequested){
            // Removing first keeps at most one delayed message 1 queued, firing 60 000 ms after
            // this exit.
            WidgetApplication.instance.handler.removeMessages(1);
            WidgetApplication.instance.handler.sendEmptyMessageDelayed(1, 60 * 1000);
        }
        super.onDestroy();
    }

    @Override//列表点击事件，包括生活习惯和详情
    public void onItemViewClick(int id, int position) {
        // Position indexes the adapter's current items, which may be the filtered list.
        BpAverageBean bean = adapter.items.get(position);
        HabitBean habitBean = bean.getHabitBean();
        // Reuses the constant 0 as the fallback member id; it stays 0 when mMemberId is not
        // numeric.
        int memberId = DEFAULT_POSITION;
        try {
            memberId = Integer.parseInt(mMemberId);
        } catch (NumberFormatException e) {
            e.printStackTrace();
        }
        // A row with no habit yet gets a new one attached, stamped with the member id and the
        // row's measurement time as record date.
        if (habitBean == null) {
            habitBean = new HabitBean();
            bean.setHabitBean(habitBean);
            habitBean.setMemberId(memberId);
            habitBean.setRecordDate(bean.getMeasureAt());
        }
        // The flag is toggled on a clone, and the row keeps its old habit until saveHabit swaps
        // the copy in. If clone returns null, a new bean carrying only the record date is used.
        HabitBean copy = (HabitBean) habitBean.clone();
        if (copy == null) {
            copy = new HabitBean();
            copy.setRecordDate(bean.getMeasureAt());
        }
        switch (id){
            case R.id.tv_eat:
                ObtarenUtils.trackEvent(WidgetApplication.instance, "widgetDetailsPageClick016", "AlvaNexListActivity");
                AppLog.info("AlvaNexListActivity", "eat Click position:" + position);
                //生活习惯 - 盐分
                copy.setFlgSalt(1 - copy.getFlgSalt());
                break;
            case R.id.tv_drink:
                ObtarenUtils.trackEvent(WidgetApplication.instance, "widgetDetailsPageClick014", "AlvaNexListActivity");
                AppLog.info("AlvaNexListActivity", "drink Click position:" + position);
                //生活习惯 - 饮用
                copy.setFlgDrink(1 - copy.getFlgDrink());
                break;
            case R.id.tv_medicine:
                ObtarenUtils.trackEvent(WidgetApplication.instance, "widgetDetailsPageClick011", "AlvaNexListActivity");
                AppLog.info("AlvaNexListActivity", "medicine Click position:" + position);
                //生活习惯 - 服用药物
                copy.setFlgMedical(1 - copy.getFlgMedical());
                break;
            case R.id.tv_smoke:
                ObtarenUtils.trackEvent(WidgetApplication.instance, "widgetDetailsPageClick013", "AlvaNexListActivity");
                AppLog.info("AlvaNexListActivity", "smoke Click position:" + position);
                //生活习惯 - 吸烟
                copy.setFlgSmoke(1 - copy.getFlgSmoke());
                break;
            case R.id.tv_sport:
                ObtarenUtils.trackEvent(WidgetApplication.instance, "widgetDetailsPageClick012", "AlvaNexListActivity");
                AppLog.info("AlvaNexListActivity", "sport Click position:" + position);
                //生活习惯 - 运动一下
                copy.setFlgSports(1 - copy.getFlgSports());
                break;
            case R.id.tv_sleep:
                ObtarenUtils.trackEvent(WidgetApplication.instance, "widgetDetailsPageClick015", "AlvaNexListActivity");
                AppLog.info("AlvaNexListActivity", "sleep Click position:" + position);
                //生活习惯 - 睡眠
                copy.setFlgInsomnia(1 - copy.getFlgInsomnia());
                break;
            // Tapping the row body opens the detail screen and returns before saveHabit, so
            // nothing is saved.
            case R.id.root:
                ObtarenUtils.trackEvent(WidgetApplication.instance, "widgetDetailsPageClick017", "AlvaNexListActivity");
                AppLog.info("AlvaNexListActivity", "root Click position:" + position);
                Intent intent = new Intent(this, AlvaNexDetailActivity.class);
                intent.putExtra("BpAverageBean", bean);
                startActivity(intent);
                return;
            // Ids other than the habit buttons and the root are ignored.
            default:
                return;
        }
        saveHabit(bean, copy);
    }

    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Replaces the stored intent so later getIntent calls read this one's extras.
        setIntent(intent);
        boolean loginState = OauthManager.getInstance(this).getLoginState(this) == 1;
        // A change in login state, or a "relogin" extra, reloads the member id and rebuilds the
        // whole screen. Otherwise only the list is scrolled to the new position.
        if (loginState != isVivoLogin) {
            isVivoLogin = loginState;
            mMemberId = (String) SharedPrefUtil.get(this, "MEMBER_ID", "");
            initViews();
        } else if(intent.getBooleanExtra("relogin", false)){
            isVivoLogin = loginState;
            mMemberId = (String) SharedPrefUtil.get(this, "MEMBER_ID", "");
            initViews();
        } else {
            this.selectedPosition = getIntent().getIntExtra("position", 0);
            recyclerView.smoothScrollToPosition(this.selectedPosition);
        }
        AppLog.info("AlvaNexListActivity", "onNewIntent isVivoLogin：" + isVivoLogin + ", selectedPosition:" + this.selectedPosition + ", mMemberId:" + this.mMemberId);
    }

    //将列表从服务器请求下来，并setHabitBean(habitBean)
    public final void loadHabits(final List<BpAverageBean> g) {
        // Fetches the member's habits with the fixed argument "94"; the response is matched
        // against the list g captured here.
        ObservableSubscriber.SingletonHolder.instance.subscribe(ObtarenUtils.apiService.getHabits(mMemberId, "94"),
                new BaseSubscriber(this) {
                    @Override
                    public void handleData(Object result) {
                        List<HabitBean> list = (List<HabitBean>) result;
                        AppLog.info("AlvaNexListActivity", "getHabits:" + list);
                        // Ignores an empty response, and one for a list that a newer
                        // getBpListFromDb call has since replaced.
                        if (list == null || list.size() < 1 || g != habitTarget) {
                            return;
                        }
                        // Each habit is attached to every row whose measureAt equals its
                        // recordDate. If several habits share a date, the last one in the response
                        // wins.
                        for (HabitBean bean : list) {
                            for (BpAverageBean data : g) {
                                if (bean.getRecordDate().equals(data.getMeasureAt())) {
                                    data.setHabitBean(bean);
                                }
                            }
                        }
                        adapter.refreshData(g);
                    }

                    @Override
                    public void retryRequest() {
                        // Retries with the same captured list, so the staleness check still
                        // applies.
                        loadHabits(g);
                    }

                    @Override
                    public void showError(String errorCode, String errorMsg) {
                        AppLog.error("AlvaNexListActivity", "getHabits error:" + errorCode + ", msg:" + errorMsg);
                    }
                }, BaseActivity.lifecycleSubject);
    }

    public final void saveHabit(final BpAverageBean g, final HabitBean h) {
        if (h == null) {
            return;
        }
        // The change is applied to the row and shown at once, before the server answers.
        g.setHabitBean(h);
        //生活习惯改变了，刷新列表
        adapter.notifyDataSetChanged();
        ObservableSubscriber observableSubscriber;
        Observable<ResultMsg<HabitBean>> observable;
        BaseSubscriber<HabitBean> subscriber;
        // An id of 0 or below means the server does not hold this habit yet, so it is added;
        // otherwise the existing one is updated.
        if (h.getId() <= 0) {
            observableSubscriber = ObservableSubscriber.SingletonHolder.instance;
            observable = ObtarenUtils.apiService.addHabit(HabitBean.habitBean2Map(h));
            subscriber = new BaseSubscriber<HabitBean>(this) {
                @Override
                public void handleData(HabitBean data) {
                    AppLog.info("AlvaNexListActivity", "uploadHabits success:" + data);
                    // The next change of this day's habit updates the one the server now holds.
                    h.setId(data.getId());
                }

                @Override
                public void retryRequest() {
                    // A retry reruns the whole save, choosing add or update again from h's current
                    // id.
                    saveHabit(g, h);
                }

                @Override
                public void showError(String code, String msg) {
                    AppLog.error("AlvaNexListActivity", "uploadHabits error:" + code + ", msg:" + msg);
                }
            };
        } else {
            observableSubscriber = ObservableSubscriber.SingletonHolder.instance;
            observable = ObtarenUtils.apiService.updateHabit(HabitBean.habitBean2Map(h));
            subscriber = new BaseSubscriber<HabitBean>(this) {
                @Override
                public void handleData(HabitBean data) {
                    AppLog.info("AlvaNexListActivity", "markHabits success:" + data);
                }

                @Override
                public void retryRequest() {
                    saveHabit(g, h);
                }

                @Override
                public void showError(String code, String msg) {
                    AppLog.error("AlvaNexListActivity", "markHabit error:" + code + ", msg:" + msg);
                }
            };
        }
        // Bound to BaseActivity.lifecycleSubject like the habits request.
        observableSubscriber.subscribe(observable, subscriber, BaseActivity.lifecycleSubject);
    }

    //登出事件
    @Subscribe
    public void logout(BondStatus b) {
        AppLog.info("AlvaNexListActivity", "logout");
        finish();
    }



    @Override//退出时调用
    public void onBackPressed() {
        super.onBackPressed();
        // Set after super.onBackPressed(); it is read later in onDestroy.
        exitRequested = true;
    }

    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // onCreate has already built the list with the default filter. It is rebuilt here with the
        // restored filter and position.
        showAll = savedInstanceState.getBoolean("isAll");
        this.selectedPosition = savedInstanceState.getInt("selectedPosition");
        AppLog.info("AlvaNexListActivity", "onRestoreInstanceState isAll:" + showAll + ", selectedPosition:" + this.selectedPosition);
        initViews();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean("isAll", showAll);
        outState.putInt("selectedPosition", this.selectedPosition);
        AppLog.info("AlvaNexListActivity", "onSaveInstanceState:" + outState);
    }

    @Subscribe//刷新事件
    public void updateList(UpdateAlvaNex b) {
        AppLog.info("AlvaNexListActivity", "updateList updateAlvaNex：" + b);
        // Re-reads the database with the current filter, which also restarts the habits request
        // for the new list.
        adapter.refreshData(getBpListFromDb(DEFAULT_POSITION, !showAll));
        recyclerView.scrollToPosition(this.selectedPosition);
    }
}
