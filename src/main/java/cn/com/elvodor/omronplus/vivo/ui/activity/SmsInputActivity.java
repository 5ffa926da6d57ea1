/*
 * Drives a six-box verification code screen for the phone number passed in the "cell" extra.
 * onCreate binds the boxes and attaches one shared text watcher, focus listener and key listener
 * to all six. The watcher advances focus when a box gets text, and the key listener clears a box
 * or moves back on delete. Filling the sixth box joins the six texts and sends them with the
 * number to checkVerifyCode. A 60 second countdown and the retry and back buttons are wired to
 * listeners that receive the activity.
 */
package cn.com.elvodor.omronplus.vivo.ui.activity;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import app.jalvolio.BaseActivity;
import app.network.api.ObservableSubscriber;
import app.ui.listener.SmsCountdownTimer;
import app.ui.listener.SmsInputBackListener;
import app.ui.listener.SmsInputFocusListener;
import app.ui.listener.SmsInputKeyboardRunnable;
import app.ui.listener.SmsInputSendListener;
import app.ui.listener.SmsVerifyCallback;
import app.card.animation.AppLog;
import app.util.ObtarenUtils;

import cn.com.elvodor.omronplus.vivo.R;
import cn.com.elvodor.omronplus.vivo.WidgetApplication;
import cn.com.elvodor.omronplus.vivo.view.FontTextView;

import java.util.HashMap;

/**
 * 验证码界面！
 */
public class SmsInputActivity extends BaseActivity {
    /**
     * Six boxes in entry order; the watcher and key listener step between them by their view ids
     * et_1 to et_6.
     */
    public EditText codeInput1;
    public EditText codeInput2;
    public EditText codeInput3;
    public EditText codeInput4;
    public EditText codeInput5;
    public EditText codeInput6;
    public FontTextView retryText;
    public FontTextView phoneText;
    /**
     * Fetched in onCreate and used to hide the keyboard once the last box is filled.
     */
    public InputMethodManager inputMethodManager;
    /**
     * Read from the "cell" extra; shown on screen and sent as the "cell" request field.
     */
    public String cellNumber;
    /**
     * Read from the "loginId" extra in onCreate and kept as a public field.
     */
    public String loginId;

    //TextWatcher
    public TextWatcher codeTextWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            AppLog.info("SmsInputActivity","beforeTextChanged");
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            AppLog.info("SmsInputActivity","onTextChanged");
        }

        @Override
        public void afterTextChanged(Editable s) {
            AppLog.info("SmsInputActivity","afterTextChanged");
            // Empty text is ignored, which is why clearing a box with setText("") from the key
            // listener or clearCodeInputs never moves focus.
            if (!TextUtils.isEmpty(s.toString())) {
                int editId = getCurrentFocus().getId();
                switch (editId) {
                    // Typing into box 1 moves focus to box 2, and so on through box 5 to box 6.
                    case R.id.et_1: {
                        codeInput1.clearFocus();
                        codeInput2.requestFocus();
                        break;
                    }
                    case R.id.et_2: {
                        codeInput2.clearFocus();
                        codeInput3.requestFocus();
                        break;
                    }
                    case R.id.et_3: {
                        codeInput3.clearFocus();
                        codeInput4.requestFocus();
                        break;
                    }
                    case R.id.et_4: {
                        codeInput4.clearFocus();
                        codeInput5.requestFocus();
                        break;
                    }
                    case R.id.et_5: {
                        codeInput5.clearFocus();
                        codeInput6.requestFocus();
                        break;
                    }
                    case R.id.et_6: {
                        //最后一位了！
                        codeInput6.clearFocus();
                        // The code is complete, so the keyboard is closed before the request
                        // starts.
                        inputMethodManager.hideSoftInputFromWindow(codeInput6.getWindowToken(), 0);

                        String code1 = codeInput1.getText().toString();
                        String code2 = codeInput2.getText().toString();
                        String code3 = codeInput3.getText().toString();
                        String code4 = codeInput4.getText().toString();
                        String code5 = codeInput5.getText().toString();
                        String code6 = codeInput6.getText().toString();

                        // Joined in box order; for example, boxes holding 4, 0, 7, 1, 9, 2 give
                        // "407192".
                        String code = code1 + code2 + code3 + code4 + code5 + code6;
                        AppLog.info("SmsInputActivity","verifyCode start");

                        // showLoading runs before subscribe; the request's result goes to
                        // SmsVerifyCallback, built with the activity, and the subscription is
                        // given BaseActivity's lifecycleSubject.
                        showLoading();
                        HashMap<String, String> requestMap = new HashMap<>();
                        requestMap.put("cell", cellNumber);
                        requestMap.put("verifyCode", code);
                        ObservableSubscriber.SingletonHolder.instance.subscribe(ObtarenUtils.apiService.checkVerifyCode(requestMap), new SmsVerifyCallback(SmsInputActivity.this, SmsInputActivity.this), lifecycleSubject);

                        break;
                    }
                }
            }
        }
    };
    //FocusChangeListener
    public View.OnFocusChangeListener focusChangeListener=new SmsInputFocusListener(this);
    //OnKeyListener
    public View.OnKeyListener keyListener = new View.OnKeyListener() {
        @Override
        public boolean onKey(View v, int keyCode, KeyEvent event) {
            // Acts only on the key release, while the return below consumes both press and release
            // of delete, so the box's own deletion never runs and this code is what edits or moves
            // focus on delete.
            if (keyCode==KeyEvent.KEYCODE_DEL && event.getAction() == KeyEvent.ACTION_UP ) {
                View currentView=getCurrentFocus();
                if (currentView instanceof EditText) {
                    EditText currentFocus = (EditText) currentView;
                    final String string = currentFocus.getText().toString();
                    // A filled box is emptied and keeps focus; only a second delete on the
                    // now-empty box steps back.
                    if (!TextUtils.isEmpty(string)) {
                        //清除当前输入框的文字
                        currentFocus.setText("");
                    } else {
                        //回到上一个输入框
                        int editId = getCurrentFocus().getId();
                        EditText preFocus = null;
                        // Example: delete in an empty box 4 moves focus to box 3 without clearing
                        // it; box 1 has no case, so preFocus stays null and nothing happens.
                        switch (editId) {
                            case R.id.et_2: {
                                preFocus = codeInput1;
                                break;
                            }
                            case R.id.et_3: {
                                preFocus = codeInput2;
                                break;
                            }
                            case R.id.et_4: {
                                preFocus = codeInput3;
                                break;
                            }
                            case R.id.et_5: {
                                preFocus = codeInput4;
                                break;
                            }
                            case R.id.et_6: {
                                preFocus = codeInput5;
                                break;
                            }
                        }
                        if (preFocus != null) {
                            currentFocus.clearFocus();
                            preFocus.requestFocus();
                        }
                    }
                }
            }
            // Only delete events are consumed; other keys pass on to the box and the activity.
            return keyCode == KeyEvent.KEYCODE_DEL;
        }
    };
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must provide et_1 to et_6, tv_phone, tv_retry and iv_back, all looked up
        // below.
        setContentView(R.layout.activity_code_vertify);
        // Reports entry to this screen as event "widgetoRetrievePwIP" with the class's simple
        // name.
        ObtarenUtils.trackEvent(WidgetApplication.instance,"widgetoRetrievePwIP",SmsInputActivity.class.getSimpleName());
        cellNumber = getIntent().getStringExtra("cell");
        loginId = getIntent().getStringExtra("loginId");
        inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        phoneText = (FontTextView)findViewById(R.id.tv_phone);
        retryText = (FontTextView)findViewById(R.id.tv_retry);
        phoneText.setText(cellNumber);
        //倒计时
        new SmsCountdownTimer(this,60 * 1000L, 1000L).start();//60秒，倒计时一秒处理一次！

        codeInput1 = (EditText) findViewById(R.id.et_1);
        codeInput2 = (EditText) findViewById(R.id.et_2);
        codeInput3 = (EditText) findViewById(R.id.et_3);
        codeInput4 = (EditText) findViewById(R.id.et_4);
        codeInput5 = (EditText) findViewById(R.id.et_5);
        codeInput6 = (EditText) findViewById(R.id.et_6);

        codeInput1.setHintTextColor(Color.TRANSPARENT);
        codeInput2.setHintTextColor(Color.TRANSPARENT);
        codeInput3.setHintTextColor(Color.TRANSPARENT);
        codeInput4.setHintTextColor(Color.TRANSPARENT);
        codeInput5.setHintTextColor(Color.TRANSPARENT);
        codeInput6.setHintTextColor(Color.TRANSPARENT);

        // Listeners are attached only after all six boxes are bound, since the watcher and key
        // listener read every codeInput field.
        codeInput1.addTextChangedListener(codeTextWatcher);
        codeInput2.addTextChangedListener(codeTextWatcher);
        codeInput3.addTextChangedListener(codeTextWatcher);
        codeInput4.addTextChangedListener(codeTextWatcher);
        codeInput5.addTextChangedListener(codeTextWatcher);
        codeInput6.addTextChangedListener(codeTextWatcher);

        codeInput1.setOnFocusChangeListener(focusChangeListener);
        codeInput2.setOnFocusChangeListener(focusChangeListener);
        codeInput3.setOnFocusChangeListener(focusChangeListener);
        codeInput4.setOnFocusChangeListener(focusChangeListener);
        codeInput5.setOnFocusChangeListener(focusChangeListener);
        codeInput6.setOnFocusChangeListener(focusChangeListener);

        codeInput1.setOnKeyListener(keyListener);
        codeInput2.setOnKeyListener(keyListener);
        codeInput3.setOnKeyListener(keyListener);
        codeInput4.setOnKeyListener(keyListener);
        codeInput5.setOnKeyListener(keyListener);
        codeInput6.setOnKeyListener(keyListener);

        //back键
        findViewById(R.id.iv_back).setOnClickListener(new SmsInputBackListener(this));
        // Focus goes to the first box before the runnable, built with the activity, is posted to
        // run 200 ms later on the UI thread.
        codeInput1.requestFocus();
        codeInput1.postDelayed(new SmsInputKeyboardRunnable(this),200L);
        //重试！
        retryText.setOnClickListener(new SmsInputSendListener(this));


    }

    /**
     * Resets entry so the next code starts at box 1: focus moves first, and because the watcher
     * ignores empty text, clearing the six boxes leaves focus on box 1.
     */
    public static void clearCodeInputs(SmsInputActivity smsInputActivity){
        smsInputActivity.codeInput1.requestFocus();
        smsInputActivity.codeInput1.setText("");
        smsInputActivity.codeInput2.setText("");
        smsInputActivity.codeInput3.setText("");
        smsInputActivity.codeInput4.setText("");
        smsInputActivity.codeInput5.setText("");
        smsInputActivity.codeInput6.setText("");

    }
}
