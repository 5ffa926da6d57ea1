/*
 * Builds the list page's more menu anew on each click of the more icon. It logs an event, inflates
 * popuplayout_more into a focusable popup shown 126 dp left of the icon, and attaches listeners to
 * the edit, share, more-services and account entries. Each listener gets the popup so it can close
 * it. The share entry's enabled state follows the activity's isLoading flag at that moment. The
 * account entry's label and action depend on the OAuth login state read at the same time.
 */
package app.ui.listener;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;

import app.jalvolio.OauthManager;
import app.util.ObtarenUtils;
import cn.com.elvodor.omronplus.vivo.R;
import cn.com.elvodor.omronplus.vivo.ui.activity.AlvaNexListActivity;

public final class AlvaNexListMoreClickListener implements View.OnClickListener {
    public final AlvaNexListActivity activity;
    /*
    * 更多
    * */
    public final ImageView anchorView;

    public AlvaNexListMoreClickListener(AlvaNexListActivity alvaNexListActivity, ImageView more) {
        this.activity = alvaNexListActivity;
        this.anchorView = more;
    }

    @Override
    public final void onClick(View v) {
        // The local variable and the activity field refer to the same object; the body below uses
        // both.
        AlvaNexListActivity alvaNexListActivity = this.activity;
        ImageView more = this.anchorView;
        ObtarenUtils.trackEvent(alvaNexListActivity.getApplicationContext(), 
        "widgetDetailsPageClick005","AlvaNexListActivity");
        // 加载弹窗布局
        View popupLayout = LayoutInflater.from(activity).inflate(R.layout.popuplayout_more, null);
        //创建一个PopupWindow
        PopupWindow popupWindow = new PopupWindow(popupLayout, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);

        //设置动画
        popupWindow.setAnimationStyle(R.style.popWindowAnim);


        //showAsDropDown()以指定的锚点View的左下角为基准显示候选菜单项。
        popupWindow.showAsDropDown(more, -ObtarenUtils.dpToPx(activity, 126), 0);

        //布局中的视图
        View tvAdd = popupLayout.findViewById(R.id.tv_add);
        //设置监听
        tvAdd.setOnClickListener(new AlvaNexListEditClick(alvaNexListActivity,popupWindow));

        //布局中的文本视图
        View share = popupLayout.findViewById(R.id.tv_share);
        // Sharing is disabled while a sync is running; AlvaNexListRefreshListener clears loading.
        // The state is read only when the popup opens, so an open menu does not update.
        if (activity.isLoading) {
            share.setEnabled(false);
        }else {
            share.setEnabled(true);
        }
        //设置监听
        share.setOnClickListener(new AlvaNexListShareClick(alvaNexListActivity,popupWindow));

        popupLayout.findViewById(R.id.tv_more_service).setOnClickListener(new AlvaNexListAppOpenListener(alvaNexListActivity,popupWindow));

        // The label is set in code on every opening, so the text in the layout is always replaced.
        TextView tvAcountManage = popupLayout.findViewById(R.id.tv_account_manage);
        //判断用户登录状况
        boolean isOMRONLogin = OauthManager.getInstance(activity).getLoginState(activity) == 1;
        activity.isVivoLogin = isOMRONLogin;
        // A state of 1 shows account management. Any other value turns the entry into "退出登录",
        // handled by AlvaNexListDeleteClick.
        if (isOMRONLogin){
            tvAcountManage.setText("帐号管理");
            tvAcountManage.setOnClickListener(new AlvaNexListAccountClickListener(alvaNexListActivity,popupWindow));

        }else {
            tvAcountManage.setText("退出登录");
            tvAcountManage.setOnClickListener(new AlvaNexListDeleteClick(alvaNexListActivity,popupWindow));
        }

    }


}
