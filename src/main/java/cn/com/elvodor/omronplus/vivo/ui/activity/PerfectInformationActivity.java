/*
 * Shows a form where the user confirms a phone number and enters an SMS code, with the phone field
 * prefilled from the stored START_USER_INFO. Sending the code, submitting and going back are
 * handled by listeners that receive this activity. SmsCountdownTimer locks a button and counts
 * down the seconds until a new code may be requested.
 */
package cn.com.elvodor.omronplus.vivo.ui.activity;

import android.graphics.Color;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import app.jalvolio.BaseActivity;
import app.store.MainApplication;
import app.store.SharedPrefUtil;
import app.ui.listener.PerfectInfoBackClickListener;
import app.ui.listener.PerfectInfoSubmitListener;
import app.ui.listener.SendVerificationCodeClickListener;
import app.util.ObtarenUtils;

import cn.com.elvodor.omronplus.vivo.R;
import cn.com.elvodor.omronplus.vivo.WidgetApplication;
import cn.com.elvodor.omronplus.vivo.model.VivoUserInfo;
import cn.com.elvodor.omronplus.vivo.view.FontTextView;

public class PerfectInformationActivity extends BaseActivity {

    public EditText phoneEdit, codeEdit;
    public FontTextView getCodeButton;
    public FontTextView submitButton;
    public ImageView backButton;

    /**
     * Starts at 0, and nothing in this class changes it.
     */
    public long lastSendTime = 0;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.perfect_information);
        ObtarenUtils.trackEvent(WidgetApplication.instance, "widgetoRegister", "PerfectInformationActivity");
        // START_USER_INFO must be stored before this screen opens, because getPhone is called on
        // the result below without a null check.
        VivoUserInfo vivoUserInfo = (VivoUserInfo) SharedPrefUtil.getObject(this, "START_USER_INFO", null);
        MainApplication.getInstance().activities.add(this);

        backButton = findViewById(R.id.iv_back);
        phoneEdit = findViewById(R.id.ed_iphone);
        codeEdit = findViewById(R.id.check_code);
        getCodeButton = findViewById(R.id.get_code);
        submitButton = findViewById(R.id.submit);

        phoneEdit.setText(vivoUserInfo.getPhone());

        backButton.setOnClickListener(new PerfectInfoBackClickListener(this));
        getCodeButton.setOnClickListener(new SendVerificationCodeClickListener(this));
        submitButton.setOnClickListener(new PerfectInfoSubmitListener(this));

    }

    /**
     * Drives the resend button. On every tick the button is not clickable and shows the remaining
     * seconds. onFinish restores the "get code" label and clickability. The duration and tick
     * interval come from whoever creates the timer.
     */
    public class SmsCountdownTimer extends CountDownTimer {

        public TextView button;

        public SmsCountdownTimer(TextView button, long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);
            this.button = button;
        }

        @Override
        public void onFinish() {
            button.setText("获取验证码");
            button.setClickable(true);
        }

        @Override
        public void onTick(long millisUntilFinished) {
            button.setClickable(false);
            // The seconds come from integer division. For example, 59500 ms gives 59, so the text
            // begins "59秒后重新发送".
            button.setText(millisUntilFinished / 1000 + "秒后重新发送");
            // The text is set first and read back, so the span covers exactly the string now on
            // the button.
            SpannableString spanText = new SpannableString(button.getText().toString());
            // Colours characters 0 and 1 red. With two-digit seconds that is the number; at 9
            // seconds it is "9" plus the first character of the suffix.
            spanText.setSpan(new ForegroundColorSpan(Color.RED), 0, 2, Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
            button.setText(spanText);
        }
    }
}
