/*
 * Click handler on the store screen that builds and shows a confirmation dialog anchored to the
 * bottom. The confirm button gets an OpenTmallClickListener and the cancel button a
 * DialogCancelClickListener. Both hold the same dialog, so either click closes it.
 */
package app.ui.listener;

import android.app.AlertDialog;
import android.app.Dialog;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import cn.com.elvodor.omronplus.vivo.R;
import cn.com.elvodor.omronplus.vivo.ui.activity.AlvaNexStoreActivity;

public final class ShowPurchaseDialogClickListener implements View.OnClickListener {

    public final AlvaNexStoreActivity activity;

    public ShowPurchaseDialogClickListener(AlvaNexStoreActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onClick(View v) {
        AlvaNexStoreActivity storeActivity = activity;
        AlertDialog.Builder builder = new AlertDialog.Builder(storeActivity, R.style.dialog_bottom);
        View dialogView = storeActivity.getLayoutInflater().inflate(R.layout.dialog_un_auth, null);
        builder.setView(dialogView);
        // The dialog is created before the buttons are wired, because both listeners need the
        // dialog instance.
        Dialog dialog = builder.create();
        ((TextView) dialogView.findViewById(R.id.tv_title)).setText("确定前往淘宝购买吗？");
        TextView jumpTV = (TextView) dialogView.findViewById(R.id.tv_do);
        jumpTV.setText("确定");
        jumpTV.setOnClickListener(new OpenTmallClickListener(storeActivity, dialog));
        dialogView.findViewById(R.id.tv_cancel).setOnClickListener(new DialogCancelClickListener(dialog));
        // The window is taken after create() and before show(). Its gravity is set to BOTTOM and
        // its animation to dialogWindowAnim.
        Window window = dialog.getWindow();
        WindowManager.LayoutParams lp = window.getAttributes();
        lp.gravity = Gravity.BOTTOM;
        window.setAttributes(lp);
        window.setWindowAnimations(R.style.dialogWindowAnim);
        dialog.show();
    }
}
