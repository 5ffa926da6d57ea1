/*
 * Scrolls the dialog's list to the activity's selectedPosition on the first global layout pass,
 * when the list has been laid out.
 */
package app.ui.listener;

import android.view.ViewTreeObserver;

import cn.com.elvodor.omronplus.vivo.ui.activity.AlvaNexDialogActivity;

public class AlvaNexDialogLayoutListener implements ViewTreeObserver.OnGlobalLayoutListener {

    public final AlvaNexDialogActivity activity;

    /**
     * Set after that first scroll, so later layout passes, which can fire many times, do not pull
     * the list back to the selected item.
     */
    public boolean scrollDone;

    public AlvaNexDialogLayoutListener(AlvaNexDialogActivity alvaNexDialogActivity) {
        this.activity = alvaNexDialogActivity;
        this.scrollDone = false;
    }

    @Override
    public void onGlobalLayout() {
        if (!this.scrollDone) {
            //初始化滑动位置
            activity.recyclerView.scrollToTarget(activity.selectedPosition);
            this.scrollDone = true;
        }
    }
}
