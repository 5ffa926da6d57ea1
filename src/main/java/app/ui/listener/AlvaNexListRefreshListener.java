package app.ui.listener;

import android.view.View;

import app.bond.UpdateAlvaNex;
import app.jalvolio.BpDataManager;
import cn.com.elvodor.omronplus.vivo.ui.activity.AlvaNexListActivity;
import org.greenrobot.eventbus.EventBus;

/**
 * Runs when the sync finishes. It posts UpdateAlvaNex for the current selectedPosition, then shows
 * the list and hides the loading view.
 */
public final class AlvaNexListRefreshListener implements BpDataManager.SyncDoneCallback {
    public final AlvaNexListActivity activity;

    public AlvaNexListRefreshListener(AlvaNexListActivity alvaNexListActivity) {
        this.activity = alvaNexListActivity;
    }

    @Override
    public final void onDone() {
        AlvaNexListActivity alvaNexListActivity = this.activity;
        EventBus.getDefault().post(new UpdateAlvaNex(alvaNexListActivity.selectedPosition));
        alvaNexListActivity.nestedView.setVisibility(View.VISIBLE);
        alvaNexListActivity.recyclerView.setVisibility(View.VISIBLE);
        alvaNexListActivity.loadingView.setVisibility(View.GONE);
        // Clearing loading re-enables the share entry the next time the more menu opens.
        alvaNexListActivity.isLoading = false;
    }
}
