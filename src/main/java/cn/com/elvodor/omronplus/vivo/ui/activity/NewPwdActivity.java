/*
 * Keeps the password and confirmation fields, plus the cell and loginId read from the intent, as
 * public fields. The submit listener receives the activity and works from those fields.
 */
package cn.com.elvodor.omronplus.vivo.ui.activity;

import android.os.Bundle;
import android.widget.EditText;

import app.jalvolio.BaseActivity;
import app.ui.listener.NewPwdSubmitClick;

import cn.com.elvodor.omronplus.vivo.R;
import cn.com.elvodor.omronplus.vivo.view.FontTextView;

/**
 * 设置新密码: last step of the password reset, opened with the verified cell and loginId.
 */
public class NewPwdActivity extends BaseActivity {

    public EditText pwdEdit;
    public EditText confirmPwdEdit;
    public FontTextView submitButton;
    public String cell;
    public String loginId;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_new_pwd);
        // Either value is null if the caller left the extra out; nothing here checks for that.
        cell = getIntent().getStringExtra("cell");
        loginId = getIntent().getStringExtra("loginId");
        pwdEdit = (EditText) findViewById(R.id.et_pwd);
        confirmPwdEdit = (EditText) findViewById(R.id.et_pwd_confirm);
        submitButton = (FontTextView) findViewById(R.id.ftv_sure);
        submitButton.setOnClickListener(new NewPwdSubmitClick(this));
    }
}
