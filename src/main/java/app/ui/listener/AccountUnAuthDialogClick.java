/*
 * Builds and shows a bottom-anchored confirmation dialog on AccountUnAuthActivity when clicked.
 * The layout is inflated first, the dialog is created from it, and only then are its two buttons
 * wired: tv_do to UnbindAccountClickListener and tv_cancel to AccountUnAuthCancelClick, each
 * holding the same Dialog so either can close it.
 */
package app.ui.listener;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import app.util.ObtarenUtils;
import cn.com.elvodor.omronplus.vivo.R;
import cn.com.elvodor.omronplus.vivo.ui.activity.AccountUnAuthActivity;

public final class AccountUnAuthDialogClick implements View.OnClickListener {

    public final AccountUnAuthActivity activity;

    public AccountUnAuthDialogClick(final AccountUnAuthActivity activity) { this.activity = activity; }

    @Override
    public final void onClick(final View view) {
        ObtarenUtils.trackEvent(this.activity.getApplicationContext(), "widgetAdminAccountPage005", "AccountUnAuthActivity");
        final AlertDialog.Builder builder = new AlertDialog.Builder(this.activity, R.style.dialog_bottom);
        final LayoutInflater inflater = this.activity.getLayoutInflater();
        // Inflated with a null parent because AlertDialog attaches the view itself; the lint
        // warning about that is suppressed.
        @SuppressLint("InflateParams") final View dialogView = inflater.inflate(R.layout.dialog_un_auth, null);
        builder.setView(dialogView);
        final Dialog dialog = builder.create();
        dialogView.findViewById(R.id.tv_do).setOnClickListener(new UnbindAccountClickListener(this.activity, dialog));
        dialogView.findViewById(R.id.tv_cancel).setOnClickListener(new AccountUnAuthCancelClick(this.activity, dialog));
        // Window attributes are changed after create() and before show(), so the dialog first
        // appears at the bottom with the custom animation.
        final Window window = dialog.getWindow();
        final WindowManager.LayoutParams params = window.getAttributes();
        // 显示在屏幕底部
        params.gravity = Gravity.BOTTOM;
        window.setAttributes(params);
        window.setWindowAnimations(R.style.dialogWindowAnim);
        dialog.show();
    }
}
