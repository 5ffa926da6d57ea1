/*
 * Thin page-loading bar that advances on its own between progress reports. setProgress only sets a
 * ceiling (maxProgress) and visibility. onDraw reschedules itself about every 30 ms and moves
 * progress forward by elapsed time, at rates that fall as the bar fills. After setProgress(100),
 * the next frame switches to finishing, where the tail stretches to full width and fades until
 * reset hides the view. A highlight drawable sweeps along the bar, placed and faded by
 * computeHighlightPos.
 */
package com.evmerel.account.oauth.activity;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;

import com.evmerel.account.oauth.helper.ResourceIdResolver;

public class WebProgressBar extends View {
    private Rect bounds = new Rect();
    private Resources resources;
    /**
     * Displayed fraction from 0 to 1; starts at 0.02 after reset.
     */
    private float progress;
    /**
     * Seconds elapsed since the previous frame, recomputed in onDraw.
     */
    private float speed;
    /**
     * When true, the bar and highlight are drawn from the right edge instead of the left.
     */
    private boolean mirrored = false;
    /**
     * Ceiling that onDraw's second phase may advance toward, raised by setProgress.
     */
    private float maxProgress;
    /**
     * True from when progress reaches 1 in onDraw until reset; selects the fade-out drawing path.
     */
    private boolean finishing;
    /**
     * Grows by 4 per elapsed millisecond; zeroed when finishing starts and then drives the
     * fade-out length and alpha.
     */
    private float offset;
    private Drawable headDrawable;
    private Drawable tailDrawable;
    private Drawable highlightDrawable;
    private long lastTime;
    /**
     * Left edge of the highlight in pixels; -10000 makes the next frame restart it just off the
     * left edge.
     */
    private int highlightPos;
    private int highlightAlpha = 255;
    private ResourceIdResolver resourceHelper;

    public WebProgressBar(Context context) {
        this(context, null);
    }

    public WebProgressBar(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public WebProgressBar(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initDrawables(context);
    }

    /**
     * 计算高光位置 and 调整透明度
     * @param left 左侧位置
     * @param width 高光控件宽度
     * @param prevPos  上一个位置
     * @return 下个位置
     */
    private int computeHighlightPos(int left, int width, int prevPos) {
        // The highlight moves 10 px per frame only while the bar is wider than 400 px. Past the
        // bar end (left - width) it is hidden and keeps moving, wrapping to -width beyond the
        // view's right limit. Before -width it jumps to -width. Inside the bar it is opaque from
        // 0.8*left - width onward and at 204 before that. Example: left 500, width 50, prev -10000
        // returns -50 at 204; pos 360 gives 255; pos 460 gives 0.
        int nextPos = -width;
        int lastPos = left - width;
        int pos = prevPos;
        int mWidth = getMeasuredWidth() - width;

        int w = bounds.width();
        if (w > 400) {
            pos = pos + 10;
        }
        if (pos > lastPos) {
            if (pos <= mWidth) {
                nextPos = pos;
            }
            if (highlightAlpha != 0) {
                highlightAlpha = 0;
                highlightDrawable.setAlpha(highlightAlpha);
            }
        } else if (pos < nextPos) {
            if (highlightAlpha != 204) {
                highlightAlpha = 204;
                highlightDrawable.setAlpha(highlightAlpha);
            }
        } else {
            float threshold = left * 0.8F;

            if (pos >= threshold - width) {
                if (highlightAlpha != 0xFF) {
                    highlightAlpha = 0xFF;
                    highlightDrawable.setAlpha(highlightAlpha);
                }
            } else {
                if (highlightAlpha != 204) {
                    highlightAlpha = 204;
                    highlightDrawable.setAlpha(highlightAlpha);
                }
            }
            nextPos = pos;
        }
        return nextPos;
    }


    private void initDrawables(Context context) {
        resources = context.getResources();
        resourceHelper = new ResourceIdResolver(context);
        // Makes sure onDraw runs, since every visual is painted there rather than by a background.
        setWillNotDraw(false);
        setBackgroundColor(0);
        setBackgroundDrawable(null);
        // Starts hidden with progress 0.02; reset touches no drawables, so it can run before they
        // are loaded.
        reset(true);
        // Each drawable is resolved by resource name and bounded to its intrinsic size; onDraw
        // later changes only the tail's bounds.
        headDrawable = resources.getDrawable(resourceHelper.getDrawableId
                ("account_webprogress_head"));
        headDrawable.setBounds(
                0,
                0,
                headDrawable.getIntrinsicWidth(),
                headDrawable.getIntrinsicHeight());
        tailDrawable = resources.getDrawable(resourceHelper.getDrawableId
                ("account_webprogress_tail"));
        tailDrawable.setBounds(
                0,
                0,
                tailDrawable.getIntrinsicWidth(),
                tailDrawable.getIntrinsicHeight());

        highlightDrawable = resources.getDrawable(resourceHelper.getDrawableId
                ("account_webprogress_highlight"));
        highlightDrawable.setBounds(
                0,
                0,
                highlightDrawable.getIntrinsicWidth(),
                highlightDrawable.getIntrinsicHeight());
    }

    public void setProgress(int progress100) {
        if (progress100 < 0)
            progress100 = 0;
        else if (progress100 > 100)
            progress100 = 100;

        float progress1 = progress100 * 0.01F;

        // A new load reported during the fade-out restarts the bar from its initial state.
        if (finishing && progress100 != 100)
            reset(true);

        if (progress100 == 0) {
            reset(true);
            float INIT_PROGRESS = 0.02f;
            this.progress = INIT_PROGRESS; // 留一点欲盖弥彰的进度
            // With no ceiling, the bar still creeps through the fixed phases in onDraw.
            maxProgress = 0.0F;
            lastTime  = System.currentTimeMillis();
            speed = 0.0F;
            if (getVisibility() != View.VISIBLE) {
                tailDrawable.setAlpha(255);
                setVisibility(View.VISIBLE);
            }
        } else if (progress100 == 100) {
            this.progress = 1.0F;
            maxProgress = 0.0F;
            // A zero timestamp makes the next frame's elapsed time huge, but progress is already
            // 1, so that frame enters finishing and zeroes offset.
            lastTime = 0;
            speed = 0.0F;
            highlightPos = -10000;

            if (getVisibility() == View.VISIBLE) {
                return;
            }
            tailDrawable.setAlpha(255);
            setVisibility(View.VISIBLE);
        } else {
            // The ceiling only rises and only above what is shown, e.g. 40 while showing 0.25 with
            // ceiling 0.3 raises it to 0.4; lower reports are ignored.
            if (progress1 > this.progress && progress1 > maxProgress) {
                maxProgress = progress1;
            }
            if (getVisibility() == View.VISIBLE) {
                return;
            }
            // Timing restarts only when the bar was hidden, so the first frame's step is measured
            // from now.
            lastTime = System.currentTimeMillis();
            speed = 0;
            tailDrawable.setAlpha(255);
            setVisibility(View.VISIBLE);
        }
    }

    public void reset(boolean reseted) {
        // reset(false) during the fade-out is ignored so the completion animation runs out;
        // reset(true) always applies.
        if (finishing && !reseted) {
            return;
        }
        float INIT_PROGRESS = 0.02f;
        this.progress = INIT_PROGRESS;
        this.maxProgress = 0.0F;
        this.finishing = false;
        this.offset = 0.0F;
        highlightPos = -10000;
        if (getVisibility() != View.GONE) {
            setVisibility(View.GONE);
        }
    }

    public int getProgress() {
        // Truncates, e.g. 0.958 reports 95.
        return (int)(progress * 100.0F);
    }

    @Override
    public void onDraw(Canvas canvas) {
        int offsetV = 0;
        int fadedAlpha = 200;
        long currentTime = System.currentTimeMillis();
        long deltaTime = currentTime - lastTime;
        float SPEED_TIME = 1000.0F;
        // Elapsed seconds, e.g. 30 ms gives 0.03.
        speed = Math.abs(deltaTime / SPEED_TIME);
        offset = (float) (offset + 4000.0F * speed);
        lastTime = currentTime;

        // redraw roughly every 30 ms
        long l = 30L - deltaTime;
        // The delay shrinks by the time already spent since the last frame and is 0 once that
        // exceeds 30 ms.
        if (l < 0) {
            l = 0;
        }

        postInvalidateDelayed(l);
        int w = getMeasuredWidth();

        float LIGHT_HEIGHT_PER = 0.958F;

        if (!finishing) {
            double MILLI_LENGTH;
            MILLI_LENGTH = w * 15.0;

            double e = 1.0 - offset / MILLI_LENGTH;
            fadedAlpha = (int) (200 * e);
            if (fadedAlpha < 200) {
                fadedAlpha = 200;
            }
            tailDrawable.setAlpha(fadedAlpha);
            // The rate per second drops as the bar fills: 0.35 below 0.1, 0.3 toward maxProgress,
            // 0.15 up to 0.5, 0.05 up to 0.958 and 0.005 up to 0.99. Each step is capped at its
            // phase end, so only setProgress(100) brings progress to 1. Example: at 0.02, a 30 ms
            // frame adds 0.03*0.35, giving about 0.0305.
            float PHASE1 = 0.1f;
            if (progress < PHASE1) {
                float SPEED_RATE_1 = 0.35F;
                progress = (float) (progress + speed * SPEED_RATE_1);
                if (progress > PHASE1) {
                    progress = PHASE1;
                }
            } else if (progress < maxProgress) {
                float SPEED_RATE_2;
                SPEED_RATE_2 = 0.3f;
                progress = (float) (progress + speed * SPEED_RATE_2);
                if (progress > maxProgress) {
                    progress = maxProgress;
                }
            } else if (progress < 0.5f) {
                float SPEED_RATE_3 = 0.15F;
                progress = (float) (progress + speed * SPEED_RATE_3);
                float PHASE2 = 0.5f;
                if (progress > PHASE2) {
                    progress = PHASE2;
                }
            } else if (progress < LIGHT_HEIGHT_PER) {
                float SPEED_RATE_4 = 0.05F;
                progress = (float) (progress + speed * SPEED_RATE_4);
                if (progress > LIGHT_HEIGHT_PER) {
                    progress = LIGHT_HEIGHT_PER;
                }
            } else if (progress < 0.99f) {
                float SPEED_RATE_5 = 0.005F;
                progress = (float) (progress + speed * SPEED_RATE_5);
                float PHASE5 = 0.99F;
                if (progress > PHASE5) {
                    progress = PHASE5;
                }
            } else if (Math.abs(progress - 1) < 0.001f || progress > 1) {
                progress = 1;
                finishing = true;
                offset = 0;
            }

            // At 1, the bounds keep the last partial width, which the finishing path stretches
            // from.
            if (progress < 1) {
                bounds.right = (int)(progress * w);
                bounds.bottom = getMeasuredHeight();
            }


            int barLength = bounds.width();
            if (mirrored) {
                tailDrawable.setBounds((int)(w - barLength), 0, w, (int)tailDrawable.getIntrinsicHeight());

            } else {
                tailDrawable.setBounds((int)0, 0, barLength, (int)tailDrawable.getIntrinsicHeight());
            }

            tailDrawable.draw(canvas);
            canvas.save();
            // The head's right edge sits at the bar end; a 958 px bar and a 20 px head translate
            // it to 938.
            float headTranslation = -headDrawable.getIntrinsicWidth();
            if (mirrored) {
                headTranslation = w - barLength;
            } else {
                headTranslation = bounds.width() + headTranslation;
            }
            int mOffsetH = (int)(headTranslation);
            int mOffsetV = (int)(offsetV);

            canvas.translate(mOffsetH, mOffsetV);
            headDrawable.draw(canvas);
            canvas.restore();
            int d = highlightDrawable.getIntrinsicWidth();
            int width = bounds.width();
            highlightPos = computeHighlightPos(width, d, highlightPos);

            int leftHightPos;
            if (mirrored) {
                leftHightPos = w - highlightPos;
            } else {
                leftHightPos = highlightPos;
            }
            int mheightPos = leftHightPos;
            canvas.save();
            canvas.translate(mheightPos, 0);
            highlightDrawable.draw(canvas);
            canvas.restore();
        } else {
            double MILLI_LENGTH = 2.0 * w;
            double e = 1.0 - offset / MILLI_LENGTH;
            fadedAlpha = (int) (200 * e);
            if (fadedAlpha < 0) {
                fadedAlpha = 0;
            }
            float cur = w;
            // Once offset passes the view width, about 250 ms for a 1000 px view, reset hides the
            // bar and clears finishing.
            if (offset > cur) {
                reset(true);
            }
            tailDrawable.setAlpha(fadedAlpha);
            // the tail stretches from the bar end to the full width while fading out
            float barWidth = bounds.width();
            float restWidth = w - bounds.width();
            // Grows from the bar width toward full width as offset nears w; e.g. w 1000, bar 958,
            // offset 500 gives 979 px at alpha 150.
            int tailLength = (int) (offset / cur * restWidth + barWidth);
            if (offset == 0.0F) {
                tailLength = w;
            }
            if (mirrored) {
                tailDrawable.setBounds(w - tailLength, 0, w, tailDrawable.getIntrinsicHeight());
            } else {
                tailDrawable.setBounds(0, 0, tailLength, tailDrawable.getIntrinsicHeight());
            }
            tailDrawable.draw(canvas);
        }
        super.onDraw(canvas);
    }
}
