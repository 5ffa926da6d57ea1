/*
 * Receives the hour and minute chosen in the time picker and writes them to tvTime on the edit
 * screen. The text is shown in 24-hour or 12-hour form according to the is24Hour flag, which is
 * fixed at construction.
 */
package app.ui.listener;

import app.util.ObtarenUtils;
import cn.com.elvodor.omronplus.vivo.ui.activity.AlvaNexEditActivity;
import cn.com.elvodor.omronplus.vivo.view.BBKTimePicker;

public final class AlvaNexTimeSetListener implements BBKTimePicker.OnTimeSetListener {

    public final AlvaNexEditActivity activity;
    public final boolean is24Hour;


    public AlvaNexTimeSetListener(AlvaNexEditActivity activity, boolean is24Hour) {
        this.activity = activity;
        this.is24Hour = is24Hour;
    }

    @Override
    public final void onTimeSet(BBKTimePicker picker, int hour, int minute) {
        // The H:m pattern accepts unpadded values. For example, hour 9 and minute 5 give "9:5",
        // which is reformatted with a leading am/pm marker and two-digit fields.
        String time = ObtarenUtils.formatDate(ObtarenUtils.parseDate(hour + ":" + minute, "H:m"), "ahh:mm");
        if (is24Hour) {
            String time24 = ObtarenUtils.formatDate(ObtarenUtils.parseDate(hour + ":" + minute, "H:m"), "HH:mm");
            activity.tvTime.setText(time24);
        } else {
            activity.tvTime.setText(time);
        }
        // the tag always keeps the 12-hour form, which is parsed on save
        activity.tvTime.setTag(time);
    }
}
