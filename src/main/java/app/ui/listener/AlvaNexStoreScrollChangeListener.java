/*
 * Shows the store activity's device-id view once its scrolling view has moved down from the top,
 * and hides it again at the top. The check reads the view's own getScrollY on each change rather
 * than the callback arguments.
 */
package app.ui.listener;

import android.view.View;

import app.card.animation.AppLog;
import cn.com.elvodor.omronplus.vivo.ui.activity.AlvaNexStoreActivity;

public class AlvaNexStoreScrollChangeListener implements View.OnScrollChangeListener {
    public final AlvaNexStoreActivity storeActivity;

    public AlvaNexStoreScrollChangeListener(AlvaNexStoreActivity alvaNexStoreActivity) {
        this.storeActivity = alvaNexStoreActivity;
    }

    @Override
    public void onScrollChange(View v, int scrollX, int scrollY, int oldScrollX, int oldScrollY) {
        AppLog.info("LINGXIAOMIGN", "v:" + v.getY());
        if (v.getScrollY() > 0) {
            storeActivity.devIdView.setVisibility(View.VISIBLE);
        } else {
            storeActivity.devIdView.setVisibility(View.GONE);
        }

    }
}
