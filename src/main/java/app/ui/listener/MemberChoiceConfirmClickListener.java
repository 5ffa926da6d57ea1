/*
 * Confirms the member picked on the member choice page. With no member selected it shows a toast
 * and the page stays open. Otherwise it adds the member's id and photo to the activity's launching
 * intent as MemberId and MemberImage, returns that intent with RESULT_OK, and posts a ConfigHandle
 * event with the id unless the page came from login. It then finishes.
 */
package app.ui.listener;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.Toast;

import app.bond.ConfigHandle;
import app.card.animation.AppLog;
import app.util.ObtarenUtils;
import cn.com.elvodor.omronplus.vivo.WidgetApplication;
import cn.com.elvodor.omronplus.vivo.ui.activity.MemberChoiceActivity;
import org.greenrobot.eventbus.EventBus;

public final class MemberChoiceConfirmClickListener implements View.OnClickListener {
    public final MemberChoiceActivity activity;

    public MemberChoiceConfirmClickListener(MemberChoiceActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onClick(View v) {
        MemberChoiceActivity memberChoiceActivity = this.activity;
        ObtarenUtils.trackEvent(WidgetApplication.instance, 
        "widgetoMemberChoice003","MemberChoiceActivity");

        if (memberChoiceActivity.selectedMember == null){
            Toast.makeText(memberChoiceActivity, "请选择一个成员", Toast.LENGTH_SHORT).show();
        }else {
            AppLog.error("dd",memberChoiceActivity.selectedIndex+"");

            String memberId = memberChoiceActivity.selectedMember.getId();
            String memberImage = memberChoiceActivity.selectedMember.getPhoto();
            //获取启动我的Intent
            Intent intent = memberChoiceActivity.getIntent();
            intent.putExtra("MemberId", memberId);
            intent.putExtra("MemberImage", memberImage);
            memberChoiceActivity.setResult(Activity.RESULT_OK, intent);
            //不是从登录页进入时才发送配置事件
            if (!memberChoiceActivity.fromLoginActivity) {
                EventBus.getDefault().post(new ConfigHandle(memberId));
            }
            // finish() comes after setResult, so the calling activity receives RESULT_OK together
            // with the two extras.
            memberChoiceActivity.finish();
        }
    }
}
