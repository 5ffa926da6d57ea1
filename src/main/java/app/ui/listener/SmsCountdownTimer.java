package app.ui.listener;

import android.os.CountDownTimer;

import cn.com.elvodor.omronplus.vivo.R;
import cn.com.elvodor.omronplus.vivo.ui.activity.SmsInputActivity;

public class SmsCountdownTimer extends CountDownTimer {

    public final SmsInputActivity activity;

    /**
     * @param millisInFuture    The number of millis in the future from the call
     *                          to {@link #start()} until the countdown is done and {@link #onFinish()}
     *                          is called.
     * @param countDownInterval The interval along the way to receive {@link #onTick(long)} callbacks.
     */
    public SmsCountdownTimer(SmsInputActivity activity, long millisInFuture, long countDownInterval) {
        super(millisInFuture, countDownInterval);
        this.activity = activity;
    }

    @Override
    public void onFinish() {
        activity.retryText.setEnabled(true);
        activity.retryText.setText("重发短信验证码");
        activity.retryText.setTextColor(activity.getColor(R.color.blue_579CF8));
    }

    @Override
    public void onTick(long millisUntilFinished) {
        activity.retryText.setEnabled(false);
        activity.retryText.setText(millisUntilFinished / 1000 + "秒后可重新获取");
        activity.retryText.setTextColor(activity.getColor(R.color.gray_CCCCCC));
    }
}
