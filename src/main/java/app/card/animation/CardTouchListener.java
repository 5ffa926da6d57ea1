/*
 * Shrinks a touched view to 0.95 on ACTION_DOWN and grows it back to 1.0 on ACTION_UP or
 * ACTION_CANCEL, keeping its progress in a CardState shared with the animator listeners. The
 * zoom-in's ZoomScaleListener records each frame into state.scale, and the zoom-out starts from
 * that value. The pressed flag pairs each release with one press, so a repeated down or an
 * unmatched up is only logged. onTouch returns false on every path, so the event still reaches the
 * view's other handlers.
 */
package app.card.animation;

import android.animation.ValueAnimator;
import android.view.MotionEvent;
import android.view.View;

/**
 * 卡片触控监听器：按下时缩小卡片，松开或取消时恢复原始大小
 */
public class CardTouchListener implements View.OnTouchListener {

    public final CardState state;
    public CardTouchListener(CardState state) {
        this.state = state;
    }
    @Override
    public boolean onTouch(View view, MotionEvent motionEvent) {
        boolean intercepted = false;
        switch (motionEvent.getAction()) {
            case MotionEvent.ACTION_DOWN:
                if (state.pressed){
                    AppLog.info("CardAnimatorUtils", "ignore downAnim");
                }
                else{
                    if (view != null) {
                        // Cancelling first stops the old animator from writing scale, and its
                        // ClearZoomInListener nulls the field before the new animator is assigned.
                        if (state.zoomInAnimator != null) {
                            state.zoomInAnimator.cancel();
                        }

                        state.zoomInAnimator = ValueAnimator.ofFloat(1.0f, 0.95f);
                        state.zoomInAnimator.setDuration(200);
                        state.zoomInAnimator.setInterpolator(state.zoomInInterpolator);
                        state.zoomInAnimator.addUpdateListener(new ZoomScaleListener(state, view));
                        state.zoomInAnimator.addListener(new ClearZoomInListener(state));
                        state.zoomInAnimator.start();
                        // pressed is set only after an animation has started, so a down with a
                        // null view causes the following up to be ignored.
                        state.pressed = true;
                    } else {
                        AppLog.info("CardAnimatorUtils", "zoomIn view is null");
                    }

                }
                intercepted = false;
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (!state.pressed) {
                        AppLog.info("CardAnimatorUtils", "ignore upAnim");
                } else {
                    // Both animators are stopped so only the new zoom-out drives the view, and
                    // state.scale keeps the size reached when the finger lifted.
                    if (state.zoomInAnimator != null) {
                        state.zoomInAnimator.cancel();
                    }
                    if (state.zoomOutAnimator != null) {
                        state.zoomOutAnimator.cancel();
                    }

                    if (view != null) {
                        if (state.zoomOutAnimator != null) {
                            state.zoomOutAnimator.cancel();
                        }
                        // Example: a release at scale 0.97 gives (1 - 0.97) * 250 / 0.05 = 150 ms,
                        // and a release at 0.95 gives the full 250 ms.
                        state.zoomOutAnimator = ValueAnimator.ofFloat(state.scale,1.0f);
                        // 时长按剩余的缩放距离折算，完整的 0.95 -> 1.0 对应 250ms
                        state.zoomOutAnimator.setDuration((long) ((1 - state.scale) * 250f / (1.0f - 0.95f)));
                        state.zoomOutAnimator.setInterpolator(state.zoomOutInterpolator);
                        state.zoomOutAnimator.addUpdateListener(new ViewScaleListener(state,view));
                        state.zoomOutAnimator.addListener(new ClearZoomOutListener(state));
                        state.zoomOutAnimator.start();
                        state.pressed = false;
                    } else {
                        AppLog.info("CardAnimatorUtils", "zoomOut view is null");
                    }
                }
                intercepted = false;
                break;
        }
        return intercepted;
    }

}
