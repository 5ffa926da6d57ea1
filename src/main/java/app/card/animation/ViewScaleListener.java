/*
 * Update listener for the zoom-out that copies each animated value to the view's X and Y scale.
 * Unlike ZoomScaleListener, it does not write CardState.scale.
 */
package app.card.animation;

import android.animation.ValueAnimator;
import android.view.View;

public class ViewScaleListener implements ValueAnimator.AnimatorUpdateListener {

    public final View view;
    public ViewScaleListener(CardState state, View view) {
        this.view = view;
    }

    @Override
    public void onAnimationUpdate(ValueAnimator animation) {
        // 获取当前值
        float value = (float) animation.getAnimatedValue();

        // 应用缩放
        view.setScaleX(value);
        view.setScaleY(value);
    }
}
