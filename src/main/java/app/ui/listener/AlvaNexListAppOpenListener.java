/*
 * Handles the menu item on the list screen that opens a separate companion app. It dismisses the
 * popup, checks whether the target package is installed, and resolves that package's launcher
 * activity. It then starts that activity with the stored access token, access id, login type and
 * member id as extras. If the package is missing, it shows a toast instead.
 */
package app.ui.listener;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.text.TextUtils;
import android.view.View;
import android.widget.PopupWindow;
import android.widget.Toast;

import app.card.animation.AppLog;
import app.store.SharedPrefUtil;
import app.util.ObtarenUtils;
import cn.com.elvodor.omronplus.vivo.ui.activity.AlvaNexListActivity;

import java.util.List;

public final class AlvaNexListAppOpenListener implements View.OnClickListener {
    public final AlvaNexListActivity activity;
    public final PopupWindow popupWindow;

    public AlvaNexListAppOpenListener(AlvaNexListActivity activity, PopupWindow popupWindow) {
        this.activity = activity;
        this.popupWindow = popupWindow;
    }

    @Override
    public final void onClick(View v) {
        ObtarenUtils.trackEvent(activity.getApplicationContext(), "widgetDetailsPageClick009", "AlvaNexListActivity");
        // The popup is dismissed first, so it closes whichever branch runs below.
        popupWindow.dismiss();
        AppLog.error("testmessage","=========================================================");
        AppLog.error("id---", (String)SharedPrefUtil.get(activity,"ACCESS_ID",""));
        AppLog.error("loginType---", (String)SharedPrefUtil.get(activity,"ACCESS_TYPE",""));
        AppLog.error("memberId---", (String)SharedPrefUtil.get(activity,"MEMBER_ID",""));
        boolean isAppInstalled = false;
        PackageManager packageManager = activity.getPackageManager();// 获取packagemanager
        // Passing 0 as flags requests basic package info, which is enough to compare package
        // names. The loop stops at the first match.
        List<PackageInfo> pinfo = packageManager.getInstalledPackages(0);// 获取所有已安装程序的包信息
        if (pinfo != null) {
            for (int i = 0; i < pinfo.size(); i++) {
                String pn = pinfo.get(i).packageName;

                AppLog.error("packagename", " packagename is " + pn);

                if (pn.equals("cn.com.elvodor.omronplus")) {
                    isAppInstalled = true;
                    break;
                }

            }
        }

        if (isAppInstalled) {
            Context context = null;
            // When this app is itself the target package, its own context is used. Otherwise a
            // context for the target package is created.
            if (activity.getPackageName().equals("cn.com.elvodor.omronplus")) {
                context = activity;
            } else {
                try {
                    context = activity.createPackageContext("cn.com.elvodor.omronplus",
                            Context.CONTEXT_INCLUDE_CODE | Context.CONTEXT_IGNORE_SECURITY);
                } catch (PackageManager.NameNotFoundException e) {
                    // If the package cannot be resolved, context stays null and the launch below
                    // is skipped silently.
                    e.printStackTrace();
                }
            }
            PackageManager packageManager2 = activity.getPackageManager();
            Intent resolveIntent = new Intent(Intent.ACTION_MAIN);
            resolveIntent.addCategory(Intent.CATEGORY_LAUNCHER);
            // NEW_TASK is needed to start the activity from a package context rather than from an
            // activity. RESET_TASK_IF_NEEDED brings an existing task for the target app to its
            // launch state.
            resolveIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                    | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
            List<ResolveInfo> mainActivitys = packageManager2
                    .queryIntentActivities(resolveIntent,
                            PackageManager.GET_ACTIVITIES);
            String name = null;
            // Every launcher activity on the device is scanned, and the first one belonging to the
            // target package is picked.
            for (int ii = 0; ii < mainActivitys.size(); ++ii) {
                ResolveInfo info =mainActivitys.get(ii);
                if (info.activityInfo.packageName.equals("cn.com.elvodor.omronplus")) {
                    name =info.activityInfo.name;
                    break;
                }
            }
            if (TextUtils.isEmpty(name)) {
                // If no launcher entry is found, a fixed class name inside the target package is
                // used instead.
                name = "cn.com.elvodor.omronplus.MainActivity";
            }

            ComponentName cn = new ComponentName("cn.com.elvodor.omronplus", name);
            resolveIntent.setComponent(cn);
            // Each extra falls back to an empty string when the preference is not stored, so the
            // receiver gets empty values rather than missing keys.
            resolveIntent.putExtra("accesstoken",(String)SharedPrefUtil.get(activity,"ACCESS_TOKEN",""));
            resolveIntent.putExtra("id",(String)SharedPrefUtil.get(activity,"ACCESS_ID",""));
            resolveIntent.putExtra("loginType",(String)SharedPrefUtil.get(activity,"ACCESS_TYPE",""));
            resolveIntent.putExtra("memberId",(String)SharedPrefUtil.get(activity,"MEMBER_ID",""));
            AppLog.error("testmessage","=========================================================");
            AppLog.error("id---", (String)SharedPrefUtil.get(activity,"ACCESS_ID",""));
            AppLog.error("loginType---", (String)SharedPrefUtil.get(activity,"ACCESS_TYPE",""));
            AppLog.error("memberId---", (String)SharedPrefUtil.get(activity,"MEMBER_ID",""));



            if (context != null) {
                // The same intent object, now with an explicit component, is launched through the
                // chosen context.
                context.startActivity(resolveIntent);
            }



        } else {
            Toast.makeText(activity, "未安装OMORN+", Toast.LENGTH_LONG).show();

        }
    }
}
