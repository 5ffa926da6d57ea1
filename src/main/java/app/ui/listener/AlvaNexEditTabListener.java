/*
 * Toggles the date picker panel of the edit screen, working as the counterpart of
 * AlvaNexEditFocusListener. After clearing focus from the number fields and hiding the keyboard,
 * it reads the height of llDate as the panel's state. A height of zero expands the panel,
 * collapses an open time panel and colours tvDate blue; any other height collapses llDate.
 */
package app.ui.listener;

import android.content.Context;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;

import app.card.animation.ViewAnimations;
import cn.com.elvodor.omronplus.vivo.R;
import cn.com.elvodor.omronplus.vivo.ui.activity.AlvaNexEditActivity;

public final class AlvaNexEditTabListener implements View.OnClickListener {
    public final AlvaNexEditActivity activity;

    public AlvaNexEditTabListener(AlvaNexEditActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onClick(View view) {
        activity.etDis.clearFocus();
        activity.etSys.clearFocus();
        activity.etHart.clearFocus();
        ((InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(activity.etSys.getWindowToken(), 0);
        TextView label;
        if (activity.llDate.getHeight() == 0) {
            // open the date picker and close the time picker
            ViewAnimations.expand(activity.llDate);
            if (activity.llTime.getHeight() > 0) {
                ViewAnimations.collapse(activity.llTime, null);
            }
            activity.tvDate.setTextColor(activity.getColor(R.color.blue_579CF8));
            label = activity.tvTime;
        } else {
            ViewAnimations.collapse(activity.llDate, null);
            label = activity.tvDate;
        }
        // This single colour call greys tvTime after expanding, because the time panel was just
        // closed, and greys tvDate after collapsing.
        label.setTextColor(activity.getColor(R.color.gray_A6A6A6));
    }
}
