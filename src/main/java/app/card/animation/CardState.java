/*
 * Mutable state shared by CardTouchListener and its animator listeners: the running zoom-in and
 * zoom-out animators, whether the card is pressed, the last zoom-in scale, and both easing curves.
 */
package app.card.animation;

import android.animation.ValueAnimator;
import android.view.animation.PathInterpolator;

/**
 * 卡片触控监听需要的一些属性
 * - 按下时的插值器
 * - 松开时的插值器
 * - 是否点击过
 * - 当前缩放大小
 */
public class CardState {
    public ValueAnimator zoomInAnimator;
    public static CardState instance;
    public ValueAnimator zoomOutAnimator;
    public boolean pressed = false;
    public float scale;

    /**
     * 按下时的插值器
     */
    public PathInterpolator zoomInInterpolator = new PathInterpolator(0.25f, 0.45f, 0.3f, 1.0f);
    /**
     * 松开时的插值器
     */
    public PathInterpolator zoomOutInterpolator = new PathInterpolator(0.25f, 0.45f, 0.3f, 1.0f);


}
