/*
 * Holds no state, so the one INSTANCE can be shared. The record-delete click handler shares it
 * when it calls BpDataManager.syncAll.
 */
package app.ui.listener;

import app.bond.UpdateAlvaNex;
import app.jalvolio.BpDataManager;

public final class DataRefreshCallback implements BpDataManager.SyncDoneCallback {

    public static final DataRefreshCallback INSTANCE = new DataRefreshCallback();

    @Override
    public final void onDone() {
        // Posts a new UpdateAlvaNex once every sync completes.
        org.greenrobot.eventbus.EventBus.getDefault().post(new UpdateAlvaNex());
    }
}
