/*
 * Clears CardState.zoomOutAnimator when the zoom-out ends or is cancelled, so CardTouchListener
 * finds null once no zoom-out is running; start and repeat events are ignored.
 */
package app.card.animation;

import android.animation.Animator;

public class ClearZoomOutListener implements Animator.AnimatorListener {

    public final CardState state;
    public ClearZoomOutListener(CardState state) {
        this.state = state;
    }

    @Override
    public void onAnimationStart(Animator animation) {

    }

    @Override
    public void onAnimationEnd(Animator animation) {

        state.zoomOutAnimator = null;
    }

    @Override
    public void onAnimationCancel(Animator animation) {
        state.zoomOutAnimator = null;
    }

    @Override
    public void onAnimationRepeat(Animator animation) {

    }
}
