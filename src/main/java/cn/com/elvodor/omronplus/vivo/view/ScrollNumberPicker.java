/*
 * A wheel-style picker View that draws a list of strings as rows around a centre slot, with
 * optional 3D curving, shrinking text, fading, a curtain and indicator bars. Touch events move a
 * pixel offset. On release, a Scroller fling or a short settle snaps that offset to a row
 * boundary, and run() is posted to the main Handler to step the scroller every 16 ms. Once the
 * scroller finishes, run() turns the offset into a selected index and notifies the listeners. Row
 * height, centres, fling limits and rects are derived in onSizeChanged, and onDraw and run()
 * depend on them. While dragging, onDraw can post haptic messages to a background HandlerThread.
 * setRange builds numeric or text data, and for some locales it keeps the original digit strings
 * so callbacks still report ASCII digits.
 */
package cn.com.elvodor.omronplus.vivo.view;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.database.ContentObserver;
import android.graphics.Camera;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Region;
import android.graphics.Typeface;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.os.Vibrator;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.accessibility.AccessibilityEvent;
import android.view.animation.DecelerateInterpolator;
import android.widget.Scroller;

import app.util.ObtarenUtils;

import app.jalvolio.StyleableIds;
import app.card.animation.AppLog;

import cn.com.elvodor.omronplus.vivo.R;

import java.lang.reflect.Method;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Objects;

public class ScrollNumberPicker extends View implements Runnable {
    /**
     * Returns a constant true with no dependence on any instance, so callers can check it without
     * a picker object.
     */
    public static boolean isNewScrollNumber() {
        return true;
    }

    private static final String TAG = ScrollNumberPicker.class.getSimpleName();
    /**
     * DEBUG gates the four flags below it, so each of them can only be true when DEBUG is true.
     * All are read once at class load with the defaults shown.
     */
    private static boolean DEBUG = ObtarenUtils.getBooleanSystemProperty("scroll.number.picker", false);
    private static boolean LOG_DEBUG = DEBUG && ObtarenUtils.getBooleanSystemProperty("debug.scroll.number.picker", false);
    /**
     * isDebug can also be changed later through setDebug, and because it is static the change
     * reaches every picker instance.
     */
    private static boolean isDebug = DEBUG && ObtarenUtils.getBooleanSystemProperty("debug.scroll.number.picker.draw", false);
    private static boolean isDebugCurved = DEBUG && ObtarenUtils.getBooleanSystemProperty("debug.scroll.number.curved", true);
    private static boolean isDebugTextChanged = DEBUG && ObtarenUtils.getBooleanSystemProperty("debug.scroll.number.textchanged", false);
    /**
     * Read from the system haptic setting in the constructor and refreshed by mHapticObserver. It
     * is written on the thread that created the observer's Handler and read on the vibrate thread.
     */
    private boolean hapticEnabled = false;
    /**
     * Text of the row that last triggered a haptic pulse, or of the centred row at touch down.
     * onDraw only pulses when a row with different text reaches the centre zone, so the starting
     * row never fires.
     */
    private String vibrateData = "";
    private Vibrator mVibrator;
    private Method vibrateMethod;
    /**
     * Created on the constructing thread. run() is posted here, so animation steps run on that
     * thread's looper.
     */
    private final Handler mHandler = new Handler();
    private Handler vibrateHandler;
    /**
     * Started in the constructor and quit in onDetachedFromWindow. Once its looper has quit,
     * messages sent to vibrateHandler are no longer handled.
     */
    private HandlerThread mVibrateThread = new HandlerThread("vibrate");
    private static final int VIBRATE_MSG = 0;

    /**
     * Passed as the first argument of the reflective vibration call. While it is 0, onDraw neither
     * updates vibrateData nor sends any haptic message.
     */
    private int vibrateNum = 0;

    private Context mContext;
    /**
     * Set once by the static block below. It is true only when the reflected integer property
     * equals 1.
     */
    private static final boolean isSupportAmplitudeMotor;
    /**
     * The original digit strings from the last numeric setRange call, index-aligned with mData.
     * onSelectChanged uses them to turn localized display text back into these strings.
     */
    private List<String> mStorageNumberList = new ArrayList<>();
    /**
     * True when the last setRange list started with an all-digit string, false after a text list.
     */
    private boolean isNumFlag;
    /**
     * The minimum text size is this fraction of the item size. For example, 36 gives (int) 23.4 =
     * 23.
     */
    private float textSizeScaling = 0.65f;

    /**
     * Set on the first ACTION_MOVE and cleared when run() sees the scroller finished. Haptics in
     * onDraw only fire while it is set.
     */
    private boolean startTouch = false;
    /**
     * Set when a release starts a fling. It widens the haptic centre window from 20 to 60 pixels.
     */
    private boolean isFling = false;

    static {
        // Reads an integer system property by reflection on android.os.SystemProperties.getInt.
        // Any reflective failure is logged and leaves the value at 0, so the flag becomes false.
        int vivoSupport = 0;
        try {
            Class cls = Class.forName("android.os.SystemProperties");
            Method method = cls.getDeclaredMethod("getInt", String.class, int.class);
            method.setAccessible(true);
            vivoSupport = (int) method.invoke(null, "persist.vivo.support.lra", 0);
        } catch (Exception e) {
            AppLog.warning("ReflectionUnit", "getIntSystemProperties exception, e = " + e);
        }
        isSupportAmplitudeMotor = (1 == vivoSupport);
    }

    /**
     * The three scroll states are passed to OnWheelChangeListener.onScrollStateChanged: dragging
     * on each move event, scrolling on each animation step, and idle after a settle.
     */
    public static final int SCROLL_STATE_IDLE = 0;

    public static final int SCROLL_STATE_DRAGGING = 1;

    public static final int SCROLL_STATE_SCROLLING = 2;

    private int mHalfItemHeight;
    private int mHalfWheelHeight;

    /**
     * Forced odd by updateVisibleItemCount so one row sits exactly at the centre.
     */
    private int mVisibleItemCount;
    /**
     * One extra row is drawn beyond each visible edge so rows sliding in are not blank. With 5
     * visible rows this is 7 drawn rows with a half count of 3.
     */
    private int mDrawnItemCount;
    private int mHalfDrawnItemCount;

    /**
     * Both values come from computeTextSize and only feed onMeasure.
     */
    private int mTextMaxWidth;
    private int mTextMaxHeight;

    private int mItemTextSize;
    private int mSelectedItemTextColor;
    private int mItemTextColor;
    private int mItemSpace;

    private int mItemHeight;
    private Paint mPaint;

    /**
     * Anchor for drawing the centre row's text: X follows the alignment and Y is a baseline chosen
     * so the glyphs are vertically centred in the wheel.
     */
    private int mDrawnCenterX;
    private int mDrawnCenterY;

    private Rect mRectDrawn;
    private Rect mRectIndicatorHead;
    private Rect mRectIndicatorFoot;

    private Rect mRectCurrentItem;
    private int mWheelCenterX;
    private int mWheelCenterY;

    /**
     * Accumulated scroll in pixels. A positive value moves content down, bringing earlier items to
     * the centre. setData and setSelectedItemPosition reset it to 0 and move the base index
     * instead.
     */
    private int mScrollOffsetY;
    /**
     * Y of the last move that was applied. Sub-pixel moves do not update it, so they accumulate.
     */
    private int mLastPointY;
    private int mDownPointY;

    public static final int ALIGN_CENTER = 0;
    public static final int ALIGN_LEFT = 1;
    public static final int ALIGN_RIGHT = 2;
    private int mItemAlign;
    /**
     * Set when a touch aborts a running animation or when stopFling is called. While set, run()
     * does not report a selection. ACTION_UP clears it.
     */
    private boolean isForceFinishScroll;

    private OnItemSelectedListener mOnItemSelectedListener;
    private OnSelectChangedListener mListener;
    private OnWheelChangeListener mOnWheelChangeListener;

    private boolean isCurved;

    private int mIndicatorColor;
    private int mIndicatorSize;
    private boolean hasIndicator;

    private int mCurtainColor;
    private boolean hasCurtain;

    private boolean hasAtmospheric;

    private boolean isChangeTextSize;

    private Camera mCamera;

    private Matrix mMatrixRotate;
    private Matrix mMatrixDepth;

    private VelocityTracker mTracker;
    /**
     * Bounds passed to Scroller.fling and used for clamping. When cyclic they are the int
     * extremes, so scrolling is unbounded.
     */
    private int mMaxFlingY;
    private int mMinFlingY;
    /**
     * Both are in pixels per second, because velocity is computed with a 1000 ms unit.
     */
    private int mMinimumVelocity = 150;
    private int mMaximumVelocity = 6000;
    private Scroller mScroller;

    /**
     * Base index shown at the centre when mScrollOffsetY is 0. The centred index is this minus
     * offset / mItemHeight.
     */
    private int mSelectedItemPosition;
    /**
     * Index at the centre after the last settle, recomputed in run().
     */
    private int mCurrentItemPosition;
    /**
     * Index reported as the previous selection to onSelectChanged. run() updates it after each
     * settle.
     */
    private int mLastPosition;
    /**
     * Cleared on every move. When it is true, ACTION_UP returns before starting any scroll.
     */
    private boolean isClick;
    private boolean isCyclic;
    private List<String> mData;
    private boolean hasSameWidth;
    private String mMaxWidthText;
    /**
     * The default of -1 is outside every data range, so computeTextSize skips this source until a
     * valid position is set.
     */
    private int mTextMaxWidthPosition;
    private float mDensity;
    private int mItemTextSizeMin;
    /**
     * Text size and gap applied when setRange receives a non-numeric list, in place of the numeric
     * sizes.
     */
    private int stringTextGap;
    private int stringTextSize;
    private int mTouchSlop = 1;
    /**
     * In non-cyclic mode, the single row just before index 0 and the one just after the last index
     * show "--" instead of staying blank.
     */
    private boolean isShowRange;
    private Locale mCurrentLocale;

    public ScrollNumberPicker(Context context) {
        this(context, null);
    }

    public ScrollNumberPicker(Context context, AttributeSet attrs) {
        this(context, attrs, R.attr.scrollNumberPicker);
    }

    public ScrollNumberPicker(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs);

        mContext = context;
        mDensity = context.getResources().getDisplayMetrics().density;
        // Numbers below are attribute indices within StyleableIds.LayoutAttrs
        TypedArray a = context.obtainStyledAttributes(attrs, StyleableIds.LayoutAttrs, defStyleAttr, 0);
        a.getResourceId(16, 0);
        // Default data from a string array resource, so computeTextSize has items to measure
        // before any setData call. Arrays.asList gives a fixed-size list backed by that array.
        mData = Arrays.asList(getResources().getStringArray(R.array.HealthScrollArrayDefault));
        // Falls back to 36 px, which makes the minimum size 23.
        mItemTextSize = a.getDimensionPixelSize(34, 36);
        mItemTextSizeMin = (int) (mItemTextSize * textSizeScaling);
        // Defaults to 5 and is validated and made odd by updateVisibleItemCount below.
        mVisibleItemCount = a.getInt(32, 5);
        mSelectedItemPosition = a.getInt(29, 0);
        hasSameWidth = a.getBoolean(28, false);
        mTextMaxWidthPosition = a.getInt(27, -1);
        mMaxWidthText = a.getString(26);
        mSelectedItemTextColor = a.getColor(30, 0xFF0000FF);
        mItemTextColor = a.getColor(23, 0xFF888888);
        mItemSpace = a.getDimensionPixelSize(21, getResources().getDimensionPixelSize(R.dimen.scroll_item_space));

        isCyclic = a.getBoolean(15, true);
        hasIndicator = a.getBoolean(17, false);
        mIndicatorColor = a.getColor(18, 0xFFEE3333);
        mIndicatorSize = a.getDimensionPixelSize(19, getResources().getDimensionPixelSize(R.dimen.scroll_indicator_size));
        hasCurtain = a.getBoolean(12, false);
        mCurtainColor = a.getColor(13, 0x88FFFFFF);
        hasAtmospheric = a.getBoolean(11, false);
        isCurved = a.getBoolean(14, true);
        isChangeTextSize = a.getBoolean(31, false);
        mItemAlign = a.getInt(20, ALIGN_CENTER);

        stringTextGap = a.getDimensionPixelSize(25, getResources().getDimensionPixelSize(R.dimen.scroll_item_text_space));
        stringTextSize = a.getDimensionPixelSize(22, 18);
        a.recycle();
        // This must run before measuring. It throws for counts below 2.
        updateVisibleItemCount();

        // Text size and alignment are set on the paint before computeTextSize, because the
        // measurements read both.
        mPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.DITHER_FLAG | Paint.LINEAR_TEXT_FLAG);
        mPaint.setTextSize(mItemTextSize);
        updateItemTextAlign();
        computeTextSize();
        // In debug builds, the curved and text-size modes come from system properties and override
        // the attributes. This happens after computeTextSize, which does not depend on them.
        if (DEBUG) {
            isCurved = isDebugCurved;
            isChangeTextSize = isDebugTextChanged;
        }

        // The decelerate factor of 3 shapes the settle animations started with startScroll.
        mScroller = new Scroller(mContext, new DecelerateInterpolator(3.f));
        mRectDrawn = new Rect();
        mRectIndicatorHead = new Rect();
        mRectIndicatorFoot = new Rect();
        mRectCurrentItem = new Rect();

        mCamera = new Camera();
        mMatrixRotate = new Matrix();
        mMatrixDepth = new Matrix();
        // mCurrentItemPosition still holds its default of 0 here, so the first previous selection
        // is index 0.
        mLastPosition = getCurrentItemPosition();

        mVibrator = (Vibrator) mContext.getSystemService(Context.VIBRATOR_SERVICE);
        // The thread must be started before initVibrateHandler, since HandlerThread.getLooper
        // returns null for a thread that is not alive.
        mVibrateThread.start();
        initVibrateHandler();
        // A missing setting counts as enabled (default 1). The observer registered next keeps the
        // value current until onDetachedFromWindow unregisters it.
        hapticEnabled = Settings.System.getInt(
                mContext.getContentResolver(), Settings.System.HAPTIC_FEEDBACK_ENABLED, 1) != 0;
        mContext.getContentResolver().registerContentObserver(
                Settings.System.getUriFor(Settings.System.HAPTIC_FEEDBACK_ENABLED),
                false, mHapticObserver);
    }

    /**
     * Field initializers run before the constructor body, so this observer already exists when the
     * constructor registers it.
     */
    private ContentObserver mHapticObserver = new ContentObserver(new Handler()) {
        @Override
        public void onChange(boolean selfChange) {
            hapticEnabled = Settings.System.getInt(
                    mContext.getContentResolver(), Settings.System.HAPTIC_FEEDBACK_ENABLED, 1) != 0;
        }
    };

    /**
     * True when the default locale's language is one of the five codes listed. For these
     * languages, setRange formats numbers with NumberFormat and onSelectChanged maps them back.
     */
    private boolean isLocalNumChanged() {
        return "ar".equals(Locale.getDefault().getLanguage()) ||
                "bn".equals(Locale.getDefault().getLanguage()) || "ne".equals(Locale.getDefault().getLanguage()) ||
                "as".equals(Locale.getDefault().getLanguage()) || "mr".equals(Locale.getDefault().getLanguage());
    }

    /**
     * The X anchor matches the paint alignment set by updateItemTextAlign. The Y baseline offsets
     * the wheel centre by half of ascent plus descent. For example, ascent -28 and descent 8 give
     * centre - (-20 / 2), which is centre + 10.
     */
    private void computeDrawnCenter() {
        switch (mItemAlign) {
            case ALIGN_LEFT:
                mDrawnCenterX = mRectDrawn.left;
                break;
            case ALIGN_RIGHT:
                mDrawnCenterX = mRectDrawn.right;
                break;
            case ALIGN_CENTER:
            default:
                mDrawnCenterX = mWheelCenterX;
                break;
        }
        float top = mPaint.ascent();
        float bottom = mPaint.descent();
        mDrawnCenterY = (int) ((mWheelCenterY) - (top + bottom) / 2f);
    }

    /**
     * A positive offset moves toward index 0, so the largest offset puts index 0 at the centre and
     * the smallest puts the last index there. With 10 items, selected index 3 and height 100, the
     * limits are -600 and 300.
     */
    private void computeFlingLimitY() {
        int currentItemOffset = mSelectedItemPosition * mItemHeight;
        mMinFlingY = isCyclic ? Integer.MIN_VALUE :
                -mItemHeight * (mData.size() - 1) + currentItemOffset;
        mMaxFlingY = isCyclic ? Integer.MAX_VALUE : currentItemOffset;
    }

    /**
     * Builds two bars of height mIndicatorSize, spanning the drawn width, centred on the lines
     * half an item below and half an item above the wheel centre.
     */
    private void computeIndicatorRect() {
        if (!hasIndicator) {
            return;
        }
        int sizePadding = (mIndicatorSize) / 2;
        int indicatorHeadCenterY = mWheelCenterY + mHalfItemHeight;
        int indicatorFootCenterY = mWheelCenterY - mHalfItemHeight;
        mRectIndicatorHead.set(mRectDrawn.left, indicatorHeadCenterY - sizePadding,
                mRectDrawn.right, indicatorHeadCenterY + sizePadding);
        mRectIndicatorFoot.set(mRectDrawn.left, indicatorFootCenterY - sizePadding,
                mRectDrawn.right, indicatorFootCenterY + sizePadding);
    }

    /**
     * When there is no curtain and the selected colour is opaque white, the rect is left
     * unchanged. onDraw does not use it in that case, because single-pass drawing is chosen.
     */
    private void computeCurrentItemRect() {
        if (!hasCurtain && (mSelectedItemTextColor == 0xFFFFFFFF)) {
            return;
        }
        mRectCurrentItem.set(mRectDrawn.left, mWheelCenterY - mHalfItemHeight,
                mRectDrawn.right, mWheelCenterY + mHalfItemHeight);
    }

    /**
     * Width source in priority order: the first item, the item at mTextMaxWidthPosition, the
     * widest item, then mMaxWidthText. The first branch reads mData.get(0), so it needs non-empty
     * data.
     */
    private void computeTextSize() {
        mTextMaxHeight = mTextMaxWidth = 0;
        if (hasSameWidth) {
            mTextMaxWidth = (int) mPaint.measureText(String.valueOf(mData.get(0)));
        } else if (isPosInRang(mTextMaxWidthPosition)) {
            mTextMaxWidth = (int) mPaint.measureText(String.valueOf(mData.get(mTextMaxWidthPosition)));
        } else if (TextUtils.isEmpty(mMaxWidthText)) {
            for (Object obj : mData) {
                String text = String.valueOf(obj);
                int width = (int) mPaint.measureText(text);
                mTextMaxWidth = Math.max(mTextMaxWidth, width);
            }
            // Numeric lists are measured at least as wide as two "0" glyphs, so a list of single
            // digits still reserves two-digit width.
            if (!mData.isEmpty() && isNum(mData.get(0))) {
                mTextMaxWidth = Math.max(mTextMaxWidth, (int) mPaint.measureText(String.valueOf(0)) * 2);
            }
        } else {
            mTextMaxWidth = (int) mPaint.measureText(mMaxWidthText);
        }

        Paint.FontMetrics metrics = mPaint.getFontMetrics();
        // Uses the full font extent (bottom minus top) as each row's height in onMeasure.
        mTextMaxHeight = (int) (metrics.bottom - metrics.top);
    }

    /**
     * EXACTLY takes the parent size, AT_MOST caps the content size by it, and UNSPECIFIED uses the
     * content size. For example, AT_MOST 200 with content 240 gives 200.
     */
    private int measureSize(int mode, int sizeExpect, int sizeActual) {
        int realSize;
        if (mode == MeasureSpec.EXACTLY) {
            realSize = sizeExpect;
        } else {
            realSize = sizeActual;
            if (mode == MeasureSpec.AT_MOST)
                realSize = Math.min(realSize, sizeExpect);
        }
        return realSize;
    }

    /**
     * Returns early when the current and previous strings are equal or when no listener is set.
     * The index argument is not read.
     */
    public void onSelectChanged(int index, String curStr, String selectItem) {
        if (curStr != null && curStr.equals(selectItem)) {
            return;
        }

        if (mListener == null) {
            return;
        }
        try {
            // For localized numbers, both strings are mapped back to the original digit strings
            // through their index in mData. If a lookup fails, for example because indexOf returns
            // -1, the exception is only logged and the localized strings are passed on unchanged.
            if (isNumFlag && isLocalNumChanged()) {
                mCurrentLocale = Resources.getSystem().getConfiguration().locale;
                curStr = mStorageNumberList.get(mData.indexOf(curStr));
                selectItem = mStorageNumberList.get(mData.indexOf(selectItem));
            }
        } catch (Exception e) {
            log("onSelectChanged, curStr:" + curStr +" mStorageNumberListSize:" + mStorageNumberList.size() + " mSelectListSize:" +mData.size());
        }
        log("onSelectChanged, isNumFlag:" + isNumFlag + " isLocalNumChanged:" + isLocalNumChanged() + " curStr:" + curStr + "  selectItem:" + selectItem +
                "   mItemTextSize:" + mItemTextSize + "  mItemSpace:" + mItemSpace + "  mItemHeight:" + mItemHeight + "  stringTextSize:" + stringTextSize
                + "  mItemTextSizeMin:" + mItemTextSizeMin
        + "  mTextMaxHeight:" + mTextMaxHeight + "  stringTextGap:" + stringTextGap);

        // The content description and TYPE_VIEW_SELECTED event expose the new value to
        // accessibility services before the listener runs.
        setContentDescription(curStr);
        sendAccessibilityEvent(AccessibilityEvent.TYPE_VIEW_SELECTED);
        // The previous item is passed first and the current item second.
        mListener.onSelectChanged2(selectItem, curStr);
    }

    private void updateItemTextAlign() {
        switch (mItemAlign) {
            case ALIGN_LEFT:
                mPaint.setTextAlign(Paint.Align.LEFT);
                break;
            case ALIGN_RIGHT:
                mPaint.setTextAlign(Paint.Align.RIGHT);
                break;
            case ALIGN_CENTER:
            default:
                mPaint.setTextAlign(Paint.Align.CENTER);
                break;
        }
    }

    /**
     * Counts below 2 throw ArithmeticException. Even counts are raised by one so a centre row
     * exists, for example 4 becomes 5, which gives 7 drawn rows and a half count of 3.
     */
    private void updateVisibleItemCount() {
        if (mVisibleItemCount < 2)
            throw new ArithmeticException("Wheel's visible item count can not be less than 2!");

        if (mVisibleItemCount % 2 == 0)
            mVisibleItemCount += 1;

        mDrawnItemCount = mVisibleItemCount + 2;
        mHalfDrawnItemCount = mDrawnItemCount / 2;
    }

    public int getSelectedItemPosition() {
        return mSelectedItemPosition;
    }

    public boolean isCyclic() {
        return isCyclic;
    }

    public boolean hasIndicator() {
        return hasIndicator;
    }

    public int getIndicatorSize() {
        return mIndicatorSize;
    }

    public int getIndicatorColor() {
        return mIndicatorColor;
    }

    public boolean hasCurtain() {
        return hasCurtain;
    }

    public int getCurtainColor() {
        return mCurtainColor;
    }

    public boolean hasAtmospheric() {
        return hasAtmospheric;
    }

    public boolean isCurved() {
        return isCurved;
    }

    public int getItemAlign() {
        return mItemAlign;
    }

    public int getItemTextColor() {
        return mItemTextColor;
    }

    public int getItemTextSize() {
        return mItemTextSize;
    }

    public int getItemSpace() {
        return mItemSpace;
    }

    public int getVisibleItemCount() {
        return mVisibleItemCount;
    }

    public boolean hasSameWidth() {
        return hasSameWidth;
    }

    public String getMaximumWidthText() {
        return mMaxWidthText;
    }

    public int getMaximumWidthTextPosition() {
        return mTextMaxWidthPosition;
    }

    public int getSelectedItemTextColor() {
        return mSelectedItemTextColor;
    }

    public int getCurrentItemPosition() {
        return mCurrentItemPosition;
    }

    @Deprecated
    public String getSelectItemText() {
        log("object:" + this + "   getSelectItemText:" + mData.get(getCurrentItemPosition()).toString());
        return mData.get(getCurrentItemPosition()).toString();
    }

    @Deprecated
    public int getSelectPosition() {
        log("object:" + this + "   getSelectPosition:" + getCurrentItemPosition());
        return getCurrentItemPosition();
    }

    public List getData() {
        return mData;
    }

    public Typeface getTypeface() {
        if (mPaint != null) {
            return mPaint.getTypeface();
        }
        return null;
    }

    /**
     * Vertical distance from the centre of a point at this angle on a circle whose radius is half
     * the wheel height. With radius 150 at 30 degrees, this is 75.
     */
    private float computeSpace(float degree) {
        return (float) (Math.sin(Math.toRadians(degree)) * mHalfWheelHeight);
    }

    /**
     * How far that point lies behind the front of the circle. With radius 150 at 30 degrees, this
     * is 150 - 129.9, about 20.1.
     */
    private float computeDepth(float degree) {
        return (float) (mHalfWheelHeight - Math.cos(Math.toRadians(degree)) * mHalfWheelHeight);
    }

    /**
     * Unregisters the haptic observer and stops the vibrate thread. The constructor is the only
     * place either is set up.
     */
    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();

        if (mHapticObserver != null) {
            mContext.getContentResolver().unregisterContentObserver(mHapticObserver);
        }
        if (mVibrateThread != null) {
            mVibrateThread.quit();
        }
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        int heightMode = MeasureSpec.getMode(heightMeasureSpec);
        int widthSize = MeasureSpec.getSize(widthMeasureSpec);
        int heightSize = MeasureSpec.getSize(heightMeasureSpec);

        int contentWidth = mTextMaxWidth;
        int contentHeight = mTextMaxHeight * mVisibleItemCount + mItemSpace * (mVisibleItemCount - 1);
        if (isCurved) {
            contentHeight = (int) (contentHeight / 1.3f);
        }
        if (isDebug) {
            AppLog.debug(TAG, "Wheel's content size is (" + contentWidth + ":" + contentHeight + ")");
        }
        int expectWidth = contentWidth + getPaddingLeft() + getPaddingRight();
        int expectHeight = contentHeight + getPaddingTop() + getPaddingBottom();
        if (isDebug) {
            AppLog.debug(TAG, "Wheel's size is (" + expectWidth + ":" + expectHeight + ")");
        }
        setMeasuredDimension(measureSize(widthMode, widthSize, expectWidth),
                measureSize(heightMode, heightSize, expectHeight));
    }

    @Override
    public void onSizeChanged(int w, int h, int oldw, int oldh) {
        mRectDrawn.set(getPaddingLeft(), getPaddingTop(), getWidth() - getPaddingRight(),
                getHeight() - getPaddingBottom());
        if (isDebug) {
            AppLog.debug(TAG, "Wheel's drawn rect size is (" + mRectDrawn.width() + ":" +
                    mRectDrawn.height() + ") and location is (" + mRectDrawn.left + ":" + mRectDrawn.top + ")");
        }
        mWheelCenterX = mRectDrawn.centerX();
        mWheelCenterY = mRectDrawn.centerY();
        computeDrawnCenter();

        mHalfWheelHeight = mRectDrawn.height() / 2;

        // Row height is the drawn height split evenly over the visible rows with integer division,
        // so 300 / 5 gives 60 and a half height of 30. mItemSpace does not enter here.
        mItemHeight = mRectDrawn.height() / mVisibleItemCount;
        mHalfItemHeight = mItemHeight / 2;

        computeFlingLimitY();
        computeIndicatorRect();
        computeCurrentItemRect();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                isFling = false;
                // Records the centred row's text so the row under the finger at touch down never
                // triggers a haptic pulse.
                vibrateData = mData.get(mCurrentItemPosition);
                // Stops parents from intercepting the gesture until ACTION_UP or ACTION_CANCEL
                // releases it.
                if (getParent() != null)
                    getParent().requestDisallowInterceptTouchEvent(true);
                if (mTracker == null)
                    mTracker = VelocityTracker.obtain();
                else
                    mTracker.clear();

                mTracker.addMovement(event);
                // Touching during an animation stops the wheel where it is. The force flag keeps
                // an already-queued run() from reporting that mid-row position as a selection.
                if (!mScroller.isFinished()) {
                    mScroller.abortAnimation();
                    isForceFinishScroll = true;
                }
                mDownPointY = mLastPointY = (int) event.getY();
                break;
            case MotionEvent.ACTION_MOVE:
                // The dragging state is reported on every move event, including sub-pixel ones
                // that are skipped below.
                startTouch = true;
                isClick = false;
                mTracker.addMovement(event);
                if (mOnWheelChangeListener != null) {
                    mOnWheelChangeListener.onScrollStateChanged(SCROLL_STATE_DRAGGING);
                }
                float move = event.getY() - mLastPointY;
                if (Math.abs(move) < 1) {
                    break;
                }
                // Compound assignment to an int truncates the float, so a move of 2.7 adds 2, and
                // the truncated Y becomes the new reference.
                mScrollOffsetY += move;
                mLastPointY = (int) event.getY();
                invalidate();
                break;
            case MotionEvent.ACTION_UP:
                if (getParent() != null)
                    getParent().requestDisallowInterceptTouchEvent(false);
                if (isClick) {
                    break;
                }
                mTracker.addMovement(event);
                // Velocity is computed in pixels per second and capped at 6000.
                mTracker.computeCurrentVelocity(1000, mMaximumVelocity);
                isForceFinishScroll = false;

                int velocity = (int) mTracker.getYVelocity();
                // Above 150 px/s, a fling runs within the limits, and its end is moved to the
                // nearest row boundary. With a final Y of 1234 and height 100, the remainder 34
                // gives -34, so the fling ends at 1200.
                if (Math.abs(velocity) > mMinimumVelocity) {
                    isFling = true;
                    mScroller.fling(0, mScrollOffsetY, 0, velocity, 0, 0, mMinFlingY, mMaxFlingY);
                    mScroller.setFinalY(mScroller.getFinalY() + computeDistanceToEndPoint(mScroller.getFinalY() % mItemHeight));
                } else {
                    // A slow release only settles from the current offset to the nearest row
                    // boundary.
                    mScroller.startScroll(0, mScrollOffsetY, 0, computeDistanceToEndPoint(mScrollOffsetY % mItemHeight));
                }

                // In non-cyclic mode, snapping can push the end past a limit, so it is clamped
                // back. Both limits lie on row boundaries.
                if (!isCyclic) {
                    if (mScroller.getFinalY() > mMaxFlingY)
                        mScroller.setFinalY(mMaxFlingY);
                    else if (mScroller.getFinalY() < mMinFlingY)
                        mScroller.setFinalY(mMinFlingY);
                }
                // Starts the animation loop in run(). The tracker is released because ACTION_DOWN
                // obtains a new one.
                mHandler.post(this);
                if (mTracker != null) {
                    mTracker.recycle();
                    mTracker = null;
                }
                break;
            // Cancel releases the tracker and falls through to the default break. No settle
            // animation is started here.
            case MotionEvent.ACTION_CANCEL:
                if (getParent() != null)
                    getParent().requestDisallowInterceptTouchEvent(false);
                if (null == mTracker)
                    break;
                mTracker.recycle();
                mTracker = null;
            default:
                break;
        }
        return true;
    }

    /**
     * Returns the distance to the nearest row boundary. With item height 100 and remainder 30 it
     * returns -30. With remainder 70 it returns 30 (100 - 70). With remainder -70 it returns -30
     * (-100 + 70). The branch is chosen by the sign of the remainder.
     */
    private int computeDistanceToEndPoint(int remainder) {
        if (Math.abs(remainder) > mHalfItemHeight) {
            if (remainder < 0)
                return -mItemHeight - remainder;
            else
                return mItemHeight - remainder;
        } else {
            return -remainder;
        }
    }

    @Override
    public void run() {
        if (mData == null || mData.size() == 0)
            return;

        if (mScroller.isFinished() && !isForceFinishScroll) {
            startTouch = false;
            // Without a layout the row height is 0. Returning here avoids the division and also
            // skips the scroller step.
            if (mItemHeight == 0) return;
            // Java's remainder keeps the dividend's sign, so negative results are wrapped. For
            // example, offset 500, height 100, base 2 and size 10 give (-5 + 2) % 10 = -3, which
            // wraps to 7.
            int position = (-mScrollOffsetY / mItemHeight + mSelectedItemPosition) % mData.size();
            position = position < 0 ? position + mData.size() : position;
            if (isDebug)
                log(position + " :" + mData.get(position) + " : " + mScrollOffsetY);
            mCurrentItemPosition = position;

            // This listener is called after every settle, even when the position did not change.
            if (mOnItemSelectedListener != null)
                mOnItemSelectedListener.onItemSelected(ScrollNumberPicker.this, mData.get(position), position);

            if (mOnWheelChangeListener != null) {
                mOnWheelChangeListener.onPositionSelected(position);
                mOnWheelChangeListener.onScrollStateChanged(SCROLL_STATE_IDLE);
            }

            // The previous index can exceed the data size after new data arrives, so it is clamped
            // before use.
            if (mLastPosition >= mData.size()) {
                mLastPosition = mData.size() - 1;
            }
            onSelectChanged(position, mData.get(position), mData.get(mLastPosition));
            mLastPosition = position;
        }

        if (mScroller.computeScrollOffset()) {
            if (mOnWheelChangeListener != null)
                mOnWheelChangeListener.onScrollStateChanged(SCROLL_STATE_SCROLLING);
            mScrollOffsetY = mScroller.getCurrY();
            postInvalidate();

            mHandler.postDelayed(this, 16);
        }
    }

    /**
     * Left empty because scrolling is driven by run() posts rather than the framework's
     * computeScroll callback.
     */
    @Override
    public void computeScroll() {

    }

    @Override
    public void onDraw(Canvas canvas) {
        if (mOnWheelChangeListener != null) {
            mOnWheelChangeListener.onScroll(mScrollOffsetY);
        }
        // Whole rows scrolled, using truncating division. For example, offset -250 with height 100
        // gives 2 - 3 = -1, so drawing starts one index before the base.
        int drawnDataStartPos = -mScrollOffsetY / mItemHeight - mHalfDrawnItemCount;
        int drawnOffsetPos = -mHalfDrawnItemCount;
        int position = mSelectedItemPosition + drawnDataStartPos;
        int mDrawnItemCenterY = 0;
        String data;
        while (position < mSelectedItemPosition + drawnDataStartPos + mDrawnItemCount) {
            // Cyclic mode wraps indices into the data. Non-cyclic mode draws out-of-range rows as
            // empty text, or as "--" for the single row on each side when isShowRange is set.
            if (isCyclic) {
                int actualPos = position % mData.size();
                actualPos = actualPos < 0 ? actualPos + mData.size() : actualPos;
                data = String.valueOf(mData.get(actualPos));
            } else if (!isPosInRang(position)) {
                if (!isShowRange || !isPosOnRang(position)) {
                    data = "";
                } else {
                    data = "--";
                }
            } else {
                data = String.valueOf(mData.get(position));
            }

            mPaint.setColor(mItemTextColor);
            mPaint.setStyle(Paint.Style.FILL);

            if (isDebug) {
                AppLog.info(TAG, "data:" + data + "  drawnDataStartPos:"
                        + drawnDataStartPos + "  mScrollOffsetY:" + mScrollOffsetY + "   mItemHeight:"
                        + mItemHeight + "  mHalfDrawnItemCount:" + mHalfDrawnItemCount
                        + "  drawnDataPos+" + position + "   mSelectedItemPosition:"
                        + mSelectedItemPosition + "   drawnOffsetPos:" + drawnOffsetPos +
                        "   mDrawnItemCount:" + mDrawnItemCount);
            }

            // Flat baseline for this row. With offset -250, -250 % 100 is -50, so in that example
            // the row at offset 0 sits 50 px above the centre.
            mDrawnItemCenterY = mDrawnCenterY + (drawnOffsetPos * mItemHeight) + mScrollOffsetY % mItemHeight;

            float distanceToCenter = 0;
            if (isCurved) {

                // Rows below the centre are mirrored above it, so the ratio is 1 at the centre and
                // 0 at the top edge. The angle is then (1 - ratio) * 90 with a sign by side. For
                // example, with centre 150 and top 0, a row at 225 gives ratio 0.5 and -45
                // degrees.
                int refDrawnCenterY = mDrawnCenterY - Math.abs(mDrawnCenterY - mDrawnItemCenterY);
                float ratio = (refDrawnCenterY - mRectDrawn.top) * 1.0f / (float) (mDrawnCenterY - mRectDrawn.top);

                float degree = -(1 - ratio) * 90 * (mDrawnItemCenterY > mDrawnCenterY ? 1 : (mDrawnItemCenterY < mDrawnCenterY ? -1 : 0));
                if (degree < -90) {
                    degree = -90;
                }
                if (degree > 90) {
                    degree = 90;
                }

                // The projected offset from the centre. At -45 degrees with a half height of 150
                // this is about -106, so the row is drawn about 106 px below the centre.
                distanceToCenter = computeSpace(degree);
                int transX = mWheelCenterX;
                switch (mItemAlign) {
                    case ALIGN_LEFT:
                        transX = mRectDrawn.left;
                        break;
                    case ALIGN_RIGHT:
                        transX = mRectDrawn.right;
                        break;
                }

                // Both transforms pivot at the row's projected position, so rotation and depth act
                // on the row itself rather than on the canvas origin.
                float transY = mWheelCenterY - distanceToCenter;
                // Each Camera change is wrapped in save and restore so the transforms do not build
                // up across rows.
                mCamera.save();
                mCamera.rotateX(degree);
                mCamera.getMatrix(mMatrixRotate);
                mCamera.restore();
                mMatrixRotate.preTranslate(-transX, -transY);
                mMatrixRotate.postTranslate(transX, transY);

                mCamera.save();
                mCamera.translate(0, 0, computeDepth(degree));
                mCamera.getMatrix(mMatrixDepth);
                mCamera.restore();
                mMatrixDepth.preTranslate(-transX, -transY);
                mMatrixDepth.postTranslate(transX, transY);
                // Depth is applied after rotation, and the combined matrix is concatenated for
                // each draw of the row.
                mMatrixRotate.postConcat(mMatrixDepth);
            }

            if (hasAtmospheric) {
                // Alpha falls linearly from 255 at the centre to 0 at a distance of mDrawnCenterY.
                // For example, centre 150 and a row at 225 give (int) 127.5 = 127. A later
                // setColor with the selected colour replaces this alpha with that colour's own.
                int alpha = (int) ((mDrawnCenterY - Math.abs(mDrawnCenterY - mDrawnItemCenterY)) * 1.0f / mDrawnCenterY * 255);
                alpha = alpha < 0 ? 0 : alpha;
                mPaint.setAlpha(alpha);
            }

            // Curved rows use the sine projection; flat rows use the straight baseline.
            int drawnCenterY = (int) (isCurved ? mDrawnCenterY - distanceToCenter : mDrawnItemCenterY);

            if (isDebug)
                AppLog.info(TAG, "data:" + data + "   =====drawnCenterY:"
                        + drawnCenterY + "   mDrawnCenterY:" + mDrawnCenterY + "  distanceToCenter:"
                        + distanceToCenter + "   mDrawnItemCenterY:" + mDrawnItemCenterY);

            // The pulse fires only on supported hardware during a touch sequence, when a row with
            // new text comes within 20 px of the centre, or 60 px while flinging. It is handed to
            // the vibrate thread so the draw pass does not block.
            if (isSupportAmplitudeMotor && startTouch && !data.equals(vibrateData)
                    && Math.abs(drawnCenterY - mDrawnCenterY) < (isFling ? 60 : 20)) {
                if (vibrateNum != 0) {
                    vibrateData = data;
                    if (hapticEnabled) {
                        vibrateHandler.sendEmptyMessage(VIBRATE_MSG);
                    }
                }
            }

            // Draws in two passes: the normal colour clipped outside the centre rect and the
            // selected colour inside it. A row crossing the boundary therefore shows both colours.
            // Opaque white selects single-pass drawing instead.
            if (mSelectedItemTextColor != 0xFFFFFFFF) {
                canvas.save();
                if (isCurved)
                    canvas.concat(mMatrixRotate);
                canvas.clipRect(mRectCurrentItem, Region.Op.DIFFERENCE);
                if (isChangeTextSize) {
                    float textSize;
                    // Size interpolates from the minimum at the top edge (Y at or below 0) up to
                    // the full size at the centre, and back down on the lower side. For example,
                    // 36 and 23 with centre 150 and a row at 75 give 29.5, cast to 29.
                    if (drawnCenterY <= mDrawnCenterY) {
                        textSize = (float) Math.abs(Math.max(drawnCenterY, 0)) / mDrawnCenterY * (mItemTextSize - mItemTextSizeMin) + mItemTextSizeMin;
                    } else {
                        textSize = mItemTextSize - (float) (drawnCenterY - mDrawnCenterY) / mDrawnCenterY * (mItemTextSize - mItemTextSizeMin);
                    }

                    mPaint.setTextSize((int) textSize);
                    if (isDebug)
                        AppLog.info(TAG, "dataA:" + data + "  mDrawnCenterX:"
                                + mDrawnCenterX + "  drawnCenterY:" + drawnCenterY +
                                "   textSize:" + textSize + "  mHalfItemHeight:"
                                + mHalfItemHeight + "  mItemTextSizeMin:" +
                                mItemTextSizeMin + "  mItemTextSize:" + mItemTextSize);
                }
                canvas.drawText(data, mDrawnCenterX, drawnCenterY, mPaint);
                canvas.restore();

                // The size set in the first pass stays on the paint, so both passes draw at the
                // same size.
                mPaint.setColor(mSelectedItemTextColor);
                canvas.save();
                if (isCurved)
                    canvas.concat(mMatrixRotate);
                canvas.clipRect(mRectCurrentItem);
                if (isDebug)
                    AppLog.info(TAG, "dataB:" + data + "  mDrawnCenterX:"
                            + mDrawnCenterX + "  drawnCenterY:" + drawnCenterY);

                canvas.drawText(data, mDrawnCenterX, drawnCenterY, mPaint);

                canvas.restore();
            } else {
                // Here the clip is set before the matrix, so it applies in untransformed view
                // coordinates. In the two-pass branch the clip is set after the matrix and is
                // transformed with it.
                canvas.save();
                canvas.clipRect(mRectDrawn);
                if (isCurved)
                    canvas.concat(mMatrixRotate);
                canvas.drawText(data, mDrawnCenterX, drawnCenterY, mPaint);
                canvas.restore();
            }

            if (isDebug) {
                canvas.save();
                canvas.clipRect(mRectDrawn);
                mPaint.setColor(0xFFEE3333);
                int drawnDataCenterY = mWheelCenterY + (drawnOffsetPos * mItemHeight);
                if (isDebug)
                    AppLog.info(TAG, "lineCenterY:" + drawnDataCenterY + "   ");
                canvas.drawLine(mRectDrawn.left, drawnDataCenterY, mRectDrawn.right, drawnDataCenterY, mPaint);
                mPaint.setColor(0xFF3333EE);
                mPaint.setStyle(Paint.Style.STROKE);
                int top = drawnDataCenterY - mHalfItemHeight;
                canvas.drawRect(mRectDrawn.left, top, mRectDrawn.right, top + mItemHeight, mPaint);
                canvas.restore();
            }

            position++;
            drawnOffsetPos++;
        }

        // The curtain is filled over the centre rect after all rows, then the indicator bars are
        // drawn on top of it.
        if (hasCurtain) {
            mPaint.setColor(mCurtainColor);
            mPaint.setStyle(Paint.Style.FILL);
            canvas.drawRect(mRectCurrentItem, mPaint);
        }

        if (hasIndicator) {
            mPaint.setColor(mIndicatorColor);
            mPaint.setStyle(Paint.Style.FILL);
            canvas.drawRect(mRectIndicatorHead, mPaint);
            canvas.drawRect(mRectIndicatorFoot, mPaint);
        }

        if (isDebug) {
            mPaint.setColor(0x4433EE33);
            mPaint.setStyle(Paint.Style.FILL);
            canvas.drawRect(0, 0, getPaddingLeft(), getHeight(), mPaint);
            canvas.drawRect(0, 0, getWidth(), getPaddingTop(), mPaint);
            canvas.drawRect(getWidth() - getPaddingRight(), 0, getWidth(), getHeight(), mPaint);
            canvas.drawRect(0, getHeight() - getPaddingBottom(), getWidth(), getHeight(), mPaint);
        }

        // Resets the base size after the per-row changes, so the next frame and any measurement
        // start from mItemTextSize.
        mPaint.setTextSize(mItemTextSize);
    }

    /**
     * Requests layout because onMeasure shrinks the content height by 1.3 when curved.
     */
    public void setCurved(boolean curved) {
        isCurved = curved;
        requestLayout();
        invalidate();
    }

    /**
     * Paint alignment and the X anchor must change together, or text would be drawn from the wrong
     * edge.
     */
    public void setItemAlign(int align) {
        mItemAlign = align;
        updateItemTextAlign();
        computeDrawnCenter();
        invalidate();
    }

    @Deprecated
    public void setListItemTextRightPadding(int value) {
        log("object:" + this + "   setListItemTextRightPadding:" + value);
    }

    public void setItemTextColor(int color) {
        mItemTextColor = color;
        invalidate();
    }

    @Deprecated
    public void setScrollItemTextColor(int color) {
        setItemTextColor(color);
    }

    /**
     * Changes only the stored width and does not request layout. The next computeTextSize call
     * overwrites the value.
     */
    @Deprecated
    public void setItemWidth(int width) {
        mTextMaxWidth = width;
        invalidate();
    }

    @Deprecated
    public void setTextPadding(int textMarginLeft, int textMarginRight, int backgroundMarginLeft) {
    }

    /**
     * Recomputes the 65% minimum and the measured text size, then remeasures, because onMeasure
     * depends on the text extent.
     */
    public void setItemTextSize(int size) {
        mItemTextSize = size;
        mItemTextSizeMin = (int) (mItemTextSize * textSizeScaling);
        mPaint.setTextSize(mItemTextSize);

        computeTextSize();
        requestLayout();
        invalidate();
    }

    @Deprecated
    public void setSelectedItemTextSize(float size) {
        setItemTextSize((int) size);
    }

    @Deprecated
    public void setScrollItemTextSize(float size) {
        setItemTextSize((int) size);
    }

    @Deprecated
    public void setWrapWheel(boolean wrapWheel) {
    }

    @Deprecated
    public void setScrollItemBackground(int background) {
    }

    /**
     * Only affects onMeasure's content height. Row height still comes from the view height divided
     * by the visible count.
     */
    public void setItemSpace(int space) {
        mItemSpace = space;
        requestLayout();
        invalidate();
    }

    public void setIndicator(boolean hasIndicator) {
        this.hasIndicator = hasIndicator;
        computeIndicatorRect();
        invalidate();
    }

    public void setIndicatorSize(int size) {
        mIndicatorSize = size;
        computeIndicatorRect();
        invalidate();
    }

    public void setIndicatorColor(int color) {
        mIndicatorColor = color;
        invalidate();
    }

    /**
     * Throws for counts below 2, and even counts are raised to the next odd number.
     */
    public void setVisibleItemCount(int count) {
        mVisibleItemCount = count;
        updateVisibleItemCount();
        requestLayout();
    }

    public void setSameWidth(boolean hasSameWidth) {
        this.hasSameWidth = hasSameWidth;
        computeTextSize();
        requestLayout();
        invalidate();
    }

    /**
     * Null throws. The text is only measured when same-width mode is off and no valid width
     * position is set.
     */
    public void setMaximumWidthText(String maximumWidthText) {
        if (maximumWidthText == null)
            throw new NullPointerException("Maximum width text can not be null!");
        mMaxWidthText = maximumWidthText;
        computeTextSize();
        requestLayout();
        invalidate();
    }

    /**
     * The position must index into the current data; otherwise ArrayIndexOutOfBoundsException is
     * thrown and nothing changes.
     */
    public void setMaximumWidthTextPosition(int position) {
        if (isPosInRang(position)) {
            mTextMaxWidthPosition = position;
            computeTextSize();
            requestLayout();
            invalidate();
        } else {
            throw new ArrayIndexOutOfBoundsException("Maximum width text Position must in [0, " + mData.size() + "), but current is " + position);
        }
    }

    /**
     * Recomputes the centre rect, because opaque white switches drawing to single-pass mode.
     */
    public void setSelectedItemTextColor(int color) {
        mSelectedItemTextColor = color;
        computeCurrentItemRect();
        invalidate();
    }

    public void setCurtainColor(int color) {
        mCurtainColor = color;
        invalidate();
    }

    public void setCurtain(boolean hasCurtain) {
        this.hasCurtain = hasCurtain;
        computeCurrentItemRect();
        invalidate();
    }

    public void setAtmospheric(boolean hasAtmospheric) {
        this.hasAtmospheric = hasAtmospheric;
        invalidate();
    }

    public void setChangeTextSize(boolean changeTextSize) {
        isChangeTextSize = changeTextSize;
        invalidate();
    }

    /**
     * Recomputes the fling limits, which are unbounded when cyclic and bound to the data size
     * otherwise.
     */
    public void setCyclic(boolean isCirculation) {
        isCyclic = isCirculation;
        computeFlingLimitY();
        invalidate();
    }

    public void setOnItemSelectedListener(OnItemSelectedListener listener) {
        mOnItemSelectedListener = listener;
    }

    public void setOnSelectChangedListener(OnSelectChangedListener listener) {
        mListener = listener;
    }

    public void setOnWheelChangeListener(OnWheelChangeListener onWheelChangeListener) {
        mOnWheelChangeListener = onWheelChangeListener;
    }

    public void setData(List data) {
        // If either index lies past the new last index, both become the last index: a current
        // index of 7 with 5 items gives 4, and empty data gives -1. Otherwise the current index
        // becomes the new base. The offset reset then shows it at the centre without animation.
        Objects.requireNonNull(data, "ScrollNumberPicker's data can not be null!");
        mData = data;

        if (mSelectedItemPosition > data.size() - 1 || mCurrentItemPosition > data.size() - 1) {
            mSelectedItemPosition = mCurrentItemPosition = data.size() - 1;
        } else {
            mSelectedItemPosition = mCurrentItemPosition;
        }

        mScrollOffsetY = 0;

        computeTextSize();
        computeFlingLimitY();
        requestLayout();
        invalidate();
    }

    /**
     * True only for one or more ASCII digits, so "", "-3" and "1.5" are false, and a list starting
     * with a negative number is treated as text.
     */
    private boolean isNum(String value) {
        if (value == null) {
            return false;
        }
        return value.matches("[0-9]+");
    }

    @Deprecated
    public void setPickText(String name) {
        log("object:" + this + "   setPickText:" + name);
    }

    @Deprecated
    public void setLeftPadding(int leftPadding) {
        log("object:" + this + "   setLeftPadding:" + leftPadding);
        setPadding(leftPadding, getPaddingTop(), getPaddingRight(), getPaddingBottom());
    }

    private boolean isPosInRang(int position) {
        return position >= 0 && position < mData.size();
    }

    /**
     * True only for the single index just outside each end, which is where "--" is drawn when
     * isShowRange is set.
     */
    private boolean isPosOnRang(int position) {
        return position == -1 || position == mData.size();
    }

    /**
     * Writes the static flag, so every picker instance changes its debug drawing.
     */
    public void setDebug(boolean isDebug) {
        ScrollNumberPicker.isDebug = isDebug;
    }

    /**
     * Clamps to [0, size - 1]. With empty data, min gives -1 and max raises it to 0.
     */
    public void setSelectedItemPosition(int position) {
        mCurrentItemPosition = mSelectedItemPosition = Math.max(Math.min(position, mData.size() - 1), 0);
        mScrollOffsetY = 0;
        computeFlingLimitY();
        requestLayout();
        invalidate();
    }

    /**
     * Null is ignored. A new typeface changes glyph widths, so the text is remeasured.
     */
    public void setTypeface(Typeface font) {
        if (font == null) {
            return;
        }
        mPaint.setTypeface(font);
        computeTextSize();
        requestLayout();
        invalidate();
    }

    /**
     * Only blocks selection reporting. A running scroller keeps stepping, and the flag stays set
     * until the next ACTION_UP.
     */
    @Deprecated
    public void stopFling() {
        isForceFinishScroll = true;
        invalidate();
    }

    /**
     * Binds the handler to the vibrate thread's looper so the reflective vibration call runs off
     * the main thread.
     */
    private void initVibrateHandler() {
        vibrateHandler = new Handler(mVibrateThread.getLooper()) {
            @Override
            public void handleMessage(Message msg) {
                if (msg.what == VIBRATE_MSG) {
                    vibrate();
                }
            }
        };
    }

    /**
     * Rechecks the haptic setting because it may have changed after the message was queued. The
     * reflected method is looked up by name and signature once and then cached, and any exception
     * is only printed.
     */
    private void vibrate() {
        final Vibrator vibrator = mVibrator;
        if (vibrator == null) {
            return;
        }
        if (!hapticEnabled) {
            return;
        }
        try {
            if (vibrateMethod == null) {
                vibrateMethod = vibrator.getClass().getDeclaredMethod("vibratorPro", int.class, long.class, int.class);
                vibrateMethod.invoke(mVibrator, vibrateNum, -1, -1);
            } else {
                vibrateMethod.invoke(vibrator, vibrateNum, -1, -1);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Called from run() after every settle with the centred item and its index.
     */
    public interface OnItemSelectedListener {
        void onItemSelected(ScrollNumberPicker picker, Object item, int position);
    }

    /**
     * Called through onSelectChanged only when the centred text actually changed.
     */
    @Deprecated
    public interface OnSelectChangedListener {
        void onSelectChanged2(String item, String str);
    }

    /**
     * onScroll receives the raw offset on every draw; the state callbacks follow the dragging,
     * scrolling and idle stages.
     */
    public interface OnWheelChangeListener {
        void onPositionSelected(int currentPos);

        void onScroll(int distance);

        void onScrollStateChanged(int state);
    }

    @Deprecated
    public void setScrollItemPositionByIndex(int position) {
        setSelectedItemPosition(position);
        // Stores the unclamped argument as the previous index. run() clamps it later if it is not
        // below the data size.
        mLastPosition = position;
        log("object:" + this + "   setScrollItemPositionByIndex:" + position);
    }

    public void setScrollItemPositionByRange(int position) {
        // Ignored while an animation is running. In the localized path the number is formatted
        // with the system locale, and a value missing from the data falls back to the last item.
        // Otherwise each item is parsed with Integer.valueOf, which throws NumberFormatException
        // for non-numeric items.
        log("object:" + this + "  setScrollItemPositionByRange:" + position);
        if (!mScroller.isFinished()) {
            return;
        }
        mCurrentLocale = Resources.getSystem().getConfiguration().locale;
        String value = NumberFormat.getInstance(mCurrentLocale).format(position);
        boolean isLocalLanguage = isLocalNumChanged();
        if (isLocalLanguage) {
            if (!mData.contains(value)) {
                List<String> list = mData;
                value = list.get(list.size() - 1);
            }
        }
        int i = 0;
        if (isLocalLanguage) {
            for (; i < mData.size(); i++) {
                if (value.equals(mData.get(i))) {
                    break;
                }
            }

        } else {
            for (; i < mData.size(); i++) {
                if (position == Integer.valueOf(mData.get(i))) {
                    break;
                }
            }
        }

        // When nothing matches, i equals the data size, and setSelectedItemPosition clamps it to
        // the last index.
        setScrollItemPositionByIndex(i);
    }

    /**
     * Matches items by exact text. A name that is not found leaves position at the data size,
     * which is clamped to the last index.
     */
    public void setScrollItemPositionByRange(String name) {
        if (!mScroller.isFinished()) {
            return;
        }
        int position = 0;
        for (; position < mData.size(); position++) {
            if (mData.get(position).equals(name)) {
                break;
            }
        }
        log("object:" + this + "   name:" + name + "  position:" + position);
        setScrollItemPositionByIndex(position);
    }

    @Deprecated
    public void setScrollPickerParams(int i, float f1, float f2, int color, int selectColor) {
        mItemTextColor = color;
        mSelectedItemTextColor = selectColor;
        invalidate();
    }

    /**
     * Null or empty lists are ignored. Numeric lists keep a copy of their digit strings, and the
     * caller's array is rewritten in place with localized text. A parse failure, such as digits
     * beyond int range, stops that conversion midway and is only logged.
     */
    public void setRange(String[] list, int lines) {
        if (list == null || list.length < 1) {
            return;
        }
        log("object:" + this + "   setRange  isNum:" + isNum(list[0])
                + "  list0:" + list[0] + "   isLocalNumChanged()"
        + isLocalNumChanged() + "  Locale.getDefault().getLanguage():" + Locale.getDefault().getLanguage() + " listSize:" + list.length);
        if (isNum(list[0])) {
            mStorageNumberList.clear();
            for (int i = 0; i < list.length; i++) {
                mStorageNumberList.add(list[i]);
            }
            isNumFlag = true;
            try {
                if (isLocalNumChanged()) {
                    mCurrentLocale = Resources.getSystem().getConfiguration().locale;
                    for (int i = 0; i < list.length; i++) {
                        list[i] = NumberFormat.getInstance(mCurrentLocale).format(Integer.parseInt(list[i]));
                    }
                }
            } catch (Exception e) {
                log("setRange: change language exception:" + e);
            }

        } else {
            // Text lists switch to the string text size and gap, which also triggers remeasuring.
            isNumFlag = false;
            setItemTextSize(stringTextSize);
            setItemSpace(stringTextGap);
        }
        // A list shorter than the visible lines turns cycling off, and nothing in this method
        // turns it back on.
        if (list.length < lines) {
            setCyclic(false);
        }
        setData(Arrays.asList(list));
        // Set after the data, and it throws if lines is below 2.
        setVisibleItemCount(lines);
    }

    /**
     * Builds an inclusive sequence in either direction: 3 to 1 gives "3", "2", "1". A negative
     * begin fails isNum, so the sequence is handled as text.
     */
    public void setRange(int beginNum, int endNum, int lines) {
        int size = Math.abs(endNum - beginNum) + 1;
        int j = beginNum < endNum ? 1 : -1;
        String[] list = new String[size];
        for (int i = 0; i < size; i++) {
            list[i] = String.valueOf(beginNum + (j * i));
        }
        log("object:" + this + "   setRange  start:" + beginNum + "   end:" + endNum + "   maxLines:" + lines);
        setRange(list, lines);
    }

    /**
     * Stores the flag without invalidating, so it shows from the next draw.
     */
    public void setShowRange(boolean isShowRange) {
        this.isShowRange = isShowRange;
    }

    @Deprecated
    public void setNumberText(String text) {
        log("object:" + this + "   setNumberText:" + text);
    }

    @Deprecated
    public void setPickerTextLeftPadding(int leftPadding) {
        setItemSpace(leftPadding);
        log("object:" + this + "   setPickerTextLeftPadding:" + leftPadding);
    }

    @Deprecated
    public void setInitialOffset(int initialOffset) {
        log("object:" + this + "   setInitialOffset:" + initialOffset);
    }

    /**
     * The value only lasts until the next onSizeChanged, which recomputes the row height from the
     * view height.
     */
    @Deprecated
    public void setItemHeight(int height) {
        log("object:" + this + "   setItemHeight:" + height);
        mItemHeight = height;
        invalidate();
    }

    @Deprecated
    public void setDisableRang(int start, int end) {
        log("object:" + this + "   setDisableRang  start" + start + "   end:" + end);
    }

    @Deprecated
    public void setPickerTextSize(int size) {
        setItemTextSize(size);
        log("object:" + this + "   setPickerTextSize:" + size);
    }

    @Deprecated
    public void setPickerTextColor(int color) {
        setSelectedItemTextColor(color);
        log("object:" + this + "   setSelectedItemTextColor:" + color);
    }

    /**
     * Messages are only written when both DEBUG and LOG_DEBUG are on.
     */
    private void log(String message) {
        if (LOG_DEBUG) {
            AppLog.info(TAG, message);
        }
    }

    /**
     * 0 stops onDraw from sending haptic messages; any other value is passed to the reflective
     * vibration call.
     */
    public void setVibrateNumber(int num) {
        vibrateNum = num;
    }
}
