/*
 * Presents a form for entering or editing one blood pressure reading: systolic, diastolic and
 * pulse fields plus date and time pickers. onCreate takes a BpDbData from the intent, or builds a
 * blank one stamped with the current time, and copies its values into the views. It then hands the
 * pickers, tabs and save view to listener classes that receive this activity. The shared
 * textWatcher runs validateInputs after every edit; that method caps each number at 299 and
 * enables the save view only when all three fields parse. The watchers are attached after the
 * fields are filled, so onCreate runs validation once explicitly at its end.
 */
package cn.com.elvodor.omronplus.vivo.ui.activity;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.format.DateFormat;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import app.jalvolio.BaseActivity;
import app.store.SharedPrefUtil;
import app.ui.listener.AlvaNexCloseListener;
import app.ui.listener.AlvaNexDatePickerListener;
import app.ui.listener.AlvaNexEditFocusListener;
import app.ui.listener.AlvaNexEditSaveListener;
import app.ui.listener.AlvaNexEditTabListener;
import app.ui.listener.AlvaNexFocusListener;
import app.ui.listener.AlvaNexTimeSetListener;
import app.card.animation.AppLog;
import app.card.animation.TypefaceCache;
import app.util.ObtarenUtils;

import cn.com.elvodor.omronplus.vivo.R;
import cn.com.elvodor.omronplus.vivo.WidgetApplication;
import cn.com.elvodor.omronplus.vivo.dao.BpDbData;
import cn.com.elvodor.omronplus.vivo.view.BBKDatePicker;
import cn.com.elvodor.omronplus.vivo.view.BBKTimePicker;

import java.util.Calendar;

public class AlvaNexEditActivity extends BaseActivity {

    public final static int defaultIndex = 0;

    public String memberId;

    public BpDbData bpData;

    public View llDate, llTime, rlDate, rlTime;
    public TextView tvDate, tvTime, tvComp;

    public EditText etDis, etSys, etHart;

    public BBKDatePicker datepicker;
    public BBKTimePicker timepicker;


    /**
     * One focus listener instance is shared by the three number fields.
     */
    public View.OnFocusChangeListener focusChangeListener= new AlvaNexFocusListener(AlvaNexEditActivity.this);

    /**
     * Shared by all three number fields, so an edit in any of them revalidates the whole form.
     */
    public TextWatcher textWatcher = new TextWatcher() {
        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        // 监听控件内容发生改变
        @Override
        public void afterTextChanged(final Editable s) {

            String sStr = s.toString();

            // Drops a leading zero when more text follows, e.g. "07" becomes "7". Replacing the
            // text notifies this watcher again, so "007" shrinks step by step to "7", while a lone
            // "0" is kept.
            if(s.toString().length() >1 && sStr.startsWith("0")){
                s.replace(0,1,"");

            }
            // Save Button
            validateInputs();
        }

    };

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_alvanex_edit);

        ObtarenUtils.trackEvent(WidgetApplication.instance ,"widgetAddBPpage", "AlvaNexEditActivity");

        memberId = (String) SharedPrefUtil.get(this, "MEMBER_ID", "");

        // Null when the caller passes no reading, which switches the screen to adding a new one.
        bpData = (BpDbData) getIntent().getSerializableExtra("BpDbData");

        AppLog.info("AlvaNexEditActivity", "getDatas BpDbData:" + bpData);

        // Cancel
        findViewById(R.id.tv_cancel).setOnClickListener(new AlvaNexCloseListener(this));

        if (bpData == null) {
            TextView tvTitle =(TextView) findViewById(R.id.tv_title);
            tvTitle.setText("添加血压");

            // The blank reading carries the current member, the current time and empty values, so
            // the fields start empty and save stays disabled after validateInputs.
            bpData = new BpDbData();

            bpData.setMemberId(memberId);
            bpData.setMeasureTime(ObtarenUtils.formatTime(System.currentTimeMillis(),
                    "yyyy-MM-dd HH:mm:ss"));
            bpData.setSystolic("");
            bpData.setDiastolic("");
            bpData.setPulse("");
        }

        rlDate = findViewById(R.id.rl_date);
        rlTime = findViewById(R.id.rl_time);

        tvDate = (TextView) findViewById(R.id.tv_date);
        tvTime = (TextView) findViewById(R.id.tv_time);

        tvComp = (TextView) findViewById(R.id.tv_comp);

        etDis = (EditText) findViewById(R.id.et_dis);
        etSys = (EditText) findViewById(R.id.et_sys);
        etHart = (EditText) findViewById(R.id.et_hart);

        llDate = findViewById(R.id.ll_date);
        llTime = findViewById(R.id.ll_time);

        datepicker =(BBKDatePicker) findViewById(R.id.datepicker);
        timepicker =(BBKTimePicker) findViewById(R.id.timepicker);

        datepicker.setMaxDate(System.currentTimeMillis());

        boolean is24Hour = DateFormat.is24HourFormat(AlvaNexEditActivity.this);

        timepicker.setIs24HourView(is24Hour);

        // The measure time is parsed with the same pattern it was written with. This millisecond
        // value drives both labels and both pickers.
        long tTime = ObtarenUtils.parseTimestamp(bpData.getMeasureTime(), "yyyy-MM-dd HH:mm:ss");

        /**
         * 測定時間
         */

        String tStr = ObtarenUtils.formatTime(tTime, "ahh:mm");
        // The tag always holds the am/pm form, while the visible text below follows the device's
        // 24-hour setting.
        tvTime.setTag(tStr);

        if(is24Hour){
            tvTime.setText(ObtarenUtils.formatTime(tTime, "HH:mm"));

        }else{
            tvTime.setText(ObtarenUtils.formatTime(tTime, "ahh:mm"));

        }
        tvDate.setText(ObtarenUtils.formatTime(tTime, "yyyy年MM月dd日"));

        // These setText calls happen before the watchers are added, so they do not trigger
        // validateInputs.
        etDis.setText(bpData.getDiastolic());
        etSys.setText(bpData.getSystolic());
        etHart.setText(bpData.getPulse());

        //设置日期控件

        Calendar vDate = Calendar.getInstance();
        // vDate only splits the measure time into hour and minute for the time picker.
        vDate.setTimeInMillis(tTime);

        datepicker.setSelectedItemTextColor(Color.BLACK);
        datepicker.setItemTextColor(getResources().getColor(R.color.gray_B2B2B2));
        datepicker.setSelectedTextSize(ObtarenUtils.dpToPx(this, 22),
                ObtarenUtils.dpToPx(this, 22),
                ObtarenUtils.dpToPx(this, 22));
        datepicker.setCurved(true);
        datepicker.setVisibleItemCount(5);

        datepicker.setYMDText(AlvaNexEditActivity.this, R.string.sunday_simple, R.string.month,
                R.string.date_year);

        String fontRef = "system/fonts/" + "DroidSansFallbackMonster.ttf";

        datepicker.setTypeFace(TypefaceCache.getVariableTypeface(fontRef, 70));
        datepicker.setMaxDate(System.currentTimeMillis());
        datepicker.initDate(tTime);

        datepicker.setMaxDateNoFuture(System.currentTimeMillis());

        datepicker.setOnDateChangedListener(new AlvaNexDatePickerListener(AlvaNexEditActivity.this));

        //设置时间控件
        timepicker.setIs24HourView(DateFormat.is24HourFormat(this));
        timepicker.setSelectedItemTextColor(Color.BLACK);
        timepicker.setUnitText(R.string.simple_hour, R.string.simple_minute);
        timepicker.setItemTextColor(this.getResources().getColor(R.color.gray_B2B2B2));
        timepicker.setSelectedTextSize(ObtarenUtils.dpToPx(this, 22),
                ObtarenUtils.dpToPx(this, 22),
                ObtarenUtils.dpToPx(this, 22));
        timepicker.setCurved(true);
        timepicker.setVisibleItemCount(5);

        timepicker.setTypeFace(TypefaceCache.getVariableTypeface(fontRef, 70));

        // HOUR_OF_DAY gives 0 to 23, whichever mode the picker displays.
        timepicker.setCurrentHour(vDate.get(Calendar.HOUR_OF_DAY));
        timepicker.setCurrentMinute(vDate.get(Calendar.MINUTE));

        timepicker.setOnTimeChangedListener(new AlvaNexTimeSetListener(AlvaNexEditActivity.this
                , is24Hour));

        // Date
        rlDate.setOnClickListener(new AlvaNexEditTabListener(AlvaNexEditActivity.this));
        // Time
        rlTime.setOnClickListener(new AlvaNexEditFocusListener(AlvaNexEditActivity.this));
        // Save
        tvComp.setOnClickListener(new AlvaNexEditSaveListener(AlvaNexEditActivity.this));

        etSys.addTextChangedListener(textWatcher);
        etDis.addTextChangedListener(textWatcher);
        etHart.addTextChangedListener(textWatcher);

        etSys.setOnFocusChangeListener(focusChangeListener);
        etDis.setOnFocusChangeListener(focusChangeListener);
        etHart.setOnFocusChangeListener(focusChangeListener);

        // Focus starts on systolic, so the soft keyboard opened below types into it.
        etSys.requestFocus();

        // 弹出输入法
        InputMethodManager inputMgr = (InputMethodManager) AlvaNexEditActivity.this
                .getSystemService(Context.INPUT_METHOD_SERVICE);

        inputMgr.showSoftInput(etSys, 0);

        // Save Button
        validateInputs();
    }


    /**
     * Runs from onCreate and after each edit. Save is first enabled only if all three fields are
     * non-empty, then each field is parsed in turn. A parse failure, which an empty field also
     * causes, disables save again, so one non-numeric field keeps it off.
     */
    public final void validateInputs() {
        String etSysStr = etSys.getText().toString();
        String etDisStr = etDis.getText().toString();
        String etHartStr = etHart.getText().toString();

        boolean enableComp = (!TextUtils.isEmpty(etSysStr) && !TextUtils.isEmpty(etDisStr)
                && !TextUtils.isEmpty(etHartStr));
        tvComp.setEnabled(enableComp);


        try {
            // A value above 299 is replaced by "299" with the cursor moved to the end, e.g. typing
            // 300 shows 299. The setText fires the watcher again, which finds 299 in range and
            // stops.
            int sNum = Integer.parseInt(etSysStr);

            if(sNum < 0) {
                etSys.setText("0");
            }
            if(sNum > 299) {
                etSys.setText("299");
                etSys.setSelection(etSys.getText().toString().length());
            }
        }catch (NumberFormatException e){
            e.printStackTrace();
            // A parse failure only disables save; the field text is left unchanged.
            tvComp.setEnabled(false);

        }
        try {
            int sNum = Integer.parseInt(etDisStr);

            if(sNum < 0) {
                etDis.setText("0");
            }
            if(sNum > 299) {
                etDis.setText("299");
                etDis.setSelection(etDis.getText().toString().length());
            }
        }catch (NumberFormatException e){
            e.printStackTrace();
            tvComp.setEnabled(false);
        }

        /*Heart*/
        try {
            // Pulse uses the same 0 to 299 bounds as the two pressure fields.
            int sNum = Integer.parseInt(etHartStr);

            if(sNum < 0) {
                etHart.setText("0");
            }
            if(sNum > 299) {
                etHart.setText("299");
                etHart.setSelection(etHart.getText().toString().length());
            }
        }catch (NumberFormatException e){
            e.printStackTrace();
            tvComp.setEnabled(false);
        }
    }


}
