/*
 * Click handler for the member-choice dialog built by MemberListCallback2: the tapped index picks
 * the member, whose id is saved under MEMBER_ID and shown in the activity.
 */
package app.jalvolio;

import android.content.DialogInterface;
import android.widget.Toast;

import app.store.SharedPrefUtil;

import cn.com.elvodor.omronplus.vivo.BleTestActivity;
import cn.com.elvodor.omronplus.vivo.model.MemberInfo;

import java.util.List;

public class MemberSelectListener implements DialogInterface.OnClickListener {

    public final BleTestActivity activity;
    public final String[] names;
    /**
     * Raw List holding MemberInfo items in the same order as names; onClick casts each entry it
     * reads.
     */
    public final List members;

    public MemberSelectListener (BleTestActivity activity, String[] names, List members){
        this.activity = activity;
        this.names = names;
        this.members = members;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
        Toast.makeText(activity, "已选择" + names[which], Toast.LENGTH_LONG).show();
        String memberId = ((MemberInfo)members.get(which)).getId();
        SharedPrefUtil.put(activity, "MEMBER_ID", memberId);
        activity.loginResultView.setText(((MemberInfo)members.get(which)).getId());
    }
}
