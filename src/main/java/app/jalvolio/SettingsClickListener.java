/*
 * Click handler for the permission dialog's settings button: closes the dialog, stops the host's
 * loading and opens this app's details page in system settings.
 */
package app.jalvolio;

import android.content.Intent;
import android.net.Uri;
import android.view.View;

// 设置跳转点击监听类（点击后打开应用详情页）
public final class SettingsClickListener implements View.OnClickListener {
    public final BaseActivity host;

    public SettingsClickListener(BaseActivity baseActivity) {
        this.host = baseActivity;
    }

    @Override
    public final void onClick(View view) {
        BaseActivity baseActivity = this.host;
        baseActivity.permissionDialog.cancel();
        baseActivity.onStopLoad();
        try {
            Intent intent = new Intent();
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.setAction("android.settings.APPLICATION_DETAILS_SETTINGS");
            // The package URI built from the host's package name selects which app's details page
            // opens.
            intent.setData(Uri.fromParts("package", baseActivity.getPackageName(), null));
            baseActivity.startActivity(intent);
        } catch (Exception e) {
            e.printStackTrace();
            baseActivity.startActivity(new Intent("android.settings.SETTINGS").addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        }
    }
}
