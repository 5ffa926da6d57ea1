/*
 * Shows a bottom-anchored dialog as this activity's whole interface, since onCreate sets no
 * content view. The dialog's two buttons and its dismiss event go to listeners that each receive
 * the activity.
 */
package cn.com.elvodor.omronplus.vivo.ui.activity;

import android.app.AlertDialog;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import app.jalvolio.BaseActivity;
import app.ui.listener.FinishOnDismissListener;
import app.ui.listener.SensitiveAgreeClickListener;
import app.ui.listener.SensitiveCancelListener;

import cn.com.elvodor.omronplus.vivo.R;

/**
 * 带敏感词的提示！
 */
public class SensitiveActivity extends BaseActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        //dialog
        AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.dialog_bottom);
        // Inflated with a null parent because the dialog, not the activity, becomes the container
        // once setView runs.
        View dialogView = getLayoutInflater().inflate(R.layout.dialog_sensitive, null);
        builder.setView(dialogView);
        final AlertDialog dialog = builder.create();

        dialogView.findViewById(R.id.tv_do).setOnClickListener(new SensitiveAgreeClickListener(this));
        dialogView.findViewById(R.id.tv_cancel).setOnClickListener(new SensitiveCancelListener(this));

        Window window = dialog.getWindow();
        WindowManager.LayoutParams params = window.getAttributes();
        // The attributes are changed before show so the window opens at the bottom edge rather
        // than centered.
        params.gravity = Gravity.BOTTOM;
        window.setAttributes(params);
        window.setWindowAnimations(R.style.dialogWindowAnim);
        dialog.setOnDismissListener(new FinishOnDismissListener(this));
        dialog.show();

    }

}
