/*
 * Applies the fixed system UI visibility value 5126 to the decor view of FastBindActivity each
 * time it runs. It keeps no state, so the same instance can be run repeatedly.
 */
package app.ui.listener;

import cn.com.elvodor.omronplus.vivo.ui.activity.FastBindActivity;

public final class FastBindFullscreenRunnable implements Runnable {
    public final FastBindActivity activity;

    public FastBindFullscreenRunnable(FastBindActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        // immersive sticky fullscreen with the navigation bar hidden
        activity.getWindow().getDecorView().setSystemUiVisibility(5126);
    }
}
