/*
 * Singleton Runnable that sets the shared WidgetState status to -1 and posts a BondEvent with code
 * -1 and a timeout message.
 */
package app.jalvolio;

import org.greenrobot.eventbus.EventBus;
import app.bond.BondEvent;

public final class SearchTimeoutTask implements Runnable {
    public static final SearchTimeoutTask INSTANCE = new SearchTimeoutTask();
    @Override
    public final void run() {
        WidgetState.WidgetStateHolder.instance.status = -1;
        EventBus.getDefault().post(new BondEvent(null, "搜索超时", -1));
    }
}
