/*
 * Shows no layout of its own. It reacts to the permission callbacks it overrides from
 * BaseActivity, and every callback ends by closing the screen. When all permissions pass, it posts
 * a BondState through EventBus and finishes 300 ms later. A denial shows a long toast whose
 * wording depends on the Android version.
 */
package cn.com.elvodor.omronplus.vivo.ui.activity;

import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import app.bond.BondState;
import app.jalvolio.BaseActivity;
import app.card.animation.AppLog;

import org.greenrobot.eventbus.EventBus;

public class PermissionActivity extends BaseActivity {
    /**
     * Created on the thread that constructs the activity, the main thread, so the delayed finish
     * runs there.
     */
    public Handler handler = new Handler(Looper.myLooper());

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onStopLoad() {
        AppLog.info("PermissionActivity", "permissionWaiting");
        finish();
    }

    @Override
    public void onPermissionsGranted() {
        AppLog.info("PermissionActivity", "permissionAllPass");
        EventBus.getDefault().post(new BondState());
        // The finish is queued for 300 ms after the event is posted, not called at once.
        handler.postDelayed(this::finish, 300);
    }

    @Override
    public void onPermissionsDenied() {
        AppLog.info("PermissionActivity", "permissionFail");
        String text;
        // From Android 12 (S) the message asks the user to turn on the nearby devices permission.
        // Before that it asks for the location switch. Both then ask the user to bind again.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.S) {
            text = "请打开附近的设备权限开关后重新绑定";
        } else {
            text = "请打开位置信息开关后重新绑定";
        }
        Toast.makeText(this, text, Toast.LENGTH_LONG).show();
        finish();
    }

    @Override
    public void onStartLoad() {
        AppLog.info("PermissionActivity", "permissionDialogDismiss");
        finish();
    }
}
