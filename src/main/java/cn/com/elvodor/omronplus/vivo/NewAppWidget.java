/*
 * Home-screen widget provider that applies a fresh, unfilled widget layout to each widget id on
 * update. When the last widget is removed it clears the BLE scan configuration registered with
 * ScanTrigger and then ends its own process from the result callback.
 */
package cn.com.elvodor.omronplus.vivo;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.widget.RemoteViews;

import app.card.animation.AppLog;

import com.vivo.aiengine.find.device.sdk.ScanTrigger;

import scan.model.ScanResultCallback;

import java.util.Arrays;

public class NewAppWidget extends AppWidgetProvider {
    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetId) {
        AppLog.debug("NewAppWidget","onUpdate appWidgetIds:"+ Arrays.toString(appWidgetId));

        // Each id gets a newly built RemoteViews with no data set, so every widget is reset to the
        // plain layout.
        for (int id:appWidgetId) {
            AppLog.debug("NewAppWidget","updateAppWidget appWidgetId:"+id);
            RemoteViews appWidgetView = new RemoteViews(context.getPackageName(), R.layout.layout_widget);

            appWidgetManager.updateAppWidget(id, appWidgetView);
        }
    }

    @Override
    public void onDisabled(Context context) {
        AppLog.debug("NewAppWidget","onDisabled");
        // 移除扫描配置后结束当前进程
        ScanTrigger.create(context).removeBleScanConfig(new ScanResultCallback() {
            @Override
            public void onResult(boolean b) {
                // The process is killed whatever the result flag is, so it ends whether or not the
                // scan configuration was removed.
                int pid = android.os.Process.myPid();
                android.os.Process.killProcess(pid);

                AppLog.info("NewAppWidget", "ScanTrigger onDisabled b:" + b + ", pid:" + pid);
            }
        });
    }

    @Override
    public void onEnabled(Context context) {
        AppLog.debug("NewAppWidget","onEnabled");
    }
}
