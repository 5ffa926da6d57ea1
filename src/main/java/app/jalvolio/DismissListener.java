/*
 * Whenever a dialog closes, by any means, asks the host activity to start loading through
 * onStartLoad.
 */
package app.jalvolio;

import android.content.DialogInterface;

// 对话框关闭监听类
public final class DismissListener implements DialogInterface.OnDismissListener {
    public final BaseActivity host;

    public DismissListener(BaseActivity baseActivity) {
        this.host = baseActivity;
    }

    @Override
    public final void onDismiss(DialogInterface dialogInterface) {
        this.host.onStartLoad();
    }
}
