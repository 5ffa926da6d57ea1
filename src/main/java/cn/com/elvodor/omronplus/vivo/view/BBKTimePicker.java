/*
 * Keeps the time as an hour (0-23) and a minute, and maps them to wheel positions. The AM/PM wheel
 * exists in both views but is hidden in 24-hour mode. The hour wheel's range switches between 0-23
 * and 1-12. refresh pushes the fields onto the wheels, while wheel selections update the fields
 * and notify the listener.
 */
package cn.com.elvodor.omronplus.vivo.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

import java.text.DateFormatSymbols;

/**
 * Time wheels of the reading editor: an AM/PM wheel (12-hour view only), hour and minute
 * ScrollNumberPickers with unit labels. Hours are reported as 0-23 in both views.
 */
public class BBKTimePicker extends WheelPickerGroup {

    public interface OnTimeSetListener {
        void onTimeSet(BBKTimePicker picker, int hourOfDay, int minute);
    }

    public final ScrollNumberPicker amPmPicker, hourPicker, minutePicker;
    public final TextView hourUnit, minuteUnit;
    public boolean is24Hour = true;
    public int hour, minute;
    public OnTimeSetListener listener;

    public BBKTimePicker(Context context) {
        this(context, null);
    }

    public BBKTimePicker(Context context, AttributeSet attrs) {
        super(context, attrs);
        amPmPicker = addWheel(context);
        // Filled once from the default locale's AM/PM strings, so position 0 is AM and position 1
        // is PM.
        amPmPicker.setRange(DateFormatSymbols.getInstance().getAmPmStrings(), visibleCount);
        hourPicker = addWheel(context);
        hourUnit = addUnit(context);
        minutePicker = addWheel(context);
        minuteUnit = addUnit(context);
        minutePicker.setRange(0, 59, visibleCount);
        setIs24HourView(true);
    }

    private void refresh() {
        // hour / 12 gives 0 before noon and 1 from noon on, matching the AM/PM positions.
        amPmPicker.setSelectedItemPosition(hour / 12);
        // In the 12-hour view position 0 shows 1. Hour 0 gives (0+11)%12 = 11, the 12 item, and
        // hour 13 gives 0, the 1 item.
        hourPicker.setSelectedItemPosition(is24Hour ? hour : (hour + 11) % 12);
        minutePicker.setSelectedItemPosition(minute);
    }

    @Override
    public void onItemSelected(ScrollNumberPicker picker, Object item, int position) {
        if (picker == amPmPicker) {
            // Keeps the hour within its half of the day: switching hour 3 to PM gives 12 + 3 = 15.
            hour = position * 12 + hour % 12;
        } else if (picker == hourPicker) {
            // Inverse of refresh: position 11 (12) gives (11+1)%12 = 0, plus 12 if the hour is
            // already PM. So 12 PM is hour 12 and 12 AM is hour 0.
            hour = is24Hour ? position : (position + 1) % 12 + (hour >= 12 ? 12 : 0);
        } else {
            minute = position;
        }
        if (listener != null) {
            listener.onTimeSet(this, hour, minute);
        }
    }

    /**
     * Switching views keeps hour and minute; refresh reselects the positions for the new hour
     * range.
     */
    public void setIs24HourView(boolean is24Hour) {
        this.is24Hour = is24Hour;
        amPmPicker.setVisibility(is24Hour ? View.GONE : View.VISIBLE);
        if (is24Hour) {
            hourPicker.setRange(0, 23, visibleCount);
        } else {
            hourPicker.setRange(1, 12, visibleCount);
        }
        refresh();
    }

    public void setUnitText(int hourRes, int minuteRes) {
        hourUnit.setText(getContext().getString(hourRes));
        minuteUnit.setText(getContext().getString(minuteRes));
    }

    public void setCurrentHour(int hour) {
        this.hour = hour;
        refresh();
    }

    public void setCurrentMinute(int minute) {
        this.minute = minute;
        refresh();
    }

    public void setOnTimeChangedListener(OnTimeSetListener listener) {
        this.listener = listener;
    }
}
