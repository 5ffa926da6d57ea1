/*
 * Singleton Runnable that sets the shared WidgetState status to -2 and posts a BondEvent with code
 * -2 and a timeout message.
 */
package app.jalvolio;

import org.greenrobot.eventbus.EventBus;
import app.bond.BondEvent;

public final class BindTimeoutTask implements Runnable {
    public static final BindTimeoutTask INSTANCE = new BindTimeoutTask();
    @Override
    public final void run() {
        WidgetState.WidgetStateHolder.instance.status = -2;
        EventBus.getDefault().post(new BondEvent(null, "绑定超时", -2));
    }
}
