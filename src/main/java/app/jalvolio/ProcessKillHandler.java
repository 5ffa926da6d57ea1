package app.jalvolio;

import android.os.Handler;
import android.os.Message;

import cn.com.elvodor.omronplus.vivo.WidgetApplication;

/**
 * Kills the app's own process only when WidgetState status is 3. Otherwise the message has no effect.
 */
public final class ProcessKillHandler implements Handler.Callback {
    public static final ProcessKillHandler INSTANCE = new ProcessKillHandler();
    @Override
    public final boolean handleMessage(Message message) {
        WidgetApplication application = WidgetApplication.instance;
        boolean shouldKill = false;
        if (WidgetState.WidgetStateHolder.instance.status == 3) { shouldKill = true; }
        if (shouldKill) {
            android.os.Process.killProcess(android.os.Process.myPid());
        }
        // False lets the Handler's own handleMessage run too.
        return false;
    }
}
