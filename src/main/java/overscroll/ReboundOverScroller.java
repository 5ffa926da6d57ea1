/*
 * Drives two-axis scrolling: each axis runs its own Rebound spring, with a fling phase slowed by
 * friction, a bounce phase once an edge is crossed and a spring-back phase that settles onto a
 * bound. The owner starts motion through fling, startScrollX or startScrollY, then calls
 * computeScrollOffset once per frame and reads each axis's current position until it returns
 * false. In state 1 each frame steps every axis spring by the time since the previous frame; in
 * state 0 both axes instead follow an interpolated curve timed by the X axis. Quick flings in the
 * same direction stack speed through a per-axis counter.
 */
package overscroll;

import android.content.Context;
import android.os.SystemClock;
import android.view.ViewConfiguration;
import android.view.animation.AnimationUtils;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.Interpolator;

import app.card.animation.AppLog;
import app.ipc.BinaryUtils;
import app.ui.attr.spring.estimate.FlingEstimator;
import app.ui.attr.spring.estimate.SpringEstimator;
import text.StringUtils;

import com.facebook.rebound.BaseSpringSystem;
import com.facebook.rebound.Spring;
import com.facebook.rebound.SpringConfig;
import com.facebook.rebound.SteppingLooper;

import java.lang.ref.WeakReference;
import java.util.Objects;

public class ReboundOverScroller {

    /**
     * Whether repeated flings stack speed; the constructor always sets it true.
     */
    public final boolean flywheel;
    public final ReboundScroller scrollerX;
    public final ReboundScroller scrollerY;
    /**
     * Selects how computeScrollOffset advances: 0 moves both axes along interpolator over
     * scrollerX's duration, 1 steps each axis spring; fling and both startScroll methods set 1.
     */
    public int state;
    /**
     * Curve used by state 0 to map the elapsed fraction 0..1 to progress.
     */
    public Interpolator interpolator;
    /**
     * Wall-clock time of the previous fling in ms; a gap over 700 ms resets the flywheel counters.
     */
    public long lastFlingTime = 0;
    /**
     * Consecutive fast same-direction flings per axis, starting at 1; adjustFlywheel raises them
     * and applies the 1.5x boost at count 8 and the 2x boost at counts 9 to 13.
     */
    public int flywheelCountX = 1;
    public int flywheelCountY = 1;
    /**
     * Static, so shared by every instance; each constructor overwrites it from a system property,
     * falling back to the default given here.
     */
    public static int thresholdFlingVelocity = 24000;
    public static int thresholdFlingVelocityFlywheel = 30000;
    /**
     * When true, clampVelocity caps fling speed at 180000 in either direction.
     */
    public static boolean clampVelocityEnabled = true;

    public ReboundOverScroller(Context context) {
        // Flywheel stacking is fixed on for every instance built here.
        boolean flywheel = true;
        AppLog.debug("ReboundOverScroller", "flywheel=" + flywheel);
        this.interpolator = new ViscousInterpolator();
        this.flywheel = flywheel;

        // Each axis owns its own spring system, so the two axes move and settle independently.
        this.scrollerX = new ReboundScroller(context);
        this.scrollerY = new ReboundScroller(context);

        // Integer.valueOf throws NumberFormatException if the property holds text that is not an
        // integer, which aborts construction.
        thresholdFlingVelocity = Integer.valueOf(BinaryUtils.getSystemPropertyWithDefault("persist.debug.threshold_fling_velocity", String.valueOf(24000)));
        AppLog.debug("ReboundOverScroller", StringUtils.startBuilder("THRESHOLD_FLING_VELOCITY=").append(thresholdFlingVelocity).toString());
        thresholdFlingVelocityFlywheel = Integer.valueOf(BinaryUtils.getSystemPropertyWithDefault("persist.debug.threshold_fling_velocity_flywheel", String.valueOf(30000)));
        AppLog.debug("ReboundOverScroller", StringUtils.startBuilder("THRESHOLD_FLING_VELOCITY_FLYWHEEL=").append(thresholdFlingVelocityFlywheel).toString());
        clampVelocityEnabled = true;
    }

    /**
     * Returns false only when both axes have finished; otherwise advances them one frame and
     * returns true, even on the frame where the last axis finishes, so the caller reads the final
     * position on one more pass.
     */
    public boolean computeScrollOffset() {
        AppLog.debug("test_log >>", "computeScrollOffset");
        if (this.isFinished()) {
            return false;
        } else {
            switch(this.state) {
                case 0:
                    // State 0 times both axes from scrollerX's start time and duration, so the Y
                    // axis follows the X axis's timing. Example: duration 400 ms with 100 ms
                    // elapsed gives input 0.25 to the interpolator.
                    long time = AnimationUtils.currentAnimationTimeMillis();
                    long sinceStart = time - this.scrollerX.startTime;
                    if (sinceStart < (long)this.scrollerX.duration) {
                        float q = this.interpolator.getInterpolation((float)sinceStart / (float)this.scrollerX.duration);
                        if (!this.scrollerX.finished) {
                            this.scrollerX.updatePosition(q);
                        }

                        if (!this.scrollerY.finished) {
                            this.scrollerY.updatePosition(q);
                        }
                    } else {
                        // Once the duration has passed, both axes snap to their final positions.
                        this.scrollerX.finish();
                        this.scrollerY.finish();
                    }
                    break;
                case 1:
                    // The finished check comes first so a settled axis is not stepped again; when
                    // update reports the spring has stopped, finish moves current to
                    // finalPosition.
                    if (!this.scrollerX.finished && !this.scrollerX.update()) {
                        this.scrollerX.finish();
                    }

                    if (!this.scrollerY.finished && !this.scrollerY.update()) {
                        this.scrollerY.finish();
                    }
                // State 1 falls through to here; any other state value moves nothing and reports
                // motion still running.
                default:
                    return true;
            }

            return true;
        }
    }

    /**
     * Starts a fling on both axes from the given start with the given velocities, bounded by each
     * axis's min and max; no overscroll distance is allowed past either bound.
     */
    public void fling(int startX, int startY, int velocityX, int velocityY, int minX, int maxX, int minY, int maxY) {
        int velocityVector = 1200;
        AppLog.debug("ReboundOverScroller", StringUtils.startBuilderWithValues("fling: Vx=", velocityX, " , Vy=", velocityY, " , minVel=").append(velocityVector).append(" , sX=").append(startX).append(" , sY=").append(startY).toString());
        int velocityX2 = velocityX;
        int velocityY2 = velocityY;
        // If both axes are slower than 1200 the gesture counts as no fling: velocities become zero
        // and each axis is parked at its start, so startFling below computes no travel.
        if (Math.abs(velocityX) < velocityVector && Math.abs(velocityY) < velocityVector) {
            velocityX2 = 0;
            velocityY2 = 0;
            this.scrollerX.current = this.scrollerX.finalPosition = startX;
            this.scrollerY.current = this.scrollerY.finalPosition = startY;
        }
        final long nowMillis = System.currentTimeMillis();
        float vX;
        float vY;
        AppLog.debug("ReboundOverScroller", StringUtils.startBuilder("mFlywheel=").append(this.flywheel).toString());
        if (this.flywheel) {
            // Read before startFling replaces them, so these are the velocities of the fling still
            // running from the previous gesture.
            vX = this.scrollerX.currentVelocity;
            vY = this.scrollerY.currentVelocity;
            // The absolute difference also covers a wall clock that moved backward. A gap over 700
            // ms resets both counters and leaves the new velocities unboosted.
            if (Math.abs(nowMillis - this.lastFlingTime) > 700L) {
                this.flywheelCountX = 1;
                this.flywheelCountY = 1;
                AppLog.debug("ReboundOverScroller", "> sMaxWheelFlingInterval mFlywheelCountX/Y = 1!");
            } else {
                velocityX2 = adjustFlywheel(this.flywheelCountX, vX, velocityX2, "X");
                velocityY2 = adjustFlywheel(this.flywheelCountY, vY, velocityY2, "Y");
            }
        }
        // Recorded after the check so the next fling measures its gap from this one.
        this.lastFlingTime = nowMillis;
        // Clamped after the flywheel boost so a stacked velocity also stays within the cap.
        velocityX2 = clampVelocity(velocityX2);
        velocityY2 = clampVelocity(velocityY2);
        AppLog.debug("ReboundOverScroller", StringUtils.startBuilder("mFlywheelCountX=").append(this.flywheelCountX).append(" ,velocityX=").append(velocityX2).toString());
        AppLog.debug("ReboundOverScroller", "mFlywheelCountY=" + this.flywheelCountY + " ,velocityY=" + velocityY2);
        this.state = 1;
        int overX = 0;
        int overY = 0;
        // startFling resets phase, ranges and spring for each axis, so any motion already running
        // on that axis is replaced.
        this.scrollerX.startFling(startX, velocityX2, minX, maxX, overX);
        this.scrollerY.startFling(startY, velocityY2, minY, maxY, overY);
    }

    /**
     * Both axes must be finished; one settled axis alone does not end the scroll.
     */
    public final boolean isFinished() {
        return this.scrollerX.finished && this.scrollerY.finished;
    }

    /**
     * Springs the X axis from start toward finish with the given initial velocity. startSpringBack
     * clears finished, so the result is true whenever that call completes.
     */
    public boolean startScrollX(int start, int finish, int initialVelocity) {
        this.state = 1;
        ReboundOverScroller.ReboundScroller scr = this.scrollerX;
        scr.finalPosition = start;
        scr.start = start;
        scr.velocity = (float) initialVelocity;
        scr.duration = 0;
        scr.startSpringBack(start, finish, initialVelocity);
        return !scr.finished;
    }

    /**
     * Same as startScrollX for the Y axis; the X axis is left untouched.
     */
    public boolean startScrollY(int start, int finish, int initialVelocity) {
        this.state = 1;
        ReboundOverScroller.ReboundScroller scr = this.scrollerY;
        scr.finalPosition = start;
        scr.start = start;
        scr.velocity = (float) initialVelocity;
        scr.duration = 0;
        scr.startSpringBack(start, finish, initialVelocity);
        return !scr.finished;
    }

    /**
     * Returns the velocity for a new fling from the axis counter, the axis's running velocity vx
     * and the new velocity, and stores the updated counter for the axis named by VM, "X" or "Y";
     * any other name stores nothing.
     */
    public final int adjustFlywheel(int count, float vx, int nowVelocity, String VM) {
        AppLog.debug("ReboundOverScroller", StringUtils.startBuilderWithSuffix(VM, "-> ").append(Math.abs(vx)).append(" >").append(2300).append(":").append(Math.abs(vx) > 2300.0f).append("-> ").append(Math.abs(nowVelocity)).append(" >").append(12000).append(":").append(Math.abs(nowVelocity) > 12000).toString());
        // A change of direction restarts the count; Math.signum of 0 is 0, so a zero velocity
        // against a moving one also counts as a change.
        if (Math.signum((float) nowVelocity) != Math.signum(vx)) {
            count = 1;
            AppLog.debug("ReboundOverScroller", "Signum mFlywheelCount" + VM + " = 1!");
        } else if (Math.abs(vx) > 2300) {
            if (Math.abs(nowVelocity) > 12000) {
                count++;
                // Stacking adds the running velocity to the new one, then boosts by the count
                // reached. Example: count 7 becomes 8, vx 3000 and new velocity 15000 give 18000,
                // times 1.5 is 27000. From count 14 on only the addition applies.
                nowVelocity = (int) (vx + nowVelocity);
                switch (count) {
                    case 8:
                        nowVelocity = (int) (nowVelocity * 1.5f);
                        break;
                    case 9:
                    case 10:
                    case 11:
                    case 12:
                    case 13:
                        nowVelocity = (int) (nowVelocity * 2.0f);
                        break;
                    default:
                        break;
                }
                AppLog.debug("ReboundOverScroller", "Satisfied mFlywheelCount" + VM + " = " + count + "!");
            } else {
                count = 1;
                AppLog.debug("ReboundOverScroller", "Unsatisfied mFlywheelCount" + VM + " = 1!");
            }
        } else {
            count = 1;
            AppLog.debug("ReboundOverScroller", "Unsatisfied mFlywheelCount" + VM + " = 1!");
        }
        // The string switch picks which axis counter receives the new count.
        switch (VM) {
            case "X":
                this.flywheelCountX = count;
                break;
            case "Y":
                this.flywheelCountY = count;
                break;
        }
        return nowVelocity;
    }

    /**
     * Example: -200000 gives -180000 and 150000 passes through; with clamping disabled every value
     * passes through.
     */
    public final int clampVelocity(int velocity) {
        if (clampVelocityEnabled && Math.abs(velocity) > 180000) {
            return ((int) Math.signum(velocity)) * 180000;
        }
        return velocity;
    }

    /**
     * One axis of scrolling. phase records what the spring is doing: 0 fling under friction, 1
     * spring back to a target, 3 bounce after crossing an edge, 4 interpolation along decelerator
     * timed by startTime and duration. update moves between phases and reports when motion has
     * stopped; finish snaps the axis to finalPosition.
     */
    public static class ReboundScroller {

        private static final double LN_09 = Math.log(0.9d);
        private static final double LN_078 = Math.log(0.78d);
        /**
         * Rebound configs given as tension and friction: overfling for the bounce after an edge,
         * springBack for returning to a bound, and zero tension for the fling, where only friction
         * slows the spring.
         */
        public static SpringConfig overflingConfig = new SpringConfig(176.0d, 28.0d);
        public static SpringConfig springBackConfig = new SpringConfig(176.0d, 26.0d);
        public static SpringConfig frictionConfig = new SpringConfig(0.0d, 2.2d);
        /**
         * True when the axis is idle; set true at construction and by finish, cleared by
         * startFling and startSpringBack.
         */
        public boolean finished;
        /**
         * velocity and currentVelocity are both refreshed from the spring on each spring update;
         * the owner reads currentVelocity for flywheel stacking.
         */
        public float velocity;
        public float currentVelocity;
        /**
         * Uptime in ms; in spring phases update resets it each frame so the next step is measured
         * from the last one.
         */
        public long startTime;
        /**
         * Length in ms: the estimated fling time after startFling, the estimated settle time after
         * a spring back; it times phase 4 and the owner's state 0.
         */
        public int duration;
        public int start;
        public int finalPosition;
        public int current;
        public int phase;
        /**
         * Scroll range; phase 0 starts a bounce when the position leaves it. The defaults allow
         * any non-negative position.
         */
        public int maxRange;
        public int minRange;
        /**
         * How far past an edge the bounce may start or travel before it is forced back.
         */
        public int overDistance;
        public SpringEstimator springEstimator;
        public FlingEstimator flingEstimator;
        public Spring spring;
        public BaseSpringSystem springSystem;
        public Interpolator decelerator;
        /**
         * When positive it replaces the default rest displacement threshold of 5; -1 keeps the
         * default.
         */
        public int stiffnessOverride;
        /**
         * Signed travel predicted by the fling estimate, before clamping to the range.
         */
        public int flingDelta;

        public ReboundScroller(Context context) {
            float mFlingFriction = ViewConfiguration.getScrollFriction();
            phase = 0;
            maxRange = Integer.MAX_VALUE;
            minRange = 0;
            decelerator = new DecelerateInterpolator();
            stiffnessOverride = -1;
            // update() advances the spring itself, so the system's looper never runs on its own
            springSystem = new BaseSpringSystem(new SteppingLooper());
            spring = springSystem.createSpring();
            spring.setRestDisplacementThreshold(1);
            Objects.requireNonNull(spring);
            AppLog.debug("ReboundSpring", "setContext");
            springEstimator = new SpringEstimator(context);
            flingEstimator = new FlingEstimator();
            float density = context.getResources().getDisplayMetrics().density;
            // Starts idle so the owner's isFinished reports true before any motion.
            finished = true;
        }

        /**
         * Starts a friction fling from start. A start outside min..max becomes a spring back to
         * the nearer bound instead, and then minRange and maxRange keep their earlier values.
         * Otherwise the travel is predicted to fix finalPosition and duration, then the spring is
         * set going.
         */
        public void startFling(int start, int velocity, int min, int max, int over) {
            AppLog.debug("ReboundOverScroller", "start fling");
            int velocity1 = (int) (1.0 * ((double) velocity));
            overDistance = over;
            finished = false;
            this.velocity = (float) velocity1;
            currentVelocity = (float) velocity1;
            duration = 0;
            this.start = start;
            current = start;
            if (start > max || start < min) {
                startSpringBack(start, start > max ? max : min, velocity1);
                return;
            }
            maxRange = max;
            minRange = min;
            phase = 0;
            // Use the estimate final position to determine the split between simple fling and
            // overfling
            final int close = 25;
            // The estimate uses the same friction and stop speed as the spring set up below: speed
            // decays as v0·e^(-2.2t) until it falls to 25.
            flingEstimator.velocityThreshold = close;
            flingEstimator.startVelocity = Math.abs((float) velocity1);
            flingEstimator.friction = (float) 2.2;
            flingEstimator.direction = Math.signum((float) velocity1);
            double totalDistance = 0.0d;
            if (velocity1 != 0) {
                float timeSec = 0.0f;
                float velocity1Abs = flingEstimator.startVelocity;
                if (velocity1Abs == 0.0f) {
                    String msg = "StartVelocity shouldn't be 0";
                    AppLog.warning("FlingEstimateUtils", msg);
                } else if (flingEstimator.friction == 0.0f) {
                    String msg = "Friction shouldn't be 0";
                    AppLog.warning("FlingEstimateUtils", msg);
                } else {
                    // Time to decay from v0 to 25 is ln(25/v0)/2.2, made positive. Example: v0
                    // 2500 gives ln(0.01)/2.2, about 2.093 s, so duration becomes 2093 ms.
                    flingEstimator.durationSec = (float) (Math.log(flingEstimator.velocityThreshold / velocity1Abs) / flingEstimator.friction);
                    flingEstimator.durationSec = Math.abs(flingEstimator.durationSec);
                    timeSec = flingEstimator.durationSec;
                }
                duration = (int) (1000.0f * timeSec);
                float totalDistance1 = 0.0f;
                velocity1Abs = flingEstimator.startVelocity;
                if (velocity1Abs == 0.0f) {
                    String msg = "StartVelocity shouldn't be 0";
                    AppLog.warning("FlingEstimateUtils", msg);
                } else {
                    float friction = flingEstimator.friction;
                    if (friction == 0.0f) {
                        String msg = "Friction shouldn't be 0";
                        AppLog.warning("FlingEstimateUtils", msg);
                    } else {
                        // Distance covered by then is v0/2.2·(1 - e^(-2.2t)), signed by direction.
                        // For v0 2500, e^(-2.2t) is 0.01, so travel is about 1136.4 × 0.99 ≈ 1125.
                        totalDistance1 = (float) ((Math.exp((-friction) * flingEstimator.durationSec) - 1.0d) * (velocity1Abs / (-friction)));
                        totalDistance1 = flingEstimator.direction * totalDistance1;
                        flingEstimator.distance = totalDistance1;
                    }
                }
                totalDistance = totalDistance1;
            }
            // A zero velocity skips the estimate, leaving travel and duration at 0 so
            // finalPosition equals start.
            flingDelta = (int) totalDistance;
            finalPosition = start + flingDelta;
            // finalPosition is clamped into the range, but the spring itself is not stopped there;
            // phase 0 treats crossing an edge as a bounce.
            if (finalPosition < minRange) {
                finalPosition = minRange;
            }
            if (finalPosition > maxRange) {
                finalPosition = maxRange;
            }
            startTime = SystemClock.uptimeMillis();
            spring.setCurrentValue(start);
            spring.setVelocity(velocity1);
            spring.setSpringConfig(frictionConfig);
            spring.setOvershootClampingEnabled(true);
            spring.setRestSpeedThreshold(close);
            spring.setRestDisplacementThreshold(stiffnessOverride > 0 ? stiffnessOverride : 5);
            // With zero tension this end value exerts no pull, so the motion comes from the
            // starting velocity and friction alone until speed drops under the rest threshold of
            // 25.
            double des = start < maxRange ? maxRange : minRange;
            spring.setEndValue(des);
        }

        /**
         * Advances one frame, returning true while the axis still moves and false once it has
         * stopped, after which the owner calls finish. Phase 4 follows decelerator over duration;
         * every other phase steps the spring.
         */
        public boolean update() {
            long time = SystemClock.uptimeMillis();
            // Interpolate the parameter
            if (phase == 4) { // only use internal for cubic interpolator
                // Example: duration 300 with 150 ms elapsed gives input 0.5 to the decelerator; at
                // or past 300 ms the axis finishes.
                long sinceStart = time - startTime;
                if (sinceStart < duration) {
                    float q = decelerator.getInterpolation((float) sinceStart / duration);
                    if (!finished) {
                        updatePosition(q);
                    }
                    return true;
                }
                finish();
                return false;
            } else {
                // The elapsed time is measured from the previous update, because startTime is
                // reset to now at the end of each call. Spring.advance caps it at its maximum step,
                // integrates, settles the spring at rest and notifies its listeners.
                double elapsedTimeSec = (time - startTime) / 1000.0;
                springSystem.loop(elapsedTimeSec * 1000.0);

                // Both velocity fields mirror the spring so a later fling can read the running
                // speed.
                this.velocity = currentVelocity = (float) spring.getVelocity();
                AppLog.debug("test_log >>", StringUtils.startBuilder("UPDATE : mVelocity=").append(this.velocity).toString());
                startTime = time;

                switch (phase) {
                    case 0: // to fling
                        boolean needFixing = false;
                        // Positions are rounded to whole units each frame.
                        current = (int) Math.round(spring.getCurrentValue());
                        AppLog.debug("test_log >>", StringUtils.startBuilder("SPLINE : mCurrentPosition=").append(current).toString());

                        // Leaving the range below always starts the bounce; leaving it above only
                        // while the spring still moves. The bounce starts at the crossing point,
                        // or at the edge plus or minus overDistance if the spring went further.
                        // Example: minRange 0, overDistance 0 from fling, current -40 restarts the
                        // spring at 0 aiming at 0.
                        if (phase == 0
                                && (current < minRange || (current > maxRange && this.velocity != 0.0f))) {
                            AppLog.debug("ReboundOverScroller", "over fling need to spring back");
                            AppLog.debug("ReboundOverScroller", "mOverflingMinRange=" + minRange + " , mOverflingMaxRange=" + maxRange + " , mCurrentPosition=" + current + " , mOver=" + overDistance);
                            int overflingMax = maxRange + overDistance;
                            if (current < minRange) {
                                if (current < minRange - overDistance) {
                                    notifyEdgeReached(minRange - overDistance, minRange, overDistance);
                                } else {
                                    notifyEdgeReached(current, minRange, overDistance);
                                }
                            }
                            if (current > maxRange) {
                                if (current > overflingMax) {
                                    notifyEdgeReached(overflingMax, maxRange, overDistance);
                                } else {
                                    notifyEdgeReached(current, maxRange, overDistance);
                                }
                            }
                            needFixing = true;
                        }
                        if (needFixing) {
                            // notifyEdgeReached has just set finalPosition to the edge, so this
                            // frame reports the edge.
                            current = finalPosition;
                        } else if (spring.isAtRest()) {
                            // When the fling stops inside the range, finalPosition follows the
                            // stopping point so finish does not jump to the estimated position.
                            finalPosition = current;
                        }
                        // Returning false lets the owner call finish, which moves current to
                        // finalPosition.
                        return !spring.isAtRest();
                    case 1:
                        current = (int) Math.round(spring.getCurrentValue());
                        AppLog.debug("test_log >>", StringUtils.startBuilder("CUBIC : mCurrentPosition=").append(current).toString());

                        // At rest the position is zeroed, but the owner's finish then replaces it
                        // with finalPosition, the spring-back target.
                        if (spring.isAtRest()) {
                            AppLog.debug("ReboundOverScroller", "case CUBIC : spring is reset");
                            current = 0;
                            if (!spring.isAtRest()) {
                                spring.setAtRest();
                            }
                            return false;
                        }
                        return true;
                    case 3:// to bounce
                        current = (int) Math.round(spring.getCurrentValue());
                        AppLog.debug("test_log >>", StringUtils.startBuilder("BOUNCE : mCurrentPosition=").append(current).toString());
                        // If the bounce has carried the axis more than overDistance past an edge,
                        // it is stopped there and restarted as a spring back toward that edge,
                        // which moves this axis into phase 1.
                        if (current > maxRange + overDistance || current < minRange - overDistance) {
                            AppLog.debug("ReboundOverScroller", "case BOUNCE : current position is too over");
                            if (!spring.isAtRest()) {
                                spring.setAtRest();
                            }
                            if (current < minRange) {
                                current = minRange - overDistance;
                                startScroll(current, minRange, maxRange);
                            } else if (current > maxRange) {
                                current = maxRange + overDistance;
                                startScroll(current, minRange, maxRange);
                            }
                        }
                        // Zeroed as in the spring-back phase; finish then sets it to
                        // finalPosition, the edge.
                        if (spring.isAtRest()) {
                            AppLog.debug("ReboundOverScroller", "case BOUNCE : spring is reset");
                            current = 0;
                            if (!spring.isAtRest()) {
                                spring.setAtRest();
                            }
                            return false;
                        }
                        return true;
                    // Any other phase value reports motion without moving current.
                    default:
                        return true;
                }
            }
        }

        /**
         * Turns a running fling into a bounce: the spring keeps its velocity but restarts at start
         * with the overfling config, pulled toward finish, the edge. Only phases 0 and 4 react;
         * other phases ignore the call.
         */
        public void notifyEdgeReached(int start, int finish, int over) {
            AppLog.debug("ReboundOverScroller", "start notify edge reached");

            if (phase == 0) {
                overDistance = over;
                float velocity = (float) spring.getVelocity();
                spring.setSpringConfig(overflingConfig);
                phase = 3;
                this.start = start;
                startTime = SystemClock.uptimeMillis();
                spring.setCurrentValue(start);
                spring.setVelocity(velocity);
                spring.setOvershootClampingEnabled(true);
                spring.setRestSpeedThreshold(25);
                spring.setRestDisplacementThreshold(stiffnessOverride > 0 ? stiffnessOverride : 5);
                spring.setEndValue(finish);
                this.finalPosition = finish;
            } else if (phase == 4) {
                // In phase 4 reaching an edge stops the axis at once, at position 0.
                current = 0;
                finalPosition = 0;
                finished = true;
            }
        }

        /**
         * Springs the axis in phase 1 from start toward end with the given velocity and a fixed
         * overDistance of 100, then estimates the settle time from the damped-spring solution to
         * fill duration.
         */
        public final void startSpringBack(int start, int end, int velocity) {
            AppLog.debug("ReboundOverScroller", "start spring back");
            finished = false;
            this.velocity = velocity;
            currentVelocity = velocity;
            phase = 1;
            this.start = current = start;
            finalPosition = end;
            overDistance = 100;
            startTime = SystemClock.uptimeMillis();
            spring.setSpringConfig(springBackConfig);
            spring.setCurrentValue(start);
            int velocity1 = (int) (velocity * 1.0);
            spring.setVelocity(velocity1);
            spring.setOvershootClampingEnabled(true);
            spring.setRestSpeedThreshold(25);
            spring.setRestDisplacementThreshold(stiffnessOverride > 0 ? stiffnessOverride : 5);
            spring.setEndValue(end);

            // Estimate how long the spring needs to settle
            SpringEstimator estimator = springEstimator;
            float startValue = start;
            float endValue = end;
            SpringConfig config = springBackConfig;
            float valueAccuracy = stiffnessOverride > 0 ? (float) stiffnessOverride : 5;
            float velocityAccuracy = 25;
            Objects.requireNonNull(estimator);
            AppLog.debug("SpringEstimateUtils", "setMaxDeltaTimeSec");
            // The estimator holds its context weakly; if the reference or context is gone, the
            // frame step keeps its earlier value and only a message is logged.
            WeakReference<Context> contextReference = estimator.contextReference;
            String msg;
            if (contextReference == null) {
                msg = "null == mContextWeakReference";
            } else {
                Context context = contextReference.get();
                if (context == null) {
                    msg = "null == context";
                } else {
                    // Each bucket sets roughly one frame period in ms, 33 for 30 Hz down to 7 for
                    // 144 Hz; an unlisted rate keeps the previous value.
                    switch (BinaryUtils.getRefreshRateBucket(context)) {
                        case 30:
                            estimator.deltaTimeSec = 33.0f;
                            break;
                        case 60:
                            estimator.deltaTimeSec = 16.0f;
                            break;
                        case 72:
                            estimator.deltaTimeSec = 14.0f;
                            break;
                        case 90:
                            estimator.deltaTimeSec = 11.0f;
                            break;
                        case 120:
                            estimator.deltaTimeSec = 8.0f;
                            break;
                        case 144:
                            estimator.deltaTimeSec = 7.0f;
                            break;
                        default:
                            break;
                    }
                    msg = StringUtils.startBuilder("DELTA_TIME_SEC=").append(estimator.deltaTimeSec).toString();
                }
            }
            AppLog.debug("SpringEstimateUtils", msg);
            estimator.mass = 1.0f;
            // Tension and friction become stiffness and damping, clamped to 1..999 and 1..99, with
            // unit mass.
            estimator.stiffness = Math.min(Math.max(1.0f, (float) config.tension), 999.0f);
            estimator.damping = Math.min(Math.max(1.0f, (float) config.friction), 99.0f);
            estimator.solution = null;
            estimator.startValue = startValue;
            estimator.endValue = endValue;
            estimator.startVelocity = velocity1;
            estimator.valueAccuracy = Math.abs(valueAccuracy);
            estimator.velocityAccuracy = velocityAccuracy;
            // The start is measured as displacement from the target, so every solution settles
            // toward 0.
            float displacement = estimator.startValue - estimator.endValue;
            float initialVelocity = estimator.startVelocity;
            float damping = estimator.damping;
            float mass = estimator.mass;
            float stiffness = estimator.stiffness;
            float dampingSquared = damping * damping;
            float criticalTerm = 4.0f * mass * stiffness;
            float discriminant = dampingSquared - criticalTerm;
            // The sign of damping² - 4·mass·stiffness picks the solution. For springBackConfig 26²
            // = 676 is below 4·176 = 704, so the under-damped branch runs with frequency √28/2 ≈
            // 2.65 and decay -13.
            int compare = Float.compare(dampingSquared, criticalTerm);
            AppLog.debug("SpringEstimateUtils", "compare=" + compare);
            SpringEstimator.Solution solution;
            if (compare == 0) {
                // Critical damping: x(t) = (A + B·t)·e^(rt), with A the displacement and B = v0 -
                // r·A so the start velocity matches.
                float root = -damping / (mass * 2.0f);
                solution = estimator.new CriticalDampingSolution(displacement, initialVelocity - root * displacement, root);
            } else if (compare > 0) {
                // Over-damped: two real roots r1 < r2 and x(t) = c1·e^(r1·t) + c2·e^(r2·t); c2 =
                // (v0 - r1·x0)/(r2 - r1) and c1 = x0 - c2 meet the start position and velocity.
                double negativeDamping = -damping;
                double discriminantValue = discriminant;
                double lowerRootNumerator = negativeDamping - Math.sqrt(discriminantValue);
                double twoMass = mass * 2.0f;
                float root1 = (float) (lowerRootNumerator / twoMass);
                float root2 = (float) ((Math.sqrt(discriminantValue) + negativeDamping) / twoMass);
                float coefficient = (initialVelocity - root1 * displacement) / (root2 - root1);
                solution = estimator.new OverDampingSolution(displacement - coefficient, coefficient, root1, root2);
            } else {
                // Under-damped: x(t) = e^(decay·t)·(A·cos ωt + B·sin ωt), with B = (v0 -
                // decay·A)/ω so the start velocity matches.
                double sqrt = Math.sqrt((double) criticalTerm - dampingSquared);
                float twoMass = mass * 2.0f;
                float frequency = (float) (sqrt / twoMass);
                float decay = -damping / twoMass;
                solution = estimator.new UnderDampingSolution(displacement, (initialVelocity - decay * displacement) / frequency, frequency, decay);
            }
            estimator.solution = solution;
            SystemClock.elapsedRealtime();
            float timeSec = springEstimator.solution.estimateDuration();
            // estimateDuration returns seconds; a result of exactly -1 is replaced by 500 ms, any
            // other value is converted to ms.
            duration = (int) (Float.compare(timeSec, -1.0f) == 0 ? 500.0f : timeSec * 1000.0f);
        }

        /**
         * Restarts the axis at target with no velocity. Inside minPosition..maxPosition it stays
         * finished and returns false; outside, it springs back to the nearer bound and returns
         * true. Example: target -30 with range 0..500 springs from -30 to 0.
         */
        public boolean startScroll(int target, int minPosition, int maxPosition) {
            finished = true;
            finalPosition = target;
            start = target;
            velocity = 0.0f;
            duration = 0;
            if (target < minPosition) {
                startSpringBack(target, minPosition, 0);
            } else if (target > maxPosition) {
                startSpringBack(target, maxPosition, 0);
            }
            return !finished;
        }

        public void updatePosition(float q) {
            // Linear blend of start and finalPosition by progress q. Example: start 100,
            // finalPosition 300, q 0.25 gives 150.
            current = start + Math.round(q * (finalPosition - start));
        }

        public void finish() {
            current = finalPosition;
            finished = true;
            // Stops the spring so no leftover velocity carries into the next start method.
            spring.setAtRest();
        }
    }

    /**
     * Maps the elapsed fraction to progress along a viscous-fluid curve, scaled so input 1 gives
     * 1.
     */
    public static class ViscousInterpolator implements Interpolator {

        public static final float normalizer;
        public static final float offset;

        public static float viscousCurve(float x) {
            // Input is stretched by 8; below 1 the curve is x - (1 - e^(-x)), which is 0 at x = 0.
            x = x * 8.0f;
            return x < 1.0f ? x - (1.0f - (float) Math.exp(-x)) : StringUtils.scaleOffset(1.0f, (float) Math.exp(1.0f - x), 0.63212055f, 0.36787945f);
        }

        static {
            // normalizer rescales the curve so input 1 reaches 1; offset takes up whatever float
            // rounding leaves between normalizer·curve(1) and 1.
            normalizer = 1.0f / viscousCurve(1.0f);
            offset = 1.0f - (normalizer * viscousCurve(1.0f));
        }

        public ViscousInterpolator() {
        }

        @Override
        public float getInterpolation(float input) {
            final float interpolated = normalizer * viscousCurve(input);
            // offset is added only to positive values, so input 0 still gives 0.
            return interpolated > 0.0f ? interpolated + offset : interpolated;
        }

    }

}
