/*
 * Keeps the chosen date in one Calendar and mirrors it on three wheels. refresh derives each
 * wheel's range from the maximum date and the noFuture flag, then selects the positions from the
 * Calendar. onItemSelected writes a wheel change back into the Calendar, clamps the day, refreshes
 * and notifies the listener. The wheel order year, month, day matches the indices 0, 1, 2 used for
 * the cached range sizes.
 */
package cn.com.elvodor.omronplus.vivo.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

import java.util.Calendar;

/**
 * Date wheels of the reading editor: year, month and day ScrollNumberPickers side by side, each
 * followed by its unit label. With setMaxDateNoFuture no day after the maximum can be picked.
 */
public class BBKDatePicker extends WheelPickerGroup {
    public static final int MIN_YEAR = 1970;

    public interface OnDateSelectedListener {
        /** monthOfYear counts from 0, as in Calendar. */
        void onDateChanged(BBKDatePicker picker, int year, int monthOfYear, int dayOfMonth);
    }

    public final ScrollNumberPicker yearPicker, monthPicker, dayPicker;
    public final TextView yearUnit, monthUnit, dayUnit;
    public final Calendar date = Calendar.getInstance();
    /**
     * Long.MAX_VALUE means no maximum; refresh then uses a fixed end of year as the year wheel's
     * limit.
     */
    public long maxDate = Long.MAX_VALUE;
    public boolean noFuture;
    /**
     * Last range length given to each wheel (0 year, 1 month, 2 day), so a wheel's items are
     * rebuilt only when that length changes.
     */
    public final int[] sizes = new int[3];
    public OnDateSelectedListener listener;

    public BBKDatePicker(Context context) {
        this(context, null);
    }

    public BBKDatePicker(Context context, AttributeSet attrs) {
        super(context, attrs);
        yearPicker = addWheel(context);
        yearUnit = addUnit(context);
        monthPicker = addWheel(context);
        monthUnit = addUnit(context);
        dayPicker = addWheel(context);
        dayUnit = addUnit(context);
        refresh();
    }

    private void setRange(int index, ScrollNumberPicker picker, int from, int to, int position) {
        // Example: the day wheel 1..30 has length 30. Moving between two 30-day months skips
        // setRange and only moves the selection.
        if (sizes[index] != to - from + 1) {
            sizes[index] = to - from + 1;
            picker.setRange(from, to, visibleCount);
        }
        picker.setSelectedItemPosition(position);
    }

    /** Clamps the date to the maximum when no future is allowed and redraws the three wheels. */
    public void refresh() {
        Calendar max = Calendar.getInstance();
        if (maxDate != Long.MAX_VALUE) {
            max.setTimeInMillis(maxDate);
        } else {
            max.set(2099, Calendar.DECEMBER, 31);
        }
        // Without noFuture the maximum only bounds the year wheel, and the date itself is not
        // clamped.
        if (noFuture && date.getTimeInMillis() > maxDate) {
            date.setTimeInMillis(maxDate);
        }
        int year = date.get(Calendar.YEAR);
        int month = date.get(Calendar.MONTH);
        // Month and day limits tighten only in the maximum's own year and month. Example: with a
        // maximum of 15 March and a date in that March, months are 1-3 and days are 1-15. A
        // February date of the same year keeps all of February's days.
        boolean lastYear = noFuture && year == max.get(Calendar.YEAR);
        int lastMonth = lastYear ? max.get(Calendar.MONTH) : Calendar.DECEMBER;
        int lastDay = lastYear && month == max.get(Calendar.MONTH)
                ? max.get(Calendar.DAY_OF_MONTH) : date.getActualMaximum(Calendar.DAY_OF_MONTH);
        setRange(0, yearPicker, MIN_YEAR, max.get(Calendar.YEAR), year - MIN_YEAR);
        // Months display as 1-12, but positions are the Calendar months 0-11, so the position is
        // the month itself.
        setRange(1, monthPicker, 1, lastMonth + 1, month);
        // The position is the day minus 1, since the wheel starts at 1.
        setRange(2, dayPicker, 1, lastDay, date.get(Calendar.DAY_OF_MONTH) - 1);
    }

    @Override
    public void onItemSelected(ScrollNumberPicker picker, Object item, int position) {
        int year = date.get(Calendar.YEAR);
        int month = date.get(Calendar.MONTH);
        int day = date.get(Calendar.DAY_OF_MONTH);
        if (picker == yearPicker) {
            // Positions are offsets from each wheel's first item: year position 0 is MIN_YEAR, and
            // day position 0 is day 1.
            year = MIN_YEAR + position;
        } else if (picker == monthPicker) {
            month = position;
        } else {
            day = position + 1;
        }
        // Setting day 1 first stops Calendar from rolling over. From 31 January, picking February
        // would otherwise land in March; the clamp then gives 28 or 29 February.
        date.set(year, month, 1);
        date.set(Calendar.DAY_OF_MONTH, Math.min(day, date.getActualMaximum(Calendar.DAY_OF_MONTH)));
        // refresh runs before the listener, so any noFuture clamp is already in the reported date.
        refresh();
        if (listener != null) {
            listener.onDateChanged(this, date.get(Calendar.YEAR), date.get(Calendar.MONTH), date.get(Calendar.DAY_OF_MONTH));
        }
    }

    public void setMaxDate(long maxDate) {
        this.maxDate = maxDate;
        refresh();
    }

    public void setMaxDateNoFuture(long maxDate) {
        // Set before setMaxDate so that its refresh clamps the date at once; nothing here clears
        // the flag again.
        this.noFuture = true;
        setMaxDate(maxDate);
    }

    public void initDate(long time) {
        date.setTimeInMillis(time);
        refresh();
    }

    public void setYMDText(Context context, int dayRes, int monthRes, int yearRes) {
        dayUnit.setText(context.getString(dayRes));
        monthUnit.setText(context.getString(monthRes));
        yearUnit.setText(context.getString(yearRes));
    }

    public void setOnDateChangedListener(OnDateSelectedListener listener) {
        this.listener = listener;
    }
}
