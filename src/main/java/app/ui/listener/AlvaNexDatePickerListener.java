/*
 * Keeps the edit screen's date label in step with the date picker. Each selection is turned into a
 * Calendar and written to the label as a Chinese year-month-day string.
 */
package app.ui.listener;

import java.util.Calendar;

import app.util.ObtarenUtils;
import cn.com.elvodor.omronplus.vivo.ui.activity.AlvaNexEditActivity;
import cn.com.elvodor.omronplus.vivo.view.BBKDatePicker;

public final class AlvaNexDatePickerListener implements BBKDatePicker.OnDateSelectedListener {
    public final AlvaNexEditActivity activity;
    public AlvaNexDatePickerListener(AlvaNexEditActivity activity) {

        this.activity = activity;
    }

    @Override
    public final void onDateChanged(BBKDatePicker picker, int year, int monthOfYear, int dayOfMonth) {
        // the date label is parsed on save together with the time tag
        Calendar calendar = Calendar.getInstance();
        // The month is zero-based, as Calendar expects, so 0 is January. Only the date fields are
        // set, so the time of day comes from the current clock.
        calendar.set(year, monthOfYear, dayOfMonth);
        activity.tvDate.setText(ObtarenUtils.formatTime(calendar.getTimeInMillis(), "yyyy年MM月dd日"));
    }
}
