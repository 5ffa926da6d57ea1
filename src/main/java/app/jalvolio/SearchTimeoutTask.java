package app.jalvolio;

import events.bus.EventDispatcher;
import app.bond.BondEvent;
import state.AppState;

public final class SearchTimeoutTask implements Runnable {
    public static final SearchTimeoutTask INSTANCE = new SearchTimeoutTask();
    @Override
    public final void run() {
        // Status -1 matches the code carried by the posted BondEvent.
        AppState.instance.status = -1;
        EventDispatcher.getDefault().post(new BondEvent(null, "搜索超时", -1));
    }
}
