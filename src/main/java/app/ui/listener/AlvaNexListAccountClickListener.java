/*
 * Handles the account-management entry of the list page's more menu. It logs a click event, closes
 * the popup holding the entry, then opens AccountManagerActivity from the list activity.
 */
package app.ui.listener;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.PopupWindow;

import app.util.ObtarenUtils;
import cn.com.elvodor.omronplus.vivo.ui.activity.AccountManagerActivity;
import cn.com.elvodor.omronplus.vivo.ui.activity.AlvaNexListActivity;

public final class AlvaNexListAccountClickListener implements View.OnClickListener {
    public final AlvaNexListActivity activity;
    /**
     * The popup built by AlvaNexListMoreClickListener, which passes it in here. It is dismissed
     * before navigating so it is not left showing over the list.
     */
    public final PopupWindow popupWindow;

    public AlvaNexListAccountClickListener(AlvaNexListActivity alvaNexListActivity, PopupWindow popupWindow) {
        this.activity = alvaNexListActivity;
        this.popupWindow = popupWindow;
    }

    @Override
    public final void onClick(View v) {
        Activity activity = this.activity;
        PopupWindow popupWindow = this.popupWindow;
        ObtarenUtils.trackEvent(activity.getApplicationContext(), 
        "widgetDetailsPageClick010","AlvaNexListActivity");

        //关闭弹窗后跳转帐号管理
        popupWindow.dismiss();
        activity.startActivity(new Intent(activity,AccountManagerActivity.class));
    }
}
