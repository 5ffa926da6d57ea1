/*
 * Shows a home-screen widget card whose content is one page per bond status, fed by a remote
 * service reached through WidgetBindHelper. Status events arrive on WidgetAidlCallBack, which
 * posts them back to the view; updateViews then maps each status code to a show* method. Each
 * show* method inflates a layout and adds it as a child, and when an older child exists it pops
 * the new page in and the oldest child out. The connected page holds a horizontal list of
 * blood-pressure averages with a scroll-driven highlight and a summary row, and taps there go
 * through onItemClick, which checks support and login before opening the list activity. mHandler
 * runs delayed work keyed by message codes, and onWidgetStateChange is treated as attach (91) and
 * detach (92), which binds and unbinds the helper.
 */
package cn.com.elvodor.omronplus.vivo.view;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.app.ActivityOptions;
import android.appwidget.AppWidgetHostView;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.RemoteException;
import android.provider.Settings;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.PathInterpolator;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.RemoteViews;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.util.ObtarenUtils;
import app.jalvolio.AidlCallBack;
import app.jalvolio.CancelScanCallback;
import app.jalvolio.RecyclerItemClickListener;
import app.jalvolio.ScanDeviceCallback;
import app.jalvolio.TraceCallback;
import app.jalvolio.WidgetBindHelper;
import app.alvanex.actions.BondStatusTask;
import app.alvanex.actions.LaunchPermissionTask;
import app.alvanex.actions.NewBloodDataTask;
import app.alvanex.actions.PermissionClickListener;
import app.alvanex.actions.SwapViewCallbackB;
import app.alvanex.actions.SwapViewCallbackE;
import app.alvanex.actions.SwapViewCallbackF;
import app.alvanex.actions.SwapViewCallbackM;
import app.alvanex.actions.SwapViewCallbackO;
import app.alvanex.actions.SwapViewCallbackP;
import app.alvanex.actions.SwapViewCallbackS;
import app.alvanex.actions.SwapViewCallbackT;
import app.alvanex.actions.SwapViewCallbackZ;
import app.bond.BondEvent;
import app.bond.NewAlvaNexData;
import app.bluetooth.aidl.AidlOptions;
import app.card.animation.AppLog;
import app.card.animation.ViewAnimations;
import app.viewholder.BaseViewHolder;

import cn.com.elvodor.omronplus.vivo.R;
import cn.com.elvodor.omronplus.vivo.model.BpAverageBean;
import cn.com.elvodor.omronplus.vivo.ui.activity.AlvaNexListActivity;
import cn.com.elvodor.omronplus.vivo.ui.activity.AlvaNexStoreActivity;
import cn.com.elvodor.omronplus.vivo.ui.activity.AlvaNexViewActivity;
import cn.com.elvodor.omronplus.vivo.ui.activity.LoginChoiceActivity;
import cn.com.elvodor.omronplus.vivo.ui.activity.SensitiveActivity;

import com.obtaren.process.AgentProcess;
import com.vivo.common.widget.BBKAnimWidgetBase;

import java.lang.ref.WeakReference;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executors;

/**
 * The RemoteViews.RemoteView annotation lets RemoteViews inflate this class. The class acts as
 * selection and click target for its own list and also implements the host's animated-widget
 * interface, whose callbacks are onActive, onInactive and onWidgetStateChange.
 */
@RemoteViews.RemoteView
public class AlvaNexView extends RelativeLayout implements AlvaNexRecyclerView.OnItemSelectedChangeListener, BaseViewHolder.ItemClickTarget, BBKAnimWidgetBase {

    /**
     * Static so that reflectMethod and WidgetAidlCallBack, both static, can log under the same
     * tag.
     */
    private static final String TAG = "AlvaNexView";

    /**
     * Set in the constructor before updateViews(null) runs, because every show* method inflates
     * through it.
     */
    private LayoutInflater mInflater;
    //绑定的监听
    private AidlCallBack.Stub mAidlCallBack = new WidgetAidlCallBack(AlvaNexView.this);
    //操作service的对象
    private volatile WidgetBindHelper mWidgetBindServiceHelper;
    private int mMainColor;
    private int mForeColor;
    private int mBackColor;
    //使用中的view
    private AlvaNexRecyclerView mAlvaNexRecyclerView;
    private Activity mActivity = null;
    /**
     * Holds the event most recently handled by updateViews. It is written only after the show*
     * call returns, so show* methods see the previous status through it and through isSameStatus.
     */
    private BondEvent mLastBondEvent;
    private boolean mIsSimpleMode = false;

    // 是否是点击主动标记的，
    private boolean isClickDoMark = false;

    /**
     * Package-visible together with tv_new because AlvaNexViewAnimListener hides both views
     * directly. Both are set only by the connected page.
     */
    View rl_alvanex;
    TextView tv_new;
    private TextView tv_alvanex_s;
    private TextView tv_alvanex_d;

    /**
     * Built with the Handler(Callback) constructor, so it uses the Looper of the thread that
     * constructs the view. Message 1 resets the widget status to 0, message 2 fades out the
     * new-data banner, and message 3 records a "widgetAdd" trace. Returning true for the
     * null-helper case marks the message as handled and stops any further handling.
     */
    public Handler mHandler = new Handler(msg -> {
        AppLog.info(TAG, "mHandler msg:" + msg.what);
        // Goes through the field rather than getWidgetBindServiceHelper, so a message that is
        // still queued after detach does not create a new helper.
        if (mWidgetBindServiceHelper == null) {
            AppLog.error(TAG, "mHandler msg return because helper is NULL, msg:" + msg.what);
            return true;
        }
        // Message 1 is sent 10 s after the search-failed page appears. Setting status 0 through
        // the service returns the card to its initial state unless showSearchView or
        // showSearchErrorReasonView removed the message first.
        if (msg.what == 1) {
            getWidgetBindServiceHelper().setWidgetStatus(getContext(), 0);
        } else if (msg.what == 2) {
            // Both banner views fade from alpha 1 to 0 together over 350 ms. The listener then
            // sets them GONE whether the set ends or is cancelled, so they stop taking layout
            // space.
            ObjectAnimator offsetAlphaRl = ObjectAnimator.ofFloat(rl_alvanex, "alpha", 1, 0);
            ObjectAnimator offsetAlphaNew = ObjectAnimator.ofFloat(tv_new, "alpha", 1, 0);
            offsetAlphaRl.setDuration(350);
            offsetAlphaNew.setDuration(350);
            AnimatorSet animatorSet = new AnimatorSet();
            animatorSet.setDuration(350);
            animatorSet.playTogether(offsetAlphaRl, offsetAlphaNew);
            animatorSet.start();
            animatorSet.addListener(new AlvaNexViewAnimListener(AlvaNexView.this));
        }else if(msg.what == 3){
            // Sent 3 s after state 91, so the add trace goes out only after the helper has had
            // time to bind. traceEvent drops the event if the helper is not bound yet.
            traceByMainProcess("widgetAdd", TAG);
        }
        return false;
    });

    private float touchDownX;
    // 中间view的背景
    private final int bg_w = ObtarenUtils.dpToPx(getContext(), 20);

    private View ll_select;

    private TextView tv_systolic;
    private TextView tv_diastolic;
    private TextView tv_hart;

    private boolean mScrolling;

    /**
     * Each shorter constructor forwards to the four-argument one with null attributes and zero
     * style values.
     */
    public AlvaNexView(Context context) {
        this(context, null);
    }

    public AlvaNexView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public AlvaNexView(Context context, AttributeSet attrs, int defStyleAttr) {
        this(context, attrs, defStyleAttr, 0);
    }

    /**
     * Field initializers (mHandler, bg_w, onScrollLisenter) have already run at this point.
     * updateViews(null) is handled as status 0, so the first page is the unbound page; with no
     * earlier event and no children it is added without any animation.
     */
    public AlvaNexView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        mInflater = LayoutInflater.from(context);
        updateViews(null);
        // The background follows the system night-mode setting read by isNightMode, not the uiMode
        // in Configuration.
        setBackgroundResource(isNightMode() ? R.drawable.alvanex_shape_round_bg_night : R.drawable.alvanex_shape_round_bg);
        setNightMode(-100);
        // This is the first call to getWidgetBindServiceHelper, so it is also where the helper is
        // created.
        getWidgetBindServiceHelper().getWidgetStatus(getContext());
    }

    /**
     * Adapter item taps forward their position, so onItemClick opens the list at that entry.
     */
    @Override
    public void onItemViewClick(int viewType, int selectedPosition) {
        onItemClick(selectedPosition);
    }

    /**
     * Any selection change refreshes the summary row; see updateSelectedAlvanex for when the
     * adapter is re-notified.
     */
    @Override
    public void onItemSelectedChange(int selectedPosition) {
        updateSelectedAlvanex(true);
    }

    public String getWidgetDeepShortcutsData() {
        return null;
    }

    /**
     * Rebuilds the current page from the last event on a later main-thread pass, outside the
     * layout pass that reported the new size. This replays the whole status branch, including its
     * trace call and, for statuses 4 and -3, a data reload.
     */
    @Override
    public void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        post(() -> updateViews(mLastBondEvent));
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // On every finger-down, releaseTouchEvent tells the host widget view that horizontal
        // gestures are intercepted, which lets the card's list scroll sideways. The event then
        // goes on to normal RelativeLayout handling.
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            releaseTouchEvent(true);
        }
        return super.onTouchEvent(event);
    }

    /**
     * Called when the card becomes visible. It does nothing once state 92 has nulled the helper,
     * and otherwise records an exposure trace before checking status.
     */
    public void onActive(int viewAreaLeft, int viewAreaTop) {
        if (mWidgetBindServiceHelper == null) {
            AppLog.error(TAG, "onActive mWidgetBindServiceHelper NULL");
            return;
        }
        traceByMainProcess("widgetExposure", TAG);
        AppLog.info(TAG, "onActive mWidgetBindServiceHelper:" + mWidgetBindServiceHelper);
        // The warning check runs only on API 31 and above, with a bound helper and a reported
        // status of 3. getWidgetStatus is evaluated last, so it is called only when the first two
        // conditions hold.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && getWidgetBindServiceHelper().isBinded()
                && getWidgetBindServiceHelper().getWidgetStatus(getContext()) == 3) {
            WidgetBindHelper helper = getWidgetBindServiceHelper();
            Context context = getContext();
            AppLog.info("WidgetBindServiceHelper", "checkNearyPermission");
            AidlOptions service = helper.getBinder(context, null);
            // Stays false when the binder is null or the remote call throws, so in those cases the
            // delegate warning is shown.
            boolean hasPermission = false;
            if (service != null) {
                try {
                    AppLog.info("WidgetBindServiceHelper", "checkNearyPermission ok");
                    hasPermission = service.isMeasuring();
                } catch (RemoteException e) {
                    AppLog.logException("checkNearyPermission", e);
                }
            }
            // 代办查看
            View view = findViewById(R.id.tv_delegate_warn);
            AppLog.info(TAG, "onActive warn:" + view + ", hasPermission:" + hasPermission);
            if (view != null) {
                // The warning appears when the service reports isMeasuring() as false. Its click
                // listener is installed either way.
                view.setVisibility(hasPermission ? View.GONE : View.VISIBLE);
                view.setOnClickListener(new PermissionClickListener(AlvaNexView.this));
            }
        } else if (!getWidgetBindServiceHelper().isBinded()) {
            getWidgetBindServiceHelper().getWidgetStatus(getContext());
        }
    }

    public void onInactive(int nAnimatorType) {
        AppLog.info(TAG, "onInactive");
    }

    public void onWidgetStateChange(int state, Bundle data) {
        // State 91 is handled as an attach: the delayed "widgetAdd" trace is scheduled, the view's
        // own attach hook runs, and the current status is requested from the service.
        if (state == 91) {
            mHandler.sendEmptyMessageDelayed(3,3000);
            super.onAttachedToWindow();
            AppLog.info(TAG, "onAttachedToWindow mWidgetBindServiceHelper：" + mWidgetBindServiceHelper);
            getWidgetBindServiceHelper().getWidgetStatus(getContext());
        } else if (state == 92) {
            traceByMainProcess("widgetRemove", TAG);
            AppLog.info(TAG, "onDetachedFromWindow mWidgetBindServiceHelper:" + mWidgetBindServiceHelper);
            getWidgetBindServiceHelper().unBindService(getContext());
            // Clearing the field is what makes mHandler, onActive and traceEvent skip later work.
            // Any later call to getWidgetBindServiceHelper creates a fresh helper.
            mWidgetBindServiceHelper = null;
            // Passing null removes every pending message and callback, including the 10 s reset
            // and the 3 s add trace.
            mHandler.removeCallbacksAndMessages(null);
            super.onDetachedFromWindow();
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        AppLog.info(TAG, "onConfigurationChanged");
        // Only the background is switched here. Pages already inflated keep whatever resources
        // they loaded.
        setBackgroundResource(isNightMode() ? R.drawable.alvanex_shape_round_bg_night : R.drawable.alvanex_shape_round_bg);
    }

    public void updateWidgetId(int nWidgetId) {

    }

    public void onWidgetColorChange(String nColorId, Bundle data) {

    }

    /**
     * Reached from WidgetAidlCallBack.onCancel on the UI thread. It passes false so the adapter is
     * always notified.
     */
    public void updateList() {
        AppLog.info(TAG, "updateList");
        refreshDatas(false);
    }

    /**
     * Dispatches on BondEvent.status: 31 syncing, 0 unbound, 1 searching, 2 connecting, -2 connect
     * failed, -1 search failed, 3 connected, -3 and 4 connected plus data reload, 5 user choice. A
     * null event becomes status 0. An unknown status changes no page but is still stored as the
     * last event.
     */
    public void updateViews(final BondEvent bondEvent) {
        BondEvent bEvent = bondEvent;
        if (bEvent == null) {
            bEvent = new BondEvent(null, null, 0);
        }
        final int status = bEvent.status;
        AppLog.info(TAG, "updateViews bondEvent: " + bEvent);
        switch (status) {
            case 31:
                showSyncingView();
                break;
            case 0:
                // Entering the unbound page records a "widgetConnect" trace. The constructor and
                // the cancel paths reach this through updateViews(null), so they record it too.
                traceByMainProcess("widgetConnect", TAG);
                showUnBondView();
                break;
            case 1:
                showSearchView();
                break;
            case 2:
                showConnectingView();
                break;
            case -2:
                showConnectFailedView(bEvent.msg);
                break;
            case -1:
                showSearchFailedView(bEvent.msg);
                break;
            case 3:
                traceByMainProcess("widgetConnectSuccess", TAG);
                showConnectedView(bEvent);
                break;
            case -3:
            // Statuses -3 and 4 rebuild the connected page and then reload the averages from the
            // service into the new list.
            case 4:
                showConnectedView(bEvent);
                refreshDatas(false);
                break;
            case 5:
                showChoiceView(bEvent);
                break;
            default:
                break;
        }
        // Written last on purpose: show* methods compare against the previous status, and
        // onSizeChanged and refreshCurrentState replay this value.
        mLastBondEvent = bEvent;
    }

    /**
     * 显示未绑定快捷页面
     */
    private void showUnBondView() {
        // Inflated with no parent, so root layout attributes in the XML are not applied and
        // addView falls back to default parameters.
        final View view = mInflater.inflate(R.layout.widget_init, null);
        // A repeated status 0 clears all children, so the new page appears without a transition.
        // Any other previous status leaves the old page in place for the cross animation below.
        if (isSameStatus(0)) {
            removeAllViews();
        }
        addView(view);
        // getChildAt(0) is the oldest child. It pops out while the new page pops in, and the
        // callback is given the new page once the swap finishes.
        if (getChildCount() > 1) {
            ViewAnimations.popIn(view);
            ViewAnimations.popOut(getChildAt(0), new SwapViewCallbackS(this, view));
        }
        ImageView question = view.findViewById(R.id.iv_question);
        TextView add = view.findViewById(R.id.tv_add);
        question.setOnClickListener(v -> {
            traceByMainProcess("widgetInitClick002", TAG);
            Intent intent = new Intent(getContext(), AlvaNexStoreActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            getContext().startActivity(intent);
        });
        // The add button asks the helper to start a scan. The service is then expected to report
        // progress through status events.
        add.setOnClickListener(v -> {
            getWidgetBindServiceHelper().scanStart(getContext());
            traceByMainProcess("widgetInitClick001", TAG);
        });
    }

    /**
     * A new single-thread executor is created for each call, so the binder work in traceEvent runs
     * off the calling thread. The argument order is swapped when calling traceEvent, which takes
     * the tag first.
     */
    private void traceByMainProcess(final String eventName, final String TAG) {
        Executors.newSingleThreadExecutor().execute(() -> traceEvent(TAG, eventName));
    }

    //搜索设备中快捷页面
    private void showSearchView() {
        // Removes the pending 10 s reset from the search-failed page, so starting a new search is
        // not cut short by it.
        mHandler.removeMessages(1);
        final View view = mInflater.inflate(R.layout.widget_search, null);
        if (isSameStatus(1)) {
            removeAllViews();
        }
        addView(view);
        ImageView imageView = view.findViewById(R.id.iv_back);
        imageView.setVisibility(View.VISIBLE);
        TextView tv_warn2 = view.findViewById(R.id.tv_warn2);
        // The back arrow cancels the scan and returns to the unbound page through onCancelClick.
        imageView.setOnClickListener(this::onCancelClick);
        if (getChildCount() > 1) {
            ViewAnimations.popIn(view);
            ViewAnimations.popOut(getChildAt(0), new SwapViewCallbackP(this, view));
        }
        SpannableStringBuilder spannableStringBuilder = new SpannableStringBuilder("长按通信键2秒，直到屏幕上显示\"P\"");
        ForegroundColorSpan foregroundColorSpan = new ForegroundColorSpan(getContext().getResources().getColor(R.color.blue_579CF8));
        ForegroundColorSpan foregroundColorSpan1 = new ForegroundColorSpan(getContext().getResources().getColor(R.color.blue_579CF8));
        // Indices 5 to 7 colour "2秒" and indices 15 to 18 colour the quoted "P". The end index is
        // exclusive, so 18 covers the closing quote at index 17.
        spannableStringBuilder.setSpan(foregroundColorSpan, 5, 7, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        spannableStringBuilder.setSpan(foregroundColorSpan1, 15, 18, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        tv_warn2.setText(spannableStringBuilder);
        // 开始扫描
        WidgetBindHelper helper = getWidgetBindServiceHelper();
        AppLog.info("WidgetBindServiceHelper", "scanOmrondevice");
        // If getBinder returns null, no scan is started from here.
        AidlOptions service = helper.getBinder(getContext(), ScanDeviceCallback.instance);
        if (service != null) {
            try {
                AppLog.info("WidgetBindServiceHelper", "scanOmrondevice ok");
                service.reset();
            } catch (RemoteException e) {
                AppLog.logException("scanOmrondevice", e);
            }
        }
    }

    /**
     * 显示链接中快捷页面
     */
    private void showConnectingView() {
        // Unlike the unbound and search pages, a repeated status 2 does not clear children, so a
        // second connecting page is cross-animated over the first.
        final View view = mInflater.inflate(R.layout.widget_connecting, null);
        addView(view);
        if (getChildCount() > 1) {
            ViewAnimations.popIn(view);
            ViewAnimations.popOut(getChildAt(0), new SwapViewCallbackB(this, view));
        }
    }

    /**
     * 添加成功的快捷页面
     */
    private void showConnectedView(final BondEvent bondEvent) {

        // 是否为血压计应用详情
        if (getContext() instanceof AlvaNexViewActivity) {
            // Inside AlvaNexViewActivity a full-size result page replaces everything and the list
            // page is never built, so mAlvaNexRecyclerView and the banner fields keep their earlier
            // values. tv_go is looked up in this view's whole tree.
            final AlvaNexViewActivity activity = (AlvaNexViewActivity) getContext();
            View view = mInflater.inflate(R.layout.layout_widget_result, null);
            removeAllViews();
            addView(view, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            TextView tv_result = view.findViewById(R.id.tv_result);
            if (bondEvent != null) {
                tv_result.setText(bondEvent.deviceName + " 添加成功");
            }
            TextView tv_go = findViewById(R.id.tv_go);
            tv_go.setVisibility(View.VISIBLE);
            tv_go.setOnClickListener(v -> {
                onItemClick(-1);
                activity.finish();
            });
            return;
        }
        final View view = mInflater.inflate(R.layout.widget_connected, null);

        // Clears children when the previous status was 3, there was no previous event, or it was
        // 0. Example: arriving from the connecting page (status 2) keeps it for the pop-out
        // animation, while a repeat of 3 or a jump straight from the unbound page replaces it
        // outright.
        if (isSameStatus(3) || mLastBondEvent == null || mLastBondEvent.status == 0) {
            AppLog.info(TAG, "showConnectedView removeAllViews mLastBondEvent:" + mLastBondEvent);
            removeAllViews();
        }

        addView(view);
        if (getChildCount() > 1) {
            ViewAnimations.popIn(view);
            ViewAnimations.popOut(getChildAt(0), new SwapViewCallbackM(this, view));
        }

        // mAlvaNexRecyclerView is rebound to each newly inflated connected page. The initial data
        // is fetched synchronously through a binder call on this thread.
        mAlvaNexRecyclerView = view.findViewById(R.id.rv_alvanex);
        mAlvaNexRecyclerView.setData(getDataFromDb());
        // Item-level taps come back through onItemViewClick with the tapped position.
        mAlvaNexRecyclerView.addOnItemClickLisenter(this);

        ll_select = view.findViewById(R.id.ll_select);
        tv_systolic = view.findViewById(R.id.tv_systolic);
        tv_diastolic = view.findViewById(R.id.tv_diastolic);
        tv_hart = view.findViewById(R.id.tv_hart);

        tv_new = view.findViewById(R.id.tv_new);
        rl_alvanex = view.findViewById(R.id.rl_alvanex);
        tv_alvanex_s = view.findViewById(R.id.tv_alvanex_s);
        tv_alvanex_d = view.findViewById(R.id.tv_alvanex_d);

        mAlvaNexRecyclerView.addOnItemSelectedChangeLisenter(this);

        // A touch that hits no item (null holder) opens the list with no position. Taps on items
        // are handled by the listener registered above.
        mAlvaNexRecyclerView.addOnItemTouchListener(new RecyclerItemClickListener(mAlvaNexRecyclerView) {
            @Override
            public void onItemClick(RecyclerView.ViewHolder vh, int layoutPosition) {
                if (vh == null) {
                    AlvaNexView.this.onItemClick(-1);
                }
            }
        });
        // A tap anywhere on the page outside the list opens the list activity at no particular
        // position.
        view.setOnClickListener(v ->
                onItemClick(-1)
        );

        // Must follow the findViewById calls above. It writes to ll_select and the three value
        // views, and on an empty list also to rl_alvanex and tv_new.
        updateSelectedAlvanex(false);

        // The same listener instance is added to each new list, so its remembered center, next and
        // previous views carry over from the previous connected page.
        mAlvaNexRecyclerView.addOnScrollListener(onScrollLisenter);
    }

    // 记录上一个选中的view，滚动完成后设置前后两个View高度到最小，背景alpha到0，中间View高度最大，背景alpha到最大，根据选中的item移动画笔的x位置
    private RecyclerView.OnScrollListener onScrollLisenter = new RecyclerView.OnScrollListener() {

        // 滚动完成标记，滚动事件只能在滚动完成后才能执行，否则会影响滚动到显示效果
        public boolean scrollPending = false;
        // 手指松开后RecyclerView自动滚动向X方向上的偏移
        public float scrollOffsetX = 0;
        // Last computed marker position, in the list's own pixel coordinates.
        public float lineX = 0;
        // The item views last given the main, following (pos+1) and preceding (pos-1) highlight.
        // When the item under the marker changes, the old ones are reset to alpha 0.
        public View centerView = null;
        public View nextView = null;
        public View prevView = null;

        @Override
        public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
            super.onScrollStateChanged(recyclerView, newState);
            AppLog.info("LINGXIAOMING", "onScrollStateChanged newState" + newState);
            // When the list comes to rest after a scroll, it scrolls once more by the remembered
            // offset so the selected item settles under the marker. That extra scroll produces new
            // onScrolled callbacks, which compute a new offset and set scrollPending again.
            if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                // 滚动完成开始联动点击某一个view
                if (scrollPending) {
                    // 滚动完成是没有偏移值的，记录上一次记录的偏移值而后进行第二次滚动
                    scrollPending = false;
                    AppLog.info("LINGXIAOMING", "X:" + scrollOffsetX);
                    recyclerView.smoothScrollBy((int) scrollOffsetX, 0);
                    scrollOffsetX = 0;
                }
            }
        }

        @Override
        public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
            super.onScrolled(recyclerView, dx, dy);
            if (!(recyclerView instanceof AlvaNexRecyclerView)) {
                return;
            }
            AlvaNexRecyclerView recyclerViewT = (AlvaNexRecyclerView) recyclerView;

            if (recyclerViewT.getLayoutManager() instanceof LinearLayoutManager) {
                // The three values are the current scroll offset, the full content width and the
                // visible width. Their difference, distance_max, is the furthest the list can
                // scroll.
                int x = recyclerViewT.computeHorizontalScrollOffset();
                int total_x = recyclerViewT.computeHorizontalScrollRange();
                int range_x = recyclerViewT.computeHorizontalScrollExtent();

                float distance_max = total_x - range_x;
                // 计算得到画笔的位置
                float x_line = x * 1.f * (range_x - 80) / distance_max + 40.f;
                lineX = x_line;
                // The item under the marker is looked up at half this widget's height. If no item
                // lies there, nothing is restyled and scrollPending is left unchanged.
                View findView = recyclerViewT.findChildViewUnder(x_line, getHeight() / 2f);
                if (findView == null) {
                    return;
                }
                int pos = recyclerViewT.getChildAdapterPosition(findView);
                // The adapter's selection follows the marker continuously while scrolling, not
                // only once the list comes to rest.
                recyclerViewT.getAdapter().setSelectedPosition(pos);
                View findView_left = null;
                // findView_left is the item at pos+1 and findView_right the one at pos-1. Either
                // stays null when that index is out of range or its holder is not laid out.
                if (recyclerViewT.getCount() > pos + 1) {
                    RecyclerView.ViewHolder viewHolder = recyclerViewT.findViewHolderForLayoutPosition(pos + 1);
                    if (viewHolder != null) {
                        findView_left = viewHolder.itemView;
                    }
                }
                View findView_right = null;
                if (pos > 0) {
                    RecyclerView.ViewHolder viewHolder = recyclerViewT.findViewHolderForLayoutPosition(pos - 1);
                    AppLog.info("LINGXIAOMING", "右边viewHolder:" + viewHolder + ", pos:" + pos);
                    if (viewHolder != null) {
                        findView_right = viewHolder.itemView;
                    }
                }

                // On the first callback the three remembered views are simply seeded, so nothing
                // needs resetting yet.
                if (centerView == null) {
                    centerView = findView;
                }
                if (nextView == null) {
                    nextView = findView_left;
                }
                if (prevView == null) {
                    prevView = findView_right;
                }

                // Each item stores its background child under the R.id.tv_background tag and its
                // foreground child under R.id.tv_foreground. The background child in turn stores
                // its last alpha under the same tv_background key, so resetting both the views and
                // that stored value clears the highlight.
                if (centerView != findView) {
                    // 数据改变了，把之前的恢复
                    View centerViewChild = (View) centerView.getTag(R.id.tv_background);
                    View centerViewChild_child = (View) centerView.getTag(R.id.tv_foreground);
                    if (centerViewChild == null) {
                        // If the old center has no background child, the method returns before
                        // centerView is updated, so the same reset is tried again on the next
                        // callback.
                        return;
                    }
                    centerViewChild.setAlpha(0f);
                    centerViewChild_child.setAlpha(0f);
                    centerViewChild.setTag(R.id.tv_background, 0f);
                    centerView = findView;
                }
                if (nextView != findView_left) {
                    // 数据改变了，把之前的恢复
                    View nextViewChild = (View) nextView.getTag(R.id.tv_background);
                    View nextViewChild_child = (View) nextView.getTag(R.id.tv_foreground);
                    nextViewChild.setAlpha(0f);
                    nextViewChild_child.setAlpha(0f);
                    nextViewChild.setTag(R.id.tv_background, 0f);
                    nextView = findView_left;
                }
                if (prevView != findView_right) {
                    // 数据改变了，把之前的恢复
                    View prevViewChild = (View) prevView.getTag(R.id.tv_background);
                    View prevViewChild_child = (View) prevView.getTag(R.id.tv_foreground);
                    prevViewChild.setAlpha(0f);
                    prevViewChild_child.setAlpha(0f);
                    prevViewChild.setTag(R.id.tv_background, 0f);
                    prevView = findView_right;
                }

                View findViewChild = (View) findView.getTag(R.id.tv_background);
                View findViewChild_child = (View) findView.getTag(R.id.tv_foreground);
                // 中间view的背景最大，左右两边减小
                int width = findView.getWidth();
                float distance_center = x_line - findView.getX();
                float distance_left = distance_center - 1.f * width / 2;
                // Alpha is 1 when the marker sits at the item's horizontal center and falls to 0
                // one item width away. Example: width 100, getX 250, marker 260 gives
                // distance_left -40 and alpha 0.6; the background then gets 0.6*0.17 = 0.102 and
                // the foreground 0.6.
                float alpha = 1f - Math.abs(distance_left) / width;
                findViewChild.setAlpha(alpha * 0.17f);
                findViewChild_child.setAlpha(alpha);
                float offset_x = 1.f * width / 2 - x_line;
                // Gap between the item's center and the marker, which is the distance the settle
                // scroll has to close.
                scrollOffsetX = findView.getX() + offset_x;
                AppLog.info("test", "中间 1xx:" + scrollOffsetX + ", width:" + width + ", x_line:" + x_line + ", findView.getX():" + findView.getX() + ", getMeasuredWidth:" + findView.getPaddingStart());
                float distance_max_center = range_x;
                // Scrolling also moves the marker by about range_x/distance_max per pixel, so the
                // gap closes from both sides and the scroll is divided by 1 +
                // range_x/distance_max. Example: gap 70, range_x 600 and distance_max 800 give a
                // scroll of 70/1.75 = 40 px.
                scrollOffsetX = scrollOffsetX / (1f + distance_max_center / distance_max);
                AppLog.info("test", "中间 2xx:" + scrollOffsetX + ", range_x:" + range_x + ", total_x:" + total_x);
                AppLog.info("LINGXIAOMING", "中间:" + alpha + ", pos:" + pos + ", xx:" + scrollOffsetX + ", view:" + findView);
                ViewGroup.LayoutParams layoutParams = findViewChild.getLayoutParams();
                // The background grows from 84 % to 100 % of the item height and from 34 % to 98 %
                // of bg_w as alpha goes from 0 to 1.
                layoutParams.height = (int) (findView.getHeight() * (0.84 + 0.16 * alpha));
                layoutParams.width = (int) (bg_w * (0.34 + 0.64 * alpha));
                findViewChild.setLayoutParams(layoutParams);
                findViewChild.setTag(R.id.tv_background, alpha);

                if (findView_left != null) {
                    // 左边的view的背景最小，右边逐渐减大
                    width = findView_left.getWidth();
                    distance_center = x_line - findView_left.getX();
                    distance_left = distance_center - 1.f * width / 2;
                    // Unlike the center item there is no abs here: alpha is 1 -
                    // distance_left/width, clamped below at 0 but not above. Example: width 100,
                    // getX 150, marker 210 gives distance_left 10 and alpha 0.9.
                    alpha = 1f - distance_left / width;
                    if (alpha < 0) {
                        alpha = 0;
                    }
                    findViewChild = (View) findView_left.getTag(R.id.tv_background);
                    findViewChild_child = (View) findView_left.getTag(R.id.tv_foreground);
                    findViewChild.setAlpha(alpha * 0.17f);
                    findViewChild_child.setAlpha(alpha);
                    layoutParams = findViewChild.getLayoutParams();
                    layoutParams.height = (int) (findView_left.getHeight() * (0.84 + 0.16 * alpha));
                    layoutParams.width = (int) (bg_w * (0.34 + 0.64 * alpha));
                    findViewChild.setLayoutParams(layoutParams);
                    findViewChild.setTag(R.id.tv_background, alpha);
                    AppLog.info("LINGXIAOMING", "左边:" + alpha + ", h:" + layoutParams.height + ", w:" + layoutParams.width + ", distance_left:" + distance_left + ", width_left:" + width);
                }
                if (findView_right != null) {
                    width = findView_right.getWidth();
                    distance_center = x_line - findView_right.getX();
                    distance_left = distance_center + 1.f * width / 2;
                    // For the pos-1 item, alpha is (marker - getX + width/2) / width, clamped
                    // below at 0. Example: width 100, getX 350, marker 340 gives 40/100 = 0.4.
                    alpha = distance_left / width;
                    if (alpha < 0) {
                        alpha = 0;
                    }
                    findViewChild = (View) findView_right.getTag(R.id.tv_background);
                    findViewChild_child = (View) findView_right.getTag(R.id.tv_foreground);
                    findViewChild.setAlpha(alpha * 0.17f);
                    findViewChild_child.setAlpha(alpha);
                    layoutParams = findViewChild.getLayoutParams();
                    layoutParams.height = (int) (findView_right.getHeight() * (0.84 + 0.16 * alpha));
                    layoutParams.width = (int) (bg_w * (0.34 + 0.64 * alpha));
                    findViewChild.setLayoutParams(layoutParams);
                    findViewChild.setTag(R.id.tv_background, alpha);
                    AppLog.info("LINGXIAOMING", "右边:" + alpha + ", h:" + layoutParams.height + ", w:" + layoutParams.width);
                    AppLog.info("LINGXIAOMING", "右边:" + alpha + ", getX:" + findView_right.getX() + ", x_line:" + x_line + ", width_right:" + width);
                }

                AppLog.info("LINGXIAOMING", "x_line:" + x_line + ", pos:" + pos + ", findView.getX():" + findView.getX() + ", findView_right.getX():" + (findView_right != null ? findView_right.getX() : 0));
            }

            AppLog.info("LINGXIAOMING", "onScrolled dx:" + dx);

            // Set on every scroll callback, so the next idle state triggers the settle scroll.
            scrollPending = true;

            // 滚动距离为0时切换的选中项时，滚动成功后也不会触发正确状态的scrollPending变量，需要主动的进行一次scrollPending指令
            if (dx == 0) {
                onScrollStateChanged(mAlvaNexRecyclerView, RecyclerView.SCROLL_STATE_IDLE);
            }
        }

    };

    /**
     * Public entry that hands a status event to updateViews, which handles every status.
     */
    public void bondStatus(BondEvent bondEvent) {
        AppLog.info(TAG, "bondStatus status : " + bondEvent);
        updateViews(bondEvent);
    }

    /**
     * Works only once the connected page has set tv_new and rl_alvanex; mAlvaNexRecyclerView is
     * expected from the same page. An empty label or data hides the banner instead of animating.
     */
    public void newBloodDataComing(final NewAlvaNexData newAlvaNexData) {
        AppLog.info(TAG, "newBloodDataComing newAlvaNexData : " + newAlvaNexData);
        if (newAlvaNexData == null) {
            return;
        }
        if (tv_new == null || rl_alvanex == null) {
            return;
        }
        // Both the label and the data must be non-empty for the banner to animate. Otherwise it is
        // hidden right away.
        if (!TextUtils.isEmpty(newAlvaNexData.label) && !TextUtils.isEmpty(newAlvaNexData.data)) {
            // Scrolls the list back to its first entry while the banner appears.
            mAlvaNexRecyclerView.smoothScrollToPosition(0);
            tv_new.setVisibility(View.VISIBLE);
            rl_alvanex.setVisibility(View.VISIBLE);
            rl_alvanex.setAlpha(1);
            tv_new.setAlpha(1);
            tv_alvanex_s.setAlpha(1);
            // Both texts start edge-on at 90° rotation, so they are invisible until the flip
            // animators below turn them to face the viewer.
            tv_alvanex_s.setRotationX(90);
            tv_alvanex_d.setAlpha(1);
            tv_alvanex_d.setRotationX(90);
            tv_alvanex_s.setText(newAlvaNexData.label);
            tv_alvanex_d.setText(newAlvaNexData.data);

            ObjectAnimator offsetAlpha2 = ObjectAnimator.ofFloat(tv_new, "alpha", 0, 1);

            ObjectAnimator offsetAlpha3 = ObjectAnimator.ofFloat(tv_alvanex_s, "alpha", 0, 1);

            ObjectAnimator offsetAlpha4 = ObjectAnimator.ofFloat(tv_alvanex_d, "alpha", 0, 1);

            offsetAlpha2.setDuration(350);
            offsetAlpha3.setDuration(350);
            offsetAlpha4.setDuration(350);

            // Each text flips from 90° past -32° back to 0° over 1300 ms with the same ease curve,
            // and the data text starts 300 ms after the label. The three alpha fades last 350 ms
            // and all start together.
            ObjectAnimator animator = ObjectAnimator.ofFloat(tv_alvanex_s, "rotationX", 90, -32, 0);
            ObjectAnimator animator0 = ObjectAnimator.ofFloat(tv_alvanex_d, "rotationX", 90, -32, 0);
            animator.setDuration(1300);
            animator0.setDuration(1300);
            animator0.setStartDelay(300);

            PathInterpolator pathInterpolator = new PathInterpolator(0.22f, 0.01f, 0.2f, 1f);
            animator.setInterpolator(pathInterpolator);
            animator0.setInterpolator(pathInterpolator);
            final AnimatorSet animatorSet2 = new AnimatorSet();
            animatorSet2.playTogether(offsetAlpha2, animator, animator0, offsetAlpha3, offsetAlpha4);
            animatorSet2.start();

        } else {
            tv_new.setVisibility(View.GONE);
            rl_alvanex.setVisibility(GONE);
        }
    }

    /**
     * Rebuilds the page from the stored event, with the same side effects as the original
     * dispatch.
     */
    private void refreshCurrentState() {
        updateViews(mLastBondEvent);
    }

    /**
     * Requires mAlvaNexRecyclerView to be set. With isScroll true (a selection change), the
     * adapter is re-notified only when position 0 is selected; with false it is always
     * re-notified.
     */
    private void updateSelectedAlvanex(boolean isScroll) {
        if (!mAlvaNexRecyclerView.isEmpty()) {
            AppLog.info(TAG, "updateSelectedAlvanex isScroll:" + isScroll + ", selected:" + mAlvaNexRecyclerView.getSelectPosition());
            if (!isScroll || mAlvaNexRecyclerView.getSelectPosition() == 0) {
                mAlvaNexRecyclerView.getAdapter().notifyDataSetChanged();
            }
            ll_select.setVisibility(View.VISIBLE);
            BpAverageBean bpAverageBean = this.mAlvaNexRecyclerView.getSelectedItem();

            // The averages are rounded to whole numbers for display, so 118.6 shows as "119".
            tv_systolic.setText(Math.round(bpAverageBean.getSbpAverage()) + "");
            tv_diastolic.setText(Math.round(bpAverageBean.getDbpAverage()) + "");
            tv_hart.setText(Math.round(bpAverageBean.getPluseAverage()) + "");

            // With data, only the right side gets 60 dp of padding. An empty list gets 60 dp on
            // both sides, and the summary row and banner are hidden.
            mAlvaNexRecyclerView.setPadding(0, 0, ObtarenUtils.dpToPx(getContext(), 60), 0);
        } else {
            ll_select.setVisibility(View.GONE);
            rl_alvanex.setVisibility(GONE);
            tv_new.setVisibility(View.GONE);
            mAlvaNexRecyclerView.setPadding(ObtarenUtils.dpToPx(getContext(), 60), 0, ObtarenUtils.dpToPx(getContext(), 60), 0);
        }
    }

    private void setListData(List list) {
        mAlvaNexRecyclerView.setData(list);
    }

    /**
     * Creates the helper lazily with the shared callback. After state 92 sets the field to null,
     * the next call here creates a new helper.
     */
    private WidgetBindHelper getWidgetBindServiceHelper() {
        if (mWidgetBindServiceHelper == null) {
            mWidgetBindServiceHelper = new WidgetBindHelper(mAidlCallBack);
        }
        return mWidgetBindServiceHelper;
    }

    /**
     * 新增success快捷页面
     */
    private void onAddDeviceClick(View view) {
        // 开始扫描
        getWidgetBindServiceHelper().scanStart(getContext());
        traceByMainProcess("widgetInitClick001", TAG);
    }

    /**
     * The scan is cancelled by calling startSync() on a binder obtained with the cancel callback.
     * The card then returns to the unbound page right away, whether or not the binder was
     * available or the call failed.
     */
    public void onCancelClick(View view) {
        // 点击取消
        WidgetBindHelper helper = getWidgetBindServiceHelper();
        AppLog.info("WidgetBindServiceHelper", "cancelScan");
        AidlOptions service = helper.getBinder(getContext(), CancelScanCallback.instance);
        if (service != null) {
            try {
                AppLog.info("WidgetBindServiceHelper", "cancelScan ok");
                service.startSync();
            } catch (RemoteException e) {
                AppLog.logException("cancelScan", e);
            }
        }
        updateViews(null);
    }

    /**
     * Follows the same steps as onCancelClick: startSync() on a binder obtained with the cancel
     * callback, then the unbound page.
     */
    private void cancelScanAndReset(View view) {
        WidgetBindHelper helper = getWidgetBindServiceHelper();
        AppLog.info("WidgetBindServiceHelper", "cancelScan");
        AidlOptions service = helper.getBinder(getContext(), CancelScanCallback.instance);
        if (service != null) {
            try {
                AppLog.info("WidgetBindServiceHelper", "cancelScan ok");
                service.startSync();
            } catch (RemoteException e) {
                AppLog.logException("cancelScan", e);
            }
        }
        updateViews(null);
    }

    /**
     * 取消显示findFailed页面
     */
    private void onCancelSearchViewClick(View view) {
        // Asks the service for status 0 directly, without waiting for the 10 s reset.
        getWidgetBindServiceHelper().setWidgetStatus(getContext(), 0);
    }

    /**
     * 显示查找失败失败的原因的页面
     */
    private void onSearchReasonClick(final String msg, View view) {
        showSearchErrorReasonView(msg);
    }

    /**
     * 搜索失败快捷页面
     */
    private void showSearchFailedView(final String msg) {
        // Reuses the search layout. As with connecting, a repeated failure does not clear
        // children.
        final View view = mInflater.inflate(R.layout.widget_search, null);
        addView(view);
        if (getChildCount() > 1) {
            ViewAnimations.popIn(view);
            ViewAnimations.popOut(getChildAt(0), new SwapViewCallbackT(this, view));
        }
        TextView tv_warn2 = view.findViewById(R.id.tv_warn2);
        SpannableStringBuilder spannableStringBuilder = new SpannableStringBuilder("未发现血压计，点此查看原因");
        spannableStringBuilder.setSpan(new ForegroundColorSpan(getContext().getResources().getColor(R.color.blue_579CF8)),
                7, 13, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        tv_warn2.setText(spannableStringBuilder);

        // After 10 s the card is reset to status 0, unless the reason page or a new search removes
        // message 1 first.
        mHandler.sendEmptyMessageDelayed(1, 10 * 1000);
        tv_warn2.setOnClickListener(v -> showSearchErrorReasonView(msg));
    }

    /**
     * findFailed Page is Showing
     */
    private void showSearchErrorReasonView(String msg) {
        mHandler.removeMessages(1);
        // Inflated with this view as parent and attachToRoot false, so the root's XML layout
        // parameters are turned into RelativeLayout parameters, which other pages do not get.
        final View view = mInflater.inflate(R.layout.widget_search_failed, this, false);
        addView(view);
        if (getChildCount() > 1) {
            ViewAnimations.popIn(view);
            ViewAnimations.popOut(getChildAt(0), new SwapViewCallbackE(this, view));
        }
        TextView tv_error_reason_1 = view.findViewById(R.id.tv_error_reason_1);
        tv_error_reason_1.setText(msg);
        // ll_back is searched across this view's whole tree, not only within the new page.
        findViewById(R.id.ll_back).setOnClickListener(v -> getWidgetBindServiceHelper().setWidgetStatus(getContext(), 0));
    }


    /**
     * 添加的快捷页面
     */
    private void onReAddDevice(View view) {
        // 开始扫描
        getWidgetBindServiceHelper().scanStart(getContext());
    }

    /**
     * 同步快捷页面
     */
    private void showSyncingView() {
        // Reuses the connecting layout and only replaces its text.
        final View view = mInflater.inflate(R.layout.widget_connecting, null);
        addView(view);
        if (getChildCount() > 1) {
            ViewAnimations.popIn(view);
            ViewAnimations.popOut(getChildAt(0), new SwapViewCallbackZ(this, view));
        }
        TextView tv_warn = view.findViewById(R.id.tv_warn);
        tv_warn.setText("血压数据同步中");
    }

    /**
     * Does nothing until a connected page has set the list. The data is fetched here and handed to
     * setData through a post to the main looper.
     */
    private void refreshDatas(final boolean isScroll) {
        if (mAlvaNexRecyclerView == null) {
            return;
        }
        List<BpAverageBean> datas = getDataFromDb();
        new Handler(Looper.getMainLooper()).post(() -> mAlvaNexRecyclerView.setData(datas));
        updateSelectedAlvanex(isScroll);
    }

    /**
     * A null binder or a RemoteException yields an empty list, so callers always get a list from
     * either of these paths.
     */
    private List<BpAverageBean> getDataFromDb() {
        WidgetBindHelper helper = getWidgetBindServiceHelper();
        AppLog.info("WidgetBindServiceHelper", "getDataFromDb");
        AidlOptions service = helper.getBinder(getContext(), null);
        if (service != null) {
            try {
                AppLog.info("WidgetBindServiceHelper", "getDataFromDb ok");
                return service.getBpAverages();
            } catch (RemoteException e) {
                AppLog.logException("getWidgetStatus", e);
            }
        }
        return new ArrayList<>();
    }

    /**
     * Runs three checks in order, each on its own binder: isSupported() false opens
     * SensitiveActivity; an uninitialised AgentProcess triggers release() on the service;
     * isLogin() false opens LoginChoiceActivity. A missing binder or a failed call counts as
     * false.
     */
    private void onItemClick(int selectedPosition) {
        AppLog.info(TAG, "onItemClick 1");
        ActivityOptions.makeCustomAnimation(getContext(), 0, 0).setLaunchDisplayId(0);
        WidgetBindHelper helper = getWidgetBindServiceHelper();
        AppLog.info("WidgetBindServiceHelper", "isSensitiveOk");
        AidlOptions service = helper.getBinder(getContext(), null);
        boolean isOk = false;
        if (service != null) {
            try {
                AppLog.info("WidgetBindServiceHelper", "isSensitiveOk ok");
                isOk = service.isSupported();
            } catch (RemoteException e) {
                AppLog.logException("isSensitiveOk", e);
            }
        }
        if (!isOk) {
            AppLog.info(TAG, "onItemClick 3");
            Intent intent = new Intent(getContext(), SensitiveActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            getContext().startActivity(intent);
            AppLog.info(TAG, "onItemClick show SensitiveActivity");
            return;
        }
        if (!AgentProcess.getInstance().isInited()) {
            AppLog.info(TAG, "try init obtaren");
            WidgetBindHelper obtarenHelper = getWidgetBindServiceHelper();
            AppLog.info("WidgetBindServiceHelper", "initObtaren");
            AidlOptions obtarenService = obtarenHelper.getBinder(getContext(), null);
            if (obtarenService != null) {
                try {
                    AppLog.info("WidgetBindServiceHelper", "initObtaren ok");
                    obtarenService.release();
                } catch (RemoteException e) {
                    AppLog.logException("initObtaren", e);
                }
            }
        }
        AppLog.info(TAG, "onItemClick 4");
        WidgetBindHelper loginHelper = getWidgetBindServiceHelper();
        AppLog.info("WidgetBindServiceHelper", "isLogin");
        AidlOptions loginService = loginHelper.getBinder(getContext(), null);
        boolean isLogin = false;
        if (loginService != null) {
            try {
                AppLog.info("WidgetBindServiceHelper", "isLogin ok");
                isLogin = loginService.isLogin();
            } catch (RemoteException e) {
                AppLog.logException("isLogin", e);
            }
        }
        if (!isLogin) {
            Intent loginIntent = new Intent(getContext(), LoginChoiceActivity.class);
            loginIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            getContext().startActivity(loginIntent);
            return;
        }
        // Only a position of 0 or more is passed as the "position" extra. -1 opens the list with
        // no extra.
        if (selectedPosition > -1) {
            Intent intent = new Intent(getContext(), AlvaNexListActivity.class);
            intent.putExtra("position", selectedPosition);
            // FLAG_ACTIVITY_NEW_TASK is set because the context can be something other than an
            // Activity, for example the launcher hosting the card.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            getContext().startActivity(intent);
        } else {
            Intent intent = new Intent(getContext(), AlvaNexListActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            getContext().startActivity(intent);
        }
    }

    /**
     * Runs on the executor thread from traceByMainProcess. The volatile field is read once into a
     * local, so a detach that sets it to null midway cannot affect this call. Nothing is recorded
     * unless the helper is bound.
     */
    public void traceEvent(String TAG, String eventName) {
        WidgetBindHelper helper = mWidgetBindServiceHelper;
        if (helper == null || !helper.isBinded()) {
            AppLog.info(TAG, "traceByMainProcess ignore eventName:" + eventName + ", TAG:" + TAG);
            return;
        }
        AppLog.info(TAG, "traceByMainProcess success eventName:" + eventName + ", TAG:" + TAG);
        AppLog.info("WidgetBindServiceHelper", "trace eventName:" + eventName + ", TAG:" + TAG);
        AidlOptions service = helper.getBinder(getContext(), new TraceCallback(eventName, TAG));
        if (service != null) {
            try {
                AppLog.info("WidgetBindServiceHelper", "trace ok");
                service.saveUserInfo(eventName, TAG);
            } catch (RemoteException e) {
                AppLog.logException("trace error2:", e);
            }
        }
    }

    /**
     * Performs the same trace as traceEvent but reads the field again through
     * getWidgetBindServiceHelper after the check.
     */
    private void traceEventLocal(String TAG, String eventName) {
        if (mWidgetBindServiceHelper == null || !getWidgetBindServiceHelper().isBinded()) {
            AppLog.info(TAG, "traceByMainProcess ignore eventName:" + eventName + ", TAG:" + TAG);
            return;
        }
        AppLog.info(TAG, "traceByMainProcess success eventName:" + eventName + ", TAG:" + TAG);
        WidgetBindHelper helper = getWidgetBindServiceHelper();
        AppLog.info("WidgetBindServiceHelper", "trace eventName:" + eventName + ", TAG:" + TAG);
        AidlOptions service = helper.getBinder(getContext(), new TraceCallback(eventName, TAG));
        if (service != null) {
            try {
                AppLog.info("WidgetBindServiceHelper", "trace ok");
                service.saveUserInfo(eventName, TAG);
            } catch (RemoteException e) {
                AppLog.logException("trace error2:", e);
            }
        }
    }

    private void onFinishClick(Activity activity, View view) {
        onItemClick(-1);
        activity.finish();
    }

    private void onConnectedViewClick(View view) {
        onItemClick(-1);
    }

    /**
     * Binds user 2 and reports status 2, without showing a confirmation step.
     */
    private void onUnbindClick(View view) {
        traceByMainProcess("widgetInitClick010", TAG);
        final WidgetBindHelper helper = getWidgetBindServiceHelper();
        final Context context = getContext();
        helper.chooseUser(context, 2);
        helper.setWidgetStatus(context, 2);
    }

    /**
     * False when no event has been handled yet.
     */
    private boolean isSameStatus(int status) {
        return mLastBondEvent != null && mLastBondEvent.status == status;
    }

    /**
     * With isOneChoice false, user 2 is chosen at once. Otherwise a confirmation page is stacked
     * on top without animation, and cancel removes only that page.
     */
    private void onRebindChoice(boolean isOneChoice, View view) {
        traceByMainProcess("widgetInitClick006", TAG);
        final WidgetBindHelper helper = getWidgetBindServiceHelper();
        final Context context = getContext();
        if (!isOneChoice) {
            helper.chooseUser(context, 2);
            helper.setWidgetStatus(context, 2);
            return;
        }
        final View ensureView = mInflater.inflate(R.layout.widget_choice_ensure, null);
        addView(ensureView);
        TextView tv_user = ensureView.findViewById(R.id.ftv_user);
        tv_user.setText("用户2");
        TextView tv_user_sure = ensureView.findViewById(R.id.tv_user_sure);
        tv_user_sure.setText("确定要重新绑定用户2吗？");
        ensureView.findViewById(R.id.ll_cancel).setOnClickListener(v -> {
            traceByMainProcess("widgetInitClick009", TAG);
            removeView(ensureView);
        });
        ensureView.findViewById(R.id.ll_sure).setOnClickListener(v -> {
            traceByMainProcess("widgetInitClick010", TAG);
            getWidgetBindServiceHelper().chooseUser(getContext(), 2);
            getWidgetBindServiceHelper().setWidgetStatus(getContext(), 2);
        });
    }

    /**
     * 快捷页面选择界面
     */
    private void showChoiceView(final BondEvent bondEvent) {
        // A null event shows nothing. msg is read as two digit flags saying whether user 1 and
        // user 2 are already taken.
        if (bondEvent == null) {
            return;
        }
        final View view = mInflater.inflate(R.layout.widget_choice, null);
        addView(view);
        if (getChildCount() > 1) {
            ViewAnimations.popIn(view);
            ViewAnimations.popOut(getChildAt(0), new SwapViewCallbackF(this, view));
        }
        TextView tv_omron = view.findViewById(R.id.tv_omron);
        tv_omron.setText(bondEvent.deviceName);
        View ll_A = view.findViewById(R.id.ll_A);
        View ll_B = view.findViewById(R.id.ll_B);
        boolean user1Used = false;
        boolean user2Used = false;
        String result = bondEvent.msg;
        // Only a two-character msg is parsed. Example: "10" marks only user 1 as taken. "1x"
        // parses 1 and then throws on "x", so one_val stays 1 and two_val stays 0. Any other
        // length leaves both users free.
        if (!TextUtils.isEmpty(bondEvent.msg) && result.length() == 2) {
            char one = result.charAt(0);
            char two = result.charAt(1);
            int one_val = 0;
            int two_val = 0;
            try {
                one_val = Integer.parseInt("" + one);
                two_val = Integer.parseInt("" + two);
            } catch (NumberFormatException e) {
                AppLog.error(TAG, e.getMessage());
            }
            user1Used = one_val == 1;
            user2Used = two_val == 1;
        }
        final boolean isOneChoice = user1Used;
        final boolean isTwoChoice = user2Used;
        // Picking a free user binds it and reports status 2 straight away. Picking a taken one
        // first shows a confirmation to rebind it, where cancel removes the confirmation and sure
        // performs the same two calls.
        ll_A.setOnClickListener(v -> {
            traceByMainProcess("widgetInitClick005", TAG);
            final WidgetBindHelper helper = getWidgetBindServiceHelper();
            final Context context = getContext();
            if (!isOneChoice) {
                helper.chooseUser(context, 1);
                helper.setWidgetStatus(context, 2);
                return;
            }

            final View ensureView = mInflater.inflate(R.layout.widget_choice_ensure, null);
            addView(ensureView);
            TextView tv_user = ensureView.findViewById(R.id.ftv_user);
            tv_user.setText("用户1");
            TextView tv_user_sure = ensureView.findViewById(R.id.tv_user_sure);
            tv_user_sure.setText("确定要重新绑定用户1吗？");
            ensureView.findViewById(R.id.ll_cancel).setOnClickListener(v1 -> {
                traceByMainProcess("widgetInitClick007", TAG);
                removeView(ensureView);
            });
            ensureView.findViewById(R.id.ll_sure).setOnClickListener(v1 -> {
                traceByMainProcess("widgetInitClick008", TAG);
                getWidgetBindServiceHelper().chooseUser(getContext(), 1);
                getWidgetBindServiceHelper().setWidgetStatus(getContext(), 2);
            });
        });
        // Handles user 2 the same way as ll_A does user 1, with its own trace event names.
        ll_B.setOnClickListener(v -> {
            traceByMainProcess("widgetInitClick006", TAG);
            final WidgetBindHelper helper = getWidgetBindServiceHelper();
            final Context context = getContext();
            if (!isTwoChoice) {
                helper.chooseUser(context, 2);
                helper.setWidgetStatus(context, 2);
                return;
            }
            final View ensureView = mInflater.inflate(R.layout.widget_choice_ensure, null);
            addView(ensureView);
            TextView tv_user = ensureView.findViewById(R.id.ftv_user);
            tv_user.setText("用户2");
            TextView tv_user_sure = ensureView.findViewById(R.id.tv_user_sure);
            tv_user_sure.setText("确定要重新绑定用户2吗？");
            ensureView.findViewById(R.id.ll_cancel).setOnClickListener(v1 -> {
                traceByMainProcess("widgetInitClick009", TAG);
                removeView(ensureView);
            });
            ensureView.findViewById(R.id.ll_sure).setOnClickListener(v1 -> {
                traceByMainProcess("widgetInitClick010", TAG);
                getWidgetBindServiceHelper().chooseUser(getContext(), 2);
                getWidgetBindServiceHelper().setWidgetStatus(getContext(), 2);
            });
        });
    }

    /**
     * Binds user 1 and reports status 2, without showing a confirmation step.
     */
    private void onBindUserOneClick(final View view) {
        traceByMainProcess("widgetInitClick008", TAG);
        final WidgetBindHelper helper = getWidgetBindServiceHelper();
        final Context context = getContext();
        helper.chooseUser(context, 1);
        helper.setWidgetStatus(context, 2);
    }

    private void onRemoveAfterTrace(View view, View view1) {
        traceByMainProcess("widgetInitClick009", TAG);
        removeView(view);
    }

    /**
     * Follows the same choose-or-confirm flow as the ll_A listener in showChoiceView, for user 1.
     */
    private void onUserChoiceOne(boolean isUser1, final View view) {
        traceByMainProcess("widgetInitClick005", TAG);
        final WidgetBindHelper helper = getWidgetBindServiceHelper();
        final Context context = getContext();
        if (!isUser1) {
            helper.chooseUser(context, 1);
            helper.setWidgetStatus(context, 2);
            return;
        }
        final View ensureView = mInflater.inflate(R.layout.widget_choice_ensure, null);
        addView(ensureView);
        TextView tv_user = ensureView.findViewById(R.id.ftv_user);
        tv_user.setText("用户1");
        TextView tv_user_sure = ensureView.findViewById(R.id.tv_user_sure);
        tv_user_sure.setText("确定要重新绑定用户1吗？");
        ensureView.findViewById(R.id.ll_cancel).setOnClickListener(v -> {
            traceByMainProcess("widgetInitClick007", TAG);
            removeView(ensureView);
        });
        ensureView.findViewById(R.id.ll_sure).setOnClickListener(v -> {
            traceByMainProcess("widgetInitClick008", TAG);
            getWidgetBindServiceHelper().chooseUser(getContext(), 1);
            getWidgetBindServiceHelper().setWidgetStatus(getContext(), 2);
        });
    }

    /**
     * Applies the same message handling as the callback passed to mHandler: returns true when the
     * helper has been dropped, otherwise acts on codes 1 to 3 and returns false.
     */
    private boolean handleHandlerMessage(Message msg) {
        AppLog.info(TAG, "mHandler msg:" + msg.what);
        if (mWidgetBindServiceHelper == null) {
            AppLog.error(TAG, "mHandler msg return because helper is NULL, msg:" + msg.what);
            return true;
        }
        if (msg.what == 1) {
            if (mWidgetBindServiceHelper != null) {
                getWidgetBindServiceHelper().setWidgetStatus(getContext(), 0);
            }
        } else if (msg.what == 2) {
            ObjectAnimator offsetAlphaRl = ObjectAnimator.ofFloat(rl_alvanex, "alpha", 1, 0);
            ObjectAnimator offsetAlphaNew = ObjectAnimator.ofFloat(tv_new, "alpha", 1, 0);
            offsetAlphaRl.setDuration(350);
            offsetAlphaNew.setDuration(350);
            AnimatorSet animatorSet = new AnimatorSet();
            animatorSet.setDuration(350);
            animatorSet.playTogether(offsetAlphaRl, offsetAlphaNew);
            animatorSet.start();
            animatorSet.addListener(new AlvaNexViewAnimListener(AlvaNexView.this));
        }else if(msg.what == 3){
            traceByMainProcess("widgetAdd", TAG);
        }
        return false;
    }

    private void swapContentView(View view) {
        swapInPlaceView(view);
    }

    private void onRemoveViewClick(View nview, View oview) {
        traceByMainProcess("widgetInitClick007", TAG);
        removeView(nview);
    }

    private void swapInBondView(View view) {
        swapInStatusView(view);
    }

    /**
     * Leaves the given view as the only child. swapInPlaceView does the same, and the other
     * swapIn* methods forward to one of the two.
     */
    private void swapInStatusView(View view) {
        removeAllViews();
        addView(view);
    }

    private void onStoreClick(View view) {
        traceByMainProcess("widgetInitClick002", TAG);
        Intent intent = new Intent(getContext(), AlvaNexStoreActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        getContext().startActivity(intent);
    }

    private void swapInLoadView(View view) {
        swapInStatusView(view);
    }

    private void swapInTipView(View view) {
        swapInPlaceView(view);
    }

    /**
     * Starts the permission activity by explicit component with needPermission set. The custom
     * animation with 0 and 0 turns off transition animations, and the launch is directed to
     * display 0.
     */
    private void openPermissionActivity(View view) {
        Intent intent = new Intent();
        intent.setComponent(new ComponentName("cn.com.elvodor.omronplus.vivo", "cn.com.elvodor.omronplus.vivo.ui.activity.PermissionActivity"));
        intent.putExtra("needPermission", true);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        ActivityOptions activityOptions = ActivityOptions.makeCustomAnimation(
                getContext(), 0, 0);
        activityOptions.setLaunchDisplayId(0);
        getContext().startActivity(intent, activityOptions.toBundle());
    }

    private void swapInPlaceView(View view) {
        removeAllViews();
        addView(view);
    }

    private void swapInDetailView(View view) {
        swapInPlaceView(view);
    }

    private void swapInErrorView(View view) {
        swapInStatusView(view);
    }

    /**
     * The retry button starts a new scan. It is looked up across the whole tree rather than only
     * within the new page.
     */
    private void showConnectFailedView(String msg) {
        final View view = mInflater.inflate(R.layout.widget_connect_failed, null);
        addView(view);
        if (getChildCount() > 1) {
            ViewAnimations.popIn(view);
            ViewAnimations.popOut(getChildAt(0), new SwapViewCallbackO(this, view));
        }
        findViewById(R.id.ll_again).setOnClickListener(v -> getWidgetBindServiceHelper().scanStart(getContext()));
    }

    private void swapInResultView(View view) {
        swapInPlaceView(view);
    }

    /**
     * getDeclaredMethod finds only methods declared on cls itself, not inherited ones, and
     * setAccessible allows calling a non-public method. A null class, an empty name or any lookup
     * failure returns null.
     */
    public static Method reflectMethod(Class<?> cls, String methodName, Class<?>... parameterTypes) {
        if (cls == null || TextUtils.isEmpty(methodName)) {
            return null;
        }
        try {
            Method method = cls.getDeclaredMethod(methodName, parameterTypes);
            method.setAccessible(true);
            return method;
        } catch (Exception e) {
            AppLog.error(TAG, e.getMessage());
        }
        return null;
    }

    /**
     * 向上查找父容器中的AppWidgetHostView
     */
    private static AppWidgetHostView getLauncherAppWidgetHostView(View view) {
        if (view != null) {
            do {
                if (view.getParent() == null) {
                    return null;
                }
                view = (View) view.getParent();
                if (view instanceof AppWidgetHostView) {
                    break;
                }
            } while (view != null);
            return (AppWidgetHostView) view;
        }
        return null;
    }

    /**
     * Calls the host view's onCommandToLauncherExtra(int, Bundle) by reflection with command 200,
     * a widget id of -1, the intercept flag and this provider's flattened component name. With no
     * host view or no such method, the resulting exception is caught and logged, so touch handling
     * goes on.
     */
    private void releaseTouchEvent(boolean flag) {
        Bundle bundle = new Bundle();
        bundle.putInt("widgetId", -1);
        bundle.putBoolean("horizontal_intercepted", flag);
        bundle.putString("provider", new ComponentName("cn.com.elvodor.omronplus.vivo",
                "cn.com.elvodor.omronplus.vivo.NewAppWidget").flattenToString());
        Method method = null;
        try {
            method = reflectMethod(getLauncherAppWidgetHostView(AlvaNexView.this).getClass(), "onCommandToLauncherExtra", int.class, Bundle.class);
            method.invoke(getLauncherAppWidgetHostView(AlvaNexView.this), 200, bundle);
        } catch (Exception e) {
            AppLog.errorWithThrowable(TAG, "releaseTouchEvent", e);
        }
    }

    /**
     * Static and holding only a WeakReference, so the binder stub does not keep the view alive.
     * Incoming AIDL calls run on binder threads, so each callback posts its work to the view's UI
     * thread and drops it if the view has been collected.
     */
    public static class WidgetAidlCallBack extends AidlCallBack.Stub {

        public WeakReference<AlvaNexView> viewRef;

        public WidgetAidlCallBack(AlvaNexView view) {
            this.viewRef = new WeakReference<>(view);
        }

        @Override
        public void onCancel() {
            AppLog.info(TAG, "mAidlCallBack updateAlvaNex");
            final AlvaNexView alvaNexView = viewRef.get();
            if (alvaNexView != null) {
                // A cancel callback reloads the list data with forced adapter notification.
                alvaNexView.post(() -> alvaNexView.updateList());
            }
        }

        @Override
        public void onDataChanged(final String name, final String msg, final int status) {
            AppLog.info(TAG, "mAidlCallBack updateView name:" + name + ", msg:" + msg + ", status:" + status);
            final AlvaNexView alvaNexView = viewRef.get();
            if (alvaNexView != null) {
                // The status event is wrapped in a task and posted, so that updateViews and its
                // view changes run on the UI thread.
                alvaNexView.post(new BondStatusTask(alvaNexView, name, msg, status));
            }
        }

        @Override
        public void onFinish() {
            AppLog.info(TAG, "mAidlCallBack jumpToPage PermissionActivity");
            final AlvaNexView alvaNexView = viewRef.get();
            if (alvaNexView != null) {
                // The finish callback posts a task that launches the permission activity.
                alvaNexView.post(new LaunchPermissionTask(alvaNexView));
            }
        }

        @Override
        public void onMessage(String a, String content) {
            AppLog.info(TAG, "mAidlCallBack newDataComing s:" + a + ", d:" + content);
            final AlvaNexView alvaNexView = viewRef.get();
            if (alvaNexView != null) {
                // Label and content are posted together as a new-data task for the banner.
                alvaNexView.post(new NewBloodDataTask(alvaNexView, a, content));
            }
        }

    }

    /**
     * Night mode is taken from a system setting where only the value 1 counts as on. A missing
     * setting reads as -2, and any exception is treated as day mode.
     */
    public boolean isNightMode() {
        try {
            int isNightModeInt = Settings.System.getInt(getContext().getContentResolver(),
                    "vivo_nightmode_used", -2);
            boolean isNightMode = isNightModeInt == 1;
            AppLog.info(TAG , "isNightMode isNightMode:" + isNightMode);
            return isNightMode;
        } catch (Exception e) {
            AppLog.error(TAG, "isNightMode Exception" + e.getMessage());
            return false;
        }
    }

}
