/*
 * Collects an account entry and keeps the confirm button enabled only while the entry has text.
 * The back button and the confirm button are handed to listeners that each receive the activity,
 * and entry to the screen is reported as event "widgetoRetrievePw".
 */
package cn.com.elvodor.omronplus.vivo.ui.activity;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.widget.EditText;

import app.jalvolio.BaseActivity;
import app.ui.listener.VertifyAccountCloseListener;
import app.ui.listener.VertifyAccountNextListener;
import app.util.ObtarenUtils;

import cn.com.elvodor.omronplus.vivo.R;
import cn.com.elvodor.omronplus.vivo.WidgetApplication;
import cn.com.elvodor.omronplus.vivo.view.FontTextView;

/**
 * 验证账户
 */

public class VertifyAccountActivity extends BaseActivity {

    public FontTextView sureButton;
    public EditText accountInput;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_vertify_account);
        ObtarenUtils.trackEvent(WidgetApplication.instance,"widgetoRetrievePw",VertifyAccountActivity.class.getSimpleName());
        sureButton = (FontTextView) findViewById(R.id.ftv_sure);
        accountInput = (EditText) findViewById(R.id.et_account);
        findViewById(R.id.iv_back).setOnClickListener(new VertifyAccountCloseListener(this));
        // The button's state is set only when the text changes, so before any typing it keeps
        // whatever enabled state the layout gives it.
        accountInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Typing "a" enables the button; deleting back to "" disables it again.
                sureButton.setEnabled(!TextUtils.isEmpty(s.toString()));
            }
        });
        sureButton.setOnClickListener(new VertifyAccountNextListener(this));
    }
}
