package app.ui.attr.spring.estimate;

/**
 * Inputs and results of a friction fling estimate; overscroll/ReboundOverScroller fills and reads them.
 */
public class FlingEstimator {
    public float velocityThreshold;
    public float startVelocity;
    public float friction;
    public float direction;
    public float durationSec;
    public float distance;
}
