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
        if (activity.timeContainer.getHeight() > 0) {
            ViewAnimations.collapse(activity.timeContainer, null);
        }
        if (activity.dateContainer.getHeight() > 0) {
            ViewAnimations.collapse(activity.dateContainer, null);
        }

        activity.dateText.setTextColor(activity.getColor(R.color.gray_A6A6A6));
        activity.timeText.setTextColor(activity.getColor(R.color.gray_A6A6A6));
    }
}
