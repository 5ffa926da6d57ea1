package cn.com.elvodor.omronplus.vivo.view;

import android.animation.Animator;
import android.view.View;

/**
 * Ends the banner fade-out from message 2: both views become GONE whether the animation ends or is
 * cancelled. Assumes the connected page has set rl_alvanex and tv_new.
 */
public class AlvaNexViewAnimListener implements Animator.AnimatorListener{
    public final AlvaNexView alvaNexView;

    public AlvaNexViewAnimListener(AlvaNexView view) {
        alvaNexView = view;
    }

    @Override
    public void onAnimationStart(Animator animator) {

    }

    @Override
    public void onAnimationEnd(Animator animator) {
        alvaNexView.rl_alvanex.setVisibility(View.GONE);
        alvaNexView.tv_new.setVisibility(View.GONE);
    }

    @Override
    public void onAnimationCancel(Animator animator) {
        alvaNexView.rl_alvanex.setVisibility(View.GONE);
        alvaNexView.tv_new.setVisibility(View.GONE);
    }

    @Override
    public void onAnimationRepeat(Animator animator) {

    }
}
