/*
 * Handles the member-list response for BleTestActivity. A member id of -1 means a member must be
 * chosen: the names go into a single-choice dialog, and MemberSelectListener stores the selection.
 * Any other id is saved as MEMBER_ID at once and shown in loginResultView.
 */
package app.jalvolio;

import android.app.AlertDialog;
import android.content.Context;
import android.widget.Toast;

import app.store.SharedPrefUtil;
import app.network.api.BaseSubscriber;

import cn.com.elvodor.omronplus.vivo.BleTestActivity;
import cn.com.elvodor.omronplus.vivo.model.MemberInfo;
import cn.com.elvodor.omronplus.vivo.model.MemberListInfo;

import java.util.List;

public class MemberListCallback2 extends BaseSubscriber {
    public final BleTestActivity activity;

    public MemberListCallback2(BleTestActivity activity, Context context) {
        super(context);
        this.activity = activity;
    }

    @Override
    public void handleData(Object data) {
        MemberListInfo memberListInfo = (MemberListInfo)data;
        if (memberListInfo.getMemberId() == -1){
        List<MemberInfo> members = memberListInfo.getMemberList();
        int size = members.size();
        // names is filled in list order, so a dialog index refers to the same member in both names
        // and members.
        final String[] names = new String[size];
        for (int i=0;i<size;i++){
            names[i] = members.get(i).getName();
        }
        if (size > 0){
            // The first entry is pre-checked, but nothing is stored until the user taps an item;
            // Cancel only closes the dialog.
            new AlertDialog.Builder(activity)
                    .setTitle("请选择使用者")
                    .setIcon(android.R.drawable.ic_dialog_info)
                    .setSingleChoiceItems(
                            names,
                            0,
                            new MemberSelectListener(activity, names, members))
                    .setNegativeButton("取消",null)
                    .show();
        }else {
            Toast.makeText(activity, "发生异常，MemberList为空！！", Toast.LENGTH_LONG).show();
        }
        } else {
            // For example, id 12 is stored as the string "12" under MEMBER_ID, the preference
            // BpDataManager checks before syncing.
            String memberId = memberListInfo.getMemberId()+"";
            SharedPrefUtil.put(activity, "MEMBER_ID", memberId);
            activity.loginResultView.setText(memberListInfo.getMemberId()+"");
        }
    }

    @Override
    public void retryRequest() {
        // Retries by calling BleTestActivity.fetchSyncData again with the same activity.
        BleTestActivity.fetchSyncData(activity);
    }

    @Override
    public void showError(String code, String message) {
        Toast.makeText(activity, message, Toast.LENGTH_SHORT).show();
    }
}
