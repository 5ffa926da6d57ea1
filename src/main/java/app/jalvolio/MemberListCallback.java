/*
 * Handles the member-list reply and branches on the list's size. With more than one member it
 * opens MemberChoiceActivity for a result. With exactly one member that member is chosen
 * automatically. With none it shows an error toast and dismisses progress. In the single-member
 * case the id is stored under MEMBER_ID and the photo goes to setMemberImage; then memberBinding,
 * uploadDeviceInfo and bindBpDevice run in that order. retryRequest repeats fetchMembers, and
 * errors toast only the message and then dismiss progress.
 */
package app.jalvolio;

import android.app.Activity;
import android.app.ActivityOptions;
import android.content.Context;
import android.content.Intent;
import android.widget.Toast;

import app.util.ObtarenUtils;
import app.store.SharedPrefUtil;
import app.network.api.BaseSubscriber;
import app.card.animation.AppLog;

import cn.com.elvodor.omronplus.vivo.model.MemberInfo;
import cn.com.elvodor.omronplus.vivo.model.MemberListInfo;
import cn.com.elvodor.omronplus.vivo.ui.activity.MemberChoiceActivity;

import text.StringUtils;

import java.util.ArrayList;

public class MemberListCallback extends BaseSubscriber<MemberListInfo> {
    public final Activity activity;
    public final VivoLoginManager loginManager;

    public MemberListCallback(VivoLoginManager vivoLoginManager, Context context, Activity activity) {
        super(context);
        this.loginManager = vivoLoginManager;
        this.activity = activity;
    }

    @Override
    public void retryRequest() {
        VivoLoginManager.fetchMembers(this.loginManager, this.activity);
    }

    @Override
    public void showError(String errorCode, String msg) {
        Toast.makeText(this.activity, msg, Toast.LENGTH_SHORT).show();
        this.loginManager.dismissProgress();
    }

    @Override
    public void handleData(MemberListInfo memberListInfo) {
        // The cast needs getMemberList to return an ArrayList at runtime, because
        // putParcelableArrayListExtra accepts only an ArrayList. The list must also be non-null,
        // since size() is called on it right away.
        ArrayList<MemberInfo> memberList = (ArrayList<MemberInfo>) memberListInfo.getMemberList();
        if (memberList.size() > 1) {
            Intent intent = new Intent(this.activity, MemberChoiceActivity.class);
            intent.putParcelableArrayListExtra("MemberInfoList", memberList);
            // Passing 0 for both animation resources gives no enter or exit animation, and display
            // 0 is the device's default display.
            ActivityOptions makeCustomAnimation = ActivityOptions.makeCustomAnimation(this.activity, 0, 0);
            makeCustomAnimation.setLaunchDisplayId(0);
            intent.putExtra("isFromLoginActivity", true);
            // The choice comes back through this activity's onActivityResult under request code 1,
            // so nothing more happens in this callback for the multi-member case.
            this.activity.startActivityForResult(intent, 1, makeCustomAnimation.toBundle());
        } else if (memberList.size() == 1) {
            AppLog.error("VivoLoginManager", StringUtils.newBuilder("getMerbers single:").append(memberListInfo.getMemberId()).toString());
            String id = memberList.get(0).getId();
            String photo = memberList.get(0).getPhoto();
            SharedPrefUtil.put(this.activity, "MEMBER_ID", id);
            ObtarenUtils.setMemberImage(photo, this.activity);
            this.loginManager.memberBinding(this.activity, id);
            this.loginManager.uploadDeviceInfo(this.activity);
            this.loginManager.bindBpDevice(this.activity);
        } else {
            AppLog.error("VivoLoginManager", "login onError:no merber!!");
            Toast.makeText(this.activity, "login onError:no merber!!", Toast.LENGTH_SHORT).show();
            this.loginManager.dismissProgress();
        }
    }
}
