/*
 * Update listener for the zoom-in that applies each animated value to both scale axes and stores
 * it in owner.scale, where CardTouchListener reads it to start the zoom-out.
 */
package app.card.animation;

import android.animation.ValueAnimator;
import android.view.View;

public class ZoomScaleListener implements ValueAnimator.AnimatorUpdateListener {

    public final CardState owner;
    public final View view;

    public ZoomScaleListener(CardState owner, View view) {
        this.owner = owner;
        this.view = view;
    }

    @Override
    public void onAnimationUpdate(ValueAnimator animation) {
        float value = (float) animation.getAnimatedValue();
        view.setScaleX(value);
        view.setScaleY(value);
        owner.scale = value;
    }
}
