/*
 * Shows the soft keyboard for the first code box, codeInput1, through the activity's
 * InputMethodManager whenever it runs.
 */
package app.ui.listener;

import cn.com.elvodor.omronplus.vivo.ui.activity.SmsInputActivity;

public final class SmsInputKeyboardRunnable implements Runnable {
    public final SmsInputActivity activity;

    public SmsInputKeyboardRunnable(SmsInputActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        activity.inputMethodManager.showSoftInput(activity.codeInput1, 0);
    }
}
