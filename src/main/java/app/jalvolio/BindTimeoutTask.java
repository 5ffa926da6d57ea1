package app.jalvolio;

import events.bus.EventDispatcher;
import app.bond.BondEvent;
import state.AppState;

public final class BindTimeoutTask implements Runnable {
    public static final BindTimeoutTask INSTANCE = new BindTimeoutTask();
    @Override
    public final void run() {
        AppState.instance.status = -2;
        EventDispatcher.getDefault().post(new BondEvent(null, "绑定超时", -2));
    }
}
