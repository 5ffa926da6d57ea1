/*
 * Click handler for the confirm button of the store purchase dialog. It opens a fixed external web
 * address with a VIEW intent, records a tracking event and cancels the dialog.
 */
package app.ui.listener;

import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.view.View;

import app.util.ObtarenUtils;

import cn.com.elvodor.omronplus.vivo.WidgetApplication;
import cn.com.elvodor.omronplus.vivo.ui.activity.AlvaNexStoreActivity;

public final class OpenTmallClickListener implements View.OnClickListener {

    public final AlvaNexStoreActivity activity;
    public final Dialog dialog;

    public OpenTmallClickListener(AlvaNexStoreActivity activity, Dialog dialog) {
        this.activity = activity;
        this.dialog = dialog;
    }

    @Override
    public final void onClick(View v) {
        AlvaNexStoreActivity storeActivity = activity;
        Dialog dialog = this.dialog;
        Intent intent = new Intent("android.intent.action.VIEW", Uri.parse("https://equity.tmall.com/tm?agentId=1673277&bc_fl_src=tmall_market_llb_1_1837904&llbPlatform=_pube&llbOsd=1"));
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // NEW_TASK is required because the intent is started from the application context, which
        // has no activity task. Without this flag, startActivity throws at runtime.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        WidgetApplication.context.startActivity(intent);
        ObtarenUtils.trackEvent(storeActivity.getBaseContext(), "widgetInitClick003", storeActivity.TAG);
        dialog.cancel();
    }
}
