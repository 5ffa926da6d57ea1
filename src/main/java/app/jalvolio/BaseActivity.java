/*
 * Base activity that the app's screens extend. It records each live activity in ActivityStack,
 * sends lifecycle events on one static PublishSubject shared by every instance, and owns a
 * LoadingDialog. When the launching intent carries needPermission=true, onCreate checks location
 * permission (Bluetooth nearby-device permissions on API 31+) and requests them with code 100.
 * onRequestPermissionsResult then routes the outcome to the overridable onPermissionsGranted or
 * onPermissionsDenied hooks, or to a settings dialog. On foldable devices applyFoldPadding pads
 * the content view by rotation, and it is re-run from onStart, onConfigurationChanged and
 * display-change callbacks.
 */
package app.jalvolio;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.hardware.display.DisplayManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import androidx.annotation.CallSuper;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import app.network.api.LifecycleEvent;
import app.card.animation.ActivityStack;
import app.card.animation.AppLog;
import app.card.animation.DialogListener;
import app.card.animation.LoadingDialog;
import app.util.ObtarenUtils;

import cn.com.elvodor.omronplus.vivo.R;
import cn.com.elvodor.omronplus.vivo.ui.activity.AlvaNexViewActivity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Stack;

import rx.subjects.PublishSubject;

/**
 * Implements DialogListener so onCreate can pass this activity as the listener of its own
 * LoadingDialog.
 */
public class BaseActivity extends Activity implements DialogListener {

    public AlertDialog permissionDialog;
    public LoadingDialog loadingDialog;
    public DisplayManager displayManager;
    /**
     * Static, so one subject serves all activities: a subscriber sees CREATE, PAUSE, RESUME, STOP
     * and DESTROY from whichever BaseActivity emits them, with no activity identity attached.
     */
    public static final PublishSubject<LifecycleEvent> lifecycleSubject = PublishSubject.create();
    /**
     * Default request list; onCreate replaces it with three Bluetooth permissions on API 31 and
     * above, before the permission check reads it.
     */
    public String[] permissions = new String[]{
            Manifest.permission.ACCESS_FINE_LOCATION
    };

    /**
     * 未被授予的权限
     */
    public List<String> deniedPermissions = new ArrayList<>();


    /**
     * Dismisses the loading dialog unless the activity is already destroyed or finishing, in which
     * case it only logs; a null dialog is also skipped.
     */
    public void hideLoading() {
        boolean needHide = true;
        if (isDestroyed() || isFinishing()) {
            //Activity 被回收，页面不显示了
            AppLog.info(getClass().getSimpleName(), "Activity not enable");
            needHide = false;
        }
        if (needHide) {
            if (loadingDialog != null)
                loadingDialog.dismissLoading();
        }
    }

    /**
     * 折叠屏设备按屏幕方向设置内容边距
     */
    public void applyFoldPadding() {
        boolean foldable;
        // Any exception while reading the device type counts as not foldable, so padding is
        // skipped instead of the exception reaching the lifecycle callback that called this.
        try {
            foldable = TextUtils.equals(ObtarenUtils.getDeviceType(), "foldable");
        } catch (Exception e) {
            AppLog.error("FoldScreenUtils", "isFoldableDevice error:" + e.getMessage());
            foldable = false;
        }
        if (!foldable) {
            AppLog.info("BaseActivity", "setFoldRotationPadding not foldableDevice");
            return;
        }
        View rootView = getWindow().getDecorView().getRootView();
        ViewGroup contentLayout = (ViewGroup) rootView.findViewById(android.R.id.content);
        // The first child of android.R.id.content is the layout set by setContentView; before that
        // there is none and nothing is padded.
        View mChildOfContent = contentLayout.getChildAt(0);
        if (mChildOfContent == null) {
            AppLog.info("BaseActivity", "setFoldRotationPadding view null");
            return;
        }
        // AlvaNexViewActivity is exempt and keeps whatever padding it already has.
        if (this instanceof AlvaNexViewActivity){
            AppLog.info("BaseActivity", "this activity need not padding");
            return;
        }
        AppLog.info("BaseActivity", "setFoldRotationPadding getScreenRotation = " + getWindowManager().getDefaultDisplay().getRotation());
        // Upright rotations clear the padding. Landscape adds 30 dp (through ObtarenUtils.dpToPx)
        // on the left for ROTATION_90 and on the right for ROTATION_270, so rotating back to 0
        // removes the earlier inset.
        switch (getWindowManager().getDefaultDisplay().getRotation()) {
            case Surface.ROTATION_0:
            case Surface.ROTATION_180:
                mChildOfContent.setPadding(0, 0, 0, 0);
                break;
            case Surface.ROTATION_90:
                mChildOfContent.setPadding(ObtarenUtils.dpToPx(this, 30), 0, 0, 0);
                break;
            case Surface.ROTATION_270:
                mChildOfContent.setPadding(0, 0, ObtarenUtils.dpToPx(this, 30), 0);
                break;
        }
    }

    /**
     * 在此处理权限申请通过之后的事件
     */
    public void onPermissionsGranted() {
    }

    /**
     * 在此处理权限申请被拒绝之后的事件
     */
    public void onPermissionsDenied() {
    }

    @CallSuper
    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AppLog.info("lifeall", "onCreate: ");
        //Android 12 及以上改为申请附近设备权限
        if (Build.VERSION.SDK_INT >= 31) {
            // Must happen before the needPermission block below, which checks and requests
            // whatever this array holds.
            permissions = new String[]{Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_ADVERTISE, Manifest.permission.BLUETOOTH_CONNECT};
        }
        // The shared stack is created lazily by the first activity; each onCreate pushes this
        // instance and onDestroy removes it.
        if (ActivityStack.activities == null) {
            ActivityStack.activities = new Stack<>();
        }
        //记录activity
        AppLog.debug("CrmActivityManager", "push activity:" + this);
        ActivityStack.activities.add(this);
        lifecycleSubject.onNext(LifecycleEvent.CREATE);
        //根据传递过来的needPermission参数，判断是不是要申请权限
        Intent intent = getIntent();
        // Permission handling is opt-in per launch: without needPermission=true in the intent,
        // neither hook is called from here.
        boolean needPermission = intent.getBooleanExtra("needPermission", false);

        if (needPermission) {
            //只要有一个权限没有被授予, 则需要动态申请权限
            deniedPermissions.clear();
            // If ObtarenUtils.isNearbyScanRefused reports refusal, every permission is treated as
            // denied without checking each one.
            if (ObtarenUtils.isNearbyScanRefused(this)) {
                deniedPermissions.addAll(Arrays.asList(permissions));
            } else {
                for (int i = 0; i < permissions.length; i++) {
                    if (ContextCompat.checkSelfPermission(this, permissions[i]) != PackageManager.PERMISSION_GRANTED) {
                        deniedPermissions.add(permissions[i]);
                    }
                }
            }
            // requestPermissions asks for the whole array, not just the denied entries. For
            // example, on API 31+ with only BLUETOOTH_CONNECT missing, deniedPermissions holds one
            // entry but all three are requested. Code 100 must match REQUEST_CODE_PERMISSION in
            // onRequestPermissionsResult.
            if (deniedPermissions.size() > 0) {
                //请求权限方法
                ActivityCompat.requestPermissions(this, permissions, 100);
            } else {
                //说明权限都已经通过，可以做你想做的事情去
                onPermissionsGranted();
            }
        }
        if (loadingDialog == null) {
            loadingDialog = new LoadingDialog(this, this);
        }
        displayManager = (DisplayManager) this.getSystemService(Context.DISPLAY_SERVICE);
        // new Handler() binds to the main looper because onCreate runs on the UI thread, so
        // onDisplayChanged and its padding change run there too.
        if (displayManager != null)
            displayManager.registerDisplayListener(displayListener, new Handler());
        // runOnUiThread runs the task at once, since onCreate is already on the UI thread.
        runOnUiThread(new ThemeColorTask(this, R.color.white));
    }

    /**
     * Each display change reapplies the fold padding; added and removed displays are ignored.
     */
    public DisplayManager.DisplayListener displayListener = new DisplayManager.DisplayListener() {
        @Override
        public void onDisplayAdded(int displayId) {

        }

        @Override
        public void onDisplayChanged(int displayId) {
            applyFoldPadding();
        }

        @Override
        public void onDisplayRemoved(int displayId) {

        }
    };

    @CallSuper
    @Override
    public void onDestroy() {
        super.onDestroy();
        AppLog.info("lifeall", this + "=====onDestroy: ");
        //删除activity记录
        if (ActivityStack.activities != null && ActivityStack.activities.size() > 0) {
            AppLog.debug("CrmActivityManager", "pop activity:" + this);
            // Stack.remove drops the first entry equal to this instance, leaving other activities
            // in place.
            ActivityStack.activities.remove(this);
        }
        lifecycleSubject.onNext(LifecycleEvent.DESTROY);

        if (displayManager != null) {
            // Unregistering stops DisplayManager from holding the anonymous listener, which keeps
            // a reference to this activity, after destruction.
            displayManager.unregisterDisplayListener(displayListener);
            displayManager = null;
            displayListener = null;
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        boolean isRefused = false;
        //申请权限的请求码
        final int REQUEST_CODE_PERMISSION = 100;
        String jumpPermission = "";
        //通过调用下面的方法判断是否存在权限
        if (REQUEST_CODE_PERMISSION == requestCode) {
            for (int i = 0; i < grantResults.length; i++) {
                // The first denied entry sets isRefused and remembers that permission for the
                // rationale check; later entries are not examined.
                if (grantResults[i] == PackageManager.PERMISSION_DENIED) {
                    //如果有权限没有被允许
                    isRefused = true;
                    jumpPermission = permissions[i];
                    break;
                }
            }
        }
        if (!isRefused) {
            // Even when every permission was granted, ObtarenUtils.isNearbyScanRefused can still
            // mark the result as refused.
            isRefused = ObtarenUtils.isNearbyScanRefused(this);
        }
        if (isRefused) {
            //是否能再次申请或者不允许，那么我们可以提示让他去设置中手动打开
            boolean isContinueShow = shouldShowRequestPermissionRationale(jumpPermission);
            // After a refusal, a false rationale means the system will no longer prompt, so the
            // user is offered settings through a bottom dialog; otherwise onPermissionsDenied
            // handles it.
            if (!isContinueShow) {
                // The dialog is built once and cached in permissionDialog, so later refusals only
                // show it again. On API 31+ its text switches to the nearby-devices message.
                if (permissionDialog == null) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.dialog_bottom);
                    View customView = getLayoutInflater().inflate(R.layout.dialog_permission, null);
                    TextView definedText = customView.findViewById(R.id.tv_content);
                    if (Build.VERSION.SDK_INT >= 31) {
                        definedText.setText(R.string.permission_neary);
                    }
                    builder.setView(customView);
                    permissionDialog = builder.create();
                    customView.findViewById(R.id.tv_do).setOnClickListener(new SettingsClickListener(this));
                    customView.findViewById(R.id.tv_cancel).setOnClickListener(new CancelClickListener(this));
                    // Window attributes are set after create() so the dialog sits at the bottom
                    // and uses its own enter and exit animation.
                    Window window = permissionDialog.getWindow();
                    WindowManager.LayoutParams lp = window.getAttributes();
                    lp.gravity = Gravity.BOTTOM;
                    window.setAttributes(lp);
                    window.setWindowAnimations(R.style.dialogWindowAnim);
                    permissionDialog.setOnDismissListener(new DismissListener(this));
                }
                permissionDialog.show();
            } else {
                onPermissionsDenied();
            }
        } else {
            //说明权限都已经通过
            onPermissionsGranted();
        }
    }

    @Override
    public void finish() {
        super.finish();
        // Logs the current stack trace to show which caller finished the activity. DESTROY is
        // emitted here as soon as finishing starts, and onDestroy emits it again later.
        AppLog.info("lifeall", this + "=====finish: " + Arrays.toString(new Throwable().getStackTrace()));
        lifecycleSubject.onNext(LifecycleEvent.DESTROY);
    }

    public void onStartLoad() {
    }

    public void showLoading() {
        // Does nothing before onCreate has created loadingDialog.
        if (loadingDialog != null) {
            loadingDialog.showLoading("正在加载", false);
        }
    }

    public void onStopLoad() {
    }

    @Override
    public void onConfigurationChanged(@NonNull Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Configuration changes that the activity handles itself arrive here, so the padding
        // follows the new orientation.
        applyFoldPadding();
    }

    @Override
    public void onPause() {
        AppLog.debug("lifeall", this.getClass() + "=====onPause");
        super.onPause();
        lifecycleSubject.onNext(LifecycleEvent.PAUSE);
    }

    @Override
    public void onResume() {
        AppLog.debug("lifeall", this.getClass() + "=====onResume");
        super.onResume();
        lifecycleSubject.onNext(LifecycleEvent.RESUME);
    }

    @Override
    public void onStart() {
        super.onStart();
        // Runs on every start, so the padding is reapplied after returning from the background and
        // after a subclass has set its content view in onCreate.
        applyFoldPadding();
    }

    @Override
    public void onStop() {
        AppLog.debug("lifeall", this.getClass() + "=====onStop");
        super.onStop();
        lifecycleSubject.onNext(LifecycleEvent.STOP);
    }
}
