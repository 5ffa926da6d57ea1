package app.ui.listener;

import cn.com.elvodor.omronplus.vivo.ui.activity.AlvaNexEditActivity;
import cn.com.elvodor.omronplus.vivo.view.BBKDatePicker;

public final class AlvaNexDatePickerListener implements BBKDatePicker.OnDateSelectedListener {
    public final AlvaNexEditActivity activity;
    public AlvaNexDatePickerListener(AlvaNexEditActivity activity) {

        this.activity = activity;
    }
}
