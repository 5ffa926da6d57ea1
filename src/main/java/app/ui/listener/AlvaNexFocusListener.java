/*
 * Handles focus changes on the edit screen's inputs. On any change it folds away the time and date
 * panels if they are open, and it greys out both labels.
 */
package app.ui.listener;

import android.view.View;

import app.card.animation.ViewAnimations;
import cn.com.elvodor.omronplus.vivo.R;
import cn.com.elvodor.omronplus.vivo.ui.activity.AlvaNexEditActivity;

public final class AlvaNexFocusListener implements View.OnFocusChangeListener {
    public final AlvaNexEditActivity activity;

    public AlvaNexFocusListener(AlvaNexEditActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onFocusChange(View v, boolean hasFocus) {
        // A height above zero is taken to mean the panel is open. hasFocus is never checked, so
        // losing focus has the same effect as gaining it.
        if (activity.llTime.getHeight() > 0) {
            ViewAnimations.collapse(activity.llTime, null);
        }
        if (activity.llDate.getHeight() > 0) {
            ViewAnimations.collapse(activity.llDate, null);
        }

        activity.tvDate.setTextColor(activity.getColor(R.color.gray_A6A6A6));
        activity.tvTime.setTextColor(activity.getColor(R.color.gray_A6A6A6));
    }
}
