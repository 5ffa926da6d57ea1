package app.ui.listener;

import android.app.Dialog;
import android.text.TextUtils;
import android.view.View;

import app.jalvolio.BpDataManager;

import cn.com.elvodor.omronplus.vivo.dao.BpDbData;
import cn.com.elvodor.omronplus.vivo.ui.activity.AlvaNexDetailActivity;

/**
 * Deletes one blood pressure record from the detail screen.
 */
public final class DeleteBpRecordClickListener implements View.OnClickListener {

    public final AlvaNexDetailActivity activity;
    public final BpDbData bpDbData;
    public final Dialog dialog;

    public DeleteBpRecordClickListener(AlvaNexDetailActivity activity, BpDbData bpDbData, Dialog dialog) {
        this.activity = activity;
        this.bpDbData = bpDbData;
        this.dialog = dialog;
    }

    @Override
    public final void onClick(View v) {
        AlvaNexDetailActivity alvaNexDetailActivity = activity;
        BpDbData record = bpDbData;
        Dialog dialog2 = dialog;
        // A record the server never had is removed here; one with a server id is flagged as
        // deleted by server id and member id, then the sync pushes the change.
        if (TextUtils.isEmpty(record.getServerId())) {
            record.delete();
        } else {
            BpDbData.markAsDeleted(record.getServerId(), record.getMemberId());
        }
        // Once the sync is done DataRefreshCallback runs.
        BpDataManager.syncAll(alvaNexDetailActivity, DataRefreshCallback.INSTANCE);
        // The dialog closes without waiting for the sync.
        dialog2.cancel();
    }
}
