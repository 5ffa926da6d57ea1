/*
 * Shows a progress dialog over an Activity that is held through a WeakReference. The constructor
 * fixes the theme and the inflater. showLoading inflates the layout, sets the optional message,
 * dismisses any dialog still showing, and builds a new AlertDialog with this object as its cancel
 * listener. dismissLoading hides whatever dialog is current.
 */
package app.card.animation;

import android.app.Activity;
import android.content.DialogInterface;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import cn.com.elvodor.omronplus.vivo.R;

import java.lang.ref.WeakReference;
import java.lang.reflect.Method;
import java.util.Objects;

/**
 * 加载动画对话框封装
 */
public class LoadingDialog implements DialogInterface.OnCancelListener{


    public WeakReference<Activity> activityRef;
    public AlertDialog dialog;
    public int theme;
    public DialogListener listener;

    public LayoutInflater inflater;


    /**
     * 构造函数，传入activity对象和动画监听器监听函数
     * @param activity 用于支持上下文的对象
     * @param listener <code>DialogListener</code>，动画监听器
     */
    public LoadingDialog(Activity activity, DialogListener listener){
        activityRef = new WeakReference<>(activity);
        theme = R.style.AppAlertDialogStyle;
        inflater = LayoutInflater.from(activityRef.get());
        this.listener = listener;

    }


    /**
     * 执行显示加载动画的动作
     * @param message 需要传输的信息
     * @param cancelable 是否可以取消的标志
     */
    public void showLoading(String message, Boolean cancelable) {
        // 对 Loading view 进行 inflate
        if (inflater == null) {
            return;
        }
        View progressView = inflater.inflate(R.layout.dialog_loading_layout, null);
        // 设置 progress view 的显示
        if (!TextUtils.isEmpty(message)) {
            TextView progressLabel = progressView.findViewById(R.id.tv_dialog_loading);
            progressLabel.setText(message);
        }

        ProgressBar progressBar = progressView.findViewById(R.id.animation_view);
        // getDeclaredMethod finds only methods declared on the bar's exact runtime class. If that
        // class has no setVigourStyle(boolean), the exception is printed and the bar keeps its
        // default look.
        try {
            // 反射方式调用
            Method setMethod = progressBar.getClass().getDeclaredMethod("setVigourStyle", boolean.class);
            setMethod.invoke(progressBar, true);
        } catch (Exception e) {
            e.printStackTrace();
        }

        // The old dialog is dismissed before the field is reassigned, because otherwise it would
        // stay on screen with nothing left referring to it.
        if (dialog != null) {
            dismissLoading();
        }

        // dialog 的创建和显示
        Activity activity = activityRef.get();
        // If the Activity has been collected, no dialog is built, and the field still holds the
        // previous dialog, which has already been dismissed.
        if (activity != null) {
            dialog = new AlertDialog.Builder(activity, theme)
                    .setView(progressView)
                    .setCancelable(cancelable)
                    .setOnCancelListener(this)
                    .create();
            if (dialog != null) {
                try {
                    dialog.show();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }


    /**
     * 实现取消按键触发的函数
     * @param dialogInterface 被取消的对话框
     */
    @Override
    public void onCancel(DialogInterface dialogInterface) {
        if (listener != null) {
            Objects.requireNonNull(listener);
        }
    }

    /**
     *执行隐藏动画的函数
     */
    public void dismissLoading() {
        // The isShowing guard makes repeated calls harmless. The field is not cleared, so
        // showLoading still finds the old instance afterwards.
        if (dialog != null && dialog.isShowing()) {
            try {
                dialog.dismiss();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

    }
}
