/*
 * Asks for a phone number to send a verification code to. The loginId extra is kept in a field,
 * and the submit button is enabled only while the trimmed input is exactly 11 characters long. A
 * click on it goes to SendSmsClickListener with this activity.
 */
package cn.com.elvodor.omronplus.vivo.ui.activity;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.widget.EditText;

import app.jalvolio.BaseActivity;
import app.ui.listener.FinishSendCodeClickListener;
import app.ui.listener.SendSmsClickListener;
import app.util.ObtarenUtils;

import cn.com.elvodor.omronplus.vivo.R;
import cn.com.elvodor.omronplus.vivo.WidgetApplication;
import cn.com.elvodor.omronplus.vivo.view.FontTextView;

public class SendSmsActivity extends BaseActivity {

    public static final int DEFAULT_FLAG = 0;

    public EditText phoneEdit;
    public FontTextView submitButton;
    public String loginId;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_send_code);
        ObtarenUtils.trackEvent(WidgetApplication.instance, "widgetoRetrievePwSV", "SendCodeActivity");
        // Null when the loginId extra is absent.
        loginId = getIntent().getStringExtra("loginId");

        submitButton = findViewById(R.id.ftv_sure);
        phoneEdit = findViewById(R.id.et_account);

        findViewById(R.id.iv_back).setOnClickListener(new FinishSendCodeClickListener(this));

        phoneEdit.addTextChangedListener(new TextWatcher() {

            @Override
            public void afterTextChanged(Editable arg0) {
                String phone = arg0.toString();
                // Length counts any characters, not only digits. " 12345678901 " trims to 11 and
                // enables the button, while "1234567890" gives 10 and disables it.
                if (!TextUtils.isEmpty(phone) && phone.trim().length() == 11) {
                    submitButton.setEnabled(true);
                } else {
                    submitButton.setEnabled(false);
                }
            }

            @Override
            public void beforeTextChanged(CharSequence arg0, int arg1,
                                          int arg2, int arg3) {
            }

            @Override
            public void onTextChanged(CharSequence arg0, int arg1,
                                      int arg2, int arg3) {

            }

        });

        // Until the first text change, the button keeps the enabled state set by the layout.
        submitButton.setOnClickListener(new SendSmsClickListener(this));
    }
}
