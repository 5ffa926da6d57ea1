package app.ui.listener;

import app.jalvolio.BpDataManager;
import app.bond.UpdateAlvaNex;
import cn.com.elvodor.omronplus.vivo.ui.activity.AlvaNexEditActivity;
import org.greenrobot.eventbus.EventBus;

/**
 * After sync, posts UpdateAlvaNex on the default EventBus so subscribers can refresh, then finishes
 * the edit activity.
 */
public final class AlvaNexEditDialogCallback implements BpDataManager.SyncDoneCallback {

    public final AlvaNexEditActivity activity;


    public AlvaNexEditDialogCallback(AlvaNexEditActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onDone() {
        EventBus.getDefault().post(new UpdateAlvaNex());
        activity.finish();
    }
}
