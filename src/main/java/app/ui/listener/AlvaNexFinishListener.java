/*
 * Runs when the data sync started from the edit screen reports that it is done. It posts an
 * UpdateAlvaNex event on the default EventBus so that subscribers can refresh, then closes the
 * screen.
 */
package app.ui.listener;

import app.bond.UpdateAlvaNex;
import app.jalvolio.BpDataManager;
import cn.com.elvodor.omronplus.vivo.ui.activity.AlvaNexEditActivity;

public final class AlvaNexFinishListener implements BpDataManager.SyncDoneCallback {
    public final AlvaNexEditActivity activity;

    public AlvaNexFinishListener(AlvaNexEditActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onDone() {

        org.greenrobot.eventbus.EventBus.getDefault().post(new UpdateAlvaNex());


        activity.finish();
    }
}
