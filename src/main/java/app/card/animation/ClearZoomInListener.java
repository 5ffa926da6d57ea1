/*
 * Clears CardState.zoomInAnimator when the zoom-in ends or is cancelled, so CardTouchListener
 * finds null once no zoom-in is running; start and repeat events are ignored.
 */
package app.card.animation;

import android.animation.Animator;

public class ClearZoomInListener implements Animator.AnimatorListener {
    public final CardState state;
    public ClearZoomInListener(CardState state) {
        this.state = state;
    }

    @Override
    public void onAnimationStart(Animator animation) {

    }

    @Override
    public void onAnimationEnd(Animator animation) {
        state.zoomInAnimator = null;
    }

    @Override
    public void onAnimationCancel(Animator animation) {
        state.zoomInAnimator = null;
    }

    @Override
    public void onAnimationRepeat(Animator animation) {

    }
}
