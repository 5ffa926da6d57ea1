package app.jalvolio;

import events.bus.EventDispatcher;
import app.bond.BondEvent;
import state.AppState;

public final class SyncTimeoutTask implements Runnable {
    public static final SyncTimeoutTask INSTANCE = new SyncTimeoutTask();
    @Override
    public final void run() {
        // Status -3 matches the code carried by the posted BondEvent.
        AppState.instance.status = -3;
        EventDispatcher.getDefault().post(new BondEvent(null, "同步超时", -3));
    }
}
