/*
 * Applies a spring overscroll effect to an OverScroller through reflectively found methods, so it
 * acts only where the platform OverScroller has them. initMethods must run first to fill the
 * static Method fields; until then setSpringEffect invokes nothing and still returns true for a
 * non-null scroller.
 */
package app.ui.spring;

import android.content.Context;
import android.widget.OverScroller;

import app.card.animation.AppLog;

import java.lang.reflect.Method;

public class SpringEffectHelper {

    public static Method setSpringEffectMethod;

    public static Method springEffectAltMethod;

    public static Method setSpringEffectParamMethod;

    /**
     * When true, the next initMethods call also looks up setSpringEffectParam and clears the flag
     * once that lookup succeeds.
     */
    public static boolean paramsInitPending;

    public static boolean setSpringEffect(Context context, OverScroller scroller, boolean enable) {

        boolean ret = true;
        if (scroller == null) {
            return false;
        }

        // Each reflective call is skipped when its Method is null; a failure in one sets the
        // result to false but still lets the other run.
        if (setSpringEffectMethod != null) {
            try {
                setSpringEffectMethod.invoke(scroller, context, enable);
            } catch (Exception e) {
                ret = false;
                AppLog.debug("SpringEffectHelper", "setSpringEffect e: " + e);
            }
        }

        // Tuning values are passed only when enabling; disabling calls just the on/off method.
        if (setSpringEffectParamMethod != null && enable) {
            try {
                setSpringEffectParamMethod.invoke(scroller, context, 2.2d, 1d, 26d, 176d, 28d, 176d);
            } catch (final Exception e) {
                ret = false;
                AppLog.debug("SpringEffectHelper", "setSpringEffect e: " + e.getMessage());
            }
        }

        return ret;
    }

    public static boolean initMethods() {
        boolean ret = true;
        try {
            // If setSpringEffect is absent, getMethod throws before the parameter lookup, so
            // paramsInitPending stays true and both fields keep their previous values.
            Class<?> cls = Class.forName("android.widget.OverScroller");
            setSpringEffectMethod = cls.getMethod("setSpringEffect", new Class[]{Context.class, boolean.class});
            if (paramsInitPending) {
                setSpringEffectParamMethod = cls.getMethod("setSpringEffectParam", new Class[]{Context.class, double.class, double.class, double.class, double.class, double.class, double.class});
                paramsInitPending = false;
            }
        } catch (Exception e) {
            ret = false;
            AppLog.debug("SpringEffectHelper", "initMethod fail e: " + e);
        }

        return ret;
    }
}
