/*
 * Static helpers that run one-shot view animations: alpha fades, height collapse and expand
 * between 0 and 214 dp, scale-and-fade pop-in and pop-out, and tab label colour changes. Every
 * timed animation uses the shared interpolator and lasts 450 ms, except the 250 ms fade in popOut.
 * collapse and popOut report through AnimationCallback on both end and cancel. No state is kept
 * between calls, so two animations started on the same view both write the same property.
 */
package app.card.animation;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.PathInterpolator;
import android.widget.TextView;

import app.util.ObtarenUtils;

import cn.com.elvodor.omronplus.vivo.R;

/**
 * 负责视图动画的工具类
 */
public class ViewAnimations {



    /**
     * 插值器 [控制动画的起始，结束，平滑过渡]
     */
    public static PathInterpolator interpolator = new PathInterpolator(0.22f,0.01f,0.2f,1.0f);

    /**
     * 淡入
     */
    public static void fadeIn(View view){
        // The fade starts from 0.3 rather than 0, and fadeOut stops at 0.3, so these fades never
        // hide the view completely.
        ObjectAnimator alpha = ObjectAnimator.ofFloat(view, "alpha", 0.3f, 1.0f);
        alpha.setDuration(450);
        alpha.setInterpolator(interpolator);
        alpha.start();
    }

    /**
     * 执行淡出
     * @param view 执行动画的视图
     */
    public static void fadeOut(View view){
        ObjectAnimator alpha = ObjectAnimator.ofFloat(view, "alpha", 1.0f,0.3f);
        alpha.setDuration(450);
        alpha.setInterpolator(interpolator);
        alpha.start();
    }

    /**
     * 回调，用于控制动画结束之后的函数操作
     */
    public interface AnimationCallback{
        /**
         * Implemented by callers of collapse and popOut to run work after the view has finished
         * hiding.
         */
        public void onFinished();
    }


    /**
     * 收缩动画
     */
    public static void collapse(final View view, final AnimationCallback callback){
        //进行调整高度设置
        ValueAnimator animator = ValueAnimator.ofFloat(ObtarenUtils.dpToPx(view.getContext(), 214),0);
        // The start is the fixed 214 dp converted to pixels, not the view's current height, so a
        // shorter view jumps to that height on the first frame.
        animator.setDuration(450);
        animator.setInterpolator(interpolator);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                float value = (float) animation.getAnimatedValue();
                // The same params object is changed and then passed back, because setLayoutParams
                // is what makes the view lay out again; setting params.height alone would not
                // resize it. Each frame's float is truncated, so 123.9 px sets a height of 123.
                ViewGroup.LayoutParams params = view.getLayoutParams();
                params.height = (int) value;
                view.setLayoutParams(params);
            }
        });

        //动画执行的监听
        animator.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {

            }

            @Override
            public void onAnimationEnd(Animator animation) {
                // Runs on end and on cancel alike, so callers are notified whether or not the
                // collapse finished.
                if (callback != null)
                    callback.onFinished();
            }

            @Override
            public void onAnimationCancel(Animator animation) {
                if (callback != null)
                    callback.onFinished();
            }

            @Override
            public void onAnimationRepeat(Animator animation) {

            }
        });
        animator.start();
    }

    /**
     * Mirror of collapse, from 0 up to the fixed 214 dp, with no completion callback. It ends at
     * that pixel height rather than at wrap_content.
     */
    public static void expand(final View view){
        //进行调整高度设置
        ValueAnimator animator = ValueAnimator.ofFloat(0, ObtarenUtils.dpToPx(view.getContext(), 214));
        animator.setDuration(450);
        animator.setInterpolator(interpolator);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                float value = (float) animation.getAnimatedValue();
                ViewGroup.LayoutParams params = view.getLayoutParams();
                params.height = (int) value;
                view.setLayoutParams(params);
            }
        });
        animator.start();
    }

    /**
     * 弹进动画
     */
    public static void popIn(View view) {
        // The view fades from 0 to 1 while shrinking from 1.3 to 1.0, so it appears to settle into
        // place. The explicit start values also reset a view that popOut left at alpha 0 and scale
        // 0.7.
        ObjectAnimator alpha = ObjectAnimator.ofFloat(view, "alpha", 0f, 1.0f);
        alpha.setDuration(450);
        alpha.setInterpolator(interpolator);

        ObjectAnimator scaleX = ObjectAnimator.ofFloat(view, "scaleX", 1.3f, 1.0f);
        ObjectAnimator scaleY = ObjectAnimator.ofFloat(view, "scaleY", 1.3f, 1.0f);
        scaleX.setDuration(450);
        scaleY.setDuration(450);
        scaleX.setInterpolator(interpolator);
        scaleY.setInterpolator(interpolator);

        AnimatorSet set = new AnimatorSet();
        // Chaining with() makes all three animators start at the same moment.
        set.play(alpha).with(scaleX).with(scaleY);
        set.start();
    }

    public static void popOut(View view, final AnimationCallback callback) {
        ObjectAnimator alpha = ObjectAnimator.ofFloat(view, "alpha", 1.0f,0f);
        // The fade takes 250 ms and the scaling 450 ms, so the view is already invisible for the
        // last 200 ms. The set ends, and the callback runs, only after the longer 450 ms.
        alpha.setDuration(250);
        alpha.setInterpolator(interpolator);


        ObjectAnimator scaleX = ObjectAnimator.ofFloat(view, "scaleX", 1f, 0.7f);
        ObjectAnimator scaleY = ObjectAnimator.ofFloat(view, "scaleY", 1f, 0.7f);
        scaleX.setDuration(450);
        scaleY.setDuration(450);
        scaleX.setInterpolator(interpolator);
        scaleY.setInterpolator(interpolator);

        AnimatorSet set = new AnimatorSet();
        set.play(alpha).with(scaleX).with(scaleY);
        set.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
                AppLog.info("DEVUSER", "onAnimationStart");

            }

            @Override
            public void onAnimationEnd(Animator animation) {
                // The view is left at alpha 0 and scale 0.7; nothing here restores it.
                AppLog.info("DEVUSER", "onAnimationEnd");
                if (callback != null)
                    callback.onFinished();
            }

            @Override
            public void onAnimationCancel(Animator animation) {
                AppLog.info("DEVUSER", "onAnimationCancel");
                if (callback != null)
                    callback.onFinished();
            }

            @Override
            public void onAnimationRepeat(Animator animation) {
                AppLog.info("DEVUSER", "onAnimationRepeat");

            }
        });
        set.start();
    }

    /**
     * Marks a tab label as the selected one (blue), as the edit screen's tabs do.
     */
    public static void selectText(TextView label) {
        label.setTextColor(label.getContext().getColor(R.color.blue_579CF8));
    }

    /**
     * Marks a tab label as not selected (gray).
     */
    public static void unselectText(TextView label) {
        label.setTextColor(label.getContext().getColor(R.color.gray_A6A6A6));
    }
}
