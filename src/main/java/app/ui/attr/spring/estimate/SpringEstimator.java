package app.ui.attr.spring.estimate;

import android.content.Context;

import java.lang.ref.WeakReference;

/**
 * Settle-time estimate of a damped spring. overscroll/ReboundOverScroller sets the spring's values
 * and picks the solution for its damping; estimateDuration steps the closed-form motion frame by
 * frame.
 */
public class SpringEstimator {
    /** Longest motion estimated; a spring still moving after it gives -1. */
    public static final float MAX_DURATION_SEC = 10.0f;

    public WeakReference<Context> contextReference;
    /** Frame period in milliseconds. */
    public float deltaTimeSec = 16.0f;
    public float mass;
    public float stiffness;
    public float damping;
    public Solution solution;
    public float startValue;
    public float endValue;
    public float startVelocity;
    public float valueAccuracy;
    public float velocityAccuracy;

    public SpringEstimator(Context context) {
        contextReference = new WeakReference<>(context);
    }

    /** Displacement from the end value over time, and its speed. */
    public abstract class Solution {
        public abstract double displacement(double t);

        public abstract double velocity(double t);

        /** Seconds until both stay within valueAccuracy and velocityAccuracy, or -1. */
        public float estimateDuration() {
            double step = deltaTimeSec / 1000.0;
            for (double t = 0; t <= MAX_DURATION_SEC; t += step) {
                if (Math.abs(displacement(t)) < valueAccuracy && Math.abs(velocity(t)) < velocityAccuracy) {
                    return (float) t;
                }
            }
            return -1.0f;
        }
    }

    /** x(t) = (c1 + c2 t) e^(r t) */
    public class CriticalDampingSolution extends Solution {
        public final double c1, c2, r;

        public CriticalDampingSolution(float c1, float c2, float r) {
            this.c1 = c1;
            this.c2 = c2;
            this.r = r;
        }

        @Override
        public double displacement(double t) {
            return (c1 + c2 * t) * Math.exp(r * t);
        }

        @Override
        public double velocity(double t) {
            return (c2 + r * (c1 + c2 * t)) * Math.exp(r * t);
        }
    }

    /** x(t) = c1 e^(r1 t) + c2 e^(r2 t) */
    public class OverDampingSolution extends Solution {
        public final double c1, c2, r1, r2;

        public OverDampingSolution(float c1, float c2, float r1, float r2) {
            this.c1 = c1;
            this.c2 = c2;
            this.r1 = r1;
            this.r2 = r2;
        }

        @Override
        public double displacement(double t) {
            return c1 * Math.exp(r1 * t) + c2 * Math.exp(r2 * t);
        }

        @Override
        public double velocity(double t) {
            return c1 * r1 * Math.exp(r1 * t) + c2 * r2 * Math.exp(r2 * t);
        }
    }

    /** x(t) = e^(r t) (c1 cos(w t) + c2 sin(w t)) */
    public class UnderDampingSolution extends Solution {
        public final double c1, c2, w, r;

        public UnderDampingSolution(float c1, float c2, float w, float r) {
            this.c1 = c1;
            this.c2 = c2;
            this.w = w;
            this.r = r;
        }

        @Override
        public double displacement(double t) {
            return Math.exp(r * t) * (c1 * Math.cos(w * t) + c2 * Math.sin(w * t));
        }

        @Override
        public double velocity(double t) {
            return Math.exp(r * t) * ((r * c1 + w * c2) * Math.cos(w * t) + (r * c2 - w * c1) * Math.sin(w * t));
        }
    }
}
