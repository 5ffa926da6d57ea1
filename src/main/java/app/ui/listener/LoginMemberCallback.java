/*
 * Network callback for the member-list request during login; the next step depends on how many
 * members come back. With several members it hands the list to a member-choice screen and waits
 * for a result. With exactly one it stores that member and carries on the login chain on the
 * activity. With none it stops and reports. Errors hide the progress indicator and toast the
 * server message, and a retry reloads the device list.
 */
package app.ui.listener;

import android.content.Context;
import android.content.Intent;
import android.widget.Toast;

import app.card.animation.AppLog;
import app.network.api.BaseSubscriber;
import app.store.SharedPrefUtil;
import app.util.ObtarenUtils;

import cn.com.elvodor.omronplus.vivo.model.MemberInfo;
import cn.com.elvodor.omronplus.vivo.model.MemberListInfo;
import cn.com.elvodor.omronplus.vivo.ui.activity.MemberChoiceActivity;
import cn.com.elvodor.omronplus.vivo.ui.activity.OMRONLoginActivity;

import java.util.ArrayList;

public class LoginMemberCallback extends BaseSubscriber<MemberListInfo> {
    public final OMRONLoginActivity activity;

    public LoginMemberCallback(OMRONLoginActivity activity, Context context) {
        super(context);
        this.activity = activity;
    }

    @Override
    public void showError(String code, String errorMsg) {
        activity.dismissProgress();
        Toast.makeText(activity, errorMsg, Toast.LENGTH_SHORT).show();
    }

    @Override
    public void handleData(MemberListInfo memberListInfo) {
        ArrayList<MemberInfo> memberInfoLi = (ArrayList<MemberInfo>) memberListInfo.getMemberList();
        if (memberInfoLi.size() > 1) {
            activity.dismissProgress();
            Intent intent = new Intent(activity, MemberChoiceActivity.class);
            intent.putParcelableArrayListExtra("MemberInfoList", memberInfoLi);
            intent.putExtra("isFromLoginActivity", true);
            // Progress is dismissed before leaving for the choice screen, and request code 1 tags
            // the result that comes back.
            activity.startActivityForResult(intent, 1);
        } else if (memberInfoLi.size() == 1) {
            String memberId1 = memberInfoLi.get(0).getId();
            String photo = memberInfoLi.get(0).getPhoto();
            // MEMBER_ID is stored before the sync, device upload and binding calls. Unlike the
            // other two branches, this one leaves the progress indicator showing.
            SharedPrefUtil.put(activity, "MEMBER_ID", memberId1);
            ObtarenUtils.setMemberImage(photo, activity);
            activity.syncMemberInfo(memberId1);
            activity.uploadDeviceInfo();
            activity.bindBpDevice();
        } else {
            activity.dismissProgress();
            AppLog.error("OMRONLoginActivity", "login onError:no merber!!");
            Toast.makeText(activity, "login onError:no merber!!", Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void retryRequest() {
        OMRONLoginActivity.loadDeviceList(activity);
    }
}
