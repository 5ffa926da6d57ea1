/*
 * Click handler for the permission dialog's cancel button: it closes the host's dialog, then tells
 * the host permissions were denied.
 */
package app.jalvolio;

import android.view.View;

// 取消点击监听类
public final class CancelClickListener implements View.OnClickListener {
    public final BaseActivity host;

    public CancelClickListener(BaseActivity baseActivity) {
        this.host = baseActivity;
    }

    @Override
    public final void onClick(View view) {
        BaseActivity baseActivity = this.host;
        baseActivity.permissionDialog.cancel();
        baseActivity.onPermissionsDenied();
    }
}
