/*
 * Singleton Runnable that sets the shared WidgetState status to -3 and posts a BondEvent with code
 * -3 and a timeout message.
 */
package app.jalvolio;

import org.greenrobot.eventbus.EventBus;
import app.bond.BondEvent;

public final class SyncTimeoutTask implements Runnable {
    public static final SyncTimeoutTask INSTANCE = new SyncTimeoutTask();
    @Override
    public final void run() {
        WidgetState.WidgetStateHolder.instance.status = -3;
        EventBus.getDefault().post(new BondEvent(null, "同步超时", -3));
    }
}
