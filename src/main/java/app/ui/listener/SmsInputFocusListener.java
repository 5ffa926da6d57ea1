/*
 * Clears the text of an EditText in SmsInputActivity when it gains focus, then asks the activity's
 * InputMethodManager to show the soft keyboard for it. Losing focus and views that are not
 * EditText are ignored.
 */
package app.ui.listener;

import android.view.View;
import android.widget.EditText;

import app.card.animation.AppLog;
import cn.com.elvodor.omronplus.vivo.ui.activity.SmsInputActivity;

public final class SmsInputFocusListener implements View.OnFocusChangeListener {
    public final SmsInputActivity activity;

    public SmsInputFocusListener(SmsInputActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onFocusChange(View view, boolean hasFocus) {
        if (hasFocus && view instanceof EditText) {
            AppLog.info("SmsInputActivity", "onFocusChange hasFocus v:" + view);
            ((EditText) view).setText("");
            activity.inputMethodManager.showSoftInput(view, 0);
        }
    }
}
