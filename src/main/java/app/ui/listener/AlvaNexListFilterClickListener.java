/*
 * Opens the list page's filter popup below the filter icon. A click logs an event, inflates
 * popuplayout_filter into a wrap-content PopupWindow created as focusable (the final true), and
 * shows it with the popWindowAnim style. It then attaches listeners to the two entries, each given
 * the popup.
 */
package app.ui.listener;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.PopupWindow;

import app.util.ObtarenUtils;
import cn.com.elvodor.omronplus.vivo.R;
import cn.com.elvodor.omronplus.vivo.ui.activity.AlvaNexListActivity;

public final class AlvaNexListFilterClickListener implements View.OnClickListener {
    public final AlvaNexListActivity activity;
    /*
    * 筛选
    * */
    public final ImageView anchorView;

    public AlvaNexListFilterClickListener(AlvaNexListActivity alvaNexListActivity, ImageView filter) {
        this.activity = alvaNexListActivity;
        this.anchorView = filter;
    }

    @Override
    public final void onClick(View v) {
        // Each click inflates and shows a new popup instance. Nothing here keeps it after onClick
        // returns; only the entry listeners hold a reference to it.
        AlvaNexListActivity alvaNexListActivity = this.activity;
        // The filter icon is the dropdown anchor. The negative x offset moves the popup left by
        // the pixel amount ObtarenUtils.dpToPx returns for 126.
        ImageView filter = this.anchorView;
        //统计事件
        ObtarenUtils.trackEvent(alvaNexListActivity.getApplicationContext(), 
        "widgetDetailsPageClick002","AlvaNexListActivity");
        // 加载筛选弹窗布局
        View popupWindowView  = LayoutInflater.from(alvaNexListActivity).inflate(R.layout.popuplayout_filter, null);
        //创建一个PopupWindow
        PopupWindow popupWindow = new PopupWindow(popupWindowView , ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);

        //设置动画
        popupWindow.setAnimationStyle(R.style.popWindowAnim);


        //showAsDropDown()以指定的锚点View的左下角为基准显示候选菜单项。
        popupWindow.showAsDropDown(filter, -ObtarenUtils.dpToPx(alvaNexListActivity, 126), 0);
        // Only the "all" entry goes through AlvaNexListPopupConfirmClick. The "warn" entry gets
        // PopupDismissClickListener. Both receive this popup so they can close it.
        popupWindowView.findViewById(R.id.tv_all).setOnClickListener(new AlvaNexListPopupConfirmClick(alvaNexListActivity,popupWindow));
        popupWindowView.findViewById(R.id.tv_warn).setOnClickListener(new PopupDismissClickListener(alvaNexListActivity,popupWindow));
    }
}
